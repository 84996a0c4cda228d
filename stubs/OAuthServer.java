/*
 * Stand-in for the OAuth sign-in server that BaseController.processRequest asks for the user of a token
 * (POST {oauth_server_url}/jsonreq.action, body {"code":"getUser"}, header "Authorization: Bearer <token>").
 * It knows only the tokens it is started with; it is not a sign-in service.
 *
 *   java stubs/OAuthServer.java <port> <token>[=<loginname>] ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthServer {

	private final HttpServer server;
	private final Map<String, String> users = new LinkedHashMap<>();

	/** Starts on the port (0: any free port) accepting the tokens, each "token" or "token=loginname". */
	public OAuthServer(int port, String... tokens) throws IOException {
		for (String t : tokens) {
			String[] p = t.split("=", 2);
			users.put(p[0], p.length > 1 ? p[1] : p[0]);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/jsonreq.action", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
		String answer;
		if (!"POST".equals(ex.getRequestMethod()) || !body.replace(" ", "").contains("\"code\":\"getUser\"")) {
			answer = "{\"result\":false,\"code\":\"-1\",\"message\":\"unknown request\"}";
		} else if (token == null || !users.containsKey(token)) {
			answer = "{\"result\":false,\"code\":\"-1\",\"message\":\"invalid token\"}";
		} else {
			answer = "{\"result\":true,\"code\":\"2000\",\"message\":\"ok\",\"user\":{\"loginname\":\"" + users.get(token)
					+ "\",\"token\":\"" + token + "\"}}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] tokens = new String[args.length - 1];
		System.arraycopy(args, 1, tokens, 0, tokens.length);
		OAuthServer s = new OAuthServer(Integer.parseInt(args[0]), tokens);
		System.out.println("OAuth stand-in on http://127.0.0.1:" + s.getPort() + "/jsonreq.action");
	}
}
