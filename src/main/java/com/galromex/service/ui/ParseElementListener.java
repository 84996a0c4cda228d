/*
 * Returns the text of one listener for a given listen time: the first row whose listentime matches
 * is chosen, and the column named by part is read from it. For a jsscript request on a row with
 * scriptkind 1, that text is replaced by generated JavaScript. That script sends the current
 * record and local variables to the listenersql request and stops the calling script when the
 * request fails.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.ListenerTimeTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ParseElementListener extends BaseService {

	final private String ls = System.lineSeparator();

	/**
	 * 按设备类型及容器调用的形式，取值同getListenerValue(listeners, timeType, part, prodid, windowid, actionid)
	 */
	public String getListenerValue(DeviceTypes dt, List<Map<String, Object>> listeners, ListenerTimeTypes timeType,
			String part, Integer prodid, Integer windowid, Integer actionid, Integer objid, String subobjname,
			ContainerTypes thisct, String conid, Integer containerid, String containername, Integer elementid)
			throws Exception {
		// Copies each row into a LinkedHashMap to fit the other overload's list type; a null list
		// becomes empty and yields "".
		List<LinkedHashMap<String, Object>> lst = new ArrayList<LinkedHashMap<String, Object>>();
		if (listeners != null) {
			for (Map<String, Object> mp : listeners) {
				lst.add(new LinkedHashMap<String, Object>(mp));
			}
		}
		return getListenerValue(lst, timeType, part, prodid, windowid, actionid);
	}

	/**
	 * 获取监听器的值
	 *
	 * @param listeners
	 * @param timeType
	 * @param part
	 * @return
	 */
	public String getListenerValue(List<LinkedHashMap<String, Object>> listeners, ListenerTimeTypes timeType, String part,
			Integer prodid, Integer windowid, Integer actionid) throws Exception {
		if (listeners == null || listeners.size() == 0)
			return "";

		String result = "";
		Integer id = null;
		Integer scriptkind = null;
		String dsname = null;

		for (LinkedHashMap<String, Object> mp : listeners) {
			// Only the first matching row counts. listentime must name a ListenerTimeTypes
			// constant, and that row must hold a non-null value under part.
			if (ListenerTimeTypes.valueOf(mp.get("listentime").toString()) == timeType) {
				id = Integer.valueOf(mp.get("id").toString());
				scriptkind = Integer.valueOf(mp.get("scriptkind").toString());
				dsname = (mp.get("dsname") == null) ? null : mp.get("dsname").toString();
				result = mp.get(part).toString();
				break;
			}
		}

		// id is tested first because id and scriptkind are always set together, so scriptkind is
		// non-null before it is unboxed. With prodid 1, windowid 2, actionid 3 and id 7, requrl
		// becomes
		// jsonreq.do?code=listenersql&request_prodid=1&request_windowid=2&request_actionid=3&request_listenerid=7.
		if (id != null && part.equals("jsscript") && scriptkind == 1) {
			StringBuilder sb = new StringBuilder();

			sb.append("       var requrl = 'jsonreq.do?code=listenersql&request_prodid=").append(prodid)
					.append("&request_windowid=").append(windowid).append("&request_actionid=").append(actionid)
					.append("&request_listenerid=").append(id);
			if (StringUtils.isNotBlank(dsname))
				sb.append("&request_dsname=").append(dsname);
			// Closes the quoted URL and declares ajaxreqisok in the same var statement. The
			// failure callback clears it and shows the message, and the check after the call then
			// returns from the enclosing script. The generated code relies on rec and mastercon
			// existing wherever it is inserted.
			sb.append("',ajaxreqisok=true;").append(ls);
			sb.append("       Ext.ajaxrequest(requrl,").append(ls);
			sb.append("                       JSON.stringify({'data':rec,'localvars':mastercon.localvars}),").append(ls);
			sb.append("                       false,").append(ls);
			sb.append("                       'POST',").append(ls);
			sb.append("                       function(json) {").append(ls);
			sb.append("                       },").append(ls);
			sb.append("                       function(json) {").append(ls);
			sb.append("                         ajaxreqisok=false;").append(ls);
			sb.append(
					"                         Ext.MessageBox.show({title: '失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});")
					.append(ls);
			sb.append("                         return;").append(ls);
			sb.append("                       });").append(ls);
			sb.append("       if (!ajaxreqisok){").append(ls);
			sb.append("         return;").append(ls);
			sb.append("       }").append(ls);
			result = sb.toString();
		}

		return result;
	}

}
