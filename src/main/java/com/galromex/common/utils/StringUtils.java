package com.galromex.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 字符串工具类，继承org.apache.commons.lang3.StringUtils
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * 校验请求签名：token、timestamp、nonce按字典序排序后拼接，SHA-1摘要的十六进制串应与signature相同
	 */
	public static boolean checkSignature(String token, String timestamp, String nonce, String signature) {
		if (token == null || timestamp == null || nonce == null || signature == null) {
			return false;
		}
		String[] arr = new String[] { token, timestamp, nonce };
		Arrays.sort(arr);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", arr).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString().equalsIgnoreCase(signature);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * 转义反斜杠及单引号，使值可放入单引号括起的SQL或JS字符串中
	 */
	public static String escapeStr(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 去掉值两端成对的引号
	 */
	public static String removeQuo(String s) {
		if (s != null && s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
