/*
 * Runs a loopback HTTP proxy that rewrites HLS playlists to remove ad segments. wrap() turns an
 * http playlist address into a local URL that carries the original as an encoded u parameter,
 * starting the listener on first use. Acceptor hands each connection to a Handler thread, which
 * downloads the upstream text through fetch(), passes it with the final address to clean(), and
 * then either serves the rewritten playlist or redirects to the original. Nested playlists are
 * wrapped again through proxyUrl(), so each level is filtered in turn. PORT is the only shared
 * mutable state, and zero means no listener is bound.
 */
package com.valraria.android.tv.hook;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 本地 m3u8 去广告代理。
 *
 * wrap() 把 m3u8 地址换成本机代理地址（/ad.m3u8?u=<encoded>）。代理从上游取 m3u8，逐行处理：
 * 1) 丢弃 #EXT-X-CUE-OUT 与 #EXT-X-CUE-IN 之间的段，以及 CUE 标签、EXT-X-AD / SCTE35 标签；
 * 2) 丢弃与 m3u8 同主机、但不在本集目录或上一级目录下的段；
 * 3) 丢弃路径像广告的段（ADSEG）；
 * 4) 嵌套 m3u8 不做广告判定，改写为代理地址；其余段写成绝对地址直连上游。
 * 无保留段、丢得过多（丢弃数的 4 倍超过保留数），或既没丢段也没有嵌套流时，302 重定向到原地址。
 */
public final class AdFilter {

	private static final String TAG = "YASHA-AD";

	/** 0=未启动 */
	public static volatile int PORT = 0;

	private static final String UA = "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36";

	/** 启动本地代理（幂等）。 */
	public static synchronized void start() {
		// The method is synchronized, so concurrent callers bind at most once; a failed bind
		// leaves PORT at zero and the next call tries again.
		if (PORT != 0) {
			return;
		}
		try {
			// Port 0 lets the OS pick any free port, with a backlog of 64, bound to the loopback
			// address only.
			final ServerSocket ss = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
			// PORT is published before the accept thread runs, so wrap() can build URLs at once;
			// early connections wait in the backlog.
			PORT = ss.getLocalPort();
			Thread t = new Thread(new Acceptor(ss), "AdFilter");
			t.setDaemon(true);
			t.start();
			log("listening on " + PORT);
		} catch (Throwable t) {
			PORT = 0;
			log("start fail " + t);
		}
	}

	/**
	 * 把 m3u8 地址换成本地代理地址。非 m3u8、代理未启动或出错时原样返回。
	 */
	public static String wrap(String urlValue) {
		if (urlValue == null) {
			return null;
		}
		try {
			String url = urlValue.trim();
			if (url.length() == 0) {
				return urlValue;
			}
			String lower = url.toLowerCase(Locale.US);
			if (!lower.startsWith("http")) {
				return urlValue;
			}
			if (lower.indexOf(".m3u8") < 0 && lower.indexOf(".m3u") < 0) {
				return urlValue;
			}
			start();
			if (PORT == 0) {
				return urlValue;
			}
			// The whole original address, query included, is percent-encoded so its ? and & do not
			// clash with the proxy's own query; Handler decodes everything after ?u=.
			String proxied = "http://127.0.0.1:" + PORT + "/ad.m3u8?u=" + URLEncoder.encode(url, "UTF-8");
			log("wrap " + url + " -> " + proxied);
			return proxied;
		} catch (Throwable t) {
			log("wrap fail " + t);
			return urlValue;
		}
	}

	private static final Pattern ADSEG = Pattern.compile("(?i)(/ads?/|ad_|_ad\\.|/gg/|guanggao|advert|/adv/|/advertise)");

	private static final class Acceptor implements Runnable {
		private final ServerSocket server;

		Acceptor(ServerSocket server) {
			this.server = server;
		}

		@Override
		public void run() {
			// Never exits; after an accept failure it sleeps 200 ms so a persistent error does not
			// spin the CPU.
			while (true) {
				try {
					Socket client = server.accept();
					// One thread per connection, so a slow upstream fetch does not block other
					// requests.
					Thread t = new Thread(new Handler(client), "AdFilter-c");
					t.setDaemon(true);
					t.start();
				} catch (Throwable t) {
					log("accept fail " + t);
					try {
						Thread.sleep(200);
					} catch (Throwable ign) {
						// ignore
					}
				}
			}
		}
	}

