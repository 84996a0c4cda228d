package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = { "request.encyptdata=true", "server.token=filter-key" })
class SignatureFilterTest extends ApiTestBase {

	private static String sign(String... parts) throws Exception {
		Arrays.sort(parts);
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	void requestsMustBeSignedWithTheServerToken() throws Exception {
		JSONObject refused = post("{\"code\":\"getsysenums\",\"enumcode\":\"CurdTypes\",\"token\":\"" + TOKEN + "\"}");
		assertEquals("对不起，您没有访问权限！", refused.getString("message"));
		assertTrue(http.getForObject("/getdata.do?code=getsysenums", String.class).startsWith("<html>"));

		String ts = String.valueOf(System.currentTimeMillis());
		String q = "?timestamp=" + ts + "&nonce=n1&signature=";
		assertEquals("对不起，您没有访问权限！", http.getForObject("/getdata.do" + q + sign("other-key", ts, "n1"), String.class)
				.replaceAll("<[^>]*>", "").replace("出错啦", ""));
		String signed = http.getForObject("/getdata.do" + q + sign("filter-key", ts, "n1") + "&code=getsysenums&enumcode=CurdTypes&token="
				+ TOKEN, String.class);
		assertEquals(true, JSONObject.parseObject(signed).getBoolean("result"));
	}
}
