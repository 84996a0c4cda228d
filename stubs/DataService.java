/*
 * Stand-in for a remote data service of the kind tb_service_addr rows point at, which ObjectHandler.gateWayInvoke
 * calls (POST or GET to tb_service_addr.requesturl + the service's resolved urlparams, headers from the service).
 * It is pointed at one database by its arguments and answers any path:
 *   - a JSON body holding "sql": {"result":true,"data":[rows]} computed by running that SQL on the database
 *     (a failing statement: {"result":false,"message":<the database's message>});
 *   - any other body (or none, as a GET): {"result":true,"Datas":<the Datas it received>}.
 * It does no message-template transform and knows nothing of the program's metadata.
 *
 *   java -cp <mysql-connector-j jar>:<fastjson jar> stubs/DataService.java <port> <jdbc url> <user> <password>
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
		JSONObject req;
		try {
			req = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
		} catch (RuntimeException e) {
			req = new JSONObject();
		}
		JSONObject answer = new JSONObject(true);
		String sql = req.getString("sql");
		if (sql != null) {
			try {
				answer.put("data", run(sql));
				answer.put("result", true);
			} catch (SQLException e) {
				answer.put("result", false);
				answer.put("message", e.getMessage());
			}
		} else {
			answer.put("result", true);
			answer.put("Datas", req.get("Datas"));
		}
		byte[] out = JSON.toJSONBytes(answer, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private List<Map<String, Object>> run(String sql) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(url, user, password); Statement st = con.createStatement()) {
			if (st.execute(sql)) {
				try (ResultSet rs = st.getResultSet()) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							row.put(md.getColumnLabel(i), rs.getObject(i));
						}
						rows.add(row);
					}
				}
			}
		}
		return rows;
	}

	public static void main(String[] args) throws IOException {
		DataService s = new DataService(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Data service stand-in on http://127.0.0.1:" + s.getPort() + "/ running SQL on " + args[1]);
	}
}