	private static final class Handler implements Runnable {
		private final Socket client;

		Handler(Socket client) {
			this.client = client;
		}

		@Override
		public void run() {
			OutputStream os = null;
			try {
				// A 20 s read timeout bounds how long a silent client can hold this thread.
				client.setSoTimeout(20000);
				BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"), 1024);
				String requestLine = br.readLine();
				if (requestLine == null) {
					return;
				}
				String reqPath = "/";
				// For "GET /ad.m3u8?u=... HTTP/1.1" the second token is the path; the method is
				// not checked.
				String[] parts = requestLine.split(" ");
				if (parts.length > 1) {
					reqPath = parts[1];
				}
				String line;
				// Headers are read up to the blank line and discarded, so the response is written
				// only after the whole request has been consumed.
				while ((line = br.readLine()) != null && line.length() > 0) {
					// 读并吞掉头部
				}
				os = client.getOutputStream();
				int uIdx = reqPath.indexOf("?u=");
				if (uIdx < 0) {
					respond(os, 404, "text/plain", "no url");
					return;
				}
				String target = URLDecoder.decode(reqPath.substring(uIdx + 3), "UTF-8");
				// A one-element array lets fetch() report the address reached after redirects,
				// which clean() needs to resolve relative lines.
				String[] fetched = {target};
				String m3u8 = fetch(fetched, 0);
				if (m3u8 == null) {
					respond(os, 502, "text/plain", "fetch fail");
					return;
				}
				String cleaned = clean(m3u8, fetched[0]);
				// The redirect points at the address the player asked for, not the redirected one,
				// so the player follows upstream redirects itself.
				if (cleaned == null || cleaned.equals(m3u8)) {
					// 无需改写：302 重定向到原地址，由播放器直连上游
					String loc = "HTTP/1.1 302 Found\r\nLocation: " + target +
							"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
					os.write(loc.getBytes("UTF-8"));
					os.flush();
					log("pass " + target);
					return;
				}
				respond(os, 200, "application/vnd.apple.mpegurl", cleaned);
				log("clean " + target);
			} catch (Throwable t) {
				log("handler fail " + t);
			} finally {
				// Closing in finally releases the socket on every path, including the early
				// returns above.
				if (os != null) {
					try {
						os.close();
					} catch (Throwable ign) {
						// ignore
					}
				}
				try {
					client.close();
				} catch (Throwable ign) {
					// ignore
				}
			}
		}
	}

