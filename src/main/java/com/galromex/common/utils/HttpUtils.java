package com.galromex.common.utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * HTTP请求工具
 */
public class HttpUtils {

	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/**
	 * 以POST方式提交JSON报文，params附加为URL参数，返回应答内容
	 */
	public static String postJsonData(String url, Map<String, String> params, Map<String, String> headers, String body)
			throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(withParams(url, params)))
				.header("Content-Type", "application/json;charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
		return send(rb, headers);
	}

	/**
	 * 以GET方式请求，params附加为URL参数，返回应答内容
	 */
	public static String getData(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(withParams(url, params))).GET(), headers);
	}

	private static String send(HttpRequest.Builder rb, Map<String, String> headers) throws Exception {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				rb.header(e.getKey(), e.getValue());
			}
		}
		HttpResponse<String> resp = client.send(rb.timeout(Duration.ofSeconds(60)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (resp.statusCode() >= 300) {
			throw new Exception("请求" + rb.build().uri() + "失败，状态码：" + resp.statusCode());
		}
		return resp.body();
	}

	private static String withParams(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append("=")
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8)).append("&");
		}
		return sb.substring(0, sb.length() - 1);
	}
}
