/*
 * Shows a single button labelled with the current site name and opens the site dialog both at
 * launch and on each button press. When a site is picked, setSite stores it as home in SiteConfig
 * and relabels the button.
 */
package com.valraria.android.tv.ui.activity;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.valraria.android.tv.bean.Site;
import com.valraria.android.tv.config.CurrentSite;
import com.valraria.android.tv.config.SiteConfig;
import com.valraria.android.tv.impl.SiteCallback;
import com.valraria.android.tv.ui.dialog.SiteDialog;

/**
 * The launcher: one button that shows the current site and opens the site dialog.
 */
public class MainActivity extends AppCompatActivity implements SiteCallback {

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText(CurrentSite.getName());
        button.setOnClickListener(view -> SiteDialog.create(this).show());
        setContentView(button);
        // The dialog opens at launch before any press; each later press builds a new dialog
        // instance.
        SiteDialog.create(this).show();
    }

    @Override
    public void setSite(Site item) {
        // Home must be set before relabelling, because the label is read back through CurrentSite.
        SiteConfig.INSTANCE.setHome(item);
        button.setText(CurrentSite.getName());
    }
}
