package com.galromex.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * JSON工具
 */
public class Xml2Json {

	/** 标准应答：result、code、message */
	public static Map<String, Object> newResult(boolean result, String code, String message) {
		JSONObject jo = new JSONObject(true);
		jo.put("result", result);
		jo.put("code", code);
		jo.put("message", message);
		return jo;
	}

	/** 把src的各属性复制到dest */
	public static void copyJson(JSONObject src, JSONObject dest) {
		dest.putAll(src);
	}
}
