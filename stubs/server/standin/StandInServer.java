package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the service's API and streaming server (test code, JDK only). It replaces the
 * cloud server the app talks to, which can't be had here. The app reaches it through its own
 * settings (the ApiServerUrls hosts set to 127.0.0.1) on the ports the app fixes: HTTPS on
 * 127.0.0.1:443 for the API and streaming requests, plain HTTP on 127.0.0.1:80 for the /flv/...
 * video and the event images. Both ports serve the same handler. A /flv/... answer streams on, as
 * a camera's video does, until its end (below) or until the player closes the connection.
 *
 * State lives in memory: accounts, sessions, servers with their cameras, each camera's settings
 * (one string map, see addCamera), sharing, recordings, events and push registrations. Accounts,
 * servers, cameras, shares, sensor readings, recordings and events come from a data file (format
 * at the top of stubs/server/data.txt). Every answer is computed from that state and the request;
 * a write is what a later read returns. Every camera answers unpaid (billing) until a test calls
 * setCameraPaid; the data may make a camera inactive for another reason; the archive of an
 * inactive camera answers 403. A camera shared with another account is in that account's roster
 * as someone else's (owner false), with the rights it was given; that account reads, changes
 * nothing. A /flv/archive answer ends with the recording it plays, a /flv/live one when the
 * camera goes offline.
 *
 * Errors: /public/ paths answer {"success":false,"response":{"code":N}} (10002 for an unknown
 * session, which makes the app log in again); the other paths, whose parsers don't read
 * "success", answer the bare HTTP status (409 for an unknown session: the app's relogin).
 */
public class StandInServer {
	private static final String[] SONGS = { "Brahms' Lullaby", "Twinkle, Twinkle, Little Star",
			"Rock-a-bye Baby", "Hush, Little Baby" };
	private static final String[] NOTIFY = { "motion", "sound", "sensors", "status" };
	private static final String EMPTY_SCHEDULE = "{\"week_days\":{},\"enabled\":false}";
	private static final int SHARE_LIMIT = 5;

	static class Account {
		String login;
		String password;
		long id;
		boolean demo;
		List<String> push = new ArrayList<String>();
	}

	static class Server {
		String id;
		String owner;
		String name;
		String version;
		String available;
		String vendor;
		String model;
		String localIp = "";
		boolean online;
		boolean archSpeed = true;
		List<String> plugins;
		TreeMap<Integer, Camera> cameras = new TreeMap<Integer, Camera>();
	}

	static class Camera {
		int id;
		Map<String, String> set = new LinkedHashMap<String, String>();
		List<long[]> recs = new ArrayList<long[]>();
	}

	static class Event {
		int no;
		long time;
		String server;
		int camera;
		String type;
		String event;
		int temperature;
	}

	static class Reply {
		int status;
		String type;
		byte[] body;
		/** A stream goes on while this holds; null for a plain answer. */
		BooleanSupplier goesOn;
	}

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, Server> mServers = new LinkedHashMap<String, Server>();
	private final Map<String, Account> mSessions = new HashMap<String, Account>();
	private final List<Event> mEvents = new ArrayList<Event>();
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mQueries = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private final long mStart = System.currentTimeMillis();
	private long mNextUserId = 2001;
	private byte[] mPreview;
	private byte[] mEventImage;
	private byte[] mFlv;
	private HttpsServer mHttps;
	private HttpServer mHttp;
	private ExecutorService mPool;

	/** The loopback address it binds: 127.0.0.1, or another of 127.0.0.0/8 given as standin.host. */
	public static final String HOST = System.getProperty("standin.host", "127.0.0.1");

	/** Loads the data file, binds HOST:443 (HTTPS) and HOST:80 (HTTP) and returns. */
	public static StandInServer start(File dataFile) throws Exception {
		StandInServer server = new StandInServer();
		server.load(dataFile);
		server.mPreview = jpeg(0x466e96);
		server.mEventImage = jpeg(0xc87828);
		server.mFlv = new byte[4096];
		// FLV header (version 1, audio and video) and PreviousTagSize0; the rest is zeros.
		System.arraycopy(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9 }, 0, server.mFlv, 0, 9);
		server.listen();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/server/data.txt"));
		System.out.println("stand-in server: https://" + HOST + ":443 and http://" + HOST + ":80");
		Thread.currentThread().join();
	}

	public void stop() {
		mHttps.stop(0);
		mHttp.stop(0);
		mPool.shutdownNow();
	}

	// ---- test hooks

	public synchronized void setCameraPaid(String serverId, String cameraId, boolean paid) {
		mServers.get(serverId).cameras.get(Integer.valueOf(cameraId)).set.put("paid", String.valueOf(paid));
	}

	/** A camera goes online or offline. */
	public synchronized void setCameraOnline(String serverId, String cameraId, boolean online) {
		mServers.get(serverId).cameras.get(Integer.valueOf(cameraId)).set.put("online", String.valueOf(online));
	}

	/** The camera leaves the account (removed elsewhere). */
	public synchronized void removeCamera(String serverId, String cameraId) {
		mServers.get(serverId).cameras.remove(Integer.valueOf(cameraId));
	}

	/** A camera records to its archive from start (epoch ms) for the given minutes. */
	public synchronized void addRecording(String serverId, String cameraId, long start, int minutes) {
		Camera c = mServers.get(serverId).cameras.get(Integer.valueOf(cameraId));
		c.recs.add(new long[] { start, minutes * 60000L });
		c.recs.sort((a, b) -> Long.compare(a[0], b[0]));
	}

	/** The service offers the camera a trial tariff; tried: the camera has had it already. */
	public synchronized void offerTrial(String serverId, String cameraId, boolean tried) {
		mServers.get(serverId).cameras.get(Integer.valueOf(cameraId)).set.put("trial", String.valueOf(tried));
	}

	/** The server forgets every session, as after a restart. */
	public synchronized void dropSessions() {
		mSessions.clear();
	}

	/**
	 * A new camera device comes online in the account (login, or the user id as in the wizard's
	 * QR code): a server with one online camera, both named serverName. localIp may be null.
	 * Returns the new server id.
	 */
	public synchronized String addServer(String login, String serverName, String localIp) {
		Server s = new Server();
		int n = mServers.size() + 1;
		while (mServers.containsKey("s" + (500 + n)))
			n++;
		s.id = "s" + (500 + n);
		s.owner = findAccount(login).login;
		s.name = serverName;
		s.online = true;
		s.version = "2.2.0";
		s.available = "";
		s.plugins = Arrays.asList("motion_detector", "sound_detector", "ir_led", "firmware");
		if (localIp != null && !localIp.isEmpty())
			s.localIp = localIp.contains("/") ? localIp : localIp + "/24";
		addCamera(s, 0, true, "1280x720", serverName);
		mServers.put(s.id, s);
		return s.id;
	}

	/** A camera's cloud archive on or off (every camera starts with one). */
	public synchronized void setCameraArchive(String serverId, String cameraId, boolean archive) {
		mServers.get(serverId).cameras.get(Integer.valueOf(cameraId)).set.put("remote_archive", String.valueOf(archive));
	}

	/** A camera event, its fields as in the data file's event record; gives its time in seconds. */
	public synchronized long addEvent(String serverId, String cameraId, String time, String type, String event) {
		Event e = new Event();
		e.no = mEvents.size() + 1;
		e.server = serverId;
		e.camera = Integer.parseInt(cameraId);
		e.time = time(time);
		e.type = type;
		e.event = event;
		mEvents.add(e);
		mEvents.sort((a, b) -> Long.compare(b.time, a.time));
		return e.time / 1000;
	}

	/** After stop(): the server is reachable again with the state it had. */
	public void restart() throws Exception {
		listen();
	}

	/** The push registration ids of the account. */
	public synchronized List<String> pushRegistrations(String login) {
		return new ArrayList<String>(findAccount(login).push);
	}

	/** The requests seen so far, as "METHOD /path" (no query). */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	/** The decoded query of the last "METHOD /path" request, or null if there was none. */
	public String lastQuery(String request) {
		return mQueries.get(request);
	}

	/**
	 * A camera's stored setting (keys: see addCamera; "share:<email>" holds the rights), or with a
	 * null cameraId the server's "name", "version" or "available_version".
	 */
	public synchronized String setting(String serverId, String cameraId, String key) {
		Server s = mServers.get(serverId);
		if (s == null)
			return null;
		if (cameraId == null)
			return key.equals("name") ? s.name : key.equals("version") ? s.version
					: key.equals("available_version") ? s.available : null;
		Camera c = s.cameras.get(Integer.valueOf(cameraId));
		return c == null ? null : c.set.get(key);
	}

	// ---- set-up

	private void load(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+");
			switch (f[0]) {
			case "account": {
				Account a = new Account();
				a.login = f[1].toLowerCase();
				a.password = f[2];
				a.id = Long.parseLong(f[3]);
				a.demo = f[4].equals("1");
				mAccounts.put(a.login, a);
				break;
			}
			case "server": {
				Server s = new Server();
				s.owner = findAccount(f[1]).login;
				s.id = f[2];
				s.online = f[3].equals("1");
				s.version = f[4];
				s.available = f[5].equals("-") ? "" : f[5];
				s.plugins = f[6].equals("-") ? new ArrayList<String>() : Arrays.asList(f[6].split(","));
				s.name = line.split("\\s+", 8)[7];
				mServers.put(s.id, s);
				break;
			}
			case "camera":
				addCamera(mServers.get(f[1]), Integer.parseInt(f[2]), f[3].equals("1"), f[4], line.split("\\s+", 6)[5]);
				break;
			case "share":
				mServers.get(f[1]).cameras.get(Integer.valueOf(f[2])).set.put("share:" + findAccount(f[3]).login, f[4]);
				break;
			case "sensors": {
				Map<String, String> set = mServers.get(f[1]).cameras.get(Integer.valueOf(f[2])).set;
				set.put("sensors.temperature", String.valueOf(Double.parseDouble(f[3])));
				set.put("sensors.humidity", String.valueOf(Double.parseDouble(f[4])));
				break;
			}
			case "inactive":
				mServers.get(f[1]).cameras.get(Integer.valueOf(f[2])).set.put("inactive", f[3]);
				break;
			case "device":
				mServers.get(f[1]).vendor = f[2];
				mServers.get(f[1]).model = line.split("\\s+", 4)[3];
				break;
			case "arch_speed":
				mServers.get(f[1]).archSpeed = f[2].equals("1");
				break;
			case "rec":
				mServers.get(f[1]).cameras.get(Integer.valueOf(f[2])).recs.add(
						new long[] { time(f[3]), Long.parseLong(f[4]) * 60000 });
				break;
			case "event": {
				Event e = new Event();
				e.no = mEvents.size() + 1;
				e.server = f[1];
				e.camera = Integer.parseInt(f[2]);
				e.time = time(f[3]);
				e.type = f[4];
				e.event = f[5];
				e.temperature = f.length > 6 ? Integer.parseInt(f[6]) : 0;
				mEvents.add(e);
				break;
			}
			default:
				throw new IOException("unknown record: " + line);
			}
		}
		// Newest events first, recordings by start.
		mEvents.sort((a, b) -> Long.compare(b.time, a.time));
		for (Server s : mServers.values())
			for (Camera c : s.cameras.values())
				c.recs.sort((a, b) -> Long.compare(a[0], b[0]));
	}

	/** Epoch seconds, or an offset from the start time such as -90m, -3h, -1d; gives ms. */
	private long time(String t) {
		char unit = t.charAt(t.length() - 1);
		if (Character.isDigit(unit))
			return Long.parseLong(t) * 1000;
		long n = Long.parseLong(t.substring(0, t.length() - 1));
		return mStart + n * (unit == 'm' ? 60000L : unit == 'h' ? 3600000L : 86400000L);
	}

	private Camera addCamera(Server s, int id, boolean online, String size, String name) {
		Camera c = new Camera();
		c.id = id;
		String[] wh = size.split("x");
		String[][] defaults = { { "name", name }, { "online", String.valueOf(online) }, { "paid", "false" },
				{ "width", wh[0] }, { "height", wh[1] }, { "rotation", "0" }, { "remote_archive", "true" }, { "alerts_mode", "on" },
				{ "online_mode", "on" }, { "ir_led", "auto" }, { "tariff", "free" },
				{ "motion.enabled", "true" }, { "motion.x", "0" }, { "motion.y", "0" }, { "motion.width", "12" },
				{ "motion.height", "8" }, { "motion.sensitivity", "medium" },
				{ "sound.enabled", "false" }, { "sound.sensitivity", "3" },
				{ "lullaby.playing", "false" }, { "lullaby.song", "1" }, { "lullaby.volume", "50" },
				{ "sensors.enabled", "false" }, { "sensors.lower", "18" }, { "sensors.upper", "28" },
				{ "schedule.notifications", EMPTY_SCHEDULE }, { "schedule.online", EMPTY_SCHEDULE } };
		for (String[] d : defaults)
			c.set.put(d[0], d[1]);
		for (String n : NOTIFY) {
			c.set.put("notify>" + n + ".push.off", "false");
			c.set.put("notify>" + n + ".email.off", "true");
		}
		s.cameras.put(id, c);
		return c;
	}

	private Account findAccount(String loginOrId) {
		Account a = mAccounts.get(loginOrId.toLowerCase());
		if (a == null)
			for (Account each : mAccounts.values())
				if (String.valueOf(each.id).equals(loginOrId))
					a = each;
		if (a == null)
			throw new IllegalArgumentException("no account " + loginOrId);
		return a;
	}

	private void listen() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-server.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		mHttps = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttp = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
		for (HttpServer h : new HttpServer[] { mHttps, mHttp }) {
			h.createContext("/", this::handle);
			h.setExecutor(mPool);
			h.start();
		}
	}

	private static byte[] jpeg(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 180; y++)
			for (int x = 0; x < 320; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---- requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			mRequests.add(method + " " + path);
			mQueries.put(method + " " + path, String.valueOf(ex.getRequestURI().getQuery()));
			byte[] body = ex.getRequestBody().readAllBytes();
			// Query and form body both carry parameters; a JSON body is left to the handler.
			Map<String, String> params = new HashMap<String, String>();
			addParams(params, ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				addParams(params, new String(body, StandardCharsets.ISO_8859_1));
			Reply r;
			try {
				synchronized (this) {
					r = route(method, path, params, body);
				}
			} catch (RuntimeException e) {
				// A malformed parameter or body.
				r = fail(path.startsWith("/public/"), 10008, 400);
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.goesOn != null ? 0 : r.body.length == 0 ? -1 : r.body.length);
			ex.getResponseBody().write(r.body);
			if (r.goesOn != null)
				stream(ex.getResponseBody(), r.goesOn);
		} finally {
			ex.close();
		}
	}

	/** Video goes on while goesOn holds, until the player closes the connection or the server stops. */
	private static void stream(OutputStream out, BooleanSupplier goesOn) {
		try {
			while (goesOn.getAsBoolean()) {
				out.flush();
				Thread.sleep(200);
				out.write(new byte[1024]);
			}
		} catch (IOException | InterruptedException e) {
			// the player went away, or the server stops
		}
	}

	private static void addParams(Map<String, String> params, String raw) {
		if (raw == null)
			return;
		for (String part : raw.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
			// A repeated name (vcodec, acodec of the player URL) keeps its first value.
			params.putIfAbsent(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	private Reply route(String m, String path, Map<String, String> p, byte[] raw) {
		String[] seg = path.substring(1).split("/");
		boolean pub = path.startsWith("/public/");
		// JSON bodies come as UTF-8 (the app's ENCODING_DEFAULT).
		String body = new String(raw, StandardCharsets.UTF_8);

		// Requests that need no session.
		if (m.equals("POST") && path.equals("/public/sessions"))
			return login(p);
		if (m.equals("POST") && path.equals("/public/registration"))
			return signUp(p);
		if (m.equals("POST") && path.equals("/public/password/request"))
			return p.get("login") != null && mAccounts.containsKey(p.get("login").toLowerCase()) ? ok(obj())
					: fail(pub, 10004, 404); // no such account
		if (m.equals("DELETE") && seg.length == 3 && path.startsWith("/public/sessions/"))
			return mSessions.remove(seg[2]) != null ? ok(obj()) : fail(pub, 10002, 409);
		if (m.equals("GET") && seg.length == 2 && seg[0].equals("events")) {
			for (Event e : mEvents)
				if (seg[1].equals(e.no + ".jpg"))
					return reply(200, "image/jpeg", mEventImage);
			return fail(false, 10004, 404);
		}

		String sid = p.containsKey("sessionId") ? p.get("sessionId") : p.get("session");
		Account a = sid == null ? null : mSessions.get(sid);
		// The TV-referrer player asks for live video without a session.
		boolean tv = sid == null && path.equals("/flv/live");
		if (a == null && !tv)
			return fail(pub, 10002, 409);
		if (a != null && a.demo && !m.equals("GET") && !path.equals("/public/user/devices/mobile"))
			return fail(pub, 20001, 403);

		// Requests on the account.
		switch (m + " " + path) {
		case "GET /public/roster":
			return ok(roster(a));
		case "GET /public/user/events":
			return ok(events(a, p));
		case "PUT /public/user/devices/mobile":
		case "DELETE /public/user/devices/mobile":
			if (p.get("id") == null)
				return fail(pub, 10007, 400);
			a.push.remove(p.get("id"));
			if (m.equals("PUT"))
				a.push.add(p.get("id"));
			return ok(obj());
		case "GET /public/user":
			return ok(obj("services", obj("rights", obj("active", anyPaid(a), "limit", SHARE_LIMIT, "option", ""))));
		case "POST /public/roster/remove":
			return remove(a, (Map<String, Object>) ((Map<String, Object>) Json.parse(body)).get("servers"));
		case "POST /public/roster/share":
			return share(a, (List<Object>) Json.parse(body));
		}
		if (m.equals("POST") && seg.length == 4 && seg[1].equals("roster") && seg[3].equals("name")) {
			Server s = mServers.get(seg[2]);
			if (s == null || !s.owner.equals(a.login))
				return fail(pub, 10004, 404);
			if (p.get("name") == null || p.get("name").isEmpty())
				return fail(pub, 10007, 400);
			s.name = p.get("name");
			return ok(obj());
		}

		// Requests on a camera: ids in the path (.../servers/{sid}/cameras/{cid}/{what}[/{arg}]
		// or /public/roster/{sid}/{cid}/name), else in the server and camera parameters.
		String serverId;
		String cameraId;
		String what;
		String arg = null;
		int k = Arrays.asList(seg).indexOf("servers");
		if (k >= 0 && seg.length > k + 4 && seg[k + 2].equals("cameras")) {
			serverId = seg[k + 1];
			cameraId = seg[k + 3];
			what = m + " " + seg[k + 4];
			arg = seg.length > k + 5 ? seg[k + 5] : null;
		} else if (seg.length == 5 && seg[1].equals("roster") && seg[4].equals("name")) {
			serverId = seg[2];
			cameraId = seg[3];
			what = m + " name";
		} else {
			serverId = p.get("server");
			cameraId = p.get("camera");
			what = m + " " + path;
		}
		Server s = serverId == null ? null : mServers.get(serverId);
		Camera c = s == null || cameraId == null ? null : s.cameras.get(Integer.valueOf(cameraId));
		if (c == null)
			return fail(pub, 10004, 404);
		Map<String, String> set = c.set;
		// Another account reads a camera shared with it, as its rights allow, and changes nothing.
		boolean owner = a == null || s.owner.equals(a.login);
		String rights = owner ? "live,archive" : set.get("share:" + a.login);
		String needs = what.equals("GET /flv/live") ? "live"
				: Arrays.asList("GET calendar", "GET timeline", "GET /flv/archive").contains(what) ? "archive" : "";
		if (rights == null || !rights.contains(needs)
				|| !owner && (!m.equals("GET") || what.equals("GET /public/roster/share")))
			return fail(pub, 10003, 403);
		String plugin = path.startsWith("/plugin/") ? seg[1] : path.equals("/talk") ? "talk" : null;
		if (plugin != null && !s.plugins.contains(plugin))
			return fail(pub, 10000, 404);
		boolean paid = inactivity(c).isEmpty();

		switch (what) {
		case "POST name":
			if (p.get("name") == null || p.get("name").isEmpty())
				return fail(pub, 10007, 400);
			set.put("name", p.get("name"));
			return ok(obj());
		case "POST rotation":
			if (!Arrays.asList("0", "90", "180", "270").contains(p.get("degrees")))
				return fail(pub, 10013, 400);
			set.put("rotation", p.get("degrees"));
			return ok(obj());
		case "PUT services": {
			if (arg == null || !set.containsKey(arg + ".push.off"))
				return fail(pub, 10004, 404);
			Map<String, Object> channels = (Map<String, Object>) ((Map<String, Object>) Json.parse(body)).get("channels");
			for (Map.Entry<String, Object> e : channels.entrySet())
				set.put(arg + "." + e.getKey() + ".off", String.valueOf(((Map<String, Object>) e.getValue()).get("off")));
			return ok(obj());
		}
		case "PUT alerts_mode":
		case "PUT online_mode":
			if (!Arrays.asList("off", "on", "auto").contains(p.get("value")))
				return fail(pub, 10013, 400);
			set.put(what.substring(4), p.get("value"));
			return ok(obj());
		case "GET schedules":
		case "PUT schedules":
			if (!set.containsKey("schedule." + arg))
				return fail(pub, 10004, 404);
			if (m.equals("GET"))
				return ok(Json.parse(set.get("schedule." + arg)));
			Map<String, Object> schedule = (Map<String, Object>) Json.parse(body);
			if (!(schedule.get("week_days") instanceof Map) || !(schedule.get("enabled") instanceof Boolean))
				return fail(pub, 10013, 400);
			set.put("schedule." + arg, Json.write(schedule));
			return ok(obj());
		case "GET calendar":
			return paid ? json(200, calendar(c, p)) : fail(false, 10018, 403);
		case "GET timeline":
			return paid ? json(200, timeline(c, p)) : fail(false, 10018, 403);
		case "GET tariffs": {
			Map<String, Object> standard = obj(set.get("tariff"),
					obj("group", "archive", "name", set.get("tariff"), "trial", "", "tried", false));
			if (set.containsKey("trial"))
				standard.put("archive-7", obj("group", "archive", "name", "archive-7", "trial", "7d", "tried", bool(set, "trial")));
			return ok(obj("custom", obj(), "standard", standard));
		}
		case "GET /preview/live":
			return online(s, c) ? reply(200, "image/jpeg", mPreview) : fail(false, 10004, 404);
		case "GET /flv/live":
			return online(s, c) ? video(() -> {
				synchronized (this) {
					return online(s, c);
				}
			}) : fail(false, 10004, 404);
		case "GET /flv/archive": {
			if (!paid)
				return fail(false, 10018, 403);
			List<Object> recs = timeline(c, p);
			if (recs.isEmpty())
				return fail(false, 10004, 404);
			// The first recording from startTime (or its start) to its end, at the asked speed.
			List<Long> rec = (List<Long>) recs.get(0);
			long from = Math.max(Long.parseLong(p.get("startTime")) * 1000, rec.get(0));
			long end = System.currentTimeMillis()
					+ (rec.get(0) + rec.get(1) - from) / (p.get("speed") == null ? 1 : Integer.parseInt(p.get("speed")));
			return video(() -> System.currentTimeMillis() < end);
		}
		case "GET /public/roster/share": {
			List<Object> users = new ArrayList<Object>();
			for (Map.Entry<String, String> e : set.entrySet())
				if (e.getKey().startsWith("share:")) {
					Account u = mAccounts.get(e.getKey().substring(6));
					users.add(obj("email", e.getKey().substring(6), "rights", Arrays.asList(e.getValue().split(",")),
							"uid", u == null ? 0 : u.id));
				}
			return ok(users);
		}
		case "GET /plugin/motion_detector":
			return ok(Json.write(obj("x", num(set, "motion.x"), "y", num(set, "motion.y"),
					"width", num(set, "motion.width"), "height", num(set, "motion.height"),
					"sensitivity", set.get("motion.sensitivity"), "enabled", bool(set, "motion.enabled"))));
		case "POST /plugin/motion_detector":
			if (p.get("sensitivity") != null && !Arrays.asList("low", "medium", "high").contains(p.get("sensitivity")))
				return fail(pub, 10013, 400);
			for (String key : new String[] { "x", "y", "width", "height" })
				if (p.get(key) != null)
					set.put("motion." + key, String.valueOf(Integer.parseInt(p.get(key))));
			if (p.get("sensitivity") != null)
				set.put("motion.sensitivity", p.get("sensitivity"));
			set.put("motion.enabled", "true");
			return ok(obj());
		case "DELETE /plugin/motion_detector":
			set.put("motion.enabled", "false");
			return ok(obj());
		case "GET /plugin/sound_detector":
			return ok(Json.write(obj("sensitivity", num(set, "sound.sensitivity"), "enabled", bool(set, "sound.enabled"))));
		case "POST /plugin/sound_detector":
			if (p.get("sensitivity") != null)
				set.put("sound.sensitivity", String.valueOf(Integer.parseInt(p.get("sensitivity"))));
			set.put("sound.enabled", "true");
			return ok(obj());
		case "DELETE /plugin/sound_detector":
			set.put("sound.enabled", "false");
			return ok(obj());
		case "GET /plugin/ir_led":
			return ok(set.get("ir_led"));
		case "POST /plugin/ir_led":
			if (!Arrays.asList("off", "on", "auto").contains(p.get("state")))
				return fail(pub, 10013, 400);
			set.put("ir_led", p.get("state"));
			return ok(obj());
		case "GET /plugin/lullaby":
			return ok(Json.write(lullaby(set)));
		case "POST /plugin/lullaby": {
			int song = Integer.parseInt(p.get("song"));
			int volume = Integer.parseInt(p.get("volume"));
			if (song < 1 || song > SONGS.length || volume < 0 || volume > 100)
				return fail(pub, 10013, 400);
			set.put("lullaby.song", String.valueOf(song));
			set.put("lullaby.volume", String.valueOf(volume));
			set.put("lullaby.playing", "true");
			return ok(Json.write(lullaby(set)));
		}
		case "DELETE /plugin/lullaby":
			set.put("lullaby.playing", "false");
			return ok(obj());
		case "GET /plugin/sensors":
			if (!set.containsKey("sensors.temperature"))
				return fail(pub, 10004, 404); // no readings in the data
			return ok(Json.write(obj("temperature", Double.valueOf(set.get("sensors.temperature")),
					"humidity", Double.valueOf(set.get("sensors.humidity")),
					"alerts", obj("enabled", bool(set, "sensors.enabled"), "lower", num(set, "sensors.lower"),
							"upper", num(set, "sensors.upper")))));
		case "POST /plugin/sensors":
			set.put("sensors.lower", String.valueOf(Integer.parseInt(p.get("lower"))));
			set.put("sensors.upper", String.valueOf(Integer.parseInt(p.get("upper"))));
			set.put("sensors.enabled", "true");
			return ok(obj());
		case "DELETE /plugin/sensors":
			set.put("sensors.enabled", "false");
			return ok(obj());
		case "POST /plugin/firmware":
			if (!newer(s.available, s.version) || !s.available.equals(p.get("version")))
				return fail(pub, 10013, 400);
			s.version = s.available;
			s.available = "";
			return ok(obj());
		case "POST /talk":
			if (!online(s, c))
				return fail(pub, 10004, 404);
			set.put("talk.bytes", String.valueOf(raw.length));
			// The camera takes the audio and answers nothing.
			return reply(200, "text/plain", new byte[0]);
		}
		return fail(pub, 10000, 404);
	}

	private Reply login(Map<String, String> p) {
		Account a = p.get("login") == null ? null : mAccounts.get(p.get("login").toLowerCase());
		if (a == null || !a.password.equals(p.get("password")))
			return fail(true, 10001, 401);
		String sid = UUID.randomUUID().toString().replace("-", "");
		mSessions.put(sid, a);
		return ok(obj("session_id", sid, "user_id", a.id));
	}

	private Reply signUp(Map<String, String> p) {
		String login = p.get("login");
		String password = p.get("password");
		if (login == null || login.isEmpty() || password == null || password.isEmpty())
			return fail(true, 10007, 400);
		if (mAccounts.containsKey(login.toLowerCase()))
			return fail(true, 10005, 409);
		Account a = new Account();
		a.login = login.toLowerCase();
		a.password = password;
		a.id = mNextUserId++;
		mAccounts.put(a.login, a);
		return ok(obj("id", a.id, "login", a.login));
	}

	/** The account's servers, and those with a camera shared with it (only those cameras). */
	private Map<String, Object> roster(Account a) {
		Map<String, Object> servers = obj();
		for (Server s : mServers.values()) {
			boolean owner = s.owner.equals(a.login);
			Map<String, Object> cameras = obj();
			for (Camera c : s.cameras.values()) {
				String rights = owner ? "live,archive" : c.set.get("share:" + a.login);
				if (rights != null)
					cameras.put(String.valueOf(c.id), camera(s, c, owner, rights));
			}
			if (!owner && cameras.isEmpty())
				continue;
			Map<String, Object> server = obj("name", s.name, "online", s.online, "owner", owner && !a.demo,
					"is_camera", s.cameras.size() == 1, "live", s.online, "archive", true, "arch_speed", s.archSpeed,
					"zoom", true, "remote_archive", true, "local_archive", false, "push", true,
					"local_ip", s.localIp, "local_port", 0, "local_password", "",
					"version", s.version, "available_version", s.available,
					"update", newer(s.available, s.version) ? "optional" : "", "build_type", "release",
					"plugins", s.plugins, "rotates_itself", false, "bssid", "",
					"inactivity_reason", "", "cameras", cameras);
			if (s.model != null) {
				server.put("model", s.model);
				server.put("vendor", s.vendor);
			}
			servers.put(s.id, server);
		}
		return obj("servers", servers);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> camera(Server s, Camera c, boolean owner, String rights) {
		Map<String, String> set = c.set;
		boolean paid = inactivity(c).isEmpty();
		Map<String, Object> services = obj();
		for (String n : NOTIFY) {
			String plugin = n.equals("sensors") ? "sensors" : n + "_detector";
			if (n.equals("status") || s.plugins.contains(plugin))
				services.put("notify>" + n, obj("channels", obj(
						"push", obj("off", bool(set, "notify>" + n + ".push.off")),
						"email", obj("off", bool(set, "notify>" + n + ".email.off")))));
		}
		Map<String, Object> schedules = obj();
		for (String n : new String[] { "notifications", "online" })
			schedules.put(n, obj("enabled", ((Map<String, Object>) Json.parse(set.get("schedule." + n))).get("enabled")));
		return obj("name", set.get("name"), "online", online(s, c), "connected", s.online && bool(set, "online"),
				"paid", paid, "inactivity_reason", inactivity(c), "live_view", rights.contains("live"),
				"archive_view", rights.contains("archive"), "remote_archive", bool(set, "remote_archive"), "push", true,
				"push_status", true,
				"source_url", "", "width", num(set, "width"), "height", num(set, "height"),
				"rotation", num(set, "rotation"), "network_level", 1.0,
				"alerts_mode", set.get("alerts_mode"), "alerts_muted", set.get("alerts_mode").equals("off"),
				"location_muted", false, "online_mode", set.get("online_mode"),
				"motion_detector", bool(set, "motion.enabled"), "sound_detector", bool(set, "sound.enabled"),
				"temperature_alert", bool(set, "sensors.enabled"), "schedules", schedules,
				"tariff", obj("id", set.get("tariff"), "free", true),
				"rights", obj("active", owner && paid, "limit", owner ? SHARE_LIMIT : 0), "services", services);
	}

	private List<Object> events(Account a, Map<String, String> p) {
		int skip = p.get("skip") == null ? 0 : Integer.parseInt(p.get("skip"));
		int limit = p.get("limit") == null ? 0 : Integer.parseInt(p.get("limit"));
		List<Object> list = new ArrayList<Object>();
		for (Event e : mEvents) {
			Server s = mServers.get(e.server);
			Camera c = s == null ? null : s.cameras.get(e.camera);
			if (c == null || !s.owner.equals(a.login) && !c.set.containsKey("share:" + a.login))
				continue;
			if (p.get("server") != null && !p.get("server").equals(e.server))
				continue;
			if (p.get("camera") != null && !p.get("camera").equals(String.valueOf(e.camera)))
				continue;
			if (skip-- > 0)
				continue;
			if (limit > 0 && list.size() >= limit)
				break;
			list.add(obj("type", e.type, "event", e.event, "time", e.time / 1000, "server", e.server,
					"camera", String.valueOf(e.camera), "image", HOST + ":80/events/" + e.no + ".jpg",
					"temperature", e.temperature));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private Reply remove(Account a, Map<String, Object> servers) {
		for (Map.Entry<String, Object> e : servers.entrySet()) {
			Server s = mServers.get(e.getKey());
			if (s == null || !s.owner.equals(a.login))
				return fail(true, 10004, 404);
			Map<String, Object> what = (Map<String, Object>) e.getValue();
			if (!Boolean.TRUE.equals(what.get("remove")))
				for (Map.Entry<String, Object> ce : ((Map<String, Object>) what.get("cameras")).entrySet())
					if (Boolean.TRUE.equals(((Map<String, Object>) ce.getValue()).get("remove")))
						s.cameras.remove(Integer.valueOf(ce.getKey()));
			if (Boolean.TRUE.equals(what.get("remove")) || s.cameras.isEmpty())
				mServers.remove(s.id);
		}
		return ok(obj());
	}

	/** Each entry sets one user's rights on a camera; empty rights remove the user. */
	@SuppressWarnings("unchecked")
	private Reply share(Account a, List<Object> entries) {
		for (Object o : entries) {
			Map<String, Object> e = (Map<String, Object>) o;
			Server s = mServers.get(String.valueOf(e.get("server")));
			Camera c = s == null ? null : s.cameras.get(Integer.valueOf(String.valueOf(e.get("camera"))));
			if (c == null || !s.owner.equals(a.login))
				return fail(true, 10004, 404);
			String key = "share:" + String.valueOf(e.get("email")).toLowerCase();
			List<String> rights = (List<String>) e.get("rights");
			if (!rights.isEmpty() && !mAccounts.containsKey(key.substring(6)))
				return fail(true, 10004, 404); // no account with that e-mail
			if (rights.isEmpty())
				c.set.remove(key);
			else
				c.set.put(key, String.join(",", rights));
		}
		return ok(obj());
	}

	/** Days (yyyy-MM-dd in the request's tz) between startTime and endTime with their recordings. */
	private List<Object> calendar(Camera c, Map<String, String> p) {
		ZoneOffset tz = p.get("tz") == null ? ZoneOffset.UTC : ZoneOffset.of(p.get("tz"));
		LocalDate from = LocalDate.parse(p.get("startTime").substring(0, 10));
		LocalDate to = LocalDate.parse(p.get("endTime").substring(0, 10));
		TreeMap<LocalDate, Integer> days = new TreeMap<LocalDate, Integer>();
		for (long[] r : c.recs) {
			LocalDate day = Instant.ofEpochMilli(r[0]).atOffset(tz).toLocalDate();
			if (!day.isBefore(from) && !day.isAfter(to))
				days.merge(day, 1, Integer::sum);
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<LocalDate, Integer> e : days.entrySet())
			list.add(Arrays.asList(e.getKey().toString(), e.getValue()));
		return list;
	}

	/** Recordings overlapping startTime..endTime (epoch seconds), as [startMs, durationMs]. */
	private List<Object> timeline(Camera c, Map<String, String> p) {
		long from = Long.parseLong(p.get("startTime")) * 1000;
		long to = Long.parseLong(p.get("endTime")) * 1000;
		List<Object> list = new ArrayList<Object>();
		for (long[] r : c.recs)
			if (r[0] < to && r[0] + r[1] > from)
				list.add(Arrays.asList(r[0], r[1]));
		return list;
	}

	private static Map<String, Object> lullaby(Map<String, String> set) {
		int song = num(set, "lullaby.song");
		return obj("playing", bool(set, "lullaby.playing"), "song", song, "volume", num(set, "lullaby.volume"),
				"title", SONGS[song - 1]);
	}

	private boolean anyPaid(Account a) {
		for (Server s : mServers.values())
			for (Camera c : s.cameras.values())
				if (s.owner.equals(a.login) && inactivity(c).isEmpty())
					return true;
		return false;
	}

	/** Why the camera is inactive: the data's reason, else billing while unpaid; "" when active. */
	private static String inactivity(Camera c) {
		return c.set.containsKey("inactive") ? c.set.get("inactive") : bool(c.set, "paid") ? "" : "billing";
	}

	/** Whether version a (numbers split by dots) is newer than b; an empty one is none. */
	private static boolean newer(String a, String b) {
		if (a.isEmpty())
			return false;
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d > 0;
		}
		return false;
	}

	/** A camera the user turned off (online_mode off) is offline as well. */
	private static boolean online(Server s, Camera c) {
		return s.online && bool(c.set, "online") && !c.set.get("online_mode").equals("off");
	}

	private static boolean bool(Map<String, String> set, String key) {
		return Boolean.parseBoolean(set.get(key));
	}

	private static int num(Map<String, String> set, String key) {
		return Integer.parseInt(set.get(key));
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static Reply reply(int status, String type, byte[] body) {
		Reply r = new Reply();
		r.status = status;
		r.type = type;
		r.body = body;
		return r;
	}

	private Reply video(BooleanSupplier goesOn) {
		Reply r = reply(200, "video/x-flv", mFlv);
		r.goesOn = goesOn;
		return r;
	}

	private static Reply json(int status, Object value) {
		return reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok(Object response) {
		return json(200, obj("success", true, "response", response));
	}

	/** In the JSON envelope (for /public/ paths) the API code, else the bare HTTP status. */
	private static Reply fail(boolean envelope, int code, int status) {
		if (envelope)
			return json(200, obj("success", false, "response", obj("code", code)));
		return reply(status, "text/plain", (status + " " + code + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
