/*
 * A stand-in for 极信活's chat server (socket + HTTP), for local runs and tests, not the real server.
 * It speaks what ../shared/PROTOCOL.md describes: 2-byte-length-prefixed UTF-8 JSON frames on a
 * TCP socket, and a small JSON HTTP API that the app reaches as an HTTP proxy (so it routes on the
 * path only, whatever the host); but sign-in is a POST of account and password as a form body, not
 * that page's GET with them in the URL. Users and groups start from server-data.json; messages,
 * uploads and sync times live in memory only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the socket and HTTP sides on loopback over one set of maps guarded by lock. start loads the
 * default data only if nothing was loaded before, then a daemon accept thread gives each socket
 * its own Conn thread. A connection's first frame must log in a numeric uid, or the connection is
 * closed; a newer login for that uid sends reconn to the older connection and closes it. Priv and
 * group frames get an id, a time and sender details, go to online receivers, and return to the
 * sender with its lid, if any; priv copies stay for /msg/sync, /msg/del and /msg/clean.
 */
public class ChatServer {
	private static final String FILES_URL = "http://phone.example/files/";
	private static final String DATA_FILE = "stubs/server/stubserver/server-data.json";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String UID = "\\d{1,18}";

	private final int wantedSocketPort, wantedHttpPort;
	private final Gson gson = new Gson();
	private final Object lock = new Object(); // guards every map below
	private final Map<String, JsonObject> users = new LinkedHashMap<>();  // uid -> {uid, account, nickname, face}
	private final Map<String, JsonObject> groups = new LinkedHashMap<>(); // id -> {id, name, face, members}
	private final Map<String, Conn> online = new HashMap<>();             // uid -> its current connection
	private final Set<Conn> conns = new HashSet<>();
	private final Map<String, List<JsonObject>> stored = new HashMap<>(); // uid -> priv frames kept for sync
	private final Map<String, String> syncTimes = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();            // uploads by name
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	private final AtomicLong uploads = new AtomicLong();
	private ServerSocket serverSocket;
	private HttpServer http;
	private ExecutorService httpPool;
	private volatile boolean running;

	public ChatServer(int socketPort, int httpPort) {
		this.wantedSocketPort = socketPort;
		this.wantedHttpPort = httpPort;
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008,
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		if (args.length > 2) server.loadData(Files.readString(Path.of(args[2]), StandardCharsets.UTF_8));
		server.start();
		System.out.println("socket port " + server.getSocketPort());
		System.out.println("http port " + server.getHttpPort());
		Thread.currentThread().join(); // runs until killed
	}

	public void start() throws IOException {
		synchronized (lock) {
			if (users.isEmpty() && groups.isEmpty()) loadData(readDefaultData());
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(wantedSocketPort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, wantedHttpPort), 0);
		http.createContext("/", this::handleHttp);
		httpPool = Executors.newCachedThreadPool(r -> daemon(r, "stub-http"));
		http.setExecutor(httpPool);
		running = true;
		http.start();
		daemon(this::acceptLoop, "stub-accept").start();
	}

