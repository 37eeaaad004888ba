/*
 * Runs AdFilter's proxy against a local HttpServer whose playlists are built from the request
 * path. The tests check link wrapping, playlist cleaning, resolving relative segments after a
 * redirect, wrapping nested playlists again, the fallback redirect when nothing or too much would
 * be dropped, and the error answers. The upstream server and the proxy start once for the whole
 * class, and the upstream stops after the last test.
 */
package com.valraria.android.tv.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

public class AdFilterTest {

    private static HttpServer upstream;
    private static String base;

    /** 上游按路径返回 m3u8：/ep/<n>/<m>.m3u8 为 n 个正常段，m 段 CUE 之间的广告，外加广告路径段与外来段。 */
    @BeforeClass
    public static void startUpstream() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // Splitting on / and . turns /ep/20/1.m3u8 into ["", "ep", "20", "1", "m3u8"], so
            // path[1] selects the kind, path[2] the number of normal segments and path[3] whether
            // ads are added.
            String[] path = exchange.getRequestURI().getPath().split("[/.]");
            if (path[1].equals("moved")) {
                // A relative Location, resolved against the moved playlist's URL to /ep/20/1.m3u8.
                exchange.getResponseHeaders().add("Location", "/ep/20/1.m3u8");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            StringBuilder body = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
            // The variant URI is relative, so the proxy must resolve it against the master URL
            // before wrapping it.
            if (path[1].equals("master")) body.append("#EXT-X-STREAM-INF:BANDWIDTH=1\nhi/index.m3u8\n");
            for (int i = 0; path[1].equals("ep") && i < Integer.parseInt(path[2]); i++) body.append("#EXTINF:10,\nseg").append(i).append(".ts\n");
            // Any value other than 0 adds the same single ad block: a CUE-OUT/CUE-IN span holding
            // a segment on another host, then a segment with an ad-like name and one under
            // /promo/.
            if (path[1].equals("ep") && !path[3].equals("0")) {
                body.append("#EXT-X-CUE-OUT:10\n#EXTINF:10,\nhttp://cdn.example/spot.ts\n#EXT-X-CUE-IN\n");
                body.append("#EXTINF:10,\nad_01.ts\n#EXTINF:10,\n/promo/p1.ts\n");
            }
            byte[] data = body.toString().getBytes("UTF-8");
            // /missing.m3u8 still gets a playlist body but with status 404, so the proxy sees a
            // failed fetch.
            exchange.sendResponseHeaders(path[1].equals("missing") ? 404 : 200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        upstream.start();
        // localhost, not 127.0.0.1: the proxy's own address in a playlist means "rewritten"
        base = "http://localhost:" + upstream.getAddress().getPort();
        // The proxy starts here directly, without App, so these tests need no Robolectric runner.
        AdFilter.start();
    }

    @AfterClass
    public static void stopUpstream() {
        upstream.stop(0);
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the proxy's own 302 fallback can be asserted.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read for those.
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(stream.readAllBytes(), "UTF-8");
    }

    @Test
    public void wrapsPlaylistLinksOnly() throws Exception {
        String link = base + "/ep/1/1.m3u8";
        // The expected form is the proxy's loopback address, path /ad.m3u8 and the URL-encoded
        // original link as the u parameter.
        assertEquals("http://127.0.0.1:" + AdFilter.PORT + "/ad.m3u8?u=" + URLEncoder.encode(link, "UTF-8"), AdFilter.wrap(link));
        assertEquals(base + "/movie.mp4", AdFilter.wrap(base + "/movie.mp4"));
        // Only http links are wrapped; an rtmp link comes back unchanged even with an .m3u8 path.
        assertEquals("rtmp://host/live.m3u8", AdFilter.wrap("rtmp://host/live.m3u8"));
    }

    @Test
    public void cleansCueSpansAdPathsAndForeignSegments() throws Exception {
        HttpURLConnection connection = get(AdFilter.wrap(base + "/ep/20/1.m3u8"));
        assertEquals(200, connection.getResponseCode());
        String playlist = body(connection);
        // Kept segments come back as absolute upstream URLs; seg19 is the last of the 20 normal
        // segments.
        assertTrue(playlist.contains("#EXTINF:10,\n" + base + "/ep/20/seg19.ts\n"));
        // The message argument names the string that leaked if the assertion fails.
        for (String dropped : new String[]{"CUE", "spot", "ad_01", "promo"}) assertFalse(dropped, playlist.contains(dropped));
    }

    @Test
    public void resolvesSegmentsAgainstRedirectedPlaylist() throws Exception {
        HttpURLConnection connection = get(AdFilter.wrap(base + "/moved/1.m3u8"));
        assertEquals(200, connection.getResponseCode());
        // After the 302, segments resolve against /ep/20/ and not against /moved/.
        assertTrue(body(connection).contains("\n" + base + "/ep/20/seg19.ts\n"));
    }

    @Test
    public void reproxiesNestedPlaylists() throws Exception {
        HttpURLConnection connection = get(AdFilter.wrap(base + "/master.m3u8"));
        assertEquals(200, connection.getResponseCode());
        // The nested playlist's absolute URL is expected to be wrapped again, so its own segments
        // also pass through the proxy.
        assertTrue(body(connection).contains(AdFilter.wrap(base + "/hi/index.m3u8")));
    }

    @Test
    public void redirectsWhenNothingOrTooMuchIsDropped() throws Exception {
        // 无广告；5 个丢弃对 19 个保留，超过四分之一
        for (String link : new String[]{base + "/ep/3/0.m3u8", base + "/ep/19/1.m3u8"}) {
            // For comparison, /ep/20/1 drops the same 5 against 20 kept, exactly a quarter, and is
            // served cleaned with 200; both links here should instead be redirected to the
            // original link.
            HttpURLConnection connection = get(AdFilter.wrap(link));
            assertEquals(302, connection.getResponseCode());
            assertEquals(link, connection.getHeaderField("Location"));
        }
    }

    @Test
    public void answersErrorsWithoutUrlOrUpstream() throws Exception {
        // Without a u parameter the proxy answers 404 with a plain-text reason.
        HttpURLConnection connection = get("http://127.0.0.1:" + AdFilter.PORT + "/ad.m3u8");
        assertEquals(404, connection.getResponseCode());
        assertEquals("no url", body(connection));
        // An upstream 404 turns into a 502 from the proxy.
        connection = get(AdFilter.wrap(base + "/missing.m3u8"));
        assertEquals(502, connection.getResponseCode());
        assertEquals("fetch fail", body(connection));
    }
}
