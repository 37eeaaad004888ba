package com.valraria.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valraria.android.tv.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Start): starts App and
 * the launcher activity, which opens the site dialog, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("当前站点: " + ((TextView) dialog.findViewById(R.id.currentSiteName)).getText());
        System.out.println("分组: " + texts(dialog.findViewById(R.id.groupRecycler)));
        System.out.println("站点: " + texts(dialog.findViewById(R.id.recycler)));
    }

    private static String texts(RecyclerView recycler) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) builder.append(((TextView) recycler.getChildAt(i)).getText()).append("  ");
        return builder.toString();
    }
}
