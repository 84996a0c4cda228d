package com.galromex.common.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务基类：带会话用户信息的日志
 */
public abstract class BaseService {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	public void debug(HttpSession session, JSONObject json, String message) {
		if (logger.isDebugEnabled()) {
			logger.debug("[userid={}, code={}] {}", session == null ? null : session.getAttribute("userid"),
					json == null ? null : json.getString("code"), message);
		}
	}

	public void error(HttpSession session, Exception e, Object data) {
		logger.error("[userid={}] {}", session == null ? null : session.getAttribute("userid"), data, e);
	}
}
