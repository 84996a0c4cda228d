package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class AccessTest extends ApiTestBase {

	@Test
	void tokenIsCheckedWithTheSignInServer() {
		JSONObject ok = post("{\"code\":\"getsysenums\",\"enumcode\":\"CurdTypes\",\"token\":\"" + TOKEN + "\"}");
		assertEquals(true, ok.getBoolean("result"));
		assertEquals("tester", ok.getJSONObject("user").getString("loginname"));
		assertEquals("[C, D, U]", ok.getJSONArray("data").stream().map(o -> ((JSONObject) o).getString("value")).toList().toString());

		JSONObject refused = post("{\"code\":\"getsysenums\",\"enumcode\":\"CurdTypes\",\"token\":\"other\"}");
		assertEquals(false, refused.getBoolean("result"));
		assertEquals("invalid token", refused.getString("errmsg"));

		assertEquals("-999", post("{\"code\":\"getsysenums\",\"enumcode\":\"CurdTypes\"}").getString("code"));

		JSONObject unknown = post("{\"code\":\"nosuchcode\",\"token\":\"" + TOKEN + "\"}");
		assertEquals("-1", unknown.getString("code"));
		assertEquals("请求代码不正确！", unknown.getString("message"));
	}

	@Test
	void getdataTakesTheTokenPathToo() {
		JSONObject r = JSON.parseObject(http.getForObject("/getdata.do?code=getsysenums&enumcode=CurdTypes&token=" + TOKEN, String.class));
		assertEquals(true, r.getBoolean("result"));
		assertEquals(3, r.getJSONArray("data").size());
	}
}
