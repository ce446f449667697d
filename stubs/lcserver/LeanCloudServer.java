package lcserver;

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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the LeanCloud server, which can't be had here: in memory on 127.0.0.1, serving only
 * what the real LeanCloud client (storage-core) sends for the plug-in's jobs.
 */
public class LeanCloudServer {
	private final HttpServer server;
	private final Map<String, JsonObject> usersByOpenid = new HashMap<>();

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

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonElement body = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		}
		JsonElement answer = null;
		if (path.equals("/1.1/users")) {
			answer = login(body.getAsJsonObject());
		}
		byte[] bytes = (answer == null ? "{\"code\":1,\"error\":\"not served\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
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
}
