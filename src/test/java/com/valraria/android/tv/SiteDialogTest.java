/*
 * Robolectric tests that drive the site dialog through MainActivity and check what it shows and
 * does: grid layout and sizing, picking a site, the group filter bar, search and change marking,
 * the grid/list mode switch and a logo loaded from a URL stored in Hawk. The helpers keep a
 * reference to the latest shown dialog, run the main looper until idle after every action so that
 * posted work completes, and look views up inside that dialog. Each test starts from a fresh
 * activity, and App start reloads SiteConfig, so edits to its lists stay within one test.
 */
package com.valraria.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.catvod.utils.Prefers;
import com.valraria.android.tv.bean.Site;
import com.valraria.android.tv.config.SiteConfig;
import com.valraria.android.tv.ui.activity.MainActivity;
import com.valraria.android.tv.ui.dialog.SiteDialog;
import com.valraria.android.tv.utils.Screen;

import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteDialogTest {

    private MainActivity activity;
    /**
     * The latest shown dialog; start() and open() replace it, and every find() lookup goes through
     * it.
     */
    private AlertDialog dialog;

    private void start() {
        // setup() runs create, start and resume, and MainActivity's onCreate already shows a
        // dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void open(SiteDialog siteDialog) {
        // Dismissing does not drop the old dialog from ShadowDialog's shown list, which
        // noSitesNoDialog relies on when it counts one.
        dialog.dismiss();
        siteDialog.show();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as RecyclerView layout, so that
        // assertions see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T find(int id) {
        return dialog.findViewById(id);
    }

    private TextView item(int recyclerId, int position) {
        // findViewHolderForAdapterPosition returns null for items that are not laid out, so
        // callers only use positions already on screen.
        return (TextView) ((RecyclerView) find(recyclerId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    private void click(int recyclerId, int position) {
        item(recyclerId, position).performClick();
        idle();
    }

    private int count() {
        return ((RecyclerView) find(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void opensGridAndPicksSite() {
        start();
        assertTrue(dialog.isShowing());
        // The list is expected to be a three-column grid that shows all five configured sites,
        // with the first one named as the current site.
        assertEquals(3, ((GridLayoutManager) ((RecyclerView) find(R.id.recycler)).getLayoutManager()).getSpanCount());
        assertEquals(5, count());
        assertEquals("影视一", ((TextView) find(R.id.currentSiteName)).getText().toString());
        // The dialog width is expected to be 75% of the screen width, truncated to an int.
        assertEquals((int) (Screen.getDisplayMetrics().widthPixels * 0.75F), dialog.getWindow().getAttributes().width);
        // With no logo URL in Hawk, the app's own logo is expected instead of the remote one.
        assertEquals(View.GONE, find(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.clientLogo).getVisibility());
        // In the default pick mode, tapping position 2 should close the dialog, make that site
        // home and relabel the activity's button.
        click(R.id.recycler, 2);
        assertFalse(dialog.isShowing());
        assertEquals("动漫一", SiteConfig.INSTANCE.getHome().getName());
        // MainActivity set the button as its content view, so it is the first child of
        // android.R.id.content.
        TextView button = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("动漫一", button.getText().toString());
        // 再次打开时列出当前站点
        button.performClick();
        idle();
        // Two dialogs have now been shown: the one from launch and the one from the button press.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("动漫一", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.currentSiteName)).getText().toString());
    }

    @Test
    public void noSitesNoDialog() {
        start();
        // Clearing the live list leaves the next dialog with no sites.
        SiteConfig.INSTANCE.getSites().clear();
        open(SiteDialog.create(activity));
        // Only the launch dialog counts, so create().show() with no sites shows nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void groupBarFiltersSites() {
        start();
        RecyclerView groups = find(R.id.groupRecycler);
        assertEquals(View.VISIBLE, groups.getVisibility());
        // An "all" entry at position 0 plus three group entries are expected.
        assertEquals(4, groups.getAdapter().getItemCount());
        assertEquals("全部", item(R.id.groupRecycler, 0).getText().toString());
        assertEquals("动漫", item(R.id.groupRecycler, 2).getText().toString());
        // Picking the group at position 2 should leave its two sites and move the highlight off
        // the "all" entry.
        click(R.id.groupRecycler, 2);
        assertEquals(2, count());
        assertTrue(item(R.id.groupRecycler, 2).isSelected());
        assertFalse(item(R.id.groupRecycler, 0).isSelected());
        click(R.id.groupRecycler, 0);
        assertEquals(5, count());
        // 没有分组名时隐藏分组栏
        SiteConfig.INSTANCE.groups.clear();
        open(SiteDialog.create(activity));
        assertEquals(View.GONE, find(R.id.groupRecycler).getVisibility());
        assertEquals(5, count());
    }

    @Test
    public void searchAndChangeMarkSites() {
        start();
        // action() is expected to show the row holding the select, cancel, search and change
        // buttons.
        open(SiteDialog.create(activity).action());
        assertEquals(View.VISIBLE, find(R.id.action).getVisibility());
        // In search mode a tap flips a site's searchable mark instead of picking it, so the dialog
        // stays open.
        click(R.id.search);
        assertTrue(find(R.id.search).isActivated());
        click(R.id.recycler, 1);
        assertTrue(dialog.isShowing());
        assertTrue(SiteConfig.INSTANCE.getSites().get(1).isSearchable());
        assertTrue(item(R.id.recycler, 1).isActivated());
        assertFalse(item(R.id.recycler, 0).isActivated());
        // Switching to change mode deactivates search; select and cancel then act only on the
        // changeable mark and leave the earlier searchable mark in place.
        click(R.id.change);
        assertTrue(find(R.id.change).isActivated());
        assertFalse(find(R.id.search).isActivated());
        click(R.id.select);
        for (Site site : SiteConfig.INSTANCE.getSites()) assertTrue(site.isChangeable());
        click(R.id.cancel);
        for (Site site : SiteConfig.INSTANCE.getSites()) assertFalse(site.isChangeable());
        assertTrue(SiteConfig.INSTANCE.getSites().get(1).isSearchable());
        // A second tap on change leaves marking mode, so the next tap picks the site and closes
        // the dialog.
        click(R.id.change);
        assertFalse(find(R.id.change).isActivated());
        click(R.id.recycler, 0);
        assertFalse(dialog.isShowing());
        // search() 打开即为搜索类型
        open(SiteDialog.create(activity).search());
        assertTrue(find(R.id.search).isActivated());
    }

    private int icon() {
        // Samples the pixel at (24, 24) of the mode icon's bitmap to tell which of the two icons
        // is shown.
        return ((BitmapDrawable) ((ImageView) find(R.id.mode)).getDrawable()).getBitmap().getPixel(24, 24);
    }

    @Test
    public void modeFollowsSiteCount() {
        start();
        // The pixel values the test expects at that point for the grid icon and the list icon.
        int grid = 0xFF26C6DA;
        int list = 0xFFFFCA28;
        // With five sites the dialog is expected to store mode 0, even though the default read
        // here is 1.
        assertEquals(0, Prefers.getInt("site_mode", 1));
        assertEquals(grid, icon());
        // 20 个站点起不再强制为 0
        for (int i = 0; i < 15; i++) SiteConfig.INSTANCE.getSites().add(new Site("k" + i, "站点" + i, ""));
        Prefers.put("site_mode", 1);
        open(SiteDialog.create(activity));
        assertEquals(1, Prefers.getInt("site_mode", 1));
        assertEquals(list, icon());
        // Tapping the mode button should toggle and store the mode and switch the icon back to
        // grid.
        click(R.id.mode);
        assertEquals(0, Prefers.getInt("site_mode", 1));
        assertEquals(grid, icon());
    }

    private void waitLogo(String url, int logo) throws InterruptedException {
        // Hawk key that holds the logo URL the dialog is expected to load.
        Hawk.put("picture_logo_img", url);
        open(SiteDialog.create(activity));
        // Polls up to 100 times at 50 ms intervals, about 5 seconds in all, until both logo views
        // reach the expected state, because the loaded result only arrives after a delay.
        for (int i = 0; i < 100 && (find(R.id.logo).getVisibility() != logo || find(R.id.clientLogo).getVisibility() == logo); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(logo, find(R.id.logo).getVisibility());
        // View.VISIBLE is 0 and View.GONE is 8, so GONE - logo gives the opposite state: 8 - 0 = 8
        // (GONE) and 8 - 8 = 0 (VISIBLE). The client logo and the app name are expected to show
        // the opposite of the remote logo.
        assertEquals(View.GONE - logo, find(R.id.clientLogo).getVisibility());
        assertEquals(View.GONE - logo, find(R.id.appName).getVisibility());
    }

    @Test
    public void logoLoadsFromHawkUrl() throws Exception {
        // Reads the PNG from the project tree by a relative path, so the test must run with the
        // module directory as its working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_site_list.png"));
        // Port 0 lets the OS choose a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            start();
            waitLogo("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", View.VISIBLE);
            // No context matches /none.png, so the server answers 404 and the logo is expected to
            // be hidden again.
            waitLogo("http://127.0.0.1:" + server.getAddress().getPort() + "/none.png", View.GONE);
        } finally {
            // Stopping with no delay inside finally keeps a failed assertion from leaving the port
            // open.
            server.stop(0);
        }
    }
}
