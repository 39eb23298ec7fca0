/*
 * Stand-in for the app's backend server (the API the app calls under R.string._base_url,
 * http://localhost:8090/), written from the app's callers (com/sellaren/web/Services.java and the
 * screens that read its answers). On port 80 the same handler also stands in for the image-resize
 * service (ImageRecord.URL_MANICURE, see Images) and the log-capture host DevelopmentActivity
 * sends to; -Djdk.net.hosts.file=stubs/hosts points their names at this machine.
 * Built on the JDK's own HTTP server. All state lives in memory, seeded from stubs/server/seed.json
 * and the placeholder pictures in stubs/server/images/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend implements HttpHandler {
	public static final int PORT = 8090;
	public static final String BASE = "http://localhost:" + PORT + "/";

	private static final String[] WALLS = { "group", "team", "city", "country", "continent", "world" };
	private static final int PAGE = 10;
	private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{6,})");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	private static Backend sInstance;

	/** False when a server in another process already answers on PORT: this instance then only holds the seed. */
	public boolean serving;

	// The state. Rows are the JSONObjects of seed.json (keys as there), keyed by id.
	public final Map<Integer, JSONObject> continents = new LinkedHashMap<>(), countries = new LinkedHashMap<>(),
			cities = new LinkedHashMap<>(), teams = new LinkedHashMap<>(), groups = new LinkedHashMap<>(),
			users = new LinkedHashMap<>(), posts = new LinkedHashMap<>(), comments = new LinkedHashMap<>(),
			invitations = new LinkedHashMap<>(), pools = new LinkedHashMap<>(), matches = new LinkedHashMap<>();
	public final List<JSONObject> votes = new ArrayList<>(), shares = new ArrayList<>(), bets = new ArrayList<>(),
			payments = new ArrayList<>(), feedback = new ArrayList<>(), recoveries = new ArrayList<>(), logs = new ArrayList<>();
	/** "postId:userId" of every counted view. */
	public final Set<String> views = new HashSet<>();
	/** Session token -> user id. */
	public final Map<String, Integer> tokens = new LinkedHashMap<>();
	/** Picture name -> bytes, served as BASE + "images/" + name. */
	public final Map<String, byte[]> images = new ConcurrentHashMap<>();
	/** API path (e.g. "me/login") -> headers of its last request, names in lower case. */
	public final Map<String, Map<String, String>> headers = new ConcurrentHashMap<>();
	/** The whole seed.json as loaded: app texts, ranks, points, packages, world, admin. */
	public JSONObject seed;

	private final List<HttpServer> mServers = new ArrayList<>();
	private final Map<String, int[]> mSizes = new ConcurrentHashMap<>();
	private int mNextId;

	/* START ----------------------------------------------------------------------------------------------------- */

	/**
	 * Starts the server once per class loader. When the port is taken by this JVM under another
	 * class loader (another Robolectric sandbox), that server hands the port over; when another
	 * process holds it, the returned instance only holds the seed (serving is false). An instance
	 * that handed its port over starts anew.
	 */
	public static synchronized Backend start() {
		if (sInstance != null && sInstance.serving)
			return sInstance;
		System.setProperty("java.awt.headless", "true");
		Backend backend = new Backend();
		backend.reset();
		try {
			backend.listen(PORT);
			backend.serving = true;
		} catch (BindException e) {
			backend.serving = backend.handOver();
			if (!backend.serving)
				System.out.println("Backend: port " + PORT + " is already listening, using that server");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (backend.serving) {
			try {
				backend.listen(80);
			} catch (IOException e) {
				System.err.println("Backend: warning, port 80 (image service, log capture) could not be bound: " + e);
			}
		}
		sInstance = backend;
		return backend;
	}

	public static void main(String[] args) throws Exception {
		Backend backend = start();
		if (!backend.serving)
			System.exit(1);
		System.out.println("Backend listening on port " + PORT + " (" + BASE + "), images and log capture on port 80");
		new CountDownLatch(1).await();
	}

	/** Stops listening (both ports). */
	public synchronized void stop() {
		for (HttpServer server : mServers)
			server.stop(0);
		mServers.clear();
		serving = false;
	}

	private void listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "backend-" + port);
			thread.setDaemon(true);
			return thread;
		}));
		// Started from a daemon thread, so the server's dispatcher thread is one too and never keeps the JVM alive.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		mServers.add(server);
	}

	// Asks the server on PORT to stop if it runs in this process, then takes the port.
	private boolean handOver() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + "__backend/stop?pid=" + ProcessHandle.current().pid()).openConnection();
			if (c.getResponseCode() != 200)
				return false;
			for (int i = 0; i < 50; i++) {
				try {
					listen(PORT);
					return true;
				} catch (BindException e) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Drops all state and loads seed.json and the seed pictures again. */
	public synchronized void reset() {
		try {
			File home = home();
			seed = new JSONObject(new String(Files.readAllBytes(new File(home, "seed.json").toPath()), UTF_8));
			for (Map<Integer, JSONObject> map : Arrays.asList(continents, countries, cities, teams, groups, users, posts, comments, invitations, pools, matches))
				map.clear();
			for (List<JSONObject> list : Arrays.asList(votes, shares, bets, payments, feedback, recoveries, logs))
				list.clear();
			views.clear();
			tokens.clear();
			headers.clear();
			images.clear();
			mSizes.clear();
			load(continents, "continents");
			load(countries, "countries");
			load(cities, "cities");
			load(teams, "teams");
			load(groups, "fan_groups");
			load(users, "users");
			load(posts, "posts");
			load(comments, "comments");
			load(invitations, "invitations");
			load(pools, "pools");
			for (JSONObject pool : pools.values())
				for (JSONObject match : list(pool.optJSONArray("matches"))) {
					match.put("pool_id", pool.optInt("id"));
					matches.put(match.optInt("id"), match);
				}
			votes.addAll(list(seed.optJSONArray("votes")));
			for (File file : new File(home, "images").listFiles())
				images.put(file.getName(), Files.readAllBytes(file.toPath()));
			mNextId = 1000;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// stubs/server: the property backend.home, or found from the working directory or the classes upwards.
	private static File home() throws Exception {
		if (System.getProperty("backend.home") != null)
			return new File(System.getProperty("backend.home"));
		// A Robolectric sandbox defines the class without a code source location.
		java.security.CodeSource source = Backend.class.getProtectionDomain().getCodeSource();
		for (File start : new File[] { new File("").getAbsoluteFile(), source == null || source.getLocation() == null ? null : new File(source.getLocation().toURI()) })
			for (File dir = start; dir != null; dir = dir.getParentFile())
				if (new File(dir, "stubs/server/seed.json").exists())
					return new File(dir, "stubs/server");
		throw new IOException("stubs/server/seed.json not found, set -Dbackend.home");
	}

	private void load(Map<Integer, JSONObject> map, String key) {
		for (JSONObject row : list(seed.optJSONArray(key)))
			map.put(row.optInt("id"), row);
	}

	/* QUERIES FOR TESTS ----------------------------------------------------------------------------------------- */

	public synchronized JSONObject user(String email) {
		for (JSONObject user : users.values())
			if (user.optString("email").equalsIgnoreCase(email.trim()))
				return user;
		return null;
	}

	/** A new session token for the user, as me/login would give. */
	public synchronized String login(String email) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user(email).optInt("id"));
		return token;
	}

	/** The named header (any case) of the last request to the API path, e.g. header("me/login", "RegistrationKey"). */
	public String header(String path, String name) {
		Map<String, String> map = headers.get(path);
		return map == null ? null : map.get(name.toLowerCase());
	}

	public String url(String image) {
		return image == null || image.isEmpty() || image.startsWith("http") ? (image == null ? "" : image) : BASE + "images/" + image;
	}

	/**
	 * Ends the pool with the results ("1", "X" or "2") of its matches in order: every bettor wins
	 * pool_hit points per hit, times the multiplier of their package.
	 */
	public synchronized void settlePool(int poolId, String... results) {
		JSONObject pool = pools.get(poolId);
		List<JSONObject> list = list(pool.optJSONArray("matches"));
		for (int i = 0; i < list.size(); i++)
			set(list.get(i), "result", results[i]);
		Map<Integer, Integer> won = new LinkedHashMap<>();
		for (JSONObject bet : bets)
			if (bet.optInt("pool_id") == poolId) {
				boolean hit = bet.optString("result").equals(matches.get(bet.optInt("match_id")).optString("result"));
				won.merge(bet.optInt("user_id"), hit ? points("pool_hit") * bet.optInt("multiplier", 1) : 0, Integer::sum);
			}
		JSONObject byUser = new JSONObject();
		for (Map.Entry<Integer, Integer> e : won.entrySet()) {
			award(users.get(e.getKey()), e.getValue(), new JSONObject(), null);
			set(byUser, String.valueOf(e.getKey()), e.getValue());
		}
		set(pool, "status", "finished", "points", byUser);
	}

	/* HTTP ------------------------------------------------------------------------------------------------------ */

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/images/")) {
				byte[] image = images.get(path.substring(8));
				send(ex, image == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image == null ? new byte[0] : image);
			} else if (path.equals("/") && ex.getRequestURI().getRawQuery() != null) {
				Images.manicure(ex);
			} else if (path.equals("/__backend/stop")) {
				// Hand-over within one JVM (see start): only a caller of this process may stop it.
				boolean same = ("pid=" + ProcessHandle.current().pid()).equals(ex.getRequestURI().getQuery());
				send(ex, same ? 200 : 403, "text/plain", new byte[0]);
				if (same)
					new Thread(this::stop).start();
			} else if (path.equals("/json/tools/logs/__capture")) {
				send(ex, 200, "application/json; charset=utf-8", capture(body).toString().getBytes(UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", api(ex, path.substring(1), body).toString().getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
	}

	// The log capture host: DevelopmentActivity reads "success" at the top level.
	private synchronized JSONObject capture(byte[] body) {
		try {
			JSONObject log = new JSONObject(new String(body, UTF_8).trim());
			logs.add(log);
			JSONObject answer = envelope(200, true, "Log captured", o("id", logs.size()));
			return set(answer, "success", true);
		} catch (JSONException e) {
			return set(envelope(400, false, "The log could not be read", new JSONObject()), "success", false);
		}
	}

	private JSONObject api(HttpExchange ex, String path, byte[] body) {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
			map.put(e.getKey().toLowerCase(), e.getValue().get(0));
		headers.put(path, map);
		synchronized (this) {
			JSONObject data = new JSONObject();
			try {
				String text = new String(body, UTF_8).replace("\uFEFF", "").trim();
				JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
				String message = route(path, in, map, data);
				return envelope(200, true, message, data);
			} catch (Fail f) {
				return envelope(f.code, false, f.getMessage(), new JSONObject());
			} catch (JSONException e) {
				return envelope(400, false, "The request could not be read", new JSONObject());
			}
		}
	}

	private static JSONObject envelope(int code, boolean success, String message, JSONObject data) {
		return o("meta", o("code", code), "response", o("success", success, "message", message, "data", data));
	}

	/** An answer with success false; code 401 and 440 are the meta codes the app reacts to. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static void need(boolean condition, String message) {
		if (!condition)
			throw new Fail(200, message);
	}

	/* ENDPOINTS ------------------------------------------------------------------------------------------------- */

	private String route(String path, JSONObject in, Map<String, String> head, JSONObject data) throws JSONException {
		String[] s = path.split("/");

		// A. public
		switch (path) {
			case "app/data":
				JSONObject app = seed.optJSONObject("app");
				set(data, "about", app.optJSONObject("about"), "terms", app.optJSONObject("terms"), "help", app.optJSONArray("help"));
				return "";
			case "me/login": {
				JSONObject user = user(in.optString("email"));
				need(user != null && user.optString("password").equals(in.optString("password")), "Wrong e-mail address or password");
				return session(user, head, data);
			}
			case "me/fblogin": {
				String fbId = in.optString("fb_id").trim();
				for (JSONObject user : users.values())
					if (!fbId.isEmpty() && fbId.equals(user.optString("fb_id")))
						return session(user, head, data);
				throw new Fail(200, "No account is linked to this Facebook profile yet");
			}
			case "me/recover": {
				JSONObject user = user(in.optString("email"));
				need(user != null, "No account uses this e-mail address");
				recoveries.add(o("email", user.optString("email"), "user_id", user.optInt("id"), "created", now()));
				return "We have sent you an e-mail with instructions to reset your password";
			}
			case "registration/check_email": {
				String email = in.optString("email").trim();
				need(email.contains("@"), "Enter a valid e-mail address");
				need(user(email) == null, "This e-mail address is already registered");
				set(data, "stats", new JSONArray(Arrays.asList(
						o("title", "Fans", "text", String.valueOf(users.size()), "color", "#1565C0"),
						o("title", "Fan groups", "text", String.valueOf(groups.size()), "color", "#2E7D32"),
						o("title", "Clubs", "text", String.valueOf(teams.size()), "color", "#C62828"),
						o("title", "Cities", "text", String.valueOf(cities.size()), "color", "#F9A825"))));
				JSONArray list = new JSONArray();
				for (JSONObject invitation : invitations.values())
					if (invitation.optString("email").equalsIgnoreCase(email) && invitation.optString("status").equals("pending"))
						list.put(o("id", invitation.optInt("id"), "user", profile(users.get(invitation.optInt("user_id")))));
				set(data, "invitations", list);
				return "Welcome! Tell us a little about yourself";
			}
			case "registration/check_nick":
				checkNickname(in.optString("nickname").trim());
				return "This nickname is free";
			case "cities/all": {
				List<JSONObject> list = new ArrayList<>(cities.values());
				list.sort(Comparator.comparing(c -> c.optString("full_name")));
				set(data, "cities", new JSONArray(list.stream().map(this::city).collect(Collectors.toList())));
				return "";
			}
			case "me/register":
				return register(in, head, data);
		}
		if (s.length == 3 && s[0].equals("city") && s[2].equals("teams")) {
			need(cities.containsKey(num(s[1])), "This city does not exist");
			set(data, "teams", new JSONArray(teams.values().stream().filter(t -> t.optInt("city_id") == num(s[1])).map(this::team).collect(Collectors.toList())));
			return "";
		}
		if (s.length == 3 && s[0].equals("teams") && s[2].equals("fan_groups")) {
			need(teams.containsKey(num(s[1])), "This club does not exist");
			set(data, "fan_groups", new JSONArray(groups.values().stream().filter(g -> g.optInt("team_id") == num(s[1])).map(this::group).collect(Collectors.toList())));
			return "";
		}

		// B. authenticated
		String token = head.get("authtoken");
		JSONObject me = users.get(tokens.get(token == null ? "" : token));
		if (me == null)
			throw new Fail(401, "Not allowed, log in again");
		switch (path) {
			case "me/profile":
				set(data, "user", profile(me));
				return "";
			case "me/photo":
				need(!in.optString("photo").trim().isEmpty(), "Choose a photo first");
				set(me, "image", store(in.optString("photo")));
				set(data, "user", profile(me));
				return "Your photo is changed";
			case "me/settings": {
				JSONObject settings = me.optJSONObject("settings");
				for (String key : new String[] { "notification_on_new_post", "notification_on_new_user", "notification_on_new_comment", "language" })
					if (in.has(key))
						settings.put(key, in.get(key));
				set(data, "user", profile(me));
				return "Your settings are saved";
			}
			case "me/feedback":
				need(!in.optString("text").trim().isEmpty(), "Write your message first");
				feedback.add(o("id", nextId(), "user_id", me.optInt("id"), "text", in.optString("text").trim(), "created", now()));
				return "Thank you for your feedback";
			case "me/invite": {
				String email = in.optString("email").trim();
				need(email.contains("@"), "Enter a valid e-mail address");
				need(user(email) == null, email + " is already a member");
				for (JSONObject invitation : invitations.values())
					need(!(invitation.optString("email").equalsIgnoreCase(email) && invitation.optInt("user_id") == me.optInt("id")), "You have already invited " + email);
				int id = nextId();
				invitations.put(id, o("id", id, "email", email, "user_id", me.optInt("id"), "status", "pending", "created", now()));
				return "Invitation sent to " + email;
			}
			case "me/invite_link":
				set(data, "link", BASE + "invite/" + me.optInt("id"), "image", url(groups.get(me.optInt("fan_group_id")).optString("image")));
				return "";
			case "me/logout":
				tokens.remove(token);
				return "You are logged out";
			case "me/logout/all":
				tokens.values().removeIf(id -> id == me.optInt("id"));
				return "You are logged out on all devices";
			case "me/payment":
				return payment(me, in, data);
			case "users/search":
				set(data, "users", page(users.values().stream().filter(u -> contains(u.optString("nickname"), in))
						.map(u -> o("id", u.optInt("id"), "nickname", u.optString("nickname"), "image", url(u.optString("image")),
								"team", team(teams.get(groups.get(u.optInt("fan_group_id")).optInt("team_id")))))
						.collect(Collectors.toList()), num(in.opt("offset")), 20));
				return "";
			case "cities/search":
				set(data, "cities", page(cities.values().stream().filter(c -> contains(c.optString("full_name"), in)
						&& (num(in.opt("country_id")) == 0 || num(in.opt("country_id")) == c.optInt("country_id")))
						.map(this::city).collect(Collectors.toList()), num(in.opt("offset")), 20));
				return "";
			case "fan_groups/search":
				set(data, "groups", page(groups.values().stream().filter(g -> contains(g.optString("name"), in))
						.map(this::group).collect(Collectors.toList()), num(in.opt("offset")), 20));
				return "";
			case "pools/get": {
				JSONObject pool = currentPool();
				if (pool == null)
					return "There is no active pool";
				set(data, "pool", pool(pool, me));
				return "";
			}
			case "pools/bet":
				return bet(me, in);
			case "posts/crawl":
				JSONObject crawl = crawl(in.optString("title").trim());
				set(data, "type", crawl.optString("type"), "title", crawl.optString("title"), "image", url(crawl.optString("image")));
				return "";
			case "posts":
				return newPost(me, in, data);
		}
		if (s.length == 3 && s[0].equals("users") && s[1].equals("profile")) {
			JSONObject user = users.get(num(s[2]));
			need(user != null, "This user does not exist");
			JSONObject profile = profile(user);
			profile.remove("email");
			set(data, "user", profile);
			return "";
		}
		if (s.length == 2 && s[0].equals("posts")) {
			if (Arrays.asList(WALLS).contains(s[1]))
				return wall(Arrays.asList(WALLS).indexOf(s[1]), me, in, data);
			JSONObject post = posts.get(num(s[1]));
			need(post != null, "This post does not exist");
			JSONObject json = post(post, me);
			for (String key : keys(json))
				data.put(key, json.get(key));
			return "";
		}
		if (s.length >= 3 && s[0].equals("post")) {
			JSONObject post = posts.get(num(s[1]));
			need(post != null, "This post does not exist");
			return postAction(post, s[2], s.length > 3 ? num(s[3]) : 0, me, in, data);
		}
		throw new Fail(404, "Unknown call: " + path);
	}

	private String session(JSONObject user, Map<String, String> head, JSONObject data) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user.optInt("id"));
		set(user, "registration_key", head.get("registrationkey"), "device_key", head.get("devicekey"));

		// Loyalty: the first login of a day wins login_day points, every 7th day in a row login_week.
		String today = LocalDate.now(ZoneOffset.UTC).toString(), last = user.optString("last_login");
		if (!today.equals(last)) {
			int days = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString().equals(last) ? user.optInt("login_days") + 1 : 1;
			boolean week = days % 7 == 0;
			set(user, "last_login", today, "login_days", days);
			award(user, points(week ? "login_week" : "login_day"), data, null);
			set(data, "loyalty", o("dialog", week ? "week" : "day", "points", points(week ? "login_week" : "login_day")));
		}
		set(data, "token", token, "user", profile(user));
		return "Welcome, " + user.optString("nickname") + "!";
	}

	private String register(JSONObject in, Map<String, String> head, JSONObject data) {
		String email = in.optString("email").trim(), nickname = in.optString("nickname").trim();
		need(email.contains("@"), "Enter a valid e-mail address");
		need(user(email) == null, "This e-mail address is already registered");
		need(!in.optString("password").isEmpty(), "Enter a password");
		checkNickname(nickname);
		JSONObject team = teams.get(num(in.opt("team_id")));
		need(team != null, "Choose your club");
		JSONObject group = groups.get(num(in.opt("fan_group_id")));
		String groupName = in.optString("fan_group_name").trim();
		if (group == null) {
			// No existing group: a new one of the club named fan_group_name.
			need(!groupName.isEmpty(), "Name your new fan group");
			for (JSONObject g : groups.values())
				need(!(g.optInt("team_id") == team.optInt("id") && g.optString("name").equalsIgnoreCase(groupName)), "A fan group with this name already exists");
		} else {
			need(group.optInt("team_id") == team.optInt("id"), "Choose a fan group of your club");
		}
		String image = in.optString("image").trim(), groupImage = in.optString("fan_group_image").trim();
		image = image.isEmpty() || image.startsWith("http") ? "gray.png" : store(image);
		if (group == null) {
			int id = nextId();
			groups.put(id, group = o("id", id, "name", groupName, "team_id", team.optInt("id"), "image", groupImage.isEmpty() ? "gray.png" : store(groupImage), "points", 0));
		}
		String language = head.getOrDefault("locale", "en");
		int id = nextId();
		JSONObject user = o("id", id, "email", email, "password", in.optString("password"), "nickname", nickname,
				"fb_id", in.optString("fb_id"), "birth_date", in.optString("birth_date"), "image", image, "fan_group_id", group.optInt("id"),
				"points_earned", 0, "activities_used", 0, "activities_needed", seed.optInt("free_activities"),
				"last_login", LocalDate.now(ZoneOffset.UTC).toString(), "login_days", 1,
				"settings", o("notification_on_new_post", true, "notification_on_new_user", true, "notification_on_new_comment", true,
						"language", Arrays.asList("en", "sr", "es", "fr", "de", "it").contains(language) ? language : "en"));
		users.put(id, user);
		JSONObject invitation = invitations.get(num(in.opt("invitation_id")));
		if (invitation != null && invitation.optString("status").equals("pending"))
			set(invitation, "status", "accepted", "invitee_id", id);
		session(user, head, data);
		return "Welcome, " + nickname + "!";
	}

	private void checkNickname(String nickname) {
		need(nickname.length() >= 5, "The nickname needs at least 5 characters");
		for (JSONObject user : users.values())
			need(!user.optString("nickname").equalsIgnoreCase(nickname), "This nickname is already taken");
	}

	private String payment(JSONObject me, JSONObject in, JSONObject data) {
		JSONObject purchase;
		try {
			purchase = new JSONObject(in.optString("data"));
		} catch (JSONException e) {
			throw new Fail(200, "The purchase could not be read");
		}
		JSONObject pack = seed.optJSONObject("packages").optJSONObject(purchase.optString("productId"));
		need(pack != null, "Unknown package");
		for (JSONObject payment : payments)
			need(!payment.optString("order_id").equals(purchase.optString("orderId")), "This purchase is already confirmed");
		set(me, "activities_needed", me.optInt("activities_needed") + pack.optInt("activities"),
				"pool_multiplier", Math.max(me.optInt("pool_multiplier", 1), pack.optInt("pool_multiplier", 1)));
		if (pack.optInt("points") > 0)
			award(me, pack.optInt("points"), data, null);
		JSONObject group = groups.get(me.optInt("fan_group_id"));
		set(group, "points", group.optInt("points") + pack.optInt("group_points"));
		payments.add(o("id", nextId(), "user_id", me.optInt("id"), "product_id", purchase.optString("productId"), "order_id", purchase.optString("orderId"),
				"purchase_token", purchase.optString("purchaseToken"), "developer_payload", purchase.optString("developerPayload"),
				"signature", in.optString("signature"), "created", now()));
		set(data, "user", profile(me));
		return "Thank you! Your package is active";
	}

	/* POSTS ----------------------------------------------------------------------------------------------------- */

	private String wall(int level, JSONObject me, JSONObject in, JSONObject data) {
		int myGroup = me.optInt("fan_group_id");
		// id 0 or "" means the user's own group, team, city, country or continent.
		int id = level == 5 ? 0 : num(in.opt(WALLS[level] + "_id"));
		if (id == 0 && level < 5)
			id = chain(myGroup)[level];
		switch (level) {
			case 0:
				need(groups.containsKey(id), "This fan group does not exist");
				set(data, "group", group(groups.get(id)));
				break;
			case 1:
				need(teams.containsKey(id), "This club does not exist");
				set(data, "team", team(teams.get(id)));
				break;
			case 2:
				need(cities.containsKey(id), "This city does not exist");
				set(data, "city", city(cities.get(id)));
				break;
			case 3:
				need(countries.containsKey(id), "This country does not exist");
				set(data, "country", place(countries.get(id), 3));
				break;
			case 4:
				need(continents.containsKey(id), "This continent does not exist");
				set(data, "continent", place(continents.get(id), 4));
				break;
			default:
				set(data, "world", place(seed.optJSONObject("world"), 5));
		}
		final int wallId = id;
		List<JSONObject> list = posts.values().stream().filter(p -> {
			boolean isPublic = p.optInt("is_public") == 1;
			int group = p.optInt("fan_group_id");
			if (level == 5)
				return isPublic;
			// Public posts reach every wall above their group, private ones only their group's wall for its members.
			return group != 0 && chain(group)[level] == wallId && (isPublic || level == 0 && group == myGroup);
		}).map(p -> post(p, me)).collect(Collectors.toList());
		Comparator<JSONObject> newest = Comparator.comparing((JSONObject p) -> p.optString("created")).thenComparing(p -> p.optInt("id")).reversed();
		list.sort(in.optString("ordering").equals("rating") ? Comparator.comparing((JSONObject p) -> -p.optInt("likes")).thenComparing(newest) : newest);
		set(data, "posts", page(list, num(in.opt("offset")), PAGE));
		return "";
	}

	private String newPost(JSONObject me, JSONObject in, JSONObject data) {
		String text = in.optString("text").trim(), link = in.optString("url").trim(), image = in.optString("image").trim();
		need(!text.isEmpty(), "Write something first");
		int id = nextId();
		JSONObject post = o("id", id, "user_id", me.optInt("id"), "fan_group_id", me.optInt("fan_group_id"), "text", text, "type", "text",
				"image", "", "url", link, "is_public", num(in.opt("is_public")) == 1 ? 1 : 0, "views", 0, "created", now());
		if (!image.isEmpty()) {
			set(post, "type", "image", "image", store(image));
		} else if (!link.isEmpty()) {
			JSONObject crawl = crawl(link);
			if (crawl.optString("type").equals("video"))
				set(post, "type", "video", "image", crawl.optString("image"), "additional_data", o("video_source", "youtube", "video_id", crawl.optString("video_id")));
			else if (!crawl.optString("image").isEmpty())
				set(post, "type", "image", "image", crawl.optString("image"));
		}
		spend(me);
		posts.put(id, post);
		award(me, points("post"), data, "points_won");
		set(data, "post", post(post, me));
		return "Your post is published";
	}

	private String postAction(JSONObject post, String action, int offset, JSONObject me, JSONObject in, JSONObject data) {
		int postId = post.optInt("id"), myId = me.optInt("id");
		switch (action) {
			case "comments": {
				List<JSONObject> list = comments.values().stream().filter(c -> c.optInt("post_id") == postId).map(this::comment).collect(Collectors.toList());
				list.sort(Comparator.comparing((JSONObject c) -> c.optString("created")).thenComparing(c -> c.optInt("id")));
				set(data, "comments", page(list, offset, PAGE));
				return "";
			}
			case "comment": {
				String text = in.optString("text").trim();
				need(!text.isEmpty(), "Write your comment first");
				spend(me);
				int id = nextId();
				JSONObject comment = o("id", id, "post_id", postId, "user_id", myId, "parent_id", num(in.opt("parent_id")), "text", text, "created", now());
				comments.put(id, comment);
				award(me, points("comment"), data, "points_won");
				set(data, "comment", comment(comment));
				return "Your comment is added";
			}
			case "like":
			case "dislike": {
				need(post.optInt("user_id") != myId, "You can't vote for your own post");
				for (JSONObject vote : votes)
					need(!(vote.optInt("post_id") == postId && vote.optInt("user_id") == myId), "You have already voted for this post");
				votes.add(o("post_id", postId, "user_id", myId, "value", action.equals("like") ? 1 : -1, "created", now()));
				award(me, points("vote"), data, "points_won");
				set(data, "post", post(post, me));
				return action.equals("like") ? "You like this post" : "You don't like this post";
			}
			case "viewed":
				// Each user counts once.
				if (views.add(postId + ":" + myId))
					set(post, "views", post.optInt("views") + 1);
				set(data, "views", post.optInt("views"));
				return "";
			case "shared": {
				boolean first = shares.stream().noneMatch(x -> x.optInt("post_id") == postId && x.optInt("user_id") == myId);
				shares.add(o("post_id", postId, "user_id", myId, "created", now()));
				if (first)
					award(me, points("share"), data, "points_won");
				return "Thanks for sharing";
			}
		}
		throw new Fail(404, "Unknown call: post/" + postId + "/" + action);
	}

	// A video link gives a generated thumbnail; another page is read for its title and og:image when reachable.
	private JSONObject crawl(String link) {
		Matcher m = YOUTUBE.matcher(link);
		if (m.find()) {
			String id = m.group(1), name = "yt_" + id + ".jpg";
			images.computeIfAbsent(name, n -> Images.placeholder(480, 360, id.hashCode()));
			return o("type", "video", "video_id", id, "title", "YouTube video " + id, "image", name);
		}
		String url = link.matches("(?i)^https?://.*") ? link : "http://" + link, title = link, image = "";
		if (url.matches("(?i).*\\.(jpe?g|png)$"))
			return o("type", "image", "title", link, "image", url);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			String html = new String(c.getInputStream().readAllBytes(), UTF_8);
			Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
			if (t.find())
				title = t.group(1).trim();
			Matcher i = Pattern.compile("(?is)<meta[^>]+property=[\"']og:image[\"'][^>]+content=[\"']([^\"']+)").matcher(html);
			if (i.find())
				image = i.group(1);
		} catch (Exception e) {
			// an unreachable page keeps the link as its title
		}
		return o("type", "link", "title", title, "image", image);
	}

	/* POOL ------------------------------------------------------------------------------------------------------ */

	// The newest pool that is open or finished; closed ones are not shown.
	private JSONObject currentPool() {
		JSONObject current = null;
		for (JSONObject pool : pools.values())
			if (!pool.optString("status").equals("closed"))
				current = pool;
		return current;
	}

	private JSONObject myBet(JSONObject me, int matchId) {
		for (JSONObject bet : bets)
			if (bet.optInt("user_id") == me.optInt("id") && bet.optInt("match_id") == matchId)
				return bet;
		return null;
	}

	private JSONObject pool(JSONObject pool, JSONObject me) {
		boolean finished = pool.optString("status").equals("finished"), placed = false;
		JSONArray list = new JSONArray();
		for (JSONObject match : list(pool.optJSONArray("matches"))) {
			JSONObject bet = myBet(me, match.optInt("id"));
			placed |= bet != null;
			JSONObject json = o("id", match.optInt("id"), "datetime", match.optString("datetime"),
					"first_team", team(teams.get(match.optInt("first_team_id"))), "second_team", team(teams.get(match.optInt("second_team_id"))),
					"placed_bet", bet != null, "my_bet", bet == null ? "" : bet.optString("result"));
			list.put(json);
		}
		if (finished && placed)
			for (JSONObject json : list(list))
				set(json, "won", json.optString("my_bet").equals(matches.get(json.optInt("id")).optString("result")));
		JSONObject json = o("id", pool.optInt("id"), "name", pool.optString("name"), "status", pool.optString("status"),
				"allowed_to_bet", pool.optString("status").equals("open") && !placed, "placed_bets", placed, "matches", list);
		if (finished && placed)
			set(json, "points", pool.optJSONObject("points").optInt(String.valueOf(me.optInt("id"))));
		return json;
	}

	private String bet(JSONObject me, JSONObject in) throws JSONException {
		JSONObject pool = currentPool();
		need(pool != null && pool.optString("status").equals("open"), "The pool is closed");
		List<JSONObject> poolMatches = list(pool.optJSONArray("matches"));
		need(myBet(me, poolMatches.get(0).optInt("id")) == null, "You have already placed your bets");
		Object raw = in.opt("bets");
		JSONArray list = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(in.optString("bets", "[]"));
		Map<Integer, String> picks = new LinkedHashMap<>();
		for (JSONObject bet : list(list)) {
			JSONObject match = matches.get(num(bet.opt("match_id")));
			need(match != null && match.optInt("pool_id") == pool.optInt("id"), "This match is not in the pool");
			need(Arrays.asList("1", "X", "2").contains(bet.optString("result")), "Bet 1, X or 2");
			picks.put(match.optInt("id"), bet.optString("result"));
		}
		need(picks.size() == poolMatches.size(), "Bet on every match of the pool");
		for (Map.Entry<Integer, String> pick : picks.entrySet())
			bets.add(o("id", nextId(), "user_id", me.optInt("id"), "pool_id", pool.optInt("id"), "match_id", pick.getKey(),
					"result", pick.getValue(), "multiplier", me.optInt("pool_multiplier", 1), "created", now()));
		return "Your bets are placed. Good luck!";
	}

	/* SHAPES ---------------------------------------------------------------------------------------------------- */

	// {group, team, city, country, continent} ids of a fan group; all 0 for none (admin posts).
	private int[] chain(int groupId) {
		JSONObject group = groups.get(groupId);
		if (group == null)
			return new int[5];
		JSONObject team = teams.get(group.optInt("team_id")), city = cities.get(team.optInt("city_id")), country = countries.get(city.optInt("country_id"));
		return new int[] { groupId, team.optInt("id"), city.optInt("id"), country.optInt("id"), country.optInt("continent_id") };
	}

	private int groupPoints(JSONObject group) {
		int points = group.optInt("points");
		for (JSONObject user : users.values())
			if (user.optInt("fan_group_id") == group.optInt("id"))
				points += user.optInt("points_earned");
		return points;
	}

	private JSONObject team(JSONObject team) {
		JSONObject city = cities.get(team.optInt("city_id")), country = countries.get(city.optInt("country_id"));
		int points = 0, count = 0;
		for (JSONObject group : groups.values())
			if (group.optInt("team_id") == team.optInt("id")) {
				points += groupPoints(group);
				count++;
			}
		return o("id", team.optInt("id"), "name", team.optString("name"), "colors", team.optJSONArray("colors"), "uniform_type", team.optInt("uniform_type"),
				"city_id", city.optInt("id"), "city", city.optString("name"), "country_id", country.optInt("id"), "country", country.optString("name"),
				"group_count", count, "points", points);
	}

	private JSONObject group(JSONObject group) {
		JSONObject team = teams.get(group.optInt("team_id"));
		int fans = 0;
		for (JSONObject user : users.values())
			if (user.optInt("fan_group_id") == group.optInt("id"))
				fans++;
		return o("id", group.optInt("id"), "name", group.optString("name"), "image", url(group.optString("image")), "points", groupPoints(group),
				"fan_count", fans, "team_id", team.optInt("id"), "team", team.optString("name"), "colors", team.optJSONArray("colors"),
				"uniform_type", team.optInt("uniform_type"));
	}

	private JSONObject city(JSONObject city) {
		return set(place(city, 2), "full_name", city.optString("full_name"), "country_id", city.optInt("country_id"));
	}

	// A city (2), country (3), continent (4) or the world (5) with its club and group counts.
	private JSONObject place(JSONObject place, int level) {
		int teamCount = 0, groupCount = 0;
		for (JSONObject team : teams.values())
			if (level == 5 || teamIn(team, level, place.optInt("id")))
				teamCount++;
		for (JSONObject group : groups.values())
			if (level == 5 || chain(group.optInt("id"))[level] == place.optInt("id"))
				groupCount++;
		return o("id", place.optInt("id"), "name", place.optString("name"), "image", url(place.optString("image")), "team_count", teamCount, "group_count", groupCount);
	}

	private boolean teamIn(JSONObject team, int level, int id) {
		JSONObject city = cities.get(team.optInt("city_id")), country = countries.get(city.optInt("country_id"));
		return (level == 2 ? city.optInt("id") : level == 3 ? country.optInt("id") : country.optInt("continent_id")) == id;
	}

	private JSONObject profile(JSONObject user) {
		JSONObject group = groups.get(user.optInt("fan_group_id")), team = team(teams.get(group.optInt("team_id")));
		JSONObject country = countries.get(team.optInt("country_id")), continent = continents.get(country.optInt("continent_id"));
		JSONArray ranks = seed.optJSONArray("ranks");
		int points = user.optInt("points_earned"), rank = rank(points);
		return o("id", user.optInt("id"), "nickname", user.optString("nickname"), "email", user.optString("email"), "image", url(user.optString("image")),
				"birth_date", user.optString("birth_date"), "country_id", country.optInt("id"), "country", country.optString("name"),
				"continent_id", continent.optInt("id"), "continent", continent.optString("name"), "city_id", team.optInt("city_id"), "city", team.optString("city"),
				"settings", user.optJSONObject("settings"), "team", team,
				"fan_group", o("id", group.optInt("id"), "name", group.optString("name"), "image", url(group.optString("image"))),
				"points_earned", points, "current_rank", ranks.optJSONObject(rank).optString("name"),
				"points_needed", Math.max(1, ranks.optJSONObject(Math.min(rank + 1, ranks.length() - 1)).optInt("points")),
				"activities_used", user.optInt("activities_used"), "activities_needed", user.optInt("activities_needed"));
	}

	private JSONObject post(JSONObject post, JSONObject viewer) {
		int id = post.optInt("id"), likes = 0, dislikes = 0, count = 0;
		boolean liked = false, disliked = false;
		for (JSONObject vote : votes)
			if (vote.optInt("post_id") == id) {
				boolean mine = vote.optInt("user_id") == viewer.optInt("id");
				if (vote.optInt("value") > 0) {
					likes++;
					liked |= mine;
				} else {
					dislikes++;
					disliked |= mine;
				}
			}
		for (JSONObject comment : comments.values())
			if (comment.optInt("post_id") == id)
				count++;
		JSONObject author = users.containsKey(post.optInt("user_id")) ? users.get(post.optInt("user_id")) : seed.optJSONObject("admin");
		// The app shows every post with a picture (PostDetailsActivity keeps the header picture's cache file): a post without one gets the plain one.
		String image = post.optString("image").isEmpty() ? "gray.png" : post.optString("image");
		int[] size = size(image);
		return o("id", id, "user_id", post.optInt("user_id"), "user_nickname", author.optString("nickname"), "user_image", url(author.optString("image")),
				"text", post.optString("text"), "type", post.optString("type"), "image", url(image), "image_width", size[0], "image_height", size[1],
				"url", post.optString("url"), "additional_data", post.optJSONObject("additional_data"), "is_public", post.optInt("is_public") == 1,
				"liked", liked, "disliked", disliked, "likes", likes, "dislikes", dislikes, "views", post.optInt("views"), "comment_count", count,
				"created", post.optString("created"));
	}

	private JSONObject comment(JSONObject comment) {
		JSONObject user = users.get(comment.optInt("user_id"));
		return o("id", comment.optInt("id"), "post_id", comment.optInt("post_id"), "user_id", user.optInt("id"), "user_name", user.optString("nickname"),
				"user_image", url(user.optString("image")), "text", comment.optString("text"), "created", comment.optString("created"));
	}

	/* HELPERS --------------------------------------------------------------------------------------------------- */

	private int points(String key) {
		return seed.optJSONObject("points").optInt(key);
	}

	private int rank(int points) {
		JSONArray ranks = seed.optJSONArray("ranks");
		int i = 0;
		while (i + 1 < ranks.length() && points >= ranks.optJSONObject(i + 1).optInt("points"))
			i++;
		return i;
	}

	// Adds points; crossing a rank answers new_level, and key (e.g. points_won) the points.
	private void award(JSONObject user, int points, JSONObject data, String key) {
		int before = rank(user.optInt("points_earned"));
		set(user, "points_earned", user.optInt("points_earned") + points);
		if (key != null)
			set(data, key, points);
		if (rank(user.optInt("points_earned")) > before)
			set(data, "new_level", seed.optJSONArray("ranks").optJSONObject(rank(user.optInt("points_earned"))).optString("name"));
	}

	// Posts and comments use one activity each; none left answers meta code 440.
	private void spend(JSONObject user) {
		if (user.optInt("activities_used") >= user.optInt("activities_needed"))
			throw new Fail(440, "You have used all your activities. Get a package to go on");
		set(user, "activities_used", user.optInt("activities_used") + 1);
	}

	// Decodes an uploaded Base64 picture (line breaks allowed) and keeps it; returns its name.
	private String store(String base64) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(base64.trim());
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		need(bytes.length > 0 && Images.size(bytes) != null, "The picture could not be read");
		String name = "up" + nextId() + (bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
		images.put(name, bytes);
		return name;
	}

	// {width, height} of a stored picture, {0, 0} for none or an outside one.
	private int[] size(String name) {
		byte[] bytes = images.get(name);
		if (bytes == null)
			return new int[2];
		return mSizes.computeIfAbsent(name, n -> {
			int[] size = Images.size(bytes);
			return size == null ? new int[2] : size;
		});
	}

	private JSONArray page(List<JSONObject> list, int offset, int size) {
		return new JSONArray(list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + size, list.size())));
	}

	private static boolean contains(String text, JSONObject in) {
		return text.toLowerCase().contains(in.optString("term").trim().toLowerCase());
	}

	private int nextId() {
		return mNextId++;
	}

	private static String now() {
		return DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	// Integer, Boolean, "" or a number as text.
	private static int num(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		try {
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.optJSONObject(i));
		return list;
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext();)
			keys.add(it.next());
		return keys;
	}

	/** Puts key/value pairs into the object (a null value removes the key) and returns it. */
	static JSONObject set(JSONObject object, Object... pairs) {
		try {
			for (int i = 0; i < pairs.length; i += 2)
				object.put((String) pairs[i], pairs[i + 1]);
			return object;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject o(Object... pairs) {
		return set(new JSONObject(), pairs);
	}
}
