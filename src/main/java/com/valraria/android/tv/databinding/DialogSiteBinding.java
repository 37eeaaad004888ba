/*
 * Holds typed references to the site dialog's views, looked up once by id right after inflation so
 * dialog code can use fields instead of repeated findViewById calls. The private constructor
 * leaves inflate() as the only way to build one.
 */
package com.valraria.android.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valraria.android.tv.R;

/**
 * Written by hand as view binding would generate it for res/layout/dialog_site.xml.
 */
public final class DialogSiteBinding {

    private final LinearLayout rootView;
    public final LinearLayout action;
    public final ImageView mode;
    public final TextView select;
    public final TextView cancel;
    public final TextView search;
    public final TextView change;
    public final ImageView logo;
    public final ImageView clientLogo;
    public final TextView appName;
    public final TextView currentSiteName;
    public final RecyclerView recycler;
    public final RecyclerView groupRecycler;

    private DialogSiteBinding(View root) {
        // The layout root must be a LinearLayout, or this cast throws ClassCastException.
        rootView = (LinearLayout) root;
        // findViewById returns null for an id the layout lacks, so such a field stays null instead
        // of failing here.
        action = root.findViewById(R.id.action);
        mode = root.findViewById(R.id.mode);
        select = root.findViewById(R.id.select);
        cancel = root.findViewById(R.id.cancel);
        search = root.findViewById(R.id.search);
        change = root.findViewById(R.id.change);
        logo = root.findViewById(R.id.logo);
        clientLogo = root.findViewById(R.id.clientLogo);
        appName = root.findViewById(R.id.appName);
        currentSiteName = root.findViewById(R.id.currentSiteName);
        recycler = root.findViewById(R.id.recycler);
        groupRecycler = root.findViewById(R.id.groupRecycler);
    }

    public static DialogSiteBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root comes back detached and its layout_
        // attributes have no parent to apply to.
        return new DialogSiteBinding(inflater.inflate(R.layout.dialog_site, null, false));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
