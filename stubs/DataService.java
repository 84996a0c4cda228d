/*
 * Stand-in for a remote data service of the kind tb_service_addr rows point at, which ObjectHandler.gateWayInvoke
 * calls (POST or GET to tb_service_addr.requesturl + the service's resolved urlparams, headers from the service).
 * It is pointed at one database by its arguments and answers any path:
 *   - a JSON body holding "sql": {"result":true,"data":[rows]} computed by running that SQL on the database
 *     (a failing statement: {"result":false,"message":<the database's message>});
 *   - any other body (or none, as a GET): {"result":true,"Datas":<the Datas it received>}.
 * It does no message-template transform and knows nothing of the program's metadata.
 *
 *   java -cp <mysql-connector-j jar> stubs/DataService.java <port> <jdbc url> <user> <password>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataService {

	private final HttpServer server;
	private final String url;
	private final String user;
	private final String password;

	/** Starts on the port (0: any free port), running the SQL it receives on the database of the JDBC URL. */
	public DataService(int port, String url, String user, String password) throws IOException {
		this.url = url;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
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
		Map<String, String> fields = new LinkedHashMap<>();
		try {
			if (!body.isBlank()) {
				new Reader(body).topLevel(fields);
			}
		} catch (RuntimeException e) {
			fields.clear();
		}
		String sql = fields.get("sql");
		String answer;
		if (sql != null && sql.startsWith("\"")) {
			answer = run(new Reader(sql).string());
		} else {
			answer = "{\"result\":true,\"Datas\":" + fields.getOrDefault("Datas", "null") + "}";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String run(String sql) {
		StringBuilder sb = new StringBuilder("{\"result\":true,\"data\":[");
		try (Connection con = DriverManager.getConnection(url, user, password); Statement st = con.createStatement()) {
			if (st.execute(sql)) {
				try (ResultSet rs = st.getResultSet()) {
					ResultSetMetaData md = rs.getMetaData();
					boolean first = true;
					while (rs.next()) {
						sb.append(first ? "{" : ",{");
						first = false;
						for (int i = 1; i <= md.getColumnCount(); i++) {
							sb.append(i > 1 ? "," : "").append(quote(md.getColumnLabel(i))).append(":").append(value(rs.getObject(i)));
						}
						sb.append("}");
					}
				}
			}
		} catch (SQLException e) {
			return "{\"result\":false,\"message\":" + quote(e.getMessage()) + "}";
		}
		return sb.append("]}").toString();
	}

	private static String value(Object o) {
		if (o == null) {
			return "null";
		}
		if (o instanceof Boolean) {
			return o.toString();
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		if (o instanceof Number) {
			return o.toString();
		}
		return quote(o.toString());
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}

	/** Just enough JSON reading: the raw text of each top-level member, and a string's value. */
	private static class Reader {
		private final String s;
		private int i;

		Reader(String s) {
			this.s = s;
		}

		void topLevel(Map<String, String> fields) {
			expect('{');
			if (peek() == '}') {
				return;
			}
			do {
				String key = string();
				expect(':');
				ws();
				int start = i;
				skipValue();
				fields.put(key, s.substring(start, i));
			} while (next(',', '}') == ',');
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				c = s.charAt(i++);
				switch (c) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(c);
				}
			}
		}

		private void skipValue() {
			char c = peek();
			if (c == '"') {
				string();
			} else if (c == '{' || c == '[') {
				char close = c == '{' ? '}' : ']';
				i++;
				if (peek() == close) {
					i++;
					return;
				}
				do {
					if (close == '}') {
						string();
						expect(':');
					}
					skipValue();
				} while (next(',', close) == ',');
			} else {
				while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
					i++;
				}
			}
		}

		private char next(char a, char b) {
			char c = peek();
			if (c != a && c != b) {
				throw new IllegalArgumentException("bad JSON at " + i);
			}
			i++;
			return c;
		}

		private void expect(char c) {
			if (peek() != c) {
				throw new IllegalArgumentException("bad JSON at " + i);
			}
			i++;
		}

		private char peek() {
			ws();
			return s.charAt(i);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		DataService s = new DataService(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Data service stand-in on http://127.0.0.1:" + s.getPort() + "/ running SQL on " + args[1]);
	}
}
