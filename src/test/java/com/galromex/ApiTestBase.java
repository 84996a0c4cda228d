package com.galromex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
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

	@Autowired
	void setMeta(@Qualifier("mySqlDataSource") DataSource ds) {
		meta = new JdbcTemplate(ds);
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
