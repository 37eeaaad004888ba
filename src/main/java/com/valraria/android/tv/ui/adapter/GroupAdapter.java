/*
 * Feeds the group bar: a list of name and id pairs drawn as text items, with one id highlighted. A
 * tap does not move the highlight by itself; it only hands the id to the listener, so the caller
 * decides and must call setSelected for the highlight to change.
 */
package com.valraria.android.tv.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valraria.android.tv.R;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    private final OnGroupClickListener listener;
    private final List<GroupItem> items = new ArrayList<>();
    /**
     * Id of the highlighted item, compared with equals against each item's id at bind time.
     */
    private String selected = "";

    public GroupAdapter(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public interface OnGroupClickListener {

        void onGroupClick(String groupId);
    }

    public static class GroupItem {

        private final String name;
        private final String id;

        public GroupItem(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    // 新的分组从“全部”开始
    public void setItems(List<GroupItem> items) {
        // Copies the given entries, so later changes to the caller's list do not reach the
        // adapter.
        this.items.clear();
        this.items.addAll(items);
        this.selected = "";
        notifyDataSetChanged();
    }

    public void setSelected(String groupId) {
        this.selected = groupId;
        // Rebinds every item, because both the old and the new highlighted rows must redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupItem item = items.get(position);
        holder.text.setText(item.name);
        // The chosen group uses the selected state, while the site list uses the activated state
        // for its marks.
        holder.text.setSelected(item.id.equals(selected));
        // The listener captures this item's id at bind time; rebinding after setItems replaces it.
        holder.text.setOnClickListener(view -> listener.onGroupClick(item.id));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;

        public ViewHolder(@NonNull TextView text) {
            super(text);
            this.text = text;
        }
    }
}
