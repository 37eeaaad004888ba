/*
 * Sets up app-wide state at start: it stores itself for static lookup through get(), initialises
 * Hawk storage, loads the site config from assets, starts the ad-filter proxy and writes the
 * proxy's port number to a file in the app's files dir. A separate check kills the app's own
 * process when the active network carries a VPN transport.
 */
package com.valraria.android.tv;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.orhanobut.hawk.Hawk;
import com.valraria.android.tv.config.SiteConfig;
import com.valraria.android.tv.hook.AdFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class App extends Application {

    /**
     * Set in onCreate, so get() returns null until the Application has been created.
     */
    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, because Screen and Prefers reach resources and
        // preferences through App.get().
        instance = this;
        Hawk.init(this).build();
        SiteConfig.INSTANCE.load(this);
        // 启动去广告代理，端口写给 AdBlock 读取
        AdFilter.start();
        // The port file is overwritten on each start; an IOException is swallowed, so start-up
        // goes on without the file.
        try (FileWriter writer = new FileWriter(new File(getFilesDir(), "adblock.port"))) {
            writer.write(String.valueOf(AdFilter.PORT));
        } catch (IOException ignored) {
        }
    }

    /**
     * Ends the app's own process when the active network goes through a VPN.
     */
    public void checkVpnAndTerminate() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Capabilities can be null, for example with no active network; the null check then leaves
        // the process running.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            Process.killProcess(Process.myPid());
        }
    }
}
