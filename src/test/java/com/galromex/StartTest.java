package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class StartTest extends ApiTestBase {

	@Test
	void startsAndRefusesRequestsWithoutLogin() {
		JSONObject r = post("{\"code\":\"getlist\"}");
		assertEquals(false, r.getBoolean("result"));
		assertEquals("-999", r.getString("code"));
		assertEquals("未登录！", r.getString("message"));
		assertEquals(-999, r.getJSONObject("data").getIntValue("loginstatus"));
	}
}
