package com.galromex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import javax.sql.DataSource;

/** The program started on the test databases, called over HTTP as its clients do. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ApiTestBase {

	@Autowired
	protected TestRestTemplate http;

	protected JdbcTemplate meta;

	@Autowired
	void setMeta(@Qualifier("mySqlDataSource") DataSource ds) {
		meta = new JdbcTemplate(ds);
	}

	protected JSONObject post(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return JSON.parseObject(http.postForObject("/jsonreq.do", new HttpEntity<>(body, headers), String.class));
	}
}
