package com.valraria.android.tv.ui.activity;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.valraria.android.tv.bean.Site;
import com.valraria.android.tv.impl.SiteCallback;
import com.valraria.android.tv.ui.dialog.SiteDialog;

import unnamed.Yc;
import unnamed.Zc;

/**
 * The launcher: one button that shows the current site and opens the site dialog.
 */
public class MainActivity extends AppCompatActivity implements SiteCallback {

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText(Zc.e());
        button.setOnClickListener(view -> SiteDialog.create(this).show());
        setContentView(button);
        SiteDialog.create(this).show();
    }

    @Override
    public void setSite(Site item) {
        Yc.a.setHome(item);
        button.setText(Zc.e());
    }
}
