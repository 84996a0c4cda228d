package com.galromex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSource;
import com.galromex.common.config.DynamicDataSourceContextHolder;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.OAuthServer;

/**
 * The program started on the test databases and called over HTTP as its clients do; requests carry a token that
 * the OAuth stand-in accepts (tb_system_config.oauth_server_url points at it before the program starts).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApiTestBase {

	protected static final String TOKEN = "test-token";

	protected static final OAuthServer OAUTH;

	static {
		try {
			OAUTH = new OAuthServer(0, TOKEN + "=tester");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void oauthServerUrl(DynamicPropertyRegistry registry) throws IOException {
		Path sql = Files.createTempFile("galromex-test-data", ".sql");
		Files.writeString(sql, "REPLACE INTO tb_system_config(configcode, configvalue) VALUES ('oauth_server_url', 'http://127.0.0.1:"
				+ OAUTH.getPort() + "');");
		registry.add("spring.sql.init.data-locations", () -> sql.toUri().toString());
	}

	@Autowired
	protected TestRestTemplate http;

	protected JdbcTemplate meta;

	@Value("${db.meta}")
	protected String metaDb;
	@Value("${db.host}")
	private String dbHost;
	@Value("${db.username}")
	private String dbUser;
	@Value("${db.password}")
	private String dbPassword;

	@Autowired
	void setMeta(@Qualifier("mySqlDataSource") DataSource ds) {
		meta = new JdbcTemplate(ds);
	}

	/**
	 * The program keeps its routing data source in a static field, set by the last context started; the tests start
	 * several contexts, so point it back at this one (and let it see the tenant pools created meanwhile).
	 */
	@Autowired
	void setDynamicds(@Qualifier("dynamicds") DataSource ds) {
		DynamicDataSourceContextHolder.setDynamicds((DynamicDataSource) ds);
		((DynamicDataSource) ds).afterPropertiesSet();
	}

	/** Runs an insert on the metadata database and returns the generated id. */
	protected int insert(String sql, Object... args) {
		KeyHolder kh = new GeneratedKeyHolder();
		meta.update(con -> {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps;
		}, kh);
		return kh.getKey().intValue();
	}

	/** A new product (owned by tenant 1) with its design version; returns the product id. */
	protected int newProduct() {
		int prodid = insert("insert into tb_isv_vendor_prod(tenantid, prodcode, prodname) values (1, ?, 'test product')",
				"p" + System.nanoTime());
		int design = insert("insert into tb_prod_release(prodid, version, versiontype) values (?, 'design', 0)", prodid);
		meta.update("update tb_isv_vendor_prod set designversionid = ? where id = ?", design, prodid);
		return prodid;
	}

	/**
	 * An empty tenant database on the local server named {@code <metadb>_<dsname>}, registered as data source dsname of
	 * the tenant and product; returns a JdbcTemplate on it.
	 */
	protected JdbcTemplate tenantDatabase(int tenantid, int prodid, String dsname) {
		String db = metaDb + "_" + dsname;
		meta.execute("drop database if exists " + db);
		meta.execute("create database " + db);
		meta.update("replace into tb_datasource(tenantid, prodid, dsname, dsdesc, dbtype, dbname, dburl, dbusername, dbpassword)"
				+ " values (?, ?, ?, ?, 'mysql', ?, ?, ?, ?)", tenantid, prodid, dsname, dsname, db, dbHost, dbUser, dbPassword);
		DriverManagerDataSource ds = new DriverManagerDataSource(
				"jdbc:mysql://" + dbHost + "/" + db + "?allowMultiQueries=true", dbUser, dbPassword);
		return new JdbcTemplate(ds);
	}

	/** POST /jsonreq.do with the body as given. */
	protected JSONObject post(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return JSON.parseObject(http.postForObject("/jsonreq.do", new HttpEntity<>(body, headers), String.class));
	}

	/** POST /jsonreq.do as a signed-in client (with the accepted token). */
	protected JSONObject call(JSONObject req) {
		req.putIfAbsent("token", TOKEN);
		return post(req.toJSONString());
	}
}
