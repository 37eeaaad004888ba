package com.valraria.hook;

import android.content.Context;

import com.valraria.android.tv.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

/** 广告拦截。
 *  条件满足时把链接包成本地服务地址 http://127.0.0.1:port/ad.m3u8?u=<原链接>，否则原样返回。 */
public class AdBlock {
    public static String wrap(String real) {
        if (real != null && real.length() != 0 && !real.contains("127.0.0.1") && real.toLowerCase().contains(".m3u8")) {
            try {
                Context ctx = App.get();
                if (ctx != null) {
                    File dir = ctx.getFilesDir();
                    if (dir != null && !new File(dir, "adblock.off").exists()) {
                        File portFile = new File(dir, "adblock.port");
                        if (portFile.exists()) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(portFile)));
                            String line = br.readLine();
                            br.close();
                            if (line != null) {
                                String port = line.trim();
                                if (port.length() != 0) {
                                    int p = Integer.parseInt(port);
                                    // 检测服务是否可连通，不通则抛出并原样返回
                                    Socket test = new Socket();
                                    // Waits at most 200 ms; a refused or timed-out connection
                                    // throws, so the caught `Throwable` falls through to returning
                                    // the original link.
                                    try {
                                        test.connect(new InetSocketAddress("127.0.0.1", p), 200);
                                    } finally {
                                        test.close();
                                    }
                                    // The original link is URL-encoded as UTF-8 so it survives
                                    // intact as the `u` query value.
                                    return "http://127.0.0.1:" + port + "/ad.m3u8?u=" + URLEncoder.encode(real, "UTF-8");
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Reached whenever a check fails or any step throws, leaving the link as given, including
        // null.
        return real;
    }
}
