/*
 * Shows the filtered site list and, depending on type, either reports a tapped site to the
 * listener or flips that site's search or change mark. filterByGroup rebuilds the visible list
 * from SiteConfig, while getGroups and getGroupName read SiteConfig's full data for the group bar.
 * Marks are stored on the shared Site objects, so they survive filtering and outlive the adapter.
 */
package com.valraria.android.tv.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valraria.android.tv.R;
import com.valraria.android.tv.bean.Site;
import com.valraria.android.tv.config.SiteConfig;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.ViewHolder> {

    private final OnClickListener listener;
    /**
     * Filtered view of SiteConfig's sites; it stays empty until filterByGroup runs, so a new
     * adapter shows nothing.
     */
    private final List<Site> items = new ArrayList<>();
    /**
     * 0 picks the site, 1 toggles its search mark, 2 its change mark.
     */
    private int type;

    public SiteAdapter(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {

        void onItemClick(Site item);
    }

    /**
     * Rebinds every item, because each item's activated state depends on type.
     */
    public void setType(int type) {
        this.type = type;
        notifyDataSetChanged();
    }

    public void selectAll() {
        setMark(true);
    }

    public void cancelAll() {
        setMark(false);
    }

    /**
     * Marks only the sites in the current filter, not every site; with type 0 nothing changes but
     * the list still rebinds.
     */
    private void setMark(boolean mark) {
        for (Site item : items) setMark(item, mark);
        notifyDataSetChanged();
    }

    private void setMark(Site item, boolean mark) {
        if (type == 1) item.setSearchable(mark);
        if (type == 2) item.setChangeable(mark);
    }

    private boolean isMarked(Site item) {
        // Type 1 reads searchable and type 2 reads changeable; any other type counts as unmarked.
        return type == 1 ? item.isSearchable() : type == 2 && item.isChangeable();
    }

    /**
     * Scans all configured sites, not the filtered list, and keeps each non-empty group id once in
     * first-seen order. Example: sites in groups a, b, a give [a, b].
     */
    public List<String> getGroups() {
        List<String> groups = new ArrayList<>();
        for (Site item : SiteConfig.INSTANCE.getSites()) {
            String group = item.getGroup();
            if (group != null && !group.isEmpty() && !groups.contains(group)) groups.add(group);
        }
        return groups;
    }

    /**
     * An unknown id maps to an empty name instead of null.
     */
    public String getGroupName(String groupId) {
        String name = SiteConfig.INSTANCE.groups.get(groupId);
        return name == null ? "" : name;
    }

    // "" 表示全部
    public void filterByGroup(String groupId) {
        items.clear();
        // An empty id keeps every site; any other id keeps only exact group matches, in config
        // order.
        for (Site item : SiteConfig.INSTANCE.getSites()) if (groupId.isEmpty() || groupId.equals(item.getGroup())) items.add(item);
        notifyDataSetChanged();
    }

    public int indexOf(Site item) {
        // Index in the filtered list, or -1 when the site is filtered out or absent.
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Site item = items.get(position);
        holder.text.setText(item.getName());
        // The activated state shows the mark, so in type 0 it is always off.
        holder.text.setActivated(isMarked(item));
        holder.text.setOnClickListener(view -> {
            if (type == 0) {
                listener.onItemClick(item);
            } else {
                setMark(item, !isMarked(item));
                // The position is read at click time, since the item may have moved since it was
                // bound; only that one item is rebound.
                notifyItemChanged(holder.getBindingAdapterPosition());
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView text;

        public ViewHolder(@NonNull TextView text) {
            super(text);
            this.text = text;
        }
    }
}
