/*
 * Runs request-driven data operations: each public method takes a request JSON and the HTTP
 * session, works out which data source applies, fills SQL, URL and header templates from request
 * data, session attributes and constants, and then either queries a database through the injected
 * services or posts the request to an external gateway through the abstract gateWayInvoke. getlist
 * does most of the work: it builds select columns, a WHERE clause and sort order from element
 * metadata and merged filters, pages the result, and can nest flat rows into a tree. getselect and
 * formatsql serve single lookups, while commit, removeobject, executesql and listenersql only
 * resolve the data source and then delegate. Listeners registered by event name in a map shared by
 * all calls can stop or post-process several of these operations.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.config.PublicConfig;
import com.galromex.common.persistence.Page;
import com.galromex.common.persistence.dialect.Dialect;
import com.galromex.common.persistence.dialect.db.DB2Dialect;
import com.galromex.common.persistence.dialect.db.DerbyDialect;
import com.galromex.common.persistence.dialect.db.H2Dialect;
import com.galromex.common.persistence.dialect.db.HSQLDialect;
import com.galromex.common.persistence.dialect.db.HiveDialect;
import com.galromex.common.persistence.dialect.db.MySQLDialect;
import com.galromex.common.persistence.dialect.db.OracleDialect;
import com.galromex.common.persistence.dialect.db.PostgreSQLDialect;
import com.galromex.common.persistence.dialect.db.SQLServer2005Dialect;
import com.galromex.common.persistence.dialect.db.SybaseDialect;
import com.galromex.common.persistence.interceptor.SQLHelper;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.Xml2Json;
import com.galromex.ds1.entity.NativeQryObject;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.CurdTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.DbTypes;
import com.galromex.enums.GetEnumValues;
import com.galromex.enums.LogicOpTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.RequestMethod;
import com.galromex.listener.Listener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only gateWayInvoke. Every api-type branch here (getselect, formatsql, getlist,
 * invokeThirdService, objectListenerinvokeThirdService and the import helpers) reaches the gateway
 * through it, while database-type branches go through the injected services declared below.
 */
public abstract class AbstractInvoke extends BaseService {
	@Autowired
	protected DynamicDataSourceContextHolder dsholder;
	@Autowired
	protected NativeSQLService nativeSQLService;
	@Autowired
	protected DynamicSQLService dynamicSQLService;
	@Autowired
	protected ImportSapObjectService importSapObjectService;

	/**
	 * Keyed by event name. The names read in this class are getselect, formatsql, getlist and
	 * thirdservice, and commit, removeobject, executesql and listenersql pass the whole map on to
	 * DynamicSQLService. It is a plain HashMap shared by every call on this instance.
	 */
	protected Map<String, List<Listener>> listeners = new HashMap<>();

	public DynamicDataSourceContextHolder getDsholder() {
		return dsholder;
	}

	public void setDsholder(DynamicDataSourceContextHolder dsholder) {
		this.dsholder = dsholder;
	}

	public NativeSQLService getNativeSQLService() {
		return nativeSQLService;
	}

	public void setNativeSQLService(NativeSQLService nativeSQLService) {
		this.nativeSQLService = nativeSQLService;
	}


	public DynamicSQLService getDynamicSQLService() {
		return dynamicSQLService;
	}

	public void setDynamicSQLService(DynamicSQLService dynamicSQLService) {
		this.dynamicSQLService = dynamicSQLService;
	}


	public ImportSapObjectService getImportSapObjectService() {
		return importSapObjectService;
	}

	public void setImportSapObjectService(ImportSapObjectService importSapObjectService) {
		this.importSapObjectService = importSapObjectService;
	}

	public Map<String, List<Listener>> getListeners() {
		return listeners;
	}

