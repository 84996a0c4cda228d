package com.galromex.common.config;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求异常日志
 */
public class LogConfig {

	private static final Logger logger = LoggerFactory.getLogger(LogConfig.class);

	/** 日志附带的请求信息：会话用户、租户及请求代码 */
	public static Map<String, Object> parseOtherField(HttpSession session, JSONObject json) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("userid", session.getAttribute("userid"));
		fields.put("tenantid", json.get("tenantid"));
		fields.put("code", json.get("code"));
		fields.put("request", json.toJSONString());
		return fields;
	}

	public static void error(Exception e, Map<String, Object> otherField) {
		logger.error("{}", otherField, e);
	}
}
