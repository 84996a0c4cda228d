/*
 * Builds a call to a configured external service from a request JSON, then either sends it through
 * the invoker's gateway (GET/POST) or returns a signed URL for the client to open (OPENURL). The
 * "thirdservice" listeners run first and last; any of them returning false ends the call early.
 * Action-button and service settings are read through NativeSQLService and merged with the request
 * fields into submitjson. For add, update and remove actions, before- and after-listeners run
 * through DynamicSQLService around the remote call. The method changes its inputs: it adds keys to
 * json, inserts the master into the subobjs and subobjids arrays, and may put keyvalue on data.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.CurdTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ObjSourceTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.enums.RequestMethod;
import com.galromex.listener.Listener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 调用第三方服务
 */
@Service
public class InvokerThirdService extends BaseService{
	/**
	 * Line separator that puts the rejected script on its own line in JSON error messages.
	 */
	private final String ls = System.lineSeparator();// 换行符
	@Autowired
	private NativeSQLService nativeSQLService;
	@Autowired
	private DynamicSQLService dynamicSQLService;
	/**
	 * Needs serviceid to be a numeric string with a service row holding addrid and a requestmethod
	 * that names a RequestMethod constant. On GET/POST the local result is replaced by the parsed
	 * gateway reply, so the caller's map is left empty and the reply is what is returned. Only
	 * OPENURL writes into the map that was passed in.
	 */
	public Map<String, Object> invokeThirdService(AbstractInvoke invoker, Map<String, List<Listener>> listeners, JSONObject json
			, HttpSession session, Map<String, Object> result) throws Exception {
		// Null counts as "continue"; only an explicit false stops processing.
		Boolean evenResult = true;
		List<Listener> listenerlist = listeners.get("thirdservice");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				evenResult = li.beforeEvent(invoker, "thirdservice", json, session, result);
				// A false here returns before any lookup or remote call, with result unchanged.
				if (evenResult == null || evenResult) {
				} else {
					return result;
				}
			}
		}
		String request_dsname = json.getString("request_dsname");// 请求的数据源
		Integer request_prodid = json.getInteger("request_prodid");
		Integer request_actionid = json.getInteger("request_actionid");
		String objname = json.getString("objname");// 主对象
		Integer tenantid = json.getInteger("tenantid");
		Integer id = json.getInteger("id");// 功能按钮id
		String serviceid =  json.getString("serviceid");
		String srctemplateid = json.getString("srctemplateid");
		JSONObject data =  json.getJSONObject("data"); // 数据集
		JSONObject submitjson = new JSONObject();// 提交第三方的参数
		String urlparams = null;
		String urlinparams = json.getString("urlinparams");
		String headers = null;
		String urltitle = null;
		boolean isasynchronize = false;
		JSONArray Datas = null;
		String master = null;
		CurdTypes op = null;
		Map<String,Object> objbeforelistener = null, objafterlistener = null, beforelistener = null, afterlistener = null;
		// The action row for button id supplies the URL params, headers, title and async flag,
		// plus the transparams and batchtrans flags that are copied into json below.
		Map<String, Object> actService = nativeSQLService.getElementActionServiceSql(id);
		if(actService != null) {
			urlparams = actService.get("urlparams") == null ? null : actService.get("urlparams").toString();
			// Request-supplied urlinparams are used only when no urlparams are configured. Parsing
			// the blank string gives null, so a new object is built; urlinparams "[1,2]" becomes
			// {"params":[1,2]}.
			if(StringUtils.isBlank(urlparams) && StringUtils.isNotBlank(urlinparams)) {
				JSONObject params = JSON.parseObject(urlparams);
				if (params == null) {
					params = new JSONObject();
				}
				JSONArray inparams = JSON.parseArray(urlinparams);
				params.put("params", inparams);
				urlparams = params.toJSONString();
			}
			headers = actService.get("headers") == null ? null : actService.get("headers").toString(); // 请求头参数
			urltitle = actService.get("urltitle") == null ? null : actService.get("urltitle").toString(); //第三方返回url标题
			// Boolean.valueOf gives true only for the text "true" in any letter case; any other
			// value means synchronous.
			isasynchronize = actService.get("isasynchronize") == null ? false : Boolean.valueOf(actService.get("isasynchronize").toString());
			//是否是传入的字段参数
			json.put("transparams", actService.get("transparams"));
			//是否批量事务
			json.put("batchtrans", actService.get("batchtrans"));
		}
		submitjson.put("isAsynchronous", isasynchronize);
		if(StringUtils.isNotBlank(urlparams)) {
			submitjson.put("urlparams", urlparams);
		}
		if(StringUtils.isNotBlank(headers)) {
			submitjson.put("headers", headers);
		}
		if(StringUtils.isNotBlank(urltitle)) {
			submitjson.put("urltitle", urltitle);
		}
		// Both the enum name and the numeric id must be valid, or valueOf throws before anything
		// is sent.
		Map<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));
		Integer addrid = Integer.valueOf(service.get("addrid").toString());
		RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());
		ActionTypes actiontype = json.get("actiontype") == null ? null : ActionTypes.valueOf(json.getString("actiontype"));
		// OPENURL skips this whole block, so only urlparams, headers and urltitle reach the URL
		// branch.
		if(reqmethod != RequestMethod.OPENURL) {
			JSONObject variables = json.get("variables") == null ? null : JSON.parseObject(json.getString("variables"));
			JSONObject searchparams = json.get("searchparams") == null ? null : JSON.parseObject(json.getString("searchparams"));
			JSONObject detailsearchparams = json.get("detailsearchparams") == null ? null : json.getJSONObject("detailsearchparams");
			ObjTypes objtype = json.get("objtype") == null ? null : ObjTypes.valueOf(json.getString("objtype"));
			ObjSourceTypes sourcetype = json.get("sourcetype") == null ? null : ObjSourceTypes.valueOf(json.getString("sourcetype"));
			master = json.getString("master");// 主子表的主对象
			Integer mastersubid = json.getInteger("mastersubid");
			JSONArray subobjs = json.getJSONArray("subobjs");// 子表
			JSONArray subobjids = json.getJSONArray("subobjids");// 子表id
			String SubObjs = null;// 子表
			// Sub-object names are joined with commas, so ["a","b"] gives "a,b". The master name
			// and mastersubid are then put at index 0 of json's own arrays.
			if (subobjs != null) {
				for (Object subobj : subobjs) {
					SubObjs = (SubObjs == null) ? subobj.toString() : SubObjs + "," + subobj.toString();
				}
				if (subobjs != null) {
					subobjs.add(0, master);
				}
				if (subobjids != null) {
					subobjids.add(0, mastersubid);
				}
			}
			// If transparams is missing it counts as true; false clears srctemplateid, so the
			// gateway receives a null template.
			boolean transparams = json.get("transparams") == null ? true : json.getBooleanValue("transparams");
			if (!transparams) {
				srctemplateid = null;
			}
			// If batchtrans is missing it counts as true; services 50 and 60 are forced into batch
			// mode whatever the setting.
			boolean batchtrans = json.get("batchtrans") == null ? true : json.getBooleanValue("batchtrans");
			if (serviceid.equals("50") || serviceid.equals("60")) {
				// 这两个服务固定进行批量事务处理
				batchtrans = true;
			}
			if (actiontype != null) {
				submitjson.put("Dis", actiontype);// 动作类型
				//执行sql
				if (actiontype == ActionTypes.ExecuteSql) {
					// The action script must be a JSON object with a sql key. Request params take
					// precedence over params in the script.
					String script = actService.get("script").toString();
					if(StringUtils.isNotBlank(script)){
						JSONObject dsjson = null;
						try {
							dsjson = JSON.parseObject(script);
						} catch (JSONException e) {
							throw new Exception("JSON格式错误：" + ls + script);
						} catch (ClassCastException e) {
							throw new Exception("JSON格式错误(不能为数组)：" + ls + script);
						}
						String sql = dsjson.getString("sql");
						JSONArray ja = json.getJSONArray("params");
						ja = ja == null ? dsjson.getJSONArray("params") : ja;
						// The invoker fills the statement's parameters from data, session and
						// variables and returns the final text under "sql".
						JSONObject sqljson = invoker.parseSelectSqlByParams(sql, null, ja, data, session, variables);
						// 获取传入参数
						sql = sqljson.getString("sql");
						submitjson.put("sql", sql);
						// The check is a plain substring test, so "insert into t select ..." is
						// sent as SqlQuery. Either way template 51 replaces any earlier template.
						if (sql.toLowerCase().contains("select")) {
							submitjson.put("ExecuteType", "SqlQuery");
						} else {
							submitjson.put("ExecuteType", "SqlCommand");
						}
						srctemplateid = "51";
					}
				}
			}
			// The datasource is resolved in order: request, then the action's datasource, then the
			// source window's datasource.
			if (StringUtils.isBlank(request_dsname)) {
				// 动作关联的数据源
				request_dsname = nativeSQLService.getElementActionDatasource(tenantid, request_actionid);
				Integer request_windowid = json.getInteger("request_windowid");
				if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
					// 源界面关联的数据源
					request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
				}
			}
			if (StringUtils.isNotBlank(request_dsname)) {
				// A configured logical name is swapped for its physical dbname if one exists.
				Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_prodid, request_dsname);
				if (dsmp != null) {
					request_dsname = dsmp.get("dbname") == null ? request_dsname : dsmp.get("dbname").toString();
				}
				submitjson.put("DbName", request_dsname);// db名称
			}
			if (StringUtils.isNotBlank(objname)) {
				submitjson.put("Object", objname);// 主对象
			}
			if (StringUtils.isNotBlank(master)) {
				submitjson.put("Master", master);// 主对象
			}
			if (StringUtils.isNotBlank(SubObjs)) {
				submitjson.put("SubObjs", SubObjs);// 子表
			}
			// Iscustom is true unless sourcetype is SBOBUILTIN, or, when sourcetype is absent,
			// objtype is master or invoice.
			submitjson.put("Iscustom", true);// 是否自定义对象
			if(sourcetype != null){
				if(sourcetype == ObjSourceTypes.SBOBUILTIN){
					submitjson.put("Iscustom", false);
				}
			}else {
				if(objtype != null){
					switch (objtype) {
					case master:
					case invoice:
						submitjson.put("Iscustom", false);
						break;
					}
				}
			}
			// Global variables are built after the final dbname is resolved, so they see the
			// physical name.
			submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));// 全局变量
			Datas = new JSONArray();
			// data must not be null here. With master "order", {"order":[{"originalid":7},{}]}
			// gives Datas [{keyvalue:7,order:{...}},{keyvalue:<dateid>,order:{}}]. A single object
			// is appended to Datas whole, after getting its keyvalue in batch mode.
			Object mdata = data.get(master);
			if(mdata != null){
				if(mdata instanceof JSONArray){
					// An array of master rows is allowed only in batch mode.
					if(!batchtrans){
						throw new Exception("请求的服务设置为非多实例对象，请检查！");
					}
					JSONArray da = (JSONArray)mdata;
					for (Object o : da) {
						JSONObject mjson = new JSONObject();
						JSONObject oo = (JSONObject)JSON.toJSON(o);
						if(oo.get("originalid")!=null){
							mjson.put("keyvalue", oo.get("originalid"));
						} else {
							mjson.put("keyvalue", IdGen.dateid());
						}
						mjson.put(master, o);
						Datas.add(mjson);
					}
				}else{
					if(!batchtrans){
						// In non-batch mode the raw data object is sent, yet it is still appended
						// to Datas so the listeners see it.
						submitjson.put("Datas", data);
					}else{
						JSONObject oo = (JSONObject)JSON.toJSON(mdata);
						if(oo.get("originalid")!=null){
							data.put("keyvalue", oo.get("originalid"));
						} else {
							data.put("keyvalue", IdGen.dateid());
						}
					}
					Datas.add(data);
				}
			}
			// In batch mode the Datas wrapper is sent instead of the raw data.
			if(batchtrans){
				submitjson.put("Datas", Datas);// 主数据
			}
			// Listeners run only for add, update or remove actions with at least one record.
			if (actiontype != null && Datas.size() > 0) {
				if(actiontype == ActionTypes.AddObject
				|| actiontype == ActionTypes.UpdateObject
				|| actiontype == ActionTypes.RemoveObject) {
					switch (actiontype) {
						case AddObject:
							op = CurdTypes.C;
							break;
						case UpdateObject:
							op = CurdTypes.U;
							break;
						case RemoveObject:
							op = CurdTypes.D;
							break;
					}
					// The sets fetched with false run once, on the first record only; the sets
					// fetched with true run for every record.
					objbeforelistener = nativeSQLService.getObjectListener(mastersubid, actiontype.name(), ListenerTimeTypes.before.name(), false);
					objafterlistener = nativeSQLService.getObjectListener(mastersubid, actiontype.name(), ListenerTimeTypes.after.name(), false);
					beforelistener = nativeSQLService.getObjectListener(mastersubid, actiontype.name(), ListenerTimeTypes.before.name(), true);
					afterlistener = nativeSQLService.getObjectListener(mastersubid, actiontype.name(), ListenerTimeTypes.after.name(), true);
					JSONObject firstjo = null;
					JSONObject servicedata = new JSONObject();
					firstjo = Datas.getJSONObject(0).getJSONObject(master);
					// localvars is read once from the first record and reused for every per-record
					// before-listener.
					JSONObject localvars = firstjo.get("localvars") == null ? null : firstjo.getJSONObject("localvars");
					servicedata.put(master, firstjo);
					//新建或者更新或者删除前
					dynamicSQLService.exelistener(request_dsname, invoker, objname, master, op, ListenerTimeTypes.before, session, objbeforelistener, firstjo, json, localvars, tenantid, servicedata,null);
					for (Object o : Datas) {
						firstjo = ((JSONObject)JSON.toJSON(o)).getJSONObject(master);
						servicedata.put(master, firstjo);
						//新建或者更新或者删除前
						dynamicSQLService.exelistener(request_dsname, invoker, objname, master, op, ListenerTimeTypes.before, session, beforelistener, firstjo, json, localvars, tenantid, servicedata,null);
					}
				}
			}
			// variables are sent both nested and flattened into the top level, so a variable named
			// "sql" or "Datas" overwrites that key.
			if (variables != null) {
				submitjson.put("variables", variables);// 静态参数
				submitjson.putAll(variables);
			}
			if (searchparams != null) {
				submitjson.put("searchparams", searchparams);// 主数据的查询字段
			}
			if (detailsearchparams != null) {
				submitjson.put("detailsearchparams", detailsearchparams);//主子表调用查询字表字段参数
			}
		}
		//设置请求的参数
		nativeSQLService.setRequestHeadersAndParams(service, submitjson, data, session, serviceid);
		//设置请求类型或者请求地址和方法
		switch(reqmethod){
			case GET:
			case POST:
				// The gateway reply must parse as a JSON object; from here on it is the result.
				String returnmsg = invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null, submitjson);
				JSONObject jsonResult = JSON.parseObject(returnmsg);
				result = jsonResult;
				JSONArray recordset = null;
				// The reply's data becomes recordset: an array or list is used as is, a single
				// object is wrapped, and anything else leaves it null.
				Object da = jsonResult.get("data");
				if (da instanceof JSONArray || da instanceof List) {
					recordset = jsonResult.getJSONArray("data");
				} else if (da instanceof JSONObject) {
					recordset = new JSONArray();
					recordset.add(da);
				}
				//新建或者更新或者删除后
				if (afterlistener != null) {
					JSONObject firstjo = null;
					JSONObject servicedata = new JSONObject();
					// Per-record after-listeners. For AddObject, a reply row whose commandID
					// equals the record's keyvalue gives its retKey to the master's model key:
					// keyvalue "K1" and row {"commandID":"K1","retKey":42} set
					// firstjo[modelkey]=42.
					for (Object dd : Datas) {
						JSONObject jo = (JSONObject) dd;
						firstjo = jo.getJSONObject(master);
						String keyvalue = jo.getString("keyvalue");
						// 如果是批量事务新增，那么通过commandId在result里找到对应的记录，并将主键放到业务对象的属性中
						if (actiontype != null && actiontype == ActionTypes.AddObject && recordset != null
								&& StringUtils.isNotBlank(keyvalue)) {
							for (Object ro : recordset) {
								JSONObject rjson = (JSONObject) ro;
								String commandID = rjson.getString("commandID");
								if (StringUtils.isNotBlank(commandID) && commandID.equals(keyvalue)) {
									String modelkey = nativeSQLService.getSubObjectModelKey(request_prodid, objname,
											master);
									firstjo.put(modelkey, rjson.get("retKey"));
									break;
								}
							}
						}
						JSONObject localvars = firstjo.get("localvars") == null ? null
								: firstjo.getJSONObject("localvars");
						servicedata.put(master, firstjo);
						dynamicSQLService.exelistener(request_dsname, invoker, objname, master, op,
								ListenerTimeTypes.after, session, afterlistener, firstjo, json, localvars, tenantid,
								servicedata, null);
					}
				}
				//新建或者更新或者删除后
				if (objafterlistener != null) {
					// The once-only after-listener runs after the per-record ones, on the first
					// record, with the same key mapping.
					JSONObject firstjo = null;
					JSONObject servicedata = new JSONObject();
					JSONObject jo = Datas.getJSONObject(0);
					firstjo = jo.getJSONObject(master);
					String keyvalue = jo.getString("keyvalue");
					// 如果是批量事务新增，那么通过commandId在result里找到对应的记录，并将主键放到业务对象的属性中
					if (actiontype != null && actiontype == ActionTypes.AddObject && recordset != null
							&& StringUtils.isNotBlank(keyvalue)) {
						for (Object ro : recordset) {
							JSONObject rjson = (JSONObject) ro;
							String commandID = rjson.getString("commandID");
							if (StringUtils.isNotBlank(commandID) && commandID.equals(keyvalue)) {
								String modelkey = nativeSQLService.getSubObjectModelKey(request_prodid, objname,
										master);
								firstjo.put(modelkey, rjson.get("retKey"));
								break;
							}
						}
					}
					JSONObject localvars = firstjo.get("localvars") == null ? null
							: firstjo.getJSONObject("localvars");
					servicedata.put(master, firstjo);
					dynamicSQLService.exelistener(request_dsname, invoker, objname, master, op,
							ListenerTimeTypes.after, session, objafterlistener, firstjo, json, localvars, tenantid,
							servicedata, null);
				}
				break;
			case OPENURL:
				// The address row for addrid must have a non-blank requesturl.
				Map<String, Object> serviceAddr = nativeSQLService.getServiceAddr(tenantid, addrid);
				if(serviceAddr == null || serviceAddr.get("requesturl") == null || StringUtils.isBlank(serviceAddr.get("requesturl").toString())){
					throw new Exception("请求的服务地址未配置，请检查！");
				}
				String requesturl = serviceAddr.get("requesturl").toString();
				urlparams = submitjson.getString("urlparams") == null ? "" : submitjson.getString("urlparams");
				// Exactly one slash is added between base and params when neither supplies one:
				// "base/app" + "page?x=1" gives "base/app/page?x=1".
				if(!requesturl.endsWith("/") && !(urlparams.startsWith("/"))) {
					requesturl += "/";
				}
				requesturl += urlparams;
				String accesstoken = serviceAddr.get("accesstoken") == null ? null : serviceAddr.get("accesstoken").toString();
				if(StringUtils.isNotBlank(accesstoken)) {
					// An access token adds timestamp, nonce and signature query parameters built
					// from it.
					Map<String, Object> signmp = StringUtils.getFsSignature(accesstoken); // 根据accesstoken生成签名参数
					String firstsymbol = "?";
					// Only urlparams is checked for "?", so a query string already in requesturl
					// still gets "?".
					if(urlparams.contains("?")) { //已经有参数了
						firstsymbol = "&";
					}
					requesturl += firstsymbol+"timestamp="+signmp.get("timestamp").toString()
					  +"&nonce="+signmp.get("nonce").toString()+"&signature="+signmp.get("signature").toString();
				}
				// These keys are written into the caller's own result map.
				result.put("result", true);
				result.put("url", requesturl);
				if(submitjson.get("headers") != null) {
					result.put("header", submitjson.get("headers"));
				}
				if(submitjson.get("urltitle") != null) {
					result.put("urltitle", submitjson.get("urltitle"));
				}
				break;
		}
		// After-events see the final result. A false return here gives the same result as
		// finishing the loop, because result is returned either way.
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				evenResult = li.afterEvent(invoker, "thirdservice", json, session, result);
				if (evenResult == null || evenResult) {
				} else {
					return result;
				}
			}
		}
		return result;
	}
}