	public void setListeners(Map<String, List<Listener>> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Returns null, not an empty list, when no listener is registered for eventName.
	 */
	public List<Listener> getTaskListener(String eventName) {
		return listeners.get(eventName);
	}

	/**
	 * The name "all" expands to exactly getlist, commit and remove, so getselect, formatsql and
	 * thirdservice listeners must be added under their own names. A list is created on the first
	 * add, and duplicates are not checked, so a listener added twice runs twice.
	 */
	public void addListener(String eventName, Listener listener) {
		if ("all".equals(eventName)) {
			addListener("getlist", listener);
			addListener("commit", listener);
			addListener("remove", listener);
		} else {
			List<Listener> invokeListeners = listeners.get(eventName);
			if (invokeListeners == null) {
				invokeListeners = new ArrayList<>();
				listeners.put(eventName, invokeListeners);
			}
			invokeListeners.add(listener);
		}
	}


	/**
	 * Copies a fixed set of session attributes (roles, user and tenant identity) into the global
	 * block sent to the gateway. Absent attributes end up as null entries. dbname is added only
	 * when a non-blank name is given, so callers that map a source to its database name must do
	 * that before calling this.
	 */
	private JSONObject createGlobal(HttpSession session, String request_dsname) {
		JSONObject global = new JSONObject();
		global.put("roles", session.getAttribute("roles"));
		global.put("rolenames", session.getAttribute("rolenames"));
		global.put("loginname", session.getAttribute("loginname"));
		global.put("userid", session.getAttribute("userid"));
		global.put("userincid", session.getAttribute("userincid"));
		global.put("usercode", session.getAttribute("usercode"));
		global.put("username", session.getAttribute("username"));
		global.put("tenantid", session.getAttribute("tenantid"));
		global.put("tenantcode", session.getAttribute("tenantcode"));
		global.put("tenantname", session.getAttribute("tenantname"));
		if (StringUtils.isNotBlank(request_dsname)) {
			global.put("dbname", request_dsname);
		}
		return global;
	}

	/* 树检索递归 */
	private JSONObject parseTree(String modelkey, String parentfield, String id, JSONArray ja, JSONObject json) {
		// Collects the children of the node whose key is id by scanning the whole flat array for
		// rows whose parentfield equals id, then copies each match and recurses with its own
		// modelkey value. Example: with rows {id 1, parentid -1} and {id 2, parentid 1} and root
		// id -1, root.children is [1], 1.children is [2], and 2 gets leaf=true because no row
		// points at it.
		JSONArray children = new JSONArray();
		if (ja != null) {
			for (Object o : ja) {
				JSONObject jo = (JSONObject) o;
				String thisId = jo.getString(modelkey);
				String parentid = jo.getString(parentfield);

				// Rows with no leaf flag get false written into the input array itself. The copy
				// made below therefore starts as non-leaf and is switched to true only when no
				// child is found for it.
				Boolean leaf = jo.getBoolean("leaf");
				if (leaf == null) {
					jo.put("leaf", false);
				}
				// Calling equals on id rather than on parentid means rows whose parent field is
				// null are simply never matched.
				if (id.equals(parentid)) {
					JSONObject thisjson = new JSONObject();
					Xml2Json.copyJson(jo, thisjson);
					thisjson = parseTree(modelkey, parentfield, thisId, ja, thisjson);
					children.add(thisjson);
				}
			}
		}
		if (children.size() > 0) {
			json.put("children", children);
		} else {
			json.put("leaf", true);
		}

		return json;
	}

	public void commit(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {
		debug(session, json, json.toJSONString());
		Integer tenantid = json.getInteger("tenantid");
		Integer request_windowid = json.getInteger("request_windowid");
		String request_dsname = json.getString("request_dsname");
		String request_slavename = json.getString("request_slavename");
		String request_slaveset = json.getString("request_slaveset");
		if (StringUtils.isNotBlank(request_slavename)) {
			if (StringUtils.isNotBlank(request_slaveset)) {
				request_dsname = request_slaveset.replace("@DBVAR", request_slavename);
			} else {
				request_dsname = request_slavename;
			}
		}
		if (StringUtils.isBlank(request_dsname)) {
			request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
		}
		if (StringUtils.isBlank(request_dsname)) {
			throw new Exception("当前窗口未指定数据源！");
		}
		tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
		dsholder.setDB(tenantid, request_dsname);
		dynamicSQLService.commitdb(this, listeners, json, session, result);
	}

	/**
	 * Uses the same resolution chain as commit and then hands off to removeobjectdb. When the
	 * precedence changes in one of these two methods, change it in the other as well.
	 */
	public void removeobject(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {
		debug(session, json, json.toJSONString());
		Integer tenantid = json.getInteger("tenantid");
		Integer request_windowid = json.getInteger("request_windowid");
		String request_dsname = json.getString("request_dsname");
		String request_slavename = json.getString("request_slavename");
		String request_slaveset = json.getString("request_slaveset");
		if (StringUtils.isNotBlank(request_slavename)) {
			if (StringUtils.isNotBlank(request_slaveset)) {
				request_dsname = request_slaveset.replace("@DBVAR", request_slavename);
			} else {
				request_dsname = request_slavename;
			}
		}
		if (StringUtils.isBlank(request_dsname)) {
			request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
		}
		if (StringUtils.isBlank(request_dsname)) {
			throw new Exception("当前窗口未指定数据源！");
		}
		tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
		dsholder.setDB(tenantid, request_dsname);
		dynamicSQLService.removeobjectdb(this, listeners, json, session, result);

	}


	
	/**
	 * Fills placeholders in sql with plain String.replace, one param at a time. Each param carries
	 * a name (the placeholder text), a type, an optional subject and a value. A global param with
	 * no value uses its own name as the value. When ja is null, sql is returned unchanged.
	 */
	private String parseSelectSqlByParams(String sql, JSONArray ja, JSONObject data, HttpSession session)
			throws Exception {
		if (ja != null) {
			// The sort by name length matters because every substitution is a plain substring
			// replace. With params @id and @idx, replacing @id first would also rewrite the start
			// of @idx.
			SortUtils.sortByKeyLength(ja, "name", true);
			for (Object o : ja) {
				String paramName = ((JSONObject) o).getString("name");
				String paramType = ((JSONObject) o).getString("type");
				String subject = ((JSONObject) o).getString("subject");
				ParamsTypes pt = ParamsTypes.valueOf(paramType);
				String value = ((JSONObject) o).getString("value");
				if (value == null && pt == ParamsTypes.global) {
					value = paramName;
				}
				// The key to look up is the text after the first @ when there is one, otherwise
				// the whole value. Example: @deptid and deptid both read deptid, and a@b reads b.
				String ps[] = value.split("@");
				String getParamName = ps[0];
				if (ps.length > 1) {
					getParamName = ps[1];
				}

				// container, object and local share one branch. An object param whose subject
				// names a non-null entry in data reads from that entry (the first element if it is
				// an array) and breaks there, so if that row lacks the key the placeholder stays
				// in the SQL. Otherwise the key is read from data directly, and a missing or blank
				// value is written as the bare word null.
				switch (pt) {
					case container:
						// container Param Support Null Value
					case object:
						// object Param Support Null Value
					case local:
						// local Param Support Null Value
						if (pt == ParamsTypes.object && data != null && StringUtils.isNotBlank(subject)
								&& data.get(subject) != null) {
							Object subo = data.get(subject);
							JSONObject jo = null;
							if (subo instanceof JSONArray) {
								jo = (JSONObject) ((JSONArray) subo).get(0);
							} else if (subo instanceof JSONObject) {
								jo = (JSONObject) subo;
							}
							if (jo != null) {
								if (jo.get(getParamName) != null) {
									sql = sql.replace(paramName, jo.get(getParamName).toString());
								}
							}
							break;
						}
						if (data.get(getParamName) != null && !StringUtils.isBlank(data.get(getParamName).toString())) {
							sql = sql.replace(paramName, data.get(getParamName).toString());
						} else {
							sql = sql.replace(paramName, "null");
						}
						break;
					// A global param reads the session attribute named by the key. An absent
					// attribute throws and aborts the whole request rather than writing null.
					case global:
						Object gobj = session.getAttribute(getParamName);
						if (gobj != null) {
							sql = sql.replace(paramName, gobj.toString());
						} else {
							throw new Exception("全局变量：" + getParamName + "不存在！");
						}
						break;

					// A constant param inserts its value text exactly as configured, with no @
					// lookup.
					case constant:
						sql = sql.replace(paramName, value);
						break;
				}
			}

		}

		return sql;
	}

	/**
	 * Resolves a service's urlparams and headers templates into submitjson. urlparams is JSON text
	 * holding a url and its params; each param's placeholder in url is replaced, and the result is
	 * stored as submitjson.urlparams. headers is a JSON array of params in the same shape. Each
	 * resolved header value goes into a new object under its param name, stored as
	 * submitjson.headers. A key is left unset when the service has no text for it, and a null
	 * service throws.
	 */
	private void setRequestHeadersAndParams(LinkedHashMap<String, Object> service, JSONObject submitjson, JSONObject data, HttpSession session, String serviceid) throws Exception {
		if (service == null) {
			throw new Exception("请求的服务不存在！");
		}

		JSONArray params;
		String url = "";
		String urlparams = service.get("urlparams") == null ? null : service.get("urlparams").toString();
		// 规范：urlparams为一个JSONObject，url属性为参数化url地址，params属性为参数配置；
		// headers为一个JSONArray
		if (StringUtils.isNotBlank(urlparams)) {
			JSONObject jsonparams = JSON.parseObject(urlparams);
			url = jsonparams.getString("url");
			params = jsonparams.getJSONArray("params");
			if (params != null) {
				SortUtils.sortByKeyLength(params, "name", true);
				for (Object o : params) {
					String paramName = ((JSONObject) o).getString("name");
					String paramType = ((JSONObject) o).getString("type");
					String subject = ((JSONObject) o).getString("subject");
					ParamsTypes pt = ParamsTypes.valueOf(paramType);
					String value = ((JSONObject) o).getString("value");
					if (value == null && pt == ParamsTypes.global) {
						value = paramName;
					}
					String ps[] = value.split("@");
					String getParamName = ps[0];
					if (ps.length > 1) {
						getParamName = ps[1];
					}
					// Unlike parseSelectSqlByParams, this switch ignores container and local
					// params, and an unresolved object param leaves its placeholder in place
					// instead of writing null. Only object, global and constant params contribute.
					switch (pt) {
						case container:
						case local:

							break;
						case object:
							// getselect, formatsql and getlist pass a null data, so object params
							// add nothing for them. Only invokeThirdService and
							// objectListenerinvokeThirdService supply a data object here.
							if (data != null && StringUtils.isNotBlank(subject)) {
								Object subo = data.get(subject);
								JSONObject jo = null;
								if (subo instanceof JSONArray) {
									jo = (JSONObject) ((JSONArray) subo).get(0);
								} else if (subo instanceof JSONObject) {
									jo = (JSONObject) subo;
								}
								if (jo != null) {
									if (jo.get(getParamName) != null) {
										url = url.replace(paramName, jo.get(getParamName).toString());
									}
								}
							}
							break;
						case global:
							Object gobj = session.getAttribute(getParamName);
							if (gobj != null) {
								url = url.replace(paramName, gobj.toString());
							} else {
								throw new Exception("全局变量：" + getParamName + "不存在！");
							}
							break;

						case constant:
							url = url.replace(paramName, value);
							break;
					}
				}
			}
			submitjson.put("urlparams", url);
		}
		JSONArray ja;
		String headers = service.get("headers") == null ? null : service.get("headers").toString();
		if (StringUtils.isNotBlank(headers)) {
			JSONObject headerjo = new JSONObject();
			// Headers are not sorted by name length because each value is stored under its own key
			// rather than substituted into text.
			ja = JSON.parseArray(headers);
			for (Object o : ja) {
				String paramName = ((JSONObject) o).getString("name");
				String paramType = ((JSONObject) o).getString("type");
				String subject = ((JSONObject) o).getString("subject");
				ParamsTypes pt = ParamsTypes.valueOf(paramType);
				String value = ((JSONObject) o).getString("value");
				if (value == null && pt == ParamsTypes.global) {
					value = paramName;
				}
				String ps[] = value.split("@");
				String getParamName = ps[0];
				if (ps.length > 1) {
					getParamName = ps[1];
				}
				switch (pt) {
					case container:
					case local:

						break;
					case object:
						if (data != null && StringUtils.isNotBlank(subject)) {
							Object subo = data.get(subject);
							JSONObject jo = null;
							if (subo instanceof JSONArray) {
								jo = (JSONObject) ((JSONArray) subo).get(0);
							} else if (subo instanceof JSONObject) {
								jo = (JSONObject) subo;
							}
							if (jo != null) {
								if (jo.get(getParamName) != null) {
									headerjo.put(paramName, jo.get(getParamName).toString());
								}
							}
						}
						break;
					case global:
						Object gobj = session.getAttribute(getParamName);
						if (gobj != null) {
							headerjo.put(paramName, gobj.toString());
						} else {
							throw new Exception("全局变量：" + getParamName + "不存在！");
						}
						break;

					case constant:
						headerjo.put(paramName, value);
						break;
				}
			}
			submitjson.put("headers", headerjo);
		}
	}

	/**
	 * Returns the options for request_elementid in result.data. The element's stored datasource
	 * JSON picks the source by type: json returns its inline data, sysenum returns the values of
	 * enumcode, db runs the parameterised sql on a resolved data source, and api sends it through
	 * gateWayInvoke. A before-listener returning false ends the call at once and returns result as
	 * it stands; a null reply counts as continue.
	 */
	public Map<String, Object> getselect(JSONObject json, HttpSession session, Map<String, Object> result)
			throws Exception {

		debug(session, json, json.toJSONString());
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("getselect");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(this, "getselect", json, session, result);
				if (eventResult != null && !eventResult) {
					return result;
				}
			}
		}
		Integer tenantid = json.getInteger("tenantid");
		Integer request_elementid = json.getInteger("request_elementid");
		JSONObject data = json.getJSONObject("data");
		Map<String, Object> mp = nativeSQLService.getSelectDataSource(request_elementid);
		// With no datasource configured, nothing is added to result and only the after-listeners
		// run.
		String jsonstr = mp.get("datasource") == null ? null : mp.get("datasource").toString();
		if (StringUtils.isNotBlank(jsonstr)) {
			JSONObject dsjson = JSON.parseObject(jsonstr);
			DataSourceTypes dstype = DataSourceTypes.valueOf(dsjson.get("type").toString());
			switch (dstype) {
				case json:
					result.put("data", dsjson.getJSONArray("data"));
					break;
				case db:
				case api:
					String sql = dsjson.getString("sql");
					String fields = dsjson.getString("fields");
					JSONArray ja = json.getJSONArray("params");
					// Params sent with the request replace the configured params entirely; the two
					// lists are not merged.
					ja = ja == null ? dsjson.getJSONArray("params") : ja;
					sql = parseSelectSqlByParams(sql, ja, data, session);

					// Precedence is request_dsname, then the element's own dsname, then the
					// window's source when request_windowid is given. Only the api type may go on
					// with no source at all.
					String request_dsname = json.getString("request_dsname");
					if (StringUtils.isBlank(request_dsname)) {
						request_dsname = mp.get("dsname") == null ? null : mp.get("dsname").toString();
						Integer request_windowid = json.getInteger("request_windowid");
						if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
							request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
						}
					}
					if (StringUtils.isBlank(request_dsname) && dstype != DataSourceTypes.api) {
						throw new Exception("当前下拉列表未指定数据源(" + request_elementid + ")！");
					}

					if (dsjson != null && dstype == DataSourceTypes.api) {
						JSONObject submitjson = new JSONObject();
						String srctemplateid = null;
						String serviceid = null;
						srctemplateid = dsjson.getString("templateid");
						serviceid = dsjson.getString("serviceid");
						if (!StringUtils.isBlank(srctemplateid) && !StringUtils.isBlank(serviceid)) {
							if (StringUtils.isNotBlank(sql)) {
								submitjson.put("sql", sql);
							}
							// 转化dbname的设置
							if (StringUtils.isNotBlank(request_dsname)) {
								// The configured source name is looked up for the tenant and
								// replaced by that record's dbname when one is present, so the
								// gateway's global block carries the database name rather than the
								// configured source name.
								Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_dsname);
								request_dsname = dsmp.get("dbname") == null ? request_dsname
										: dsmp.get("dbname").toString();
							}
							submitjson.put("global", createGlobal(session, request_dsname));
							LinkedHashMap<String, Object> service = nativeSQLService
									.getService(Integer.valueOf(serviceid));
							setRequestHeadersAndParams(service, submitjson, null, session, serviceid);

							Map<String, Object> res = JSON.parseObject(gateWayInvoke(srctemplateid, serviceid,
									String.valueOf(tenantid), submitjson));
							// result is reassigned to the parsed gateway reply, so the map the
							// caller passed in stays untouched. The after-listeners and the return
							// value see the reply instead, which means callers must use the
							// returned map.
							result = res;
						} else {
							throw new Exception("下拉列表api方式必须指定报文模板编号及服务编号(" + request_elementid + ")！");
						}
					} else {
						// choiceIsSysDs may swap the tenant id for this source before
						// dsholder.setDB. Both run before NativeSelect, which is given only the
						// SQL text.
						tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
						dsholder.setDB(tenantid, request_dsname);
						List<LinkedHashMap<String, Object>> retdata = dynamicSQLService.NativeSelect(sql);
						// Only for a single-field select, null rows are removed. The loop walks
						// from the end so that a removal never shifts a row that has not been
						// checked yet. Example: rows [A, null, null] are visited at indexes 2, 1
						// and 0 and end as [A].
						if (StringUtils.isNotBlank(fields)) {
							String flds[] = fields.split(",");
							int cnt = retdata.size();
							if (flds.length == 1 && cnt > 0) {
								for (int i = cnt - 1; i >= 0; i--) {
									LinkedHashMap<String, Object> p = retdata.get(i);
									if (p == null) {
										retdata.remove(i);
									}
								}
							}
						}
						result.put("data", retdata);
					}
					break;
				case sysenum:
					String enumcode = dsjson.getString("enumcode");
					result.put("data", GetEnumValues.getEnumValues(enumcode));
					break;
				default:
					break;
			}
		}
		// An after-listener returning false only stops the later listeners; result is still
		// returned.
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(this, "getselect", json, session, result);
				if (eventResult != null && !eventResult) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Runs the lookup script configured for an element, chosen by code. formatsearch reads the
	 * element's format script and decisionexp reads its action pop-up script; any other code loads
	 * nothing, and only the listeners run. The script is JSON with type, sql, params and, for api,
	 * templateid and serviceid. Only db and api are handled, and the rows or the gateway's data go
	 * into result.data.
	 */
	public void formatsql(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {
		debug(session, json, json.toJSONString());
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("formatsql");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(this, "formatsql", json, session, result);
				if (eventResult != null && !eventResult) {
					return;
				}
			}
		}

