/*
 * Shows a dialog for picking a site from the list returned by `SiteConfig.INSTANCE.getSites()`. The
 * sites are laid out in a three-column grid, above which sits an optional horizontal bar of group
 * filters. `show()` applies the type chosen through `search()`, builds every view in `initView()`
 * and then attaches the button handlers. Changing the mode, the type or the group re-runs part of
 * that setup against the same `SiteAdapter` and `GroupAdapter`. The `site_mode` preference is
 * shared between `setMode(View)`, `setMode()` and `getIcon()`. A click on a site passes it to the
 * activity through `SiteCallback` and closes the dialog.
 */
package com.valraria.android.tv.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.catvod.utils.Prefers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valraria.android.tv.App;
import com.valraria.android.tv.R;
import com.valraria.android.tv.bean.Site;
import com.valraria.android.tv.config.CurrentSite;
import com.valraria.android.tv.config.SiteConfig;
import com.valraria.android.tv.databinding.DialogSiteBinding;
import com.valraria.android.tv.impl.SiteCallback;
import com.valraria.android.tv.ui.adapter.GroupAdapter;
import com.valraria.android.tv.ui.adapter.SiteAdapter;
import com.valraria.android.tv.ui.custom.SpaceItemDecoration;
import com.valraria.android.tv.utils.Screen;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SiteDialog implements SiteAdapter.OnClickListener, GroupAdapter.OnGroupClickListener {
    static {
        // Loads the app_core native library once, when the class is first initialized, before any
        // dialog is built.
        System.loadLibrary("app_core");
    }

    /**
     * For a stored 1, previous is 0, so 1 - 1 = 0 is returned; for a stored 0 (or below), previous
     * is negative and 1 is returned.
     */
    private static int toggleMode(int mode) {
        int previous = mode - 1;
        return previous >= 0 ? 1 - mode : 1;
    }

    private static int getCount(int mode, int siteSize) {
        int count = 1;
        if (mode != 0 && siteSize >= 10) {
            count = (int) (siteSize / 10.0F + 0.5F);
            if (count <= 3) count = 3;
            if (count < 1) count = 1;
        }
        return count;
    }

    private static float getWidth(int siteSize) {
        return (siteSize - 1) * 0.2F + 0.4F;
    }

    private static boolean isListMode(int mode, int siteSize) {
        if (mode == 0) return siteSize >= 10;
        return true;
    }

    private static boolean isSearchType(int type) {
        return type == 1;
    }

    private static boolean isChangeType(int type) {
        return type == 2;
    }

    private static boolean shouldEnableActions(int type) {
        return type > 0;
    }

    /**
     * Below 20 sites, `setMode()` overwrites `site_mode` with 0.
     */
    private static boolean shouldForceListMode(int siteSize) {
        return siteSize < 20;
    }

    private static boolean shouldEnableModeSwitch(int siteSize) {
        return true;
    }

    /**
     * True only with at least 10 sites and a non-zero mode; `getIcon()` then shows the list icon,
     * and otherwise the grid icon.
     */
    private static boolean shouldUseGridIcon(int mode, int siteSize) {
        return siteSize >= 10 && mode != 0;
    }

    private static String formatSiteName(String siteName) {
        return siteName;
    }

    private final DialogSiteBinding binding;
    private final SiteCallback callback;
    private final AlertDialog dialog;
    private final SiteAdapter adapter;
    /**
     * Never assigned, so `setGroupRecyclerView()` finds it null.
     */
    private RecyclerView.ItemDecoration groupDecoration;
    private final GroupAdapter groupAdapter;
    /**
     * 0 means no action, 1 search and 2 change; `search()` sets it before `show()` and `setType`
     * keeps it in step with the adapter.
     */
    private int type;
    /**
     * Kept so `setRecyclerView` can remove the previous spacing before adding a new one; without
     * that, each rebuild would stack another decoration.
     */
    private RecyclerView.ItemDecoration decoration;

    public static SiteDialog create(Activity activity) {
        return new SiteDialog(activity);
    }

    /**
     * The activity must implement `SiteCallback`, or the cast throws `ClassCastException`. The
     * dialog is only created here and is first shown by `setDialog()`.
     */
    public SiteDialog(Activity activity) {
        this.adapter = new SiteAdapter(this);
        this.groupAdapter = new GroupAdapter(this);
        this.callback = (SiteCallback) activity;
        this.binding = DialogSiteBinding.inflate(LayoutInflater.from(activity));
        this.dialog = new MaterialAlertDialogBuilder(activity).setView(binding.getRoot()).create();
    }

    public void show() {
        App.get().checkVpnAndTerminate();
        // Runs before `initView()` so the search and change buttons reflect a type set by
        // `search()`.
        setType(type);
        initView();
        initEvent();
    }

    public SiteDialog search() {
        this.type = 1;
        return this;
    }

    public SiteDialog action() {
        // Takes effect at once, unlike `search()`, whose type is applied only when `show()` runs.
        binding.action.setVisibility(View.VISIBLE);
        return this;
    }

    // 固定为三列
    private int getCount() {
        Prefers.getInt("site_mode", 1);
        SiteConfig.INSTANCE.getSites().size();
        // The span count of 3 feeds both the `SpaceItemDecoration` and the `GridLayoutManager`, so
        // spacing and columns agree.
        return 3;
    }

    private float getWidth() {
        getCount();
        // A fraction of the screen width: on a 1920 px wide display, `setDialog` makes the window
        // 1920 * 0.75 = 1440 px.
        return 0.75F;
    }

    /**
     * Runs from `show()` and again after every mode click. `setGroupBar` resets the group filter
     * before `setRecyclerView` builds the grid, and `setMode()` runs last so the icon matches the
     * stored mode.
     */
    private void initView() {
        setLogo();
        setCurrentSiteName();
        setGroupBar();
        setRecyclerView();
        setDialog();
        setMode();
    }

    private void initEvent() {
        binding.mode.setOnClickListener(this::setMode);
        binding.select.setOnClickListener(this::selectAll);
        binding.cancel.setOnClickListener(this::cancelAll);
        binding.search.setOnClickListener(this::toggleSearch);
        binding.change.setOnClickListener(this::toggleChange);
    }

    private void selectAll(View view) {
        adapter.selectAll();
    }

    private void cancelAll(View view) {
        adapter.cancelAll();
    }

    private void setMode(View view) {
        // After this write, `initView()` calls `setMode()`, which resets the value to 0 again when
        // there are fewer than 20 sites.
        Prefers.put("site_mode", toggleMode(Prefers.getInt("site_mode", 1)));
        initView();
    }

    private RequestListener<Drawable> getLogoListener() {
        return new RequestListener<>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                binding.logo.setVisibility(View.GONE);
                binding.clientLogo.setVisibility(View.VISIBLE);
                binding.appName.setVisibility(View.VISIBLE);
                // Returning false leaves Glide to handle the target itself; only the visibility of
                // the fallback logo and app name changes here.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                binding.logo.setVisibility(View.VISIBLE);
                binding.clientLogo.setVisibility(View.GONE);
                binding.appName.setVisibility(View.GONE);
                return false;
            }
        };
    }

    private void setLogo() {
        // Without a stored `picture_logo_img` URL, the client logo and app name are shown instead
        // of a remote image.
        String logoUrl = Hawk.get("picture_logo_img", "");
        if (logoUrl != null && !logoUrl.isEmpty()) {
            Glide.with(dialog.getContext()).load(logoUrl).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).listener(getLogoListener()).into(binding.logo);
        } else {
            binding.logo.setVisibility(View.GONE);
            binding.clientLogo.setVisibility(View.VISIBLE);
            binding.appName.setVisibility(View.VISIBLE);
        }
    }
    
    private void setCurrentSiteName() {
        try {
            String siteName = CurrentSite.getName();
            if (siteName == null) siteName = "";
            binding.currentSiteName.setText(formatSiteName(siteName));
        } catch (Exception e) {
            // Any exception while reading or formatting the name leaves this fixed label.
            binding.currentSiteName.setText("专属线路：");
        }
    }

    private void setRecyclerView() {
        binding.recycler.setAdapter(adapter);
        binding.recycler.setHasFixedSize(true);
        // No item animator, so refiltering a group redraws the grid without change animations.
        binding.recycler.setItemAnimator(null);
        if (decoration != null) binding.recycler.removeItemDecoration(decoration);
        binding.recycler.addItemDecoration(decoration = new SpaceItemDecoration(getCount(), 16));
        binding.recycler.setLayoutManager(new GridLayoutManager(dialog.getContext(), getCount()));
        // Posted so the scroll runs after layout. It is skipped while the mode button has focus,
        // which is the case when rebuilding after a mode click.
        if (!binding.mode.hasFocus()) binding.recycler.post(this::scrollToCurrent);
    }

    private void scrollToCurrent() {
        int position = adapter.indexOf(SiteConfig.INSTANCE.getHome());
        // The index is taken from the adapter's filtered list; `indexOf` gives -1 when the current
        // site is missing or filtered out, and then nothing is scrolled.
        if (position < 0) return;
        binding.recycler.scrollToPosition(position);
    }

    private boolean list() {
        return isListMode(Prefers.getInt("site_mode", 1), SiteConfig.INSTANCE.getSites().size());
    }

    private int getIcon() {
        return shouldUseGridIcon(Prefers.getInt("site_mode", 1), SiteConfig.INSTANCE.getSites().size()) 
                ? R.drawable.ic_site_list : R.drawable.ic_site_grid;
    }

    private void setDialog() {
        // With no sites, the dialog is never shown.
        if (adapter.getItemCount() == 0) return;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (Screen.getDisplayMetrics().widthPixels * getWidth());
        dialog.getWindow().setAttributes(params);
        // No dimming behind the window and a transparent background, so only the inflated layout
        // is visible.
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    private void setType(int type) {
        binding.search.setActivated(isSearchType(type));
        binding.change.setActivated(isChangeType(type));
        
        boolean enableActions = shouldEnableActions(type);
        // Select-all and cancel-all respond only while search or change mode is active (type > 0).
        binding.select.setClickable(enableActions);
        binding.cancel.setClickable(enableActions);
        this.adapter.setType(this.type = type);
    }

    private void toggleSearch(View view) {
        // Clicking the active button returns to type 0. Because `setType` sets both buttons'
        // activated states, turning on search also clears change, and the reverse holds for
        // `toggleChange`.
        setType(view.isActivated() ? 0 : 1);
    }

    private void toggleChange(View view) {
        setType(view.isActivated() ? 0 : 2);
    }

    private void setMode() {
        // 站点少于20个时把 site_mode 强制设为 0
        if (shouldForceListMode(SiteConfig.INSTANCE.getSites().size())) {
            Prefers.put("site_mode", 0);
        }
        
        // `shouldEnableModeSwitch` returns true for every size, so the button stays enabled.
        binding.mode.setEnabled(shouldEnableModeSwitch(SiteConfig.INSTANCE.getSites().size()));
        
        binding.mode.setImageResource(getIcon());
    }

    private void setGroupBar() {
        List<String> groups = adapter.getGroups();
        Map<?, ?> groupMap = SiteConfig.INSTANCE.groups;
        // The bar is hidden when the adapter reports no groups or the `SiteConfig.INSTANCE.groups`
        // map is null or empty; the filter is still cleared, so every site is listed.
        if (groups.isEmpty() || groupMap == null || groupMap.isEmpty()) {
            binding.groupRecycler.setVisibility(View.GONE);
            adapter.filterByGroup("");
            return;
        }
        
        binding.groupRecycler.setVisibility(View.VISIBLE);
        List<GroupAdapter.GroupItem> groupItems = new ArrayList<>();
        // The first chip carries the empty id, the same value `filterByGroup("")` uses to show
        // every site.
        groupItems.add(new GroupAdapter.GroupItem("全部", ""));
        
        for (String groupId : groups) {
            String groupName = adapter.getGroupName(groupId);
            // Groups whose name resolves to an empty string get no chip.
            if (!groupName.isEmpty()) {
                groupItems.add(new GroupAdapter.GroupItem(groupName, groupId));
            }
        }
        
        groupAdapter.setItems(groupItems);

        setGroupRecyclerView();
        // Each rebuild starts unfiltered, even if a group was chosen before.
        adapter.filterByGroup("");
    }

    private void setGroupRecyclerView() {
        binding.groupRecycler.setAdapter(this.groupAdapter);
        binding.groupRecycler.setHasFixedSize(true);
        binding.groupRecycler.setItemAnimator(null);
        if (groupDecoration != null) binding.groupRecycler.removeItemDecoration(groupDecoration);
        binding.groupRecycler.setLayoutManager(new LinearLayoutManager(dialog.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onGroupClick(String groupId) {
        // Filters first, then rebuilds the grid so the decoration and the scroll to the current
        // site apply to the filtered list.
        adapter.filterByGroup(groupId);
        groupAdapter.setSelected(groupId);
        setRecyclerView();
    }

    @Override
    public void onItemClick(Site item) {
        // The activity applies the chosen site first; the label is then refreshed from
        // `CurrentSite.getName()`, and any error in that step is ignored so the dialog still closes.
        callback.setSite(item);
        try {
            String siteName = CurrentSite.getName();
            if (siteName == null) siteName = "";
            binding.currentSiteName.setText(formatSiteName(siteName));
        } catch (Exception e) {}
        dialog.dismiss();
    }
}