	/** Closes both listening sockets and every client connection; returns at once. */
	public void stop() {
		running = false;
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ignored) {
		}
		if (http != null) http.stop(0);
		if (httpPool != null) httpPool.shutdownNow();
		List<Conn> all;
		synchronized (lock) {
			all = new ArrayList<>(conns);
			conns.clear();
			online.clear();
		}
		all.forEach(Conn::close);
	}

	public int getSocketPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public int getHttpPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	/** The last synctime a uid's client sent, or null. */
	public String getSyncTime(String uid) {
		synchronized (lock) {
			return syncTimes.get(uid);
		}
	}

	// ---- data and helpers ----

	private String readDefaultData() throws IOException {
		try (InputStream in = ChatServer.class.getResourceAsStream("/stubserver/server-data.json")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return Files.readString(Path.of(DATA_FILE), StandardCharsets.UTF_8);
	}

	private void loadData(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		synchronized (lock) {
			for (JsonElement e : root.getAsJsonArray("users")) {
				JsonObject u = e.getAsJsonObject().deepCopy();
				String uid = u.get("uid").getAsString();
				u.addProperty("uid", uid);
				if (!u.has("face")) u.addProperty("face", FILES_URL + "face_" + uid + ".png");
				users.put(uid, u);
			}
			for (JsonElement e : root.getAsJsonArray("groups")) {
				JsonObject g = e.getAsJsonObject().deepCopy();
				String id = g.get("id").getAsString();
				g.addProperty("id", id);
				if (!g.has("face")) g.addProperty("face", FILES_URL + "group_" + id + ".png");
				groups.put(id, g);
			}
		}
	}

	/** A JSON object from key, value pairs (numbers stay numbers, null values are left out). */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add(k, (JsonElement) v);
			else if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v != null) o.addProperty(k, v.toString());
		}
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** A one-to-one conversation's mid: the two uids, smaller first, joined by "_". */
	private static String chatMid(String a, String b) {
		boolean aFirst = a.matches(UID) && b.matches(UID) ? Long.parseLong(a) <= Long.parseLong(b) : a.compareTo(b) <= 0;
		return aFirst ? a + "_" + b : b + "_" + a;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	// ---- socket ----

	private void acceptLoop() {
		while (running) {
			try {
				Conn c = new Conn(serverSocket.accept());
				synchronized (lock) {
					if (!running) {
						c.close();
						return;
					}
					conns.add(c);
				}
				daemon(c, "stub-conn").start();
			} catch (IOException e) {
				if (!running) return;
			}
		}
	}

	private Conn onlineConn(String uid) {
		synchronized (lock) {
			return uid == null ? null : online.get(uid);
		}
	}

	private final class Conn implements Runnable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		volatile String uid;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void send(JsonObject o) {
			byte[] b = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
			if (b.length > 0xFFFF) return; // does not fit a frame
			synchronized (out) {
				try {
					out.writeShort(b.length);
					out.write(b);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		/** The next frame; null if it is not a JSON object. */
		JsonObject read() throws IOException {
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			try {
				JsonElement e = JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
				return e.isJsonObject() ? e.getAsJsonObject() : null;
			} catch (RuntimeException e) {
				return null;
			}
		}

		public void run() {
			try {
				if (!login(read())) return;
				while (running) {
					JsonObject f = read();
					if (f != null) handle(f);
				}
			} catch (IOException | RuntimeException ignored) {
			} finally {
				close();
				synchronized (lock) {
					conns.remove(this);
					if (uid != null && online.get(uid) == this) online.remove(uid);
				}
			}
		}

		/** The first frame, a LoginUserEntity: adds or updates the user, replaces an older connection. */
		boolean login(JsonObject f) {
			String id = str(f, "uid"), nickname = str(f, "nickname"), face = str(f, "face");
			if (id == null || !id.matches(UID)) return false;
			Conn old;
			synchronized (lock) {
				JsonObject u = users.computeIfAbsent(id, k -> obj("uid", k, "account", k, "nickname", k,
						"face", FILES_URL + "face_" + k + ".png"));
				if (nickname != null && !nickname.isEmpty()) u.addProperty("nickname", nickname);
				if (face != null && !face.isEmpty()) u.addProperty("face", face);
				uid = id;
				old = online.put(id, this);
			}
			if (old != null && old != this) {
				old.send(obj("type", "reconn"));
				old.close();
			}
			send(obj("type", "login", "uid", Long.parseLong(id)));
			return true;
		}

		void handle(JsonObject f) {
			String type = String.valueOf(str(f, "type"));
			switch (type) {
				case "heart" -> send(obj("type", "heart"));
				case "priv", "group" -> relay(type, f);
				case "read" -> {
					Conn to = onlineConn(str(f, "recv"));
					if (to != null) to.send(f);
				}
				case "synctime" -> {
					String time = str(f, "time");
					synchronized (lock) {
						if (time != null) syncTimes.put(uid, time);
					}
				}
				default -> { } // ignored
			}
		}

		/** A priv or group message: stamped, sent on without lid, acked to the sender with lid. */
		void relay(String type, JsonObject f) {
			JsonObject m = f.deepCopy();
			m.remove("lid");
			m.addProperty("type", type);
			m.addProperty("uid", Long.parseLong(uid));
			m.addProperty("id", String.valueOf(ids.incrementAndGet()));
			m.addProperty("time", now());
			List<Conn> to = new ArrayList<>();
			String error = null;
			synchronized (lock) {
				JsonObject me = users.get(uid);
				if (type.equals("priv")) {
					String recv = str(f, "recv");
					if (recv == null || !users.containsKey(recv)) {
						error = "用户不存在";
					} else {
						m.addProperty("nickname", str(me, "nickname"));
						m.addProperty("face", str(me, "face"));
						stored.computeIfAbsent(uid, k -> new ArrayList<>()).add(m);
						if (!recv.equals(uid)) stored.computeIfAbsent(recv, k -> new ArrayList<>()).add(m);
						if (online.containsKey(recv)) to.add(online.get(recv));
					}
				} else {
					String gid = str(f, "mid");
					JsonObject g = gid == null ? null : groups.get(gid);
					if (g == null) {
						error = "群不存在";
					} else {
						m.addProperty("send_nickname", str(me, "nickname"));
						m.addProperty("send_face", str(me, "face"));
						m.addProperty("group_name", str(g, "name"));
						m.addProperty("group_face", str(g, "face"));
						for (JsonElement e : g.getAsJsonArray("members")) {
							Conn c = online.get(e.getAsString());
							if (c != null && !e.getAsString().equals(uid)) to.add(c);
						}
					}
				}
			}
			if (error != null) {
				send(obj("type", "error", "msg", error));
				return;
			}
			for (Conn c : to) c.send(m);
			JsonObject ack = m.deepCopy();
			if (f.has("lid")) ack.add("lid", f.get("lid"));
			send(ack);
		}
	}

	// ---- HTTP ----

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int i = part.indexOf('=');
			String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
			try {
				if (!k.isEmpty()) q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** A face that no one uploaded: a square of one colour, the id picking its hue so that faces side by side differ. */
	private static byte[] facePng(String name) throws IOException {
		long id = Long.parseLong(name.replaceAll("\\D", ""));
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(id % 6 / 6f, 0.5f, 0.9f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private void handleHttp(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI(); // absolute in proxy form: getPath() works for both forms
			String path = uri.getPath() == null ? "" : uri.getPath();
			if (path.startsWith("/files/")) {
				String name = path.substring("/files/".length());
				byte[] b;
				synchronized (lock) {
					b = files.get(name);
				}
				if (b == null && name.matches("(face|group)_" + UID + "\\.png")) b = facePng(name);
				if (b != null) {
					reply(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", b);
				} else {
					reply(ex, 404, JSON, gson.toJson(obj("stat", 404, "msg", "文件不存在")).getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			JsonObject a;
			int code = 200;
			try {
				a = route(path, query(uri.getRawQuery()), ex);
				if (a == null) {
					code = 404;
					a = obj("stat", 404, "msg", "没有这个接口: " + path);
				}
			} catch (RuntimeException e) {
				code = 500;
				a = obj("stat", 500, "msg", String.valueOf(e));
			}
			reply(ex, code, JSON, gson.toJson(a).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The JSON answer for a path (HTTP 200 whatever its stat), or null when there is no such route. */
	private JsonObject route(String path, Map<String, String> q, HttpExchange ex) throws IOException {
		String uid = q.get("uid");
		switch (path) {
			case "/user/login": { // account and password in a POST form body, never in the URL
				if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) return obj("stat", 405, "msg", "请用 POST");
				String account = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("account");
				synchronized (lock) {
					for (JsonObject u : users.values()) {
						if (account != null && account.equals(str(u, "account"))) {
							u.addProperty("last_login", now());
							return obj("stat", 200, "uid", str(u, "uid"), "nickname", str(u, "nickname"), "face", str(u, "face"),
									"sip", "127.0.0.1", "sport", String.valueOf(getSocketPort()));
						}
					}
				}
				return obj("stat", 404, "msg", "帐号不存在");
			}
			case "/msg/sync": {
				String t = q.getOrDefault("time", "").trim();
				long since;
				try {
					since = t.isEmpty() || t.equals("null") ? 0 : Long.parseLong(t);
				} catch (NumberFormatException e) {
					return obj("stat", 400, "msg", "time 不对");
				}
				JsonArray list = new JsonArray();
				synchronized (lock) {
					for (JsonObject m : stored.getOrDefault(uid, List.of())) {
						if (Long.parseLong(str(m, "time")) > since) list.add(m.deepCopy());
					}
				}
				return obj("stat", 200, "list", list);
			}
			case "/msg/del": {
				String mid = q.get("mid");
				if (mid == null || mid.isEmpty()) return obj("stat", 400, "msg", "缺少 mid");
				synchronized (lock) {
					List<JsonObject> mine = stored.get(uid);
					if (mine != null) mine.removeIf(m -> mid.equals(chatMid(str(m, "uid"), str(m, "recv"))));
				}
				return obj("stat", 200);
			}
			case "/msg/clean": {
				synchronized (lock) {
					stored.remove(uid);
				}
				return obj("stat", 200);
			}
			case "/user/info": {
				synchronized (lock) {
					JsonObject u = uid == null ? null : users.get(uid);
					if (u == null) return obj("stat", 404, "msg", "用户不存在");
					return obj("stat", 200, "userinfo", obj("uid", str(u, "uid"), "nickname", str(u, "nickname"), "face", str(u, "face")));
				}
			}
			case "/group/info": {
				String id = q.get("id");
				synchronized (lock) {
					JsonObject g = id == null ? null : groups.get(id);
					if (g == null) return obj("stat", 404, "msg", "群不存在");
					return obj("stat", 200, "name", str(g, "name"), "face", str(g, "face"));
				}
			}
			case "/upload": {
				if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) return obj("stat", 405, "msg", "请用 POST");
				byte[] body = ex.getRequestBody().readAllBytes();
				String name = "up_" + uploads.incrementAndGet() + ".jpg";
				synchronized (lock) {
					files.put(name, body);
				}
				return obj("stat", 200, "url", FILES_URL + name, "small", FILES_URL + name);
			}
			case "/admin/kickout":
			case "/admin/visit": {
				Conn c = onlineConn(uid);
				if (c == null) return obj("stat", 404, "msg", "用户不在线");
				if (path.equals("/admin/kickout")) {
					c.send(obj("type", "kickout", "msg", q.getOrDefault("msg", "")));
				} else {
					String from = q.get("from");
					if (from == null || !from.matches(UID)) return obj("stat", 400, "msg", "from 不对");
					c.send(obj("type", "visit", "uid", Long.parseLong(from), "recv", Long.parseLong(uid)));
				}
				return obj("stat", 200);
			}
			default:
				return null;
		}
	}
}