		// Lower-casing makes the code match case-insensitively, so FormatSearch selects the same
		// script as formatsearch.
		String opcode = json.getString("code").toLowerCase();
		Integer request_elementid = json.getInteger("request_elementid");
		String script = null;
		switch (opcode) {

			case "formatsearch":
				script = nativeSQLService.getWinElementFormatScript(request_elementid);
				break;
			case "decisionexp":
				script = nativeSQLService.getElementActionPopWinScript(request_elementid);
				break;

		}

		if (StringUtils.isNotBlank(script)) {
			JSONObject jo = JSON.parseObject(script);
			DataSourceTypes dt = DataSourceTypes.valueOf(jo.get("type").toString());
			switch (dt) {
				case db:
				case api:
					String sql = jo.getString("sql");
					JSONArray ja = json.getJSONArray("data");
					// The request's data array replaces the configured params. Each value here is
					// inserted literally, with no type handling or @ lookup, and a null value
					// becomes the word null in the SQL.
					ja = ja == null ? jo.getJSONArray("params") : ja;
					if (ja != null) {
						SortUtils.sortByKeyLength(ja, "name", true);
						for (Object o : ja) {
							String paramName = ((JSONObject) o).getString("name");
							String value = ((JSONObject) o).getString("value");
							if (value != null) {
								sql = sql.replace(paramName, value);
								continue;
							}
							sql = sql.replace(paramName, "null");
						}
					}
					Integer tenantid = json.getInteger("tenantid");
					String request_dsname = json.getString("request_dsname");
					if (StringUtils.isBlank(request_dsname)) {
						// Only formatsearch has its own data-source lookup. decisionexp goes
						// straight to the window's source, and only when request_windowid is
						// given.
						request_dsname = "formatsearch".equals(opcode) ? nativeSQLService.getFormatSearchDatasource(request_elementid) : null;
						Integer request_windowid = json.getInteger("request_windowid");
						if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
							request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
						}
					}
					if (dt == DataSourceTypes.api) {
						JSONObject submitjson = new JSONObject();
						String srctemplateid = null;
						String serviceid = null;
						srctemplateid = jo.getString("templateid");
						serviceid = jo.getString("serviceid");
						if (!StringUtils.isBlank(srctemplateid) && !StringUtils.isBlank(serviceid)) {
							if (StringUtils.isNotBlank(sql)) {
								submitjson.put("sql", sql);
							}
							if (StringUtils.isNotBlank(request_dsname)) {
								Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_dsname);
								request_dsname = dsmp.get("dbname") == null ? request_dsname
										: dsmp.get("dbname").toString();
							}
							submitjson.put("global", createGlobal(session, request_dsname));
							LinkedHashMap<String, Object> service = nativeSQLService
									.getService(Integer.valueOf(serviceid));
							setRequestHeadersAndParams(service, submitjson, null, session, serviceid);

							String responseStr = gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid),
									submitjson);
							// Only the reply's data key is copied, and only when it is non-null.
							// Unlike getselect, the caller's map is kept and filled, so this
							// method can return void.
							JSONObject serviceResult = JSON.parseObject(responseStr);
							Object returndata = serviceResult.get("data");
							if (returndata != null)
								result.put("data", returndata);
						} else {
							throw new Exception("格式化搜索api方式必须指定报文模板编号及服务编号(" + request_elementid + ")！");
						}
					} else if (StringUtils.isNotBlank(request_dsname)) {
						tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
						dsholder.setDB(tenantid, request_dsname);
						result.put("data", dynamicSQLService.NativeSelect(sql));
					} else {
						throw new Exception("当前格式化搜索未指定数据源(" + request_elementid + ")！");
					}
					break;
				default:
					break;
			}
		}
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(this, "formatsql", json, session, result);
				if (eventResult != null && !eventResult) {
					return;
				}
			}
		}
	}

	/**
	 * Loads the rows of one sub-object, named by request_prodid, objname and subobjname, into
	 * result as data plus totalCount and pageCount when paged. A before-listener returning false
	 * skips the whole load, and a null reply is treated as true. Unlike getselect, the
	 * after-listeners still run after a skip. The rows come either from a database through
	 * dynamicSQLService or from generated SQL sent through the gateway.
	 */
	public Map<String, Object> getlist(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {
		debug(session, json, json.toJSONString());
		Boolean beforeEventResult = true, afterEventResult = true;
		List<Listener> listenerlist = listeners.get("getlist");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				beforeEventResult = li.beforeEvent(this, "getlist", json, session, result);
				if (beforeEventResult != null && !beforeEventResult) {
					break;
				}
			}
		}
		//此处null为true
		beforeEventResult = beforeEventResult == null ? true : beforeEventResult;
		Integer request_prodid = json.getInteger("request_prodid");
		String objname = json.getString("objname");
		String subobjname = json.getString("subobjname");
		String request_slavename = json.getString("request_slavename");
		String request_tablename = json.getString("request_tablename");

		// Tree settings come from the sub-object. Missing or blank values default to modelkey id,
		// parentfield parentid and root value -1. When treetab is on, the loaded rows are later
		// nested from that root value.
		LinkedHashMap<String, Object> subobj = nativeSQLService.getSubObjectBySubObjName(request_prodid, objname, subobjname);
		boolean treetab = false;
		String modelkey = "", parentfield = "", rootparentvalue = "";
		// 默认-1作为顶级结点
		if (subobj != null) {
			treetab = subobj.get("treetab") == null ? false : Boolean.valueOf(subobj.get("treetab").toString());
			modelkey = subobj.get("modelkey") == null ? "id" : subobj.get("modelkey").toString();
			parentfield = subobj.get("parentfield") == null ? "parentid" : subobj.get("parentfield").toString();
			rootparentvalue = subobj.get("rootparentvalue") == null ? "-1" : subobj.get("rootparentvalue").toString();
		}
		if (StringUtils.isBlank(parentfield)) {
			parentfield = "parentid";
		}
		if (StringUtils.isBlank(rootparentvalue)) {
			rootparentvalue = "-1";
		}
		if (StringUtils.isBlank(modelkey)) {
			modelkey = "id";
		}

		if (beforeEventResult) {
			Integer currentPage = json.getInteger("currentPage");
			Integer pageSize = json.getInteger("pageSize");
			JSONObject data = json.getJSONObject("data");
			JSONObject localvars = null;
			// localvars arrives as JSON text inside data. For local params in the datasource SQL
			// it is consulted before data itself.
			if (data != null && StringUtils.isNotBlank(data.getString("localvars"))) {
				localvars = JSON.parseObject(data.getString("localvars"));
			}
			JSONArray sorts = json.getJSONArray("sort");
			JSONArray jsonarray = null;
			String sortSql = "";
			Integer subobjid = Integer.valueOf(subobj.get("subobjid").toString());
			String subobjfilter = subobj.get("subobjfilter") == null ? null : subobj.get("subobjfilter").toString();
			// The sub-object's configured filter list acts as the template. For each entry whose
			// name matches one in the request's data.subobjfilter, container, object and local
			// entries take the request's value, while global and constant entries keep the
			// configured one. Request entries with no configured match are dropped, because the
			// merged template array is written back over data.subobjfilter.
			if (data != null && StringUtils.isNotBlank(subobjfilter)) {
				String datasubfilter = data.getString("subobjfilter");
				JSONArray subfilters2 = JSON.parseArray(subobjfilter);
				if (StringUtils.isNotBlank(datasubfilter)) {
					JSONArray subfilters1 = JSON.parseArray(datasubfilter);
					for (Object o2 : subfilters2) {
						JSONObject subf2 = (JSONObject) o2;
						for (Object o1 : subfilters1) {
							JSONObject subf1 = (JSONObject) o1;
							if (subf1.getString("name").equals(subf2.getString("name"))) {
								ParamsTypes pt = ParamsTypes.valueOf(subf2.getString("type"));
								switch (pt) {
									case container:
										// container Param Support Null Value
									case object:
										// object Param Support Null Value
									case local:
										// local Param Support Null Value
										subf2.put("value", subf1.get("value"));
										break;
									case global:
									case constant:
										break;
								}
							}
						}
					}
				}
				data.put("subobjfilter", subfilters2);
			}
			Integer tableid = subobj.get("tableid") == null ? null : Integer.valueOf(subobj.get("tableid").toString());
			String datasource = subobj.get("datasource") == null ? null : subobj.get("datasource").toString();
			String tableName = subobj.get("tablen") == null ? null : subobj.get("tablen").toString();
			String slaveset = subobj.get("slaveset") == null ? null : subobj.get("slaveset").toString();
			String segmentset = subobj.get("segmentset") == null ? null : subobj.get("segmentset").toString();

			StringBuilder selectColumns = new StringBuilder("");
			StringBuilder whereSql = new StringBuilder("1 = 1");
			List<LinkedHashMap<String, Object>> elelst = null;
			NativeQryObject qryobj = new NativeQryObject();
			boolean innerWhereSql = false;
			JSONObject dsjson = null;
			DataSourceTypes dstype = null;
			// Handles a segmented table: segmentset sales_@TABLEVAR with request_tablename east
			// gives sales_east. A datasource with sql below replaces this table name again.
			if (StringUtils.isNotBlank(request_tablename) && StringUtils.isNotBlank(segmentset)) {
				// 区分分段表集名-表切分
				tableName = segmentset.replace("@TABLEVAR", request_tablename);
			}
			//object的datasource优先级高于segmentset上的替换,如果想用sql可以赋值後再放入request_tablename或者@TABLEVAR
			if (StringUtils.isNotBlank(datasource)) {
				// json and sysenum sources return at once with the whole list as a single page.
				// They skip column and filter building, the after-listeners and tree shaping.
				dsjson = JSON.parseObject(datasource);
				dstype = DataSourceTypes.valueOf(dsjson.get("type").toString());
				switch (dstype) {
					case json:
						jsonarray = dsjson.getJSONArray("data");
						result.put("data", jsonarray);
						result.put("totalCount", jsonarray.size());
						result.put("pageCount", 1);
						return result;
					case sysenum:
						String enumcode = dsjson.getString("enumcode");
						jsonarray = GetEnumValues.getEnumValues(enumcode);
						result.put("data", jsonarray);
						result.put("totalCount", jsonarray.size());
						result.put("pageCount", 1);
						return result;
					case db:
					case api:
						String sql = dsjson.getString("sql");
						// api clears the table name, so an api source without sql sends no SQL at
						// all. The gateway then receives only global, headers and urlparams.
						if (dstype == DataSourceTypes.api) {
							tableName = null;
						}
						if (StringUtils.isNotBlank(sql)) {
							if (StringUtils.isNotBlank(request_tablename)) {
								sql = sql.replace("@TABLEVAR", request_tablename);
							}
							String getParamName;
							String value;
							JSONArray ja = json.getJSONArray("params");
							ja = ja == null ? dsjson.getJSONArray("params") : ja;
							if (ja != null) {
								SortUtils.sortByKeyLength(ja, "name", true);
								for (Object o : ja) {
									String paramName = ((JSONObject) o).getString("name");
									String paramType = ((JSONObject) o).getString("type");
									ParamsTypes pt = ParamsTypes.valueOf(paramType);
									value = ((JSONObject) o).getString("value");
									// This uses isBlank rather than a null check, so a global
									// param with an empty value also falls back to its own name.
									if (StringUtils.isBlank(value) && pt == ParamsTypes.global) {
										value = paramName;
									}
									String ps[] = value.split("@");
									getParamName = ps[0];
									if (ps.length > 1) {
										getParamName = ps[1];
									}
									switch (pt) {
										case container:
											// container Param Support Null Value
										case object:
											// object Param Support Null Value
										case local:
											// local Param Support Null Value
											if (pt == ParamsTypes.local && localvars != null) {
												if (localvars.get(getParamName) != null) {
													sql = sql.replace(paramName, localvars.getString(getParamName));
												} else {
													sql = sql.replace(paramName, "null");
												}
											}
											if (data != null) {
												if (data.get(getParamName) != null) {
													sql = sql.replace(paramName, data.get(getParamName).toString());
												} else {
													sql = sql.replace(paramName, "null");
												}
											}
											break;
										case global:
											Object gobj = session.getAttribute(getParamName);
											if (gobj != null) {
												sql = sql.replace(paramName, gobj.toString());
											} else {
												throw new Exception("全局变量：" + getParamName + "不存在！");
											}
											break;
										case constant:
											sql = sql.replace(paramName, value);
											break;
									}
								}
							}
							// @where marks the place where the generated WHERE clause is spliced
							// into the datasource SQL itself instead of wrapping it. The SQL then
							// becomes a derived table: select * from t @where turns into (select *
							// from t @where) a.
							if (sql.contains("@where")) {
								innerWhereSql = true;
							}
							tableName = new StringBuilder("(").append(sql).append(") a").toString();
						}
						break;
					default:
						break;
				}
			}

			JSONObject param;
			JSONArray params = new JSONArray();
			String getParamName;

			// 按顺序收集过滤参数(表格切换+主窗口+分割+其它+快捷查询)
			List<String> filterlist = new ArrayList<>();
			// Filter JSON strings are collected in a fixed order: subobjfilter, windowfilter,
			// layoutfilter, then otherfilter. searchfilter entries become constant params right
			// away and may carry an op and a custom sql fragment.
			if (data != null) {
				// 表格切换过滤
				String filter = null;
				filter = data.getString("subobjfilter");
				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}
				// 主窗口过滤
				filter = null;
				filter = data.getString("windowfilter");
				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}
				// 分割过滤
				filter = null;
				filter = data.getString("layoutfilter");
				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}
				// 其它主动调用查询过滤
				filter = null;
				filter = data.getString("otherfilter");
				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}
				// 快捷查询过滤
				filter = null;
				filter = data.getString("searchfilter");
				if (StringUtils.isNotBlank(filter)) {
					JSONArray searchfilter = JSON.parseArray(filter);
					for (Object o : searchfilter) {
						JSONObject jo = (JSONObject) o;
						param = new JSONObject();
						param.put("name", jo.getString("name"));
						param.put("type", "constant");
						param.put("value", jo.getString("value"));
						param.put("op", jo.getString("op"));
						param.put("sql", jo.getString("sql"));
						params.add(param);
					}
				}
			}
			// Each filter entry is itself a param with a name, type, value and op. Only global
			// entries are rewritten here: their value is replaced by the session attribute named
			// after the @, and an absent attribute throws. Several entries may share a name, and
			// each one adds its own condition for that element.
			if (filterlist.size() > 0) {
				for (String ft : filterlist) {
					JSONArray ja = JSON.parseArray(ft);
					for (Object o : ja) {
						param = (JSONObject) o;
						ParamsTypes pt = ParamsTypes.valueOf(param.getString("type"));
						String op = param.getString("op");
						if (op == null) {
							op = LogicOpTypes.eq.name();
						}
						String jovalue = param.getString("value");
						switch (pt) {
							case global:
								String ps[] = jovalue.split("@");
								getParamName = ps[0];
								if (ps.length > 1) {
									getParamName = ps[1];
								}
								Object gobj = session.getAttribute(getParamName);
								if (gobj != null) {
									param.put("value", gobj);
								} else {
									throw new Exception("全局变量：" + getParamName + "不存在！");
								}
								break;
							case container:
							case object:
							case local:
							case constant:
								break;
						}
						params.add(param);
					}
				}
				SortUtils.sortByKeyLength(params, "name", true);
			}

			// Each element of the sub-object becomes a select column. With no table and no
			// fieldname, the element name is used as the field; the same applies when the
			// datasource text contains the element name. Elements still without a fieldname are
			// skipped, so they get no column, sort or filter.
			elelst = nativeSQLService.getSubObjectElement(subobjid, tableid);
			int n = 0;
			for (LinkedHashMap<String, Object> e : elelst) {
				String elementname = e.get("elementname") == null ? null : e.get("elementname").toString();
				String fieldname = e.get("fieldname") == null ? null : e.get("fieldname").toString();
				String tabalias = "";
				// With @where splicing, the conditions run inside the derived table, so columns
				// are prefixed with the element's tabalias (tabalias o gives o.amount). Outside
				// splicing there is no prefix.
				if (innerWhereSql) {
					tabalias = e.get("tabalias") == null ? "" : new StringBuilder(e.get("tabalias").toString()).append(".").toString();
				}
				//datasource为系统枚举无需配置tableid，fieldname和datasource设置为select，fieldType设置和select类型对应字段fieldtype一致即可
				if (tableid == null && fieldname == null) {
					// 表不存在的情况下，element名字即为field 名字
					fieldname = elementname;
				}
				if (StringUtils.isNotBlank(datasource) && fieldname == null && datasource.contains(elementname)) {
					// 表不存在的情况下或者字段不存在的情况下，datasource上存在对应的elementname，element名字即为field 名字,解决动态子表的参照字段自动生成不一致的问题
					fieldname = elementname;
				}
				if (fieldname == null) {
					continue;
				}
				// n counts only the columns actually emitted, so the comma goes before every
				// column but the first. A field that differs from its element name is aliased, for
				// example cust_no as custno.
				if (++n > 1) {
					selectColumns.append(",");
				}
				selectColumns.append(fieldname);
				if (!fieldname.equals(elementname)) {
					selectColumns.append(" as ").append(elementname);
				}

				// DATETIME, TIME, VARCHAR and TEXT values are wrapped in single quotes. Every
				// other type, and VARCHAR when fieldtype is absent, follows this rule, so numeric
				// and bit values go in unquoted.
				DataTypes fieldtype = e.get("fieldtype") == null ? DataTypes.VARCHAR
						: DataTypes.valueOf(e.get("fieldtype").toString());
				String quo = "";
				switch (fieldtype) {
					case DATETIME:
					case TIME:
					case VARCHAR:
					case TEXT:
						quo = "'";
						break;
					default:
						break;
				}
				// Each sort entry whose property equals this element appends fieldname and
				// direction, separated by commas. The order follows the element list, not the sort
				// array: sorts on b desc then a asc, with elements a then b, give a asc,b desc.
				if (sorts != null) {
					for (Object o : sorts) {
						JSONObject jo = (JSONObject) o;
						if (elementname.equals(jo.getString("property"))) {
							sortSql = "".equals(sortSql) ? "" : sortSql + ",";
							sortSql += fieldname + " " + jo.getString("direction");
						}
					}
				}
				for (Object o : params) {
					param = (JSONObject) o;
					String joname = param.getString("name");
					if (elementname.equals(joname)) {
						LogicOpTypes op = param.getString("op") == null ? LogicOpTypes.eq
								: LogicOpTypes.valueOf(param.getString("op"));
						String jovalue = param.getString("value");
						String startvalue = param.getString("startvalue");
						String endvalue = param.getString("endvalue");
						String sql = param.getString("sql");
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						// A non-blank sql on the param forces the cst operator, whatever op says.
						if (StringUtils.isNotBlank(sql)) {
							op = LogicOpTypes.cst;// 主动调用
						}

						// For DATETIME fields, values are cut to the day. lt and lte push the
						// value to 23:59:59 of that day, endvalue always gets that time, and
						// startvalue stays at the start of the day, so bw from day D1 to day D2
						// covers D1 through the end of D2. The values are re-read with getDate, so
						// they must be text that fastjson can parse as a date.
						if (fieldtype == DataTypes.DATETIME) {
							// 由于field日期类型都是DATETIME，需处理搜索的时候条件日期数据类型的问题，否则会比较异常，只比较日期型
							if (StringUtils.isNotBlank(jovalue)) {
								jovalue = df.format(param.getDate("value"));
								switch (op) {
									case lt:
									case lte:
										jovalue = df.format(param.getDate("value")) + " 23:59:59";
										break;
									default:
										break;
								}
							}
							if (StringUtils.isNotBlank(startvalue)) {
								startvalue = df.format(param.getDate("startvalue"));
							}
							if (StringUtils.isNotBlank(endvalue)) {
								endvalue = df.format(param.getDate("endvalue")) + " 23:59:59";
							}
						}
						// Quote removal applies to every operator. Escaping applies to every
						// operator except in and nin.
						jovalue = StringUtils.removeQuo(jovalue);
						startvalue = StringUtils.removeQuo(startvalue);
						endvalue = StringUtils.removeQuo(endvalue);
						if (op != LogicOpTypes.in && op != LogicOpTypes.nin) {
							jovalue = StringUtils.escapeStr(jovalue);
							startvalue = StringUtils.escapeStr(startvalue);
							endvalue = StringUtils.escapeStr(endvalue);
						}

						// For BIT fields, any non-blank value equal to true in any letter case
						// becomes 1, and every other non-blank value becomes 0.
						if (fieldtype == DataTypes.BIT) {
							if (StringUtils.isNotBlank(jovalue)) {
								if ("true".equals(jovalue.toLowerCase())) {
									jovalue = "1";
								} else {
									jovalue = "0";
								}
							}
							if (StringUtils.isNotBlank(startvalue)) {
								if ("true".equals(startvalue.toLowerCase())) {
									startvalue = "1";
								} else {
									startvalue = "0";
								}
							}
							if (StringUtils.isNotBlank(endvalue)) {
								if ("true".equals(endvalue.toLowerCase())) {
									endvalue = "1";
								} else {
									endvalue = "0";
								}
							}
						}

						// Each case appends one and-joined condition. Example: varchar field name
						// with eq and bob gives " and name ='bob'". For eq, a blank value still
						// adds "name =null", while the other comparison and like operators add
						// nothing when the value is blank.
						switch (op) {
							case eq:
								if (StringUtils.isNotBlank(jovalue)) {
									// A DATETIME eq becomes a whole-day range: day D gives field
									// >= 'D' and field <= 'D 23:59:59'.
									if (fieldtype == DataTypes.DATETIME) {
										whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
												.append(">=").append(quo).append(jovalue).append(quo).append(" and ")
												.append(tabalias).append(fieldname).append(" ").append("<=").append(quo)
												.append(jovalue).append(" 23:59:59").append(quo);
									} else {
										whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
												.append("=").append(quo).append(jovalue).append(quo);
									}
								} else {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("=null");
								}
								break;
							case neq:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("<>").append(quo).append(jovalue).append(quo);
								}

								break;
							case lt:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("<").append(quo).append(jovalue).append(quo);
								}

								break;
							case lte:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("<=").append(quo).append(jovalue).append(quo);
								}

								break;
							case gt:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append(">").append(quo).append(jovalue).append(quo);
								}

								break;
							case gte:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append(">=").append(quo).append(jovalue).append(quo);
								}

								break;
							// lk matches anywhere (%v%), nlk is its negation, blk matches a prefix
							// (v%) and elk a suffix (%v). These are always quoted, whatever the
							// field type.
							case lk:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("like '%").append(jovalue).append("%'");
								}
								break;
							case nlk:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("not like '%").append(jovalue).append("%'");
								}
								break;
							case blk:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("like '").append(jovalue).append("%'");
								}
								break;
							case elk:
								if (StringUtils.isNotBlank(jovalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
											.append("like '%").append(jovalue).append("'");
								}
								break;
							// isn and nisn ignore the value; nisn is written as "and not field is
							// null".
							case isn:
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("is null");
								break;
							case nisn:
								whereSql.append(" and not ").append(tabalias).append(fieldname).append(" ").append("is null");
								break;
							// bw and nbw need both bounds and add nothing if either is blank.
							// Example: an int field with bounds 1 and 5 gives " and qty between 1
							// and 5".
							case bw:
							case nbw:
								if (StringUtils.isNotBlank(startvalue) && StringUtils.isNotBlank(endvalue)) {
									whereSql.append(" and ").append(tabalias).append(fieldname);
									if (op == LogicOpTypes.nbw) {
										whereSql.append(" not ");
									}
									whereSql.append(" between ").append(quo).append(startvalue).append(quo)
											.append(" and ").append(quo).append(endvalue).append(quo);
								}
								break;
							case in:
							case nin:
								// Double quotes become single quotes, and a leading [ or trailing
								// ] is stripped, which also drops the wrapping quote because the
								// list carries its own. Example: ["a","b"] gives in ('a','b'),
								// while plain a on a varchar field gives in ('a').
								if (StringUtils.isNotBlank(jovalue)) {
									// 值可能自带方括号并将"'"转换为"\""
									String thisquo = quo;
									jovalue = jovalue.replace("\"", "'");
									if (jovalue.startsWith("[")) {
										jovalue = jovalue.substring(1, jovalue.length());
										thisquo = "";
									}
									if (jovalue.endsWith("]")) {
										jovalue = jovalue.substring(0, jovalue.length() - 1);
										thisquo = "";
									}
									whereSql.append(" and ").append(tabalias).append(fieldname);
									if (op == LogicOpTypes.nin) {
										whereSql.append(" not ");
									}
									whereSql.append(" in (").append(thisquo).append(jovalue).append(thisquo)
											.append(")");
								}
								break;
							case cst:
								// Every ? in the param's sql fragment becomes the value. A
								// fragment that already starts with and is appended as is;
								// otherwise it is wrapped as " and (...)".
								if (StringUtils.isNotBlank(jovalue) && StringUtils.isNotBlank(sql)) {
									if (sql.startsWith("and") || sql.startsWith(" and")) {
										whereSql.append(sql.replace("?", jovalue));
									} else {
										whereSql.append(" and (").append(sql.replace("?", jovalue)).append(")");
									}
								}
								break;
						}
					}
				}

			}
			// @where is renamed to @temp first because @where itself contains the text where and
			// would always pass the check below. If the SQL already has its own where (in either
			// all-lower or all-upper case), the conditions are joined with and; otherwise a where
			// is added. whereSql is then emptied, so the outer query adds no filter of its own.
			if (innerWhereSql) {
				tableName = tableName.replace("@where", "@temp");
				if (tableName.contains("where") || tableName.contains("WHERE")) {
					whereSql.insert(0, " and ");
				} else {
					whereSql.insert(0, " where ");
				}
				tableName = tableName.replace("@temp", whereSql.toString());
				whereSql.delete(0, whereSql.length());
			}
			// qryobj is read only by the database branch. The api branch builds its SQL text from
			// the same pieces.
			qryobj.setTableName(tableName);
			qryobj.setSelectColumns(selectColumns.toString());
			qryobj.setWhereSql(whereSql.toString());
			qryobj.setSortSql(sortSql);
			List<?> datalist = null;
			Integer tenantid = json.getInteger("tenantid");
			Integer request_windowid = json.getInteger("request_windowid");
			String request_dsname = json.getString("request_dsname");
			// Same precedence as commit, except that the slave template comes from the
			// sub-object's slaveset config rather than from the request.
			if (StringUtils.isNotBlank(request_slavename)) {
				if (StringUtils.isNotBlank(slaveset)) {
					request_dsname = slaveset.replace("@DBVAR", request_slavename);
				} else {
					request_dsname = request_slavename;
				}
			}
			if (StringUtils.isBlank(request_dsname)) {
				request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
			}
			// The api type may go on without a data source; every other type throws here.
			if (StringUtils.isBlank(request_dsname) && dstype != DataSourceTypes.api) {
				throw new Exception("当前窗口未指定数据源！");
			}

			// The api branch builds plain SQL text, sends it through the gateway, and computes
			// paging itself from a separate count query.
			if (dsjson != null && dstype == DataSourceTypes.api) {
				JSONObject submitjson = new JSONObject();
				String srctemplateid = null;
				String serviceid = null;
				srctemplateid = dsjson.getString("templateid");
				serviceid = dsjson.getString("serviceid");
				if (!StringUtils.isBlank(srctemplateid) && !StringUtils.isBlank(serviceid)) {
					LinkedHashMap<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));
					setRequestHeadersAndParams(service, submitjson, null, session, serviceid);
					// A missing or blank dbtype is allowed but disables paging, because the
					// dialect cannot be chosen without it.
					DbTypes dbtype = service.get("dbtype") == null || StringUtils.isBlank(service.get("dbtype").toString())
							? null
							: DbTypes.valueOf(service.get("dbtype").toString());
					StringBuilder apisql = null, countSql = null;
					JSONArray ja = null;
					int reccnt = 0;
					// 转化dbname的设置
					if (StringUtils.isNotBlank(request_dsname)) {
						Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_dsname);
						request_dsname = dsmp.get("dbname") == null ? request_dsname : dsmp.get("dbname").toString();
					}
					submitjson.put("global", createGlobal(session, request_dsname));
					// SQL is generated only when a table name or derived table exists. whereSql
					// starts as 1 = 1, so it is non-empty unless splicing emptied it, and without
					// a where it gets one: " where 1 = 1 and a='x'".
					if (StringUtils.isNotBlank(tableName)) {
						apisql = new StringBuilder();
						countSql = new StringBuilder();
						apisql.append("select ").append(selectColumns.toString()).append(" from ").append(tableName);
						countSql.append("select count(*) as cnt from ").append(tableName);

						if (whereSql.length() > 0) {
							if (!whereSql.toString().contains("where")) {
								whereSql.insert(0, " where ");
							}
							apisql.append(whereSql.toString());
							countSql.append(whereSql.toString());
						}
						if (StringUtils.isNotBlank(sortSql)) {
							apisql.append(" order by ").append(sortSql);
						}

						// Paging needs currentPage, a pageSize other than -1, and a dbtype, which
						// picks the dialect. The count query is sent first, and its first row's
						// cnt sets the page total before generatePageSql rewrites the select for
						// that dialect.
						if (currentPage != null && pageSize != null && pageSize != -1 && dbtype != null) {
							// 分页设置
							String pageSql = apisql.toString();
							Dialect dl = null;
							switch (dbtype) {
								case derby:
									dl = new DerbyDialect();
									break;
								case h2:
									dl = new H2Dialect();
									break;
								case mysql:
									dl = new MySQLDialect();
									break;
								case oracle:
									dl = new OracleDialect();
									break;
								case postgres:
									dl = new PostgreSQLDialect();
									break;
								case mssql:
								case sqlserver:
									dl = new SQLServer2005Dialect();
									break;
								case sybase:
									dl = new SybaseDialect();
									break;
								case db2:
									dl = new DB2Dialect();
									break;
								case hsql:
									dl = new HSQLDialect();
									break;
								case hive2:
									dl = new HiveDialect();
									break;
								default:
									break;
							}
							Page<Object> page = new Page<>(currentPage, pageSize);

							// submitjson.sql is reused: it carries the count query for the first
							// gateway call and is then overwritten with the paged query for the
							// main call below.
							submitjson.put("sql", countSql.toString());
							Map<String, Object> cntResult = JSON.parseObject(gateWayInvoke(srctemplateid, serviceid,
									String.valueOf(tenantid), submitjson));
							ja = cntResult.get("data") == null ? null : (JSONArray) cntResult.get("data");
							if (ja != null && ja.size() > 0) {
								reccnt = Integer.valueOf(((Map) ja.get(0)).get("cnt").toString());
								page.setCount(reccnt);
							}

							pageSql = SQLHelper.generatePageSql(pageSql, page, dl);
							submitjson.put("sql", pageSql);
						} else {
							// pagesize=-1 or currentpage=null
							submitjson.put("sql", apisql.toString());
						}
					}

					Map<String, Object> res = JSON.parseObject(gateWayInvoke(srctemplateid, serviceid,
							String.valueOf(tenantid), submitjson));

					// As in getselect, result becomes the gateway's parsed reply, and the caller's
					// map is not filled.
					result = res;

					// A reply whose result is false gets its data replaced by a single row holding
					// result false, the message (a default text when none is given) and
					// loginstatus 1, so the rows slot always carries the error.
					if (result.get("result") != null && !Boolean.valueOf(result.get("result").toString())) {
						String errmsg = result.get("message") == null ? "查询失败！" : result.get("message").toString();
						ja = new JSONArray();
						JSONObject jo = new JSONObject();
						jo.put("result", false);
						jo.put("message", errmsg);
						jo.put("loginstatus", 1);
						ja.add(jo);
						result.put("data", ja);
					}
					if (StringUtils.isNotBlank(tableName)) {
						if (currentPage != null && pageSize != null && pageSize != -1 && dbtype != null) {

							// Page count from the row count. Example: 45 rows at 20 per page gives
							// 2 with a remainder, so 3. 40 rows gives exactly 2. 0 rows gives 0,
							// which is bumped to 1, so there is always at least one page.
							int last = reccnt / pageSize;
							if (reccnt % pageSize != 0 || last == 0) {
								last++;
							}
							result.put("totalCount", reccnt);
							result.put("pageCount", last);
						}
					}
				} else {
					throw new Exception("api方式必须指定报文模板编号及服务编号！");
				}
			} else {
				// The database branch hands the data source to the holder and then lets findPage
				// or findList build the SQL from qryobj.
				tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
				dsholder.setDB(tenantid, request_dsname);

				// In paged mode, sortSql is set both on the page and on qryobj; a pageSize of -1
				// or a missing currentPage loads every row through findList.
				if (currentPage != null && pageSize != null && pageSize != -1) {
					Page<LinkedHashMap<String, Object>> page = new Page<>(currentPage, pageSize);
					if (StringUtils.isNotBlank(sortSql)) {
						page.setOrderBy(sortSql);
					}
					page = dynamicSQLService.findPage(page, qryobj);
					datalist = page.getList();
					result.put("totalCount", page.getCount());
					result.put("pageCount", page.getTotalPage());
				} else {// pagesize=-1 or currentpage=null
					datalist = dynamicSQLService.findList(qryobj);
				}

				result.put("data", datalist);
			}

		}
		// Tree nesting sits inside the listener check, so it runs only when at least one getlist
		// listener is registered and none of them returned false. Starting from an expanded root
		// keyed by rootparentvalue, the flat rows are replaced by the root's children, and rows
		// whose parent is never found drop out.
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				afterEventResult = li.afterEvent(this, "getlist", json, session, result);
				if (afterEventResult != null && !afterEventResult) {
					break;
				}
			}
			//此处null为true
			afterEventResult = afterEventResult == null ? true : afterEventResult;
			JSONArray ja = ((JSONObject) result).getJSONArray("data");
			if (afterEventResult && treetab && ja != null && ja.size() > 0) {
				JSONObject root = new JSONObject();
				root.put("expanded", true);
				root = parseTree(modelkey, parentfield, rootparentvalue, ja, root);
				result.put("data", root.getJSONArray("children"));
			}
		}

		return result;
	}

	/**
	 * Data source precedence is request_dsname, then the exec-SQL action's own source, then the
	 * window's source when request_windowid is given; it throws if all are blank. The holder is
	 * set before executesqldb takes over.
	 */
	public void executesql(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {

		debug(session, json, json.toJSONString());
		Integer request_exesqlid = json.getInteger("request_exesqlid");
		Integer tenantid = json.getInteger("tenantid");
		String request_dsname = json.getString("request_dsname");
		if (StringUtils.isBlank(request_dsname)) {
			request_dsname = nativeSQLService.getElementExeSqlActionDatasource(request_exesqlid);
			Integer request_windowid = json.getInteger("request_windowid");
			if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
				request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
			}
		}
		if (StringUtils.isBlank(request_dsname)) {
			throw new Exception("执行SQL动作未指定数据源！");
		}
		tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
		dsholder.setDB(tenantid, request_dsname);
		dynamicSQLService.executesqldb(this, listeners, json, session, result);
	}

	/**
	 * Throws when no listener record exists for request_listenerid. The record's jsscript is
	 * copied onto json for listenersqldb. The data source falls back from request_dsname to the
	 * record's dsname and then to the window's source.
	 */
	public void listenersql(JSONObject json, HttpSession session, Map<String, Object> result) throws Exception {
		debug(session, json, json.toJSONString());

		Integer request_listenerid = json.getInteger("request_listenerid");
		Integer tenantid = json.getInteger("tenantid");
		String request_dsname = json.getString("request_dsname");
		Integer request_windowid = json.getInteger("request_windowid");

		Map<String, Object> mp = nativeSQLService.getElementListenerById(request_listenerid);
		if (mp == null) {
			throw new Exception("前端监听执行SQL未配置！");
		}
		json.put("jsscript", mp.get("jsscript").toString());
		if (StringUtils.isBlank(request_dsname)) {
			request_dsname = mp.get("dsname") == null ? null : mp.get("dsname").toString();
			if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
				request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
			}
		}
		if (StringUtils.isBlank(request_dsname)) {
			throw new Exception("前端监听执行SQL未指定数据源！");
		}
		tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);
		dsholder.setDB(tenantid, request_dsname);
		dynamicSQLService.listenersqldb(this, listeners, json, session, result);
	}

	/**
	 * Sends one action to an external service through the gateway, or for OPENURL services builds
	 * a URL for the client instead. The request body, submitjson, collects Dis, DbName, Object,
	 * Master, SubObjs, Iscustom, global, Datas, any variables, urlparams and headers. thirdservice
	 * before-listeners returning false end the call at once.
	 */
	public Map<String, Object> invokeThirdService(JSONObject json, HttpSession session, Map<String, Object> result)
			throws Exception {
		debug(session, json, json.toJSONString());
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("thirdservice");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(this, "thirdservice", json, session, result);
				if (eventResult != null && !eventResult) {
					return result;
				}
			}
		}
		Integer request_actionid = json.getInteger("request_actionid");
		Integer tenantid = json.getInteger("tenantid");
		String request_dsname = json.getString("request_dsname");
		if (StringUtils.isBlank(request_dsname)) {
			request_dsname = nativeSQLService.getElementActionDatasource(tenantid, request_actionid);
			Integer request_windowid = json.getInteger("request_windowid");
			if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
				request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
			}
		}

		Integer id = json.getInteger("id");
		String serviceid = json.getString("serviceid");
		String srctemplateid = json.getString("srctemplateid");
		JSONObject data = json.getJSONObject("data");

		String objname = json.getString("objname");
		ObjTypes objtype = json.getString("objtype") == null ? null
				: ObjTypes.valueOf(json.getString("objtype"));
		String master = json.getString("master");
		JSONArray subobjs = json.getJSONArray("subobjs");
		String SubObjs = null;
		if (subobjs != null) {
			for (Object o : subobjs) {
				// The sub-object names are joined with commas, so [a, b] is sent as "a,b".
				SubObjs = SubObjs == null ? o.toString() : SubObjs + "," + o.toString();
			}
		}
		// transparams defaults to true; false drops the template id, so gateWayInvoke receives
		// null for it.
		boolean transparams = json.get("transparams") == null ? true : json.getBooleanValue("transparams");
		if (!transparams) {
			srctemplateid = null;
		}

		// batchtrans defaults to true. Service ids 50 and 60 force it on whatever the request
		// says.
		boolean batchtrans = json.get("batchtrans") == null ? true : json.getBooleanValue("batchtrans");
		if (serviceid.equals("50")||serviceid.equals("60")) {
			batchtrans = true;
		}
		String actiontype = json.getString("actiontype");
		JSONObject variables = json.get("variables") == null ? null : JSON.parseObject(json.getString("variables"));
		JSONObject submitjson = new JSONObject();
		// An ExecuteSql action whose service script has sql sends that SQL, filled by
		// parseSelectSqlByParams, as Tsql, and drops the template id.
		if (StringUtils.isNotBlank(actiontype)) {
			submitjson.put("Dis", actiontype);
			ActionTypes at = ActionTypes.valueOf(actiontype);
			if (at == ActionTypes.ExecuteSql) {
				String script = nativeSQLService.getElementActionServiceSql(id);
				if (StringUtils.isNotBlank(script)) {
					JSONObject dsjson = JSON.parseObject(script);
					String sql = dsjson.getString("sql");

					JSONArray ja = json.getJSONArray("params");
					ja = ja == null ? dsjson.getJSONArray("params") : ja;
					sql = parseSelectSqlByParams(sql, ja, data, session);
					submitjson.put("Tsql", sql);
					// The check is a case-insensitive substring test, so any statement containing
					// select, including an insert with a subquery, is sent as SqlQuery.
					if (sql.toLowerCase().contains("select")) {
						submitjson.put("ExecuteType", "SqlQuery");
					} else {
						submitjson.put("ExecuteType", "SqlCommand");
					}
					srctemplateid = null;
				}
			}
		}
		// 转化dbname的设置
		if (StringUtils.isNotBlank(request_dsname)) {
			// The configured source is mapped to the tenant's dbname record when one exists.
			// DbName and the global block both carry the mapped name.
			Map<String, Object> mp = nativeSQLService.getDatasource(tenantid, request_dsname);
			request_dsname = mp.get("dbname") == null ? request_dsname : mp.get("dbname").toString();
			submitjson.put("DbName", request_dsname);
		}
		if (StringUtils.isNotBlank(objname)) {
			submitjson.put("Object", objname);
		}
		if (StringUtils.isNotBlank(master)) {
			submitjson.put("Master", master);
		}
		if (StringUtils.isNotBlank(SubObjs)) {
			submitjson.put("SubObjs", SubObjs);
		}
		// Iscustom is true unless objtype is master or invoice.
		submitjson.put("Iscustom", true);// 1：自定义0：非自定义
		if (objtype != null) {
			switch (objtype) {
				case master:
				case invoice:
					submitjson.put("Iscustom", false);// 1：自定义0：非自定义
					break;
				default:
					break;
			}
		}
		// 自定义窗口的global
		submitjson.put("global", createGlobal(session, request_dsname));

		// batchtrans默认是true（走批量）
		JSONArray Datas = new JSONArray();
		// An array under the master key needs batchtrans, and each row is wrapped with a fresh
		// keyvalue: {orders:[r1,r2]} with master orders gives Datas [{keyvalue:k1, orders:r1},
		// {keyvalue:k2, orders:r2}]. A single object goes into Datas unchanged when batchtrans is
		// off; otherwise it gets a keyvalue and becomes the only element.
		Object mdata = data.get(master);
		if (mdata instanceof JSONArray) {
			// 批量提交需配置batchtrans为true
			if (!batchtrans) {
				throw new Exception("请求的服务设置为非提交所有记录，请检查！");
			}
			for (Object o : (JSONArray) mdata) {
				JSONObject mjson = new JSONObject();
				mjson.put("keyvalue", IdGen.dateid());
				mjson.put(master, o);
				Datas.add(mjson);
			}

		} else {// 标准对象的场景data本身就是map非数组
			if (!batchtrans) {
				submitjson.put("Datas", data);
			} else {
				data.put("keyvalue", IdGen.dateid());
				Datas.add(data);
			}
		}
		if (batchtrans) {
			submitjson.put("Datas", Datas);
		}
		// Variables are sent twice, nested under variables and also merged at the top level.
		// Because the merge runs last, a variable whose name matches an existing key such as Datas
		// replaces that key.
		if (variables != null) {
			submitjson.put("variables", variables);
			submitjson.putAll(variables);
		}
		LinkedHashMap<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));
		// Unlike the lookup paths, the request data is passed here, so object params in the
		// service's URL and headers can read from it.
		setRequestHeadersAndParams(service, submitjson, data, session, serviceid);

		Integer addrid = Integer.valueOf(service.get("addrid").toString());
		RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());
		// POST and GET replace result with the gateway's parsed reply. OPENURL returns the service
		// address's requesturl with the resolved urlparams appended, plus the resolved headers
		// under header, inside the caller's map.
		switch (reqmethod) {
			case POST:
			case GET:
				Map<String, Object> res = JSON.parseObject(
						gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), submitjson));
				result = res;
				break;
			case OPENURL:
				LinkedHashMap<String, Object> serviceAddr = nativeSQLService.getServiceAddr(addrid);
				result.put("url",
						serviceAddr.get("requesturl").toString() + (submitjson.getString("urlparams") == null ? ""
								: submitjson.getString("urlparams")));
				if (submitjson.get("headers") != null) {
					result.put("header", submitjson.get("headers"));
				}
				break;
		}

		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(this, "thirdservice", json, session, result);
				if (eventResult != null && !eventResult) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Sends one object's CRUD data through the gateway, with json as Datas and crudType's name as
	 * CurdStatus. request_dsname is used as given, with no dbname mapping. Object params resolve
	 * only when json is a JSONObject. For a request method other than POST or GET the method
	 * returns null.
	 */
	public JSONObject objectListenerinvokeThirdService(Integer tenantid, String serviceid,
													   String request_dsname, String srctemplateid, JSON json, HttpSession session, CurdTypes crudType) throws Exception {
		JSONObject result = null;
		JSONObject submitjson = new JSONObject();
		if (StringUtils.isNotBlank(request_dsname)) {
			submitjson.put("DbName", request_dsname);
		}
		submitjson.put("global", createGlobal(session, request_dsname));
		submitjson.put("Datas", json);
		submitjson.put("CurdStatus", crudType.name());

		LinkedHashMap<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));
		JSONObject data = null;
		if (json instanceof JSONObject) {
			data = (JSONObject) json;
		}
		setRequestHeadersAndParams(service, submitjson, data, session, serviceid);
		RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());
		switch (reqmethod) {
			case POST:
			case GET:
				result = JSON.parseObject(
						gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), submitjson));
				break;
		}
		return result;
	}

	/**
	 * Every caller parses the returned text with JSON.parseObject and reads keys such as result,
	 * data and message, so an implementation must return a JSON object as text.
	 */
	public abstract String gateWayInvoke(String srctemplateid, String serviceid, String tenantId,
										 JSONObject submitjson);

	/**
	 * For each requested object, this queries its field metadata through the gateway (template 51,
	 * service 41), using the object's table name prefixed with @, then queries its child rows and
	 * each child's fields. An object is kept only when its first query succeeds, and a child only
	 * when its own field query does. The collected list goes to importSapObjectService with the
	 * same two ids.
	 */
	public void importSapCustObjects(String tenantId, String dsname, Integer prodid, JSONArray objects) throws Exception {
		if (objects.size() == 0) {
			throw new Exception("未指定导入自定义对象！");
		}

		String templateId = "51";
		String serviceId = "41";
		String s;
		JSONObject json;
		// One request object is reused for every call, and only its sql key changes between
		// gateway calls.
		JSONObject reqjson = JSON
				.parseObject("{\"global\":{\"dbname\":\"" + dsname + "\"},\"urlparams\":\"/SqlExecute\",\"sql\":\"\"}");
		JSONArray objsja = new JSONArray();
		for (Object o : objects) {
			JSONObject objjson = new JSONObject();
			json = (JSONObject) o;
			String objcode = json.getString("code");
			String objname = json.getString("name");
			String tabname = "@" + json.getString("tabname");
			String type = json.getString("type");
			objjson.put("master", objcode);
			objjson.put("mastername", objname);
			objjson.put("type", type);
			reqjson.put("sql", "select FieldID,AliasID,Descr,TypeID,EditType from CUFD where TableID = '" + tabname + "'");
			s = gateWayInvoke(templateId, serviceId, tenantId, reqjson);
			json = JSON.parseObject(s);
			if (json.getBoolean("result")) {
				JSONObject masterjson = new JSONObject();
				masterjson.put("ismaster", 1);
				masterjson.put("objdesc", objname);
				masterjson.put("tablename", tabname);
				masterjson.put("fields", json.getJSONArray("data"));
				objjson.put(objcode, masterjson);

				// The child query returns each child's table name already prefixed with @, so it
				// can be used directly in the next field query.
				reqjson.put("sql",
						"select SonNum,SonName,'@'+TableName as TableName from UDO1 where Code='" + objcode + "' order by SonNum");
				s = gateWayInvoke(templateId, serviceId, tenantId, reqjson);
				json = JSON.parseObject(s);

				if (json.getBoolean("result")) {
					JSONArray subobjs = json.getJSONArray("data");
					for (Object jo : subobjs) {
						String subobjname = ((JSONObject) jo).getString("SonName");
						String subtabname = ((JSONObject) jo).getString("TableName");
						reqjson.put("sql", "select FieldID,AliasID,Descr,TypeID,EditType,RTable from CUFD where TableID = '"
								+ ((JSONObject) jo).getString("TableName") + "'");
						s = gateWayInvoke(templateId, serviceId, tenantId, reqjson);
						json = JSON.parseObject(s);
						if (json.getBoolean("result")) {
							JSONObject subjson = new JSONObject();
							subjson.put("ismaster", 0);
							subjson.put("objdesc", subobjname);
							subjson.put("tablename", subtabname);
							subjson.put("fields", json.getJSONArray("data"));
							objjson.put(subobjname, subjson);
						}
					}
				}
				objsja.add(objjson);
			}

		}

		importSapObjectService.importSapCustObjects("51", "41", prodid, objsja);
	}

	/**
	 * For each object, asks service 60 with no template for the object's schema in database
	 * dsname. Successful replies contribute their data.subobjs together with objName, master and
	 * keyColName; failed replies are skipped silently before the collected list goes to
	 * importSapObjectsTemp.
	 */
	public void importSapObjectsTemp(String tenantId, String dsname, JSONArray objects) throws Exception {
		if (objects.size() == 0) {
			throw new Exception("未指定导入的对象！");
		}
		String templateId = null;
		String serviceId = "60";
		String s;
		JSONObject json;
		JSONArray objsja = new JSONArray();
		for (Object o : objects) {
			JSONObject objjson = new JSONObject();
			json = (JSONObject) o;
			String objname = json.getString("objName");
			String master = json.getString("master");
			String keyColName = json.getString("keyColName");

			JSONObject reqjson = JSON
					.parseObject("{\"dis\":\"GetBusinessObjectXmlSchema\",\"DatabaseName\":\"" + dsname
							+ "\",\"object\":\"" + objname + "\",\"urlparams\":\"/jsonreq.action\"}");
			s = gateWayInvoke(templateId, "60", tenantId, reqjson);

			json = JSON.parseObject(s);
			if (json.getBoolean("result")) {
				JSONObject subobjs = json.getJSONObject("data").getJSONObject("subobjs");
				objjson.put("objname", objname);
				objjson.put("master", master);
				objjson.put("keyColName", keyColName);
				objjson.put("data", subobjs);
				objsja.add(objjson);
			}

		}

		importSapObjectService.importSapObjectsTemp(objsja);
	}

	/**
	 * Throws on an empty list and otherwise passes the objects straight to the import service for
	 * prodid.
	 */
	public void importSapObjects(Integer prodid, JSONArray objects) throws Exception {
		if (objects.size() == 0) {
			throw new Exception("未指定导入的对象！");
		}
		importSapObjectService.importSapObjects(prodid, objects);
	}
}
