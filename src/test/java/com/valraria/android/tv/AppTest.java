/*
 * Robolectric tests for App. One checks that AdBlock.wrap agrees with AdFilter.wrap, that the
 * wrapped link reaches the running proxy, which links are left alone, and that an adblock.off file
 * in the files dir turns wrapping off. The other checks that checkVpnAndTerminate kills the
 * process only once the active network reports a VPN transport.
 */
package com.valraria.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.valraria.android.tv.hook.AdFilter;
import com.valraria.hook.AdBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void adBlockWrapsIntoRunningProxy() throws Exception {
        // Nothing listens on port 1 of localhost, so the proxy's upstream fetch fails.
        String link = "http://localhost:1/live/index.m3u8";
        String wrapped = AdBlock.wrap(link);
        assertEquals(AdFilter.wrap(link), wrapped);
        // 代理读到 u= 并去取上游（已关闭），答 502
        HttpURLConnection connection = (HttpURLConnection) new URL(wrapped).openConnection();
        assertEquals(502, connection.getResponseCode());
        // Wrapping an already wrapped link returns it unchanged, and a non-m3u8 link is returned
        // as is.
        assertEquals(wrapped, AdBlock.wrap(wrapped));
        assertEquals("http://localhost:1/movie.mp4", AdBlock.wrap("http://localhost:1/movie.mp4"));
        // createNewFile returns false when the file already exists, so this also asserts the test
        // starts without it.
        assertTrue(new File(App.get().getFilesDir(), "adblock.off").createNewFile());
        assertEquals(link, AdBlock.wrap(link));
    }

    @Test
    public void vpnEndsTheProcess() {
        // The default capabilities carry no VPN transport, so the first call kills nothing.
        App.get().checkVpnAndTerminate();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ConnectivityManager manager = App.get().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Attaching VPN capabilities to the active network is what makes the second call kill the
        // process.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        App.get().checkVpnAndTerminate();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
