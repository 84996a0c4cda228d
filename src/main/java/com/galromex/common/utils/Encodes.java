package com.galromex.common.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 编码工具
 */
public class Encodes {

	/** URL编码（UTF-8） */
	public static String urlEncode(String part) {
		return URLEncoder.encode(part, StandardCharsets.UTF_8);
	}
}
