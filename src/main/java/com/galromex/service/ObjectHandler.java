/*
 * Invokes a registered HTTP service for the gateway. Service and address rows are looked up by id,
 * the URL and headers are built from the request JSON, and the response body is returned as text.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONObject;
import com.galromex.common.utils.HttpUtils;
import com.galromex.enums.RequestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectHandler extends AbstractInvoke {
	/**
	 * 调用注册服务：服务地址(requesturl)+解析后的urlparams，请求头取submitjson.headers；POST提交报文，GET直接请求
	 */
	@Override
	public String gateWayInvoke(String templateId, String serviceId, String tenantId, JSONObject json) {
		// The service row supplies addrid and requestmethod; the address row supplies requesturl.
		LinkedHashMap<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceId));
		LinkedHashMap<String, Object> serviceAddr = nativeSQLService
				.getServiceAddr(Integer.valueOf(service.get("addrid").toString()));
		String url = serviceAddr.get("requesturl").toString()
				+ (json.getString("urlparams") == null ? "" : json.getString("urlparams"));
		Map<String, String> headers = new LinkedHashMap<>();
		JSONObject headerjo = json.getJSONObject("headers");
		if (headerjo != null) {
			for (String key : headerjo.keySet()) {
				headers.put(key, headerjo.getString(key));
			}
		}
		try {
			// GET sends no body. Every other method value is sent as a POST carrying the whole
			// request JSON, including its headers and urlparams entries.
			if (RequestMethod.valueOf(service.get("requestmethod").toString()) == RequestMethod.GET) {
				return HttpUtils.getData(url, null, headers);
			}
			return HttpUtils.postJsonData(url, null, headers, json.toJSONString());
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, keeping the cause and using toString when
			// the message is null.
			throw new RuntimeException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}
}
