package lcserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the LeanCloud server, which can't be had here: in memory on 127.0.0.1, serving only
 * what the real LeanCloud client (storage-core) sends for the plug-in's jobs.
 */
public class LeanCloudServer {
	private final HttpServer server;
	private final Map<String, JsonObject> usersByOpenid = new HashMap<>();
	/** Per leaderboard name, per user's objectId, the statistic's value. */
	private final Map<String, Map<String, Double>> statistics = new HashMap<>();

	/** Serves at the given port of 127.0.0.1; 0 takes a free one. */
	public LeanCloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1.1/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Ignores the X-LC-Id and X-LC-Key headers that LeanCloud checks, and answers any path it does
	 * not serve with 400 and error code 1.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonElement body = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		}
		JsonElement answer = null;
		if (path.equals("/1.1/users")) {
			answer = login(body.getAsJsonObject());
		} else if (path.equals("/1.1/leaderboard/users/self/statistics")) {
			answer = updateStatistics(find("sessionToken", exchange.getRequestHeaders().getFirst("X-LC-Session")), body);
		} else if (path.startsWith("/1.1/leaderboard/leaderboards/user/")) {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
			answer = ranks(path.substring("/1.1/leaderboard/leaderboards/user/".length()).split("/"), query);
		}
		byte[] bytes = (answer == null ? "{\"code\":1,\"error\":\"not served\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonObject find(String field, String value) {
		for (JsonObject user : usersByOpenid.values()) {
			if (user.get(field).getAsString().equals(value)) {
				return user;
			}
		}
		return null;
	}

	/** Login with TapTap's authData: one user per openid, nickname and avatar from the account. */
	private JsonElement login(JsonObject body) {
		JsonObject account = body.getAsJsonObject("authData").getAsJsonObject("taptap");
		String openid = account.get("openid").getAsString();
		JsonObject user = usersByOpenid.get(openid);
		if (user == null) {
			user = new JsonObject();
			user.addProperty("objectId", "user" + (usersByOpenid.size() + 1));
			user.addProperty("sessionToken", UUID.randomUUID().toString());
			usersByOpenid.put(openid, user);
		}
		user.add("nickname", account.get("name"));
		user.add("avatar", account.get("avatar"));
		return user;
	}

	/** The logged-in user's statistics: per leaderboard, the higher value stays. */
	private JsonElement updateStatistics(JsonObject user, JsonElement body) {
		if (user == null) {
			return null;
		}
		JsonArray results = new JsonArray();
		for (JsonElement element : body.getAsJsonArray()) {
			JsonObject statistic = element.getAsJsonObject();
			Map<String, Double> board = statistics.computeIfAbsent(statistic.get("statisticName").getAsString(), name -> new HashMap<>());
			statistic.addProperty("statisticValue",
					board.merge(user.get("objectId").getAsString(), statistic.get("statisticValue").getAsDouble(), Math::max));
			// The version stays 0, where LeanCloud raises it each time a leaderboard is reset.
			statistic.addProperty("version", 0);
			results.add(statistic);
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		return answer;
	}

	/** Ranks of {name, "ranks"[, objectId]}, highest first: from startPosition, or around the user. */
	private JsonElement ranks(String[] path, Map<String, String> query) {
		if (!statistics.containsKey(path[0])) {
			return null;
		}
		List<Map.Entry<String, Double>> board = new ArrayList<>(statistics.get(path[0]).entrySet());
		board.sort(Map.Entry.<String, Double>comparingByValue().reversed());
		int count = Integer.parseInt(query.getOrDefault("maxResultsCount", "20"));
		int start = Integer.parseInt(query.getOrDefault("startPosition", "0"));
		if (path.length > 2) {
			int at = 0;
			while (at < board.size() && !board.get(at).getKey().equals(path[2])) {
				at++;
			}
			start = Math.max(0, Math.min(at - count / 2, board.size() - count));
		}
		JsonArray results = new JsonArray();
		for (int i = start; i < Math.min(board.size(), start + count); i++) {
			JsonObject user = new JsonObject();
			JsonObject account = find("objectId", board.get(i).getKey());
			user.add("objectId", account.get("objectId"));
			for (String key : query.getOrDefault("selectKeys", "").split(",")) {
				if (account.has(key)) {
					user.add(key, account.get(key));
				}
			}
			JsonObject rank = new JsonObject();
			rank.addProperty("rank", i);
			rank.addProperty("statisticValue", board.get(i).getValue());
			rank.add("user", user);
			results.add(rank);
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		return answer;
	}
}
