package com.galromex.service;

import com.alibaba.fastjson.JSONObject;

public class ObjectHandler extends AbstractInvoke {
	@Override
	public String gateWayInvoke(String templateId, String serviceId, String tenantId, JSONObject json) {
		return null;
	}
}
