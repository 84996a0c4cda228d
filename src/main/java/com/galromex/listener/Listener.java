/*
 * Declares a listener contract with one hook before and one after a named event. Each hook
 * receives the AbstractInvoke service, the event name, a JSON payload, the HTTP session and a
 * result map, and returns a Boolean.
 */
package com.galromex.listener;

import com.alibaba.fastjson.JSONObject;
import com.galromex.service.AbstractInvoke;

import java.util.EventListener;
import java.util.Map;

import javax.servlet.http.HttpSession;

public interface Listener extends EventListener {
	
	/**
	 * Lowercase event-name constants. Both hooks take the event name as a plain String, not as one
	 * of these constants, so any String can be passed.
	 */
	public final static String EVENTNAME_GETLIST = "getlist";
	public final static String EVENTNAME_GETSELECT = "getselect";
	public final static String EVENTNAME_EXECUTESQL = "executesql";
	public final static String EVENTNAME_LISTENERSQL = "listenersql";
	public final static String EVENTNAME_FORMATSQL = "formatsql";
	public final static String EVENTNAME_COMMIT = "commit";
	public final static String EVENTNAME_REMOVE = "remove";
	public final static String EVENTNAME_THIRDSERVICE = "thirdservice";
	/**
	 * "all" sits beside the specific event names as one more String value.
	 */
	public final static String EVENTNAME_ALL_EVENTS = "all";
	
	/*
	 * 事件动作前监听
	 */
	Boolean beforeEvent(AbstractInvoke service,String eventName,JSONObject jo,
			HttpSession session,Map<String,Object> ret) throws Exception;
	
	/*
	 * 事件动作后监听
	 */
	Boolean afterEvent(AbstractInvoke service,String eventName,JSONObject jo,
			HttpSession session,Map<String,Object> ret) throws Exception;
	
}