	/**
	 * 构造完整 HTTP/1.1 响应写入 os。
	 */
	private static void respond(OutputStream os, int status, String contentType, String body) throws Exception {
		byte[] data = body.getBytes("UTF-8");
		StringBuilder sb = new StringBuilder();
		// Reason phrase is OK only for 200; e.g. 404 becomes "HTTP/1.1 404 ERR".
		sb.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " ERR").append("\r\n");
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		// Length is counted in UTF-8 bytes, not characters, so multibyte bodies are framed
		// correctly.
		sb.append("Content-Length: ").append(data.length).append("\r\n");
		sb.append("Access-Control-Allow-Origin: *\r\n");
		sb.append("Connection: close\r\n\r\n");
		os.write(sb.toString().getBytes("UTF-8"));
		os.write(data);
		os.flush();
	}

	/**
	 * 取上游 m3u8 正文（跟随重定向，最终地址写回 target[0]，Referer 用目标站根地址）。非 2xx 或出错返回 null。
	 */
	private static String fetch(String[] target, int hops) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(target[0]);
			String protocol = u.getProtocol().toLowerCase(Locale.US);
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				log("fetch skip " + target[0]);
				return null;
			}
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(12000);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("User-Agent", UA);
			// 要求上游返回未压缩的正文
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Referer", u.getProtocol() + "://" + u.getHost() + "/");
			int code = conn.getResponseCode();
			// 跨协议重定向不会自动跟随，手动跟随
			String loc = conn.getHeaderField("Location");
			// Location is resolved against the current connection URL; after 20 hops a 3xx falls
			// through to the non-2xx check below and yields null.
			if (code >= 300 && code < 400 && loc != null && hops < 20) {
				target[0] = new URL(conn.getURL(), loc).toString();
				return fetch(target, hops + 1);
			}
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The whole body is buffered in memory before decoding.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			// 相对分片按重定向后的地址解析
			target[0] = conn.getURL().toString();
			// Decoded as UTF-8 whatever charset the server declares.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Throwable t) {
			log("fetch fail " + target[0] + " " + t);
			return null;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable ign) {
					// ignore
				}
			}
		}
	}

	/**
	 * 核心：逐行去广告。返回改写后的 m3u8，或 null 表示不改写（= 原样放行原地址）。
	 */
	static String clean(String m3u8, String target) {
		try {
			if (m3u8 == null || m3u8.length() == 0) {
				return null;
			}
			// 没有 #EXTM3U 标记的不是 m3u8
			if (m3u8.indexOf("#EXTM3U") < 0) {
				return null;
			}
			// Dropping CR makes CRLF playlists split into the same lines as LF ones.
			String norm = m3u8.replace("\r", "");
			// 剥 BOM
			if (norm.length() > 0 && norm.charAt(0) == '\uFEFF') {
				norm = norm.substring(1);
			}
			String[] lines = norm.split("\n");
			String baseDir = dirOf(target);
			String parentDir = parentOf(baseDir);
			StringBuilder out = new StringBuilder(m3u8.length());
			boolean inCue = false;
			int kept = 0;
			int dropped = 0;
			String pendingExtInf = null; // 延迟输出：看到保留的段或其他标签才出
			for (int i = 0; i < lines.length; i++) {
				String raw = lines[i].trim();
				if (raw.length() == 0) {
					continue;
				}
				if (raw.charAt(0) == '#') {
					String up = raw.toUpperCase(Locale.US);
					// While inCue is set every payload line is dropped, nested playlists included;
					// the CUE tags themselves also count toward dropped.
					if (up.startsWith("#EXT-X-CUE-OUT")) {
						inCue = true;
						dropped++;
						continue;
					}
					if (up.startsWith("#EXT-X-CUE-IN")) {
						inCue = false;
						dropped++;
						continue;
					}
					if (up.startsWith("#EXT-X-AD") || up.startsWith("#EXT-X-SCTE35")) {
						dropped++;
						continue;
					}
					// The EXTINF is held until the next payload line decides its fate; a second
					// EXTINF before any payload replaces the first.
					if (up.startsWith("#EXTINF")) {
						pendingExtInf = raw;
						continue;
					}
					// 其他标签保留，URI 属性转为绝对地址
					if (pendingExtInf != null) {
						out.append(pendingExtInf).append('\n');
						pendingExtInf = null;
					}
					out.append(fixTag(raw, target)).append('\n');
					continue;
				}
				// 载荷行
				String abs = resolve(target, raw);
				if (abs == null) {
					abs = raw;
				}
				// 嵌套 m3u8 不做外来段和广告路径判定
				boolean nested = abs.toLowerCase(Locale.US).indexOf(".m3u8") >= 0 || abs.toLowerCase(Locale.US).indexOf(".m3u") >= 0;
				boolean drop = inCue;
				// 同主机但不在本集目录或上一级目录下的段
				if (!drop && !nested && isForeign(abs, baseDir, parentDir)) {
					drop = true;
				}
				if (!drop && !nested && ADSEG.matcher(abs).find()) {
					drop = true;
				}
				if (drop) {
					dropped++;
					// The held EXTINF is discarded with its segment, so the duration never
					// describes a missing segment.
					pendingExtInf = null;
					continue;
				}
				kept++;
				if (pendingExtInf != null) {
					out.append(pendingExtInf).append('\n');
					pendingExtInf = null;
				}
				// 嵌套流也经本地代理，以便逐层去广告
				if (nested) {
					out.append(proxyUrl(abs));
				} else {
					out.append(abs);
				}
				out.append('\n');
			}
			// An EXTINF with no following payload line is still written at the end.
			if (pendingExtInf != null) {
				out.append(pendingExtInf).append('\n');
			}
			if (kept == 0) {
				return null; // 无保留段，原样放行
			}
			// dropped counts removed tags as well as segments; e.g. kept=40 with dropped=10
			// rewrites (40 > 40 is false), while dropped=11 gives 44 > 40 and passes through.
			if (dropped > 0 && dropped * 4 > kept) {
				// 丢弃过多，疑似误判，放弃改写
				log("too many dropped kept=" + kept + " dropped=" + dropped);
				return null;
			}
			// 既没丢段也没有需代理的嵌套流时，原样放行
			if (dropped == 0 && out.indexOf("127.0.0.1") < 0) {
				return null;
			}
			log("kept=" + kept + " dropped=" + dropped);
			return out.toString();
		} catch (Throwable t) {
			log("clean fail " + t);
			return null;
		}
	}

	/**
	 * 把标签中 URI="..." 属性里的相对地址解析成绝对地址，返回完整行；出错时返回原行。
	 */
	private static String fixTag(String tag, String target) {
		String result = tag;
		try {
			String marker = "URI=\"";
			int s = 0;
			for (;;) {
				int p = result.indexOf(marker, s);
				if (p < 0) {
					break;
				}
				int qs = p + marker.length();
				int qe = result.indexOf('"', qs);
				if (qe < 0) {
					break;
				}
				String ref = result.substring(qs, qe);
				String abs = resolve(target, ref);
				if (abs == null) {
					abs = ref;
				}
				result = result.substring(0, qs) + abs + result.substring(qe);
				s = qs + abs.length() + 1;
			}
			return result;
		} catch (Throwable t) {
			return tag;
		}
	}

	/** 绝对地址 -> 本地代理地址。 */
	private static String proxyUrl(String absUrl) {
		try {
			// Reads the current PORT and builds the same form as wrap(), without the extension
			// check.
			return "http://127.0.0.1:" + PORT + "/ad.m3u8?u=" + URLEncoder.encode(absUrl, "UTF-8");
		} catch (Throwable t) {
			return absUrl;
		}
	}

	/**
	 * m3u8 所在目录（含末尾 /），先去掉 query。
	 */
	private static String dirOf(String url) {
		if (url == null) {
			return "";
		}
		try {
			int q = url.indexOf('?');
			if (q >= 0) {
				url = url.substring(0, q);
			}
			int slash = url.lastIndexOf('/');
			// An empty result makes isForeign() return false for every segment.
			if (slash < 0) {
				return "";
			}
			return url.substring(0, slash + 1);
		} catch (Throwable t) {
			return "";
		}
	}

	/** 上一级目录，含末尾 /；目录太短时返回空串。 */
	private static String parentOf(String dir) {
		try {
			// An empty parent disables the parent-directory check in isForeign().
			if (dir == null || dir.length() < 10) {
				return "";
			}
			int slash = dir.lastIndexOf('/', dir.length() - 2);
			if (slash < 0) {
				return "";
			}
			return dir.substring(0, slash + 1);
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * 外来段：与本集目录同主机，但既不在本集目录下，也不在上一级目录下。
	 */
	private static boolean isForeign(String abs, String baseDir, String parentDir) {
		try {
			// With no base directory nothing is treated as foreign.
			if (abs == null || baseDir.length() == 0) {
				return false;
			}
			if (abs.startsWith(baseDir)) {
				return false;
			}
			if (parentDir.length() > 0 && abs.startsWith(parentDir)) {
				return false;
			}
			String sh = hostOf(abs);
			String baseHost = hostOf(baseDir);
			return sh.length() != 0 && sh.equalsIgnoreCase(baseHost);
		} catch (Throwable t) {
			return false;
		}
	}

	private static String hostOf(String u) {
		try {
			int i = u.indexOf("://");
			if (i < 0) {
				return "";
			}
			i += 3;
			int j = u.indexOf('/', i);
			return j < 0 ? u.substring(i) : u.substring(i, j);
		} catch (Throwable t) {
			return "";
		}
	}

	/** 相对地址解析成绝对地址。 */
	private static String resolve(String target, String ref) {
		try {
			String low = ref.toLowerCase(Locale.US);
			if (low.startsWith("http://") || low.startsWith("https://")) {
				return ref;
			}
			URL base = new URL(target);
			return new URL(base, ref).toString();
		} catch (Throwable ignored) {
			return ref;
		}
	}

	/**
	 * Writes to standard output with the TAG prefix; any exception is swallowed so logging cannot
	 * break a request.
	 */
	private static void log(String msg) {
		try {
			System.out.println("[" + TAG + "] " + msg);
		} catch (Throwable ign) {
			// ignore
		}
	}

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private AdFilter() {
	}
}
