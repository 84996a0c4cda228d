/*
 * Turns stored JSON data-source configurations into rows for list views, dropdowns and element
 * scripts, and returns them in a result map. getlist resolves a sub-object's configuration and
 * merges filter values taken from the request, the session and local variables. It builds a WHERE
 * clause from the sub-object's elements, then either runs SQL on the connection chosen through
 * dsholder or posts it to a gateway service, paging with a count query and a dialect. Returned
 * rows are adjusted for dates, long numbers and approval data, and can be nested into a tree by
 * parseTree. getselect and formatsql follow shorter forms of the same substitute-then-execute
 * path, and all three call listeners' beforeEvent hooks first and afterEvent hooks last.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.config.PublicConfig;
import com.galromex.common.persistence.NativeQryObject;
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
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.Xml2Json;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.BindApprovalItemTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.DbTypes;
import com.galromex.enums.GetEnumValues;
import com.galromex.enums.LogicOpTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.RequestMethod;
import com.galromex.enums.SortTypes;
import com.galromex.enums.SpecialSelectItem;
import com.galromex.listener.Listener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose own fields are the injected collaborators and the line separator, so all
 * per-request state lives in method locals, the request JSON, the session and the caller's result
 * map.
 */
@Service
public class FetchDataService extends BaseService {
	/**
	 * Separates lines in exception messages, which append the offending SQL or JSON after the
	 * text, and in the timing lines sent to debug.
	 */
	private final String ls = System.lineSeparator();

	/**
	 * setDB on this holder picks tenant, product and data-source name, and must be called before
	 * each dynamicSQLService query in this class so the query reaches that connection.
	 */
	@Autowired
	private DynamicDataSourceContextHolder dsholder;

	/**
	 * Source of configuration lookups here: sub-objects, elements, filter scripts, data sources,
	 * services and approval bindings, plus building of gateway headers and the global block.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;
	/**
	 * Runs the generated SQL (NativeSelect, findPage, findList) on whatever connection dsholder
	 * last selected.
	 */
	@Autowired
	private DynamicSQLService dynamicSQLService;

	/**
	 * Maps a database type to the paging dialect that SQLHelper.generatePageSql uses; mssql and
	 * sqlserver share the SQL Server 2005 dialect. A constant with no case leaves o null, so the
	 * method returns null, and a null dbtype makes the switch throw NullPointerException. The api
	 * path in getlist calls it only after checking dbtype is not null.
	 */
	private Dialect createDialect(DbTypes dbtype) {
		Object o = null;

		switch (dbtype) {
		case db2:
			o = new DB2Dialect();
			break;
		case derby:
			o = new DerbyDialect();
			break;
		case h2:
			o = new H2Dialect();
			break;
		case hsql:
			o = new HSQLDialect();
			break;
		case mysql:
			o = new MySQLDialect();
			break;
		case oracle:
			o = new OracleDialect();
			break;
		case postgres:
			o = new PostgreSQLDialect();
			break;
		case mssql:
		case sqlserver:
			o = new SQLServer2005Dialect();
			break;
		case sybase:
			o = new SybaseDialect();
			break;
		case hive2:
			o = new HiveDialect();
			break;
		}
		return (Dialect) o;
	}

	/**
	 * Recursively collects every row in ja whose parentfield text equals id, copies it, recurses
	 * with the copy's own modelkey value to find its children, and attaches the list under
	 * "children" on json. Each call scans all of ja, so n rows cost about n squared comparisons,
	 * and parent links must form a tree for the recursion to end. Example: rows {id:1,parentid:-1}
	 * and {id:2,parentid:1} with id "-1" give json.children = [{id:1, leaf:false, children:[{id:2,
	 * leaf:true}]}].
	 */
	public JSONObject parseTree(String modelkey, String parentfield, String id, JSONArray ja, JSONObject json) {
		JSONArray children = new JSONArray();

		if (ja != null) {
			for (Object o : ja) {
				// Converts each element so rows given as plain maps can be read with getString and
				// getBoolean.
				JSONObject jo = (JSONObject) JSON.toJSON(o);

				String thisId = jo.getString(modelkey);// 树形结构中的主键号
				String parentid = jo.getString(parentfield);// 记录父节点主键号
				Boolean leaf = jo.getBoolean("leaf");

				// Gives rows without a flag a default; the copy's flag is set again at the end of
				// the recursive call.
				if (leaf == null) {
					jo.put("leaf", false);
				}
				// Comparison is on text, so numeric and string ids match when their string forms
				// agree, e.g. 5 and "5".
				if (id.equals(parentid)) {
					JSONObject thisjson = new JSONObject();

					// Children are attached to a fresh copy instead of the row itself, so the rows
					// in ja that later iterations keep scanning stay unchanged.
					Xml2Json.copyJson(jo, thisjson);

					thisjson = parseTree(modelkey, parentfield, thisId, ja, thisjson);
					children.add(thisjson);
				}
			}
		}
		// Decides the flag from the children actually found, overriding any leaf value copied from
		// the row.
		if (children.size() > 0) {
			json.put("leaf", false);
			json.put("children", children);
		} else {
			json.put("leaf", true);
		}
		return json;
	}

	/**
	 * 列出窗口元素权限树
	 *
	 * @param windowid
	 * @param roleid
	 * @return
	 */
	public JSONArray getWindowElementAuthTree(Integer windowid, Integer roleid) {
		// Stays null when the lookup returns null or no rows, so callers get null rather than an
		// empty array.
		JSONArray result = null;

		List<Map<String, Object>> authlst = nativeSQLService.getWindowElementAuthList(windowid, roleid);

		if (authlst != null && authlst.size() > 0) {
			JSONObject root = new JSONObject();

			// Round trip through JSON text turns the list of maps into a JSONArray of JSONObjects
			// that parseTree can read.
			JSON json = (JSON) JSON.toJSON(authlst);
			JSONArray ja = JSON.parseArray(json.toJSONString());

			root.put("expanded", true);

			// Top-level nodes are rows whose parentid is "-1"; only the built children list is
			// returned, not the synthetic root.
			root = parseTree("id", "parentid", "-1", ja, root);
			result = root.getJSONArray("children");
		}
		return result;
	}

	/**
	 * Loads one page of rows for a sub-object and fills result with data, totalCount, pageCount
	 * and other keys. Before-listeners run first; if one returns false, the whole query block is
	 * skipped but after-listeners still run. The data source JSON decides the route: json and
	 * sysenum return at once, db runs SQL through dynamicSQLService, and api posts SQL or a custom
	 * payload through invoker.gateWayInvoke. On the api path result is replaced by the parsed
	 * gateway reply, so the map returned is not always the one passed in.
	 */
	public Map<String, Object> getlist(AbstractInvoke invoker, Map<String, List<Listener>> listeners, JSONObject json,
			HttpSession session, Map<String, Object> result) throws Exception {
		// Null from a listener counts as true; a false stops the loop at that listener and leaves
		// the variable false.
		Boolean beforeEventResult = true;
		Boolean afterEventResult = true;
		// Date-only format for filter values, so a date condition compares against yyyy-MM-dd
		// text.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		List<Listener> listenerlist = listeners.get("getlist");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				beforeEventResult = li.beforeEvent(invoker, "getlist", json, session, result);
				if (beforeEventResult == null || beforeEventResult.equals(true)) {
					continue;
				} else {
					break;
				}
			}
		}
		if (beforeEventResult == null) {
			beforeEventResult = true;
		}

		// Only the key's presence matters: any value, even false, switches to building and
		// returning SQL without running it.
		boolean onlygetsql = json.get("onlygetsql") != null;

		Integer request_prodid = json.getInteger("request_prodid");
		String objname = json.getString("objname");
		String subobjname = json.getString("subobjname");
		String request_slavename = json.getString("request_slavename");
		Boolean istransinds = json.getBoolean("istransinds") == null ? false : json.getBoolean("istransinds");
		String request_tablename = json.getString("request_tablename");

		// Sub-object configuration for this product, object and sub-object name; its columns drive
		// most of the steps below.
		Map<String, Object> subobj = nativeSQLService.getSubObjectBySubObjName(request_prodid, objname, subobjname);

		/*
		 * 子对象属性
		 */
		Integer objid = null;
		boolean treetab = false;
		boolean ismaster = false;
		String modelkey = "";
		String parentfield = "";
		String rootparentvalue = "";
		Integer dtsserviceid = null;

		String requestdatakey = null;
		String returndatakey = null;

		if (subobj != null) {
			objid = subobj.get("objid") == null ? null : Integer.valueOf(subobj.get("objid").toString());
			treetab = subobj.get("treetab") == null ? false : Boolean.valueOf(subobj.get("treetab").toString());
			ismaster = subobj.get("ismaster") == null ? false : Boolean.valueOf(subobj.get("ismaster").toString());
			// Defaults apply when a column is null; the isBlank checks below also replace empty
			// strings, e.g. a modelkey of "" becomes "id".
			modelkey = subobj.get("modelkey") == null ? "id" : subobj.get("modelkey").toString();
			parentfield = subobj.get("parentfield") == null ? "parentid" : subobj.get("parentfield").toString();
			rootparentvalue = subobj.get("rootparentvalue") == null ? "-1" : subobj.get("rootparentvalue").toString();
			dtsserviceid = subobj.get("serviceid") == null ? null : Integer.valueOf(subobj.get("serviceid").toString());
			requestdatakey = subobj.get("requestdatakey") == null ? null : subobj.get("requestdatakey").toString();
			returndatakey = subobj.get("returndatakey") == null ? null : subobj.get("returndatakey").toString();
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

		// 根据返回值进行处理
		if (beforeEventResult) {
			/*
			 * 请求参数相关内容
			 */
			Integer currentPage = json.getInteger("currentPage");// 当前页
			Integer pageSize = json.getInteger("pageSize");// 每页数量

			// A page size of 0 becomes -1, which the paging branches read as one page holding
			// every row: no paging SQL is generated and pageCount is 1.
			if (pageSize != null && pageSize == 0) {
				pageSize = -1;
			}

			JSONObject data = json.getJSONObject("data");

			Integer devicetype = null;

			// A devicetype inside data takes precedence over the top-level field of the same name.
			if (data != null) {
				devicetype = data.getInteger("devicetype");
			}
			if (devicetype == null) {
				devicetype = json.getInteger("devicetype");
			}

			JSONObject localvars = null;
			// 取局部变量列表
			if (data != null) {
				// localvars arrives as JSON text inside data and supplies values for local-type
				// parameters.
				if (StringUtils.isNotBlank(data.getString("localvars"))) {
					localvars = JSON.parseObject(data.getString("localvars"));
				}
			}
			JSONArray jsonarray = null;
			String sortSql = "";
			Integer subobjid = Integer.valueOf(subobj.get("subobjid").toString());

			/*
			 * 过滤条件拼接
			 */
			String subobjfilter = subobj.get("subobjfilter") == null ? null : subobj.get("subobjfilter").toString();
			// Merges request values into the sub-object's stored filter array: for each stored
			// entry whose name matches a request entry, local and object types take the request
			// value, and container type throws. The merged array replaces data.subobjfilter, which
			// is later read back into filterlist.
			if (data != null && StringUtils.isNotBlank(subobjfilter)) {
				String datasubfilter = data.getString("subobjfilter");
				JSONArray subfilters2 = JSON.parseArray(subobjfilter);

				if (StringUtils.isNotBlank(datasubfilter)) {
					JSONArray subfilters1 = JSON.parseArray(datasubfilter);

					for (Object subfilter2Obj : subfilters2) {
						JSONObject subf2 = (JSONObject) JSON.toJSON(subfilter2Obj);

						for (Object subfilter1Obj : subfilters1) {
							JSONObject subf1 = (JSONObject) JSON.toJSON(subfilter1Obj);

							if (subf1.getString("name").equals(subf2.getString("name"))) {
								// valueOf throws IllegalArgumentException when the stored type
								// text is not a ParamsTypes constant.
								ParamsTypes pt = ParamsTypes.valueOf(subf2.getString("type"));

								switch (pt) {
								case container:
									throw new Exception("对象[" + objname + "]下子对象[" + subobjname + "]过滤条件参数["
											+ subf1.getString("name") + "]取值类型不支持[container]!" + ls + subobjfilter);
								case local:
								case object:
									subf2.put("value", subf1.get("value"));
									if (ismaster && pt == ParamsTypes.object) {
										// 主表关联的对象参数在此移除
										subfilters2.remove(subfilter2Obj);
									}
									break;
								default:
								}
							}
						}
					}
				}
				data.put("subobjfilter", subfilters2);// 合并子对象参数
			}

			Integer tableid = subobj.get("tableid") == null ? null : Integer.valueOf(subobj.get("tableid").toString());
			String datasource = subobj.get("datasource") == null ? null : subobj.get("datasource").toString();

			String sql = null;
			String countsql = null;// 计算总条目数sql
			String servicevar = null;
			JSONObject servicejson = null;

			// Name of the field holding the record count, used when SQL cannot be counted
			// separately; the data source JSON can rename it.
			String totalCountNode = "totalCount";

			String tableName = subobj.get("tablen") == null ? null : subobj.get("tablen").toString();
			String slaveset = subobj.get("slaveset") == null ? null : subobj.get("slaveset").toString();// 数据集
			String segmentset = subobj.get("segmentset") == null ? null : subobj.get("segmentset").toString();// 分段集

			StringBuilder selectColumns = new StringBuilder("");
			// Starting with "1 = 1" lets each condition be appended as " and ..." without checking
			// whether it is the first.
			StringBuilder whereSql = new StringBuilder("1 = 1");
			List<Map<String, Object>> elelst = null;
			List<String> dtfldlist = new ArrayList<>();
			NativeQryObject qryobj = new NativeQryObject();
			// Set when the custom SQL contains @where; the conditions then go inside the inner
			// query instead of the outer one.
			boolean innerWhereSql = false;

			JSONObject dsjson = null;
			DataSourceTypes dstype = null;

			// Segment tables: @TABLEVAR in the segment template is swapped for the requested
			// table, e.g. "log_@TABLEVAR" with "a" gives "log_a".
			if (StringUtils.isNotBlank(request_tablename) && StringUtils.isNotBlank(segmentset)) {
				tableName = segmentset.replace("@TABLEVAR", request_tablename);// 替换表名
			}

			boolean sqlcontaindbvar = false;// sql数据中是否包含@DBVAR
			boolean sqlcontainselect = true;// SQL脚本中是否存在SELECT关键字

			if (StringUtils.isNotBlank(datasource)) {
				try {
					dsjson = JSON.parseObject(datasource);
					// dsjson is parsed before this line runs, so a malformed datasource string
					// throws the wrapped error before any key is read.
					if (dsjson.get("totalCount") != null) {
						totalCountNode = dsjson.getString("totalCount");
					}
				} catch (JSONException e) {
					throw new Exception("对象[" + objname + "]下子对象[" + subobjname + "]自定义数据源JSON格式错误：" + ls + datasource);
				}
				// A missing type means db; any other text must name a DataSourceTypes constant or
				// valueOf throws.
				dstype = dsjson.get("type") == null ? DataSourceTypes.db
						: DataSourceTypes.valueOf(dsjson.get("type").toString());

				switch (dstype) {
				// Inline data ends the call here, before the filter, date and tree steps and
				// before any after-listener runs.
				case json:
					jsonarray = dsjson.getJSONArray("data");
					result.put("data", jsonarray);
					result.put("totalCount", jsonarray.size());
					result.put("pageCount", 1);
					return result;
				case api:
					// api clears the bound table and falls through to the db handling, so it only
					// gets a table expression back if its SQL contains a SELECT.
					tableName = null;
				case db:
					sql = dsjson.getString("sql");
					countsql = dsjson.getString("countsql");
					servicejson = dsjson.getJSONObject("servicevar");// json格式的服务参数
					if (servicejson != null) {
						servicevar = servicejson.toJSONString();
					}

					if (StringUtils.isNotBlank(sql) || StringUtils.isNotBlank(servicevar)) {
						if (StringUtils.isNotBlank(sql)) {
							String lowersql = sql.toLowerCase();

							// Looks for "select" followed by a space, tab, bracket, parenthesis,
							// backtick, quote or newline; a word such as "selected" does not
							// match. Without a match the SQL is run as written, no element
							// conditions are added, and the total count is read from the first
							// returned row.
							if (lowersql.contains("select ") || lowersql.contains("select\t")
									|| lowersql.contains("select[") || lowersql.contains("select(")
									|| lowersql.contains("select`") || lowersql.contains("select'")
									|| lowersql.contains("select\"") || lowersql.contains("select\n")
									|| lowersql.contains("select\r\n")) {
							} else {
								sqlcontainselect = false;
							}
						}

						// Replacing @DBVAR in the SQL itself marks sqlcontaindbvar, which later
						// keeps the slave name from also being used as the data-source name.
						if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(request_slavename)
								&& sql.contains("@DBVAR")) {
							sqlcontaindbvar = true;
							sql = sql.replace("@DBVAR", request_slavename);// 替换数据名
							if (StringUtils.isNotBlank(countsql)) {
								countsql = countsql.replace("@DBVAR", request_slavename);
							}
						}
						if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(request_tablename)) {
							sql = sql.replace("@TABLEVAR", request_tablename);// 替换表名
							if (StringUtils.isNotBlank(countsql)) {
								countsql = countsql.replace("@TABLEVAR", request_tablename);
							}
						}
						// Request params replace the configured params as a whole; the two lists
						// are not merged.
						JSONArray ja = json.getJSONArray("params");

						ja = ja == null ? dsjson.getJSONArray("params") : ja;

						if (ja != null) {
							// Replacement below is a plain substring replace, so the order set by
							// this sort decides which of two overlapping names such as @id and
							// @idx is substituted first.
							SortUtils.sortByKeyLengthOrValue(ja, "name", true, 1);
							for (Object o : ja) {
								JSONObject oo = (JSONObject) JSON.toJSON(o);

								String paramName = oo.getString("name");
								String paramType = oo.getString("type");
								ParamsTypes pt = ParamsTypes.valueOf(paramType);

								String value = oo.getString("value");

								// A global parameter with no value uses its own name as the
								// session key.
								if (StringUtils.isBlank(value) && pt == ParamsTypes.global) {
									value = paramName;
								}

								if (StringUtils.isNotBlank(paramName)) {
									paramName = paramName.trim();
								}
								if (StringUtils.isNotBlank(paramType)) {
									paramType = paramType.trim();
								}
								if (StringUtils.isNotBlank(value)) {
									value = value.trim();
								}

								// Values of the form "x@key" or "@key" take the part after the
								// first "@" as the lookup key, e.g. "@tenantid" gives "tenantid";
								// a value without "@" is used whole.
								String[] ps = value.split("@");

								String getParamName = ps[0];
								String replaceValue = null;

								if (ps.length > 1) {
									getParamName = ps[1];
								}

								switch (pt) {
								case global:
									// A missing session attribute throws rather than leaving the
									// placeholder in the SQL.
									Object gobj = session.getAttribute(getParamName);

									if (gobj == null) {
										throw new Exception("全局变量：" + getParamName + "不存在！");
									}
									replaceValue = gobj.toString();
									break;
								case container:
								case object:
								case local:
									// Local values come from localvars; other non-global types
									// read data. A missing value becomes the literal text "null",
									// which lands in the SQL as NULL.
									if (pt == ParamsTypes.local && localvars != null) {
										if (localvars.get(getParamName) != null) {
											replaceValue = localvars.getString(getParamName);
										} else {
											replaceValue = "null";
										}
									} else if (data != null) {
										if (data.get(paramName) != null) {
											replaceValue = data.get(getParamName).toString();
										} else {
											replaceValue = "null";
										}
									}
									break;
								case constant:
									replaceValue = value;
									break;
								default:
									break;
								}

								// Blank results leave the placeholder untouched. The literal
								// "null" is written into SQL text but not into servicejson, where
								// the key keeps its earlier value.
								if (StringUtils.isNotBlank(replaceValue)) {
									if (StringUtils.isNotBlank(sql)) {
										sql = sql.replace(paramName, replaceValue);
									}
									if (StringUtils.isNotBlank(countsql)) {
										countsql = countsql.replace(paramName, replaceValue);
									}
									if (StringUtils.isNotBlank(servicevar)) {
										if (!"null".equals(replaceValue)) {
											Xml2Json.recursiveSetJsonKeyValue(servicejson, paramName, replaceValue);
										}
									}
								}
							}
						}
						if (StringUtils.isNotBlank(sql)) {
							// The @where marker is only recorded here; it is replaced with
							// whereSql once all conditions are built.
							if (sql.contains("@where")) {
								innerWhereSql = true;
							}
							// Both paging markers are replaced only when the request carries both
							// the page and the size.
							if (currentPage != null && pageSize != null) {
								sql = sql.replace("@currentPage", String.valueOf(currentPage));
								sql = sql.replace("@pageSize", String.valueOf(pageSize));
							}
							if (sqlcontainselect) {
								// Wrapping the SQL as the derived table "a" lets the outer select
								// list, WHERE and paging apply to it like a plain table.
								tableName = "(" + sql + ") a";
							}
						}
						if (StringUtils.isNotBlank(countsql)) {
							if (currentPage != null && pageSize != null) {
								countsql = countsql.replace("@currentPage", String.valueOf(currentPage));
								countsql = countsql.replace("@pageSize", String.valueOf(pageSize));
							}
						}
					}
					break;
				case sysenum:
					String enumcode = dsjson.getString("enumcode");

					jsonarray = GetEnumValues.getEnumValues(enumcode);
					result.put("data", jsonarray);
					result.put("totalCount", jsonarray.size());
					result.put("pageCount", 1);
					return result;
				}
			} else {
				// Without a datasource JSON the sub-object must be bound to a table, or no query
				// can be formed.
				if (tableid == null) {
					throw new Exception("对象[" + objname + "]下子对象[" + subobjname + "]必须绑定表或自定义数据源！");
				}
			}

			// Collects approval conditions from the search filter; the text is handed to
			// getBindApprovalObjids below.
			StringBuilder bindappsb = new StringBuilder();
			// Every filter condition ends up here as {name, type, value, op}, and is matched later
			// against element names.
			JSONArray params = new JSONArray();
			List<String> filterlist = new ArrayList<>();
			JSONObject searchfilterdata = null;// 固定参数
			List<Map<String, Object>> joinappset = null;

			if (data != null) {
				String filter = null;
				JSONArray searchfilter = null;

				filter = data.getString("searchfilter");

				if (StringUtils.isNotBlank(filter)) {
					searchfilter = JSON.parseArray(filter);

					// Each search entry becomes a constant parameter; id, keyinputid, cstsql and
					// sql are carried over so a custom SQL condition can be looked up for it
					// later.
					for (Object o : searchfilter) {
						JSONObject jo = (JSONObject) JSON.toJSON(o);

						BindApprovalItemTypes appitem = (jo.get("appitem") == null
								|| StringUtils.isBlank(jo.getString("appitem"))) ? null
										: BindApprovalItemTypes.valueOf(jo.getString("appitem"));
						String jovalue = jo.getString("value");
						JSONObject param = new JSONObject();

						param.put("name", jo.getString("name"));
						param.put("type", ParamsTypes.constant.name());
						param.put("value", jovalue);
						param.put("op", jo.getString("op"));

						if (jo.get("id") != null) {
							param.put("id", jo.get("id"));
						}
						if (jo.get("keyinputid") != null) {
							param.put("keyinputid", jo.get("keyinputid"));
						}
						if (jo.get("cstsql") != null) {
							param.put("cstsql", jo.get("cstsql"));
						}
						if (jo.get("sql") != null) {
							param.put("sql", jo.get("sql"));
						}
						params.add(param);

						// Status and result values arrive as JSON arrays; double quotes become
						// single and the brackets are dropped, e.g. ["O","R"] becomes 'O','R' and
						// gives " and c.appstatus in('O','R')".
						if (appitem != null && StringUtils.isNotBlank(jovalue)) {
							// 审批查询
							switch (appitem) {
							case appresult:
							case instancestatus:
							case stepstatus:
								jovalue = jovalue.replace("\"", "'");
								if (jovalue.startsWith("[")) {
									jovalue = jovalue.substring(1, jovalue.length());
								}
								if (jovalue.endsWith("]")) {
									jovalue = jovalue.substring(0, jovalue.length() - 1);
								}
								break;
							}
							switch (appitem) {
							case instancestatus:// 审批实例状态
								bindappsb.append(" and c.appstatus in(").append(jovalue).append(")");
								break;
							case stepstatus:// 审批步骤状态
								bindappsb.append(" and b.appstatus in(").append(jovalue).append(")");
								break;
							case appresult:// 审批结果
								bindappsb.append(" and a.appresult in(").append(jovalue).append(")");
								break;
							case appdate:// 审批时间
								// A missing op means eq; other text must name a LogicOpTypes
								// constant.
								LogicOpTypes op = jo.getString("op") == null ? LogicOpTypes.eq
										: LogicOpTypes.valueOf(jo.getString("op"));

								// The value is parsed as a date and reduced to yyyy-MM-dd; the end
								// of day is added as text below.
								jovalue = df.format(jo.getDate("value"));

								// Every op other than gt, gte, lt and lte, including eq, selects
								// the whole day from D to D 23:59:59; lt and lte also compare
								// against the end of day.
								switch (op) {
								default:
									bindappsb.append(" and a.appdate>='").append(jovalue).append("' and a.appdate<='")
											.append(jovalue).append(" 23:59:59'");
									break;
								case gt:
									bindappsb.append(" and a.appdate>'").append(jovalue).append("'");
									break;
								case gte:
									bindappsb.append(" and a.appdate>='").append(jovalue).append("'");
									break;
								case lt:
									bindappsb.append(" and a.appdate<'").append(jovalue).append(" 23:59:59'");
									break;
								case lte:
									bindappsb.append(" and a.appdate<='").append(jovalue).append(" 23:59:59'");
									break;
								}
								break;
							default:
								break;
							}
						}
					}
				}

				Integer containerid = data.getInteger("containerid");

				if (containerid != null) {
					// For a master sub-object inside a container, rows are limited to the record
					// ids returned by the approval lookup, which uses the tenantid and userincid
					// session attributes.
					if (ismaster && StringUtils.isNotBlank(modelkey)) {
						// 取出绑定审批的可用记录ID（与表用主键字段名关联）
						joinappset = nativeSQLService.getBindApprovalObjids(session, json,
								session.getAttribute("tenantid").toString(), request_prodid,
								session.getAttribute("userincid").toString(), containerid, objid, objname,
								bindappsb.toString());

						if (joinappset != null) {
							StringBuilder tmpsb = new StringBuilder();

							if (joinappset.size() > 0) {
								for (Map<String, Object> p : joinappset) {
									if (tmpsb.length() == 0) {
										tmpsb.append(p.get("objid").toString());
									} else {
										tmpsb.append(",").append(p.get("objid").toString());
									}
								}
							}

							JSONObject param = new JSONObject();

							param.put("name", modelkey);
							param.put("type", ParamsTypes.constant.name());

							// With ids the condition is "modelkey in (1,2,3)"; with an empty list
							// it falls back to modelkey = -1. A null joinappset adds no condition.
							if (tmpsb.length() > 0) {
								param.put("value", tmpsb.toString());
								param.put("op", LogicOpTypes.in.name());
							} else {
								param.put("value", -1);
								param.put("op", LogicOpTypes.eq.name());
							}

							params.add(param);
						}
					}
				}

				filter = null;

				// Layout filter SQL comes from the container's stored filter when haslayoutsql is
				// present, otherwise from data.layoutfiltersql.
				if (data.get("haslayoutsql") != null) {
					if (containerid != null) {
						String filtersql = nativeSQLService.getLayOutFilterSql(containerid);

						if (StringUtils.isNotBlank(filtersql)) {
							JSONObject sqljson = JSON.parseObject(filtersql);

							filter = sqljson.getString("sql");
						}
					}
				}

				if (StringUtils.isBlank(filter)) {
					filter = data.getString("layoutfiltersql");
				}

				if (StringUtils.isNotBlank(filter)) {
					filter = filter.trim();

					String layoutfiltersqlparams = data.getString("layoutfiltersqlparams");

					if (StringUtils.isNotBlank(layoutfiltersqlparams)) {
						JSONArray ja = null;

						try {
							ja = JSON.parseArray(layoutfiltersqlparams);
						} catch (JSONException e) {
							throw new Exception("自定义过滤SQL格式错误(params参数数组)：" + ls + layoutfiltersqlparams);
						}
						// Same ordering rule as for the data source params: names are substituted
						// one at a time by plain string replace.
						SortUtils.sortByKeyLengthOrValue(ja, "name", true, 1);

						for (Object o : ja) {
							JSONObject param = (JSONObject) JSON.toJSON(o);

							String paramName = param.getString("name");
							String paramType = param.getString("type");
							ParamsTypes pt = null;

							if (StringUtils.isNotBlank(paramType)) {
								paramType = paramType.trim();
								pt = ParamsTypes.valueOf(paramType);
							}

							String value = param.getString("value");

							if (StringUtils.isBlank(value) && pt == ParamsTypes.global) {
								value = paramName;
							}

							if (StringUtils.isNotBlank(paramName)) {
								paramName = paramName.trim();
							}
							if (StringUtils.isNotBlank(value)) {
								value = value.trim();
							}

							String[] ps = value.split("@");

							String getParamName = ps[0];
							String replaceValue = null;

							if (ps.length > 1) {
								getParamName = ps[1];
							}

							switch (pt) {
							case constant:
								replaceValue = value;
								break;
							// When the session has no attribute, the key from oldvalue is tried
							// next and, failing that, the key text itself becomes the value, so
							// gobj is never null after this block.
							case global:
								Object gobj = session.getAttribute(getParamName);

								if (gobj == null) {
									String oldvalue = param.get("oldvalue") == null ? null
											: param.getString("oldvalue");

									if (StringUtils.isNotBlank(oldvalue)) {
										ps = oldvalue.split("@");

										if (ps.length > 1) {
											getParamName = ps[1];
										}
										gobj = session.getAttribute(getParamName);
									}
									if (gobj == null) {
										gobj = getParamName;
									}
								}
								if (gobj == null) {
									throw new Exception("自定义过滤SQL格式错误(全局变量：" + getParamName + "不存在)：" + ls + layoutfiltersqlparams);
								}
								replaceValue = gobj.toString();
								break;
							// Container and object values come from the search filter entry with
							// the same name; when several match, the last one wins.
							case container:
							case object:
								if (searchfilter != null) {
									for (Object so : searchfilter) {
										JSONObject jo = (JSONObject) JSON.toJSON(so);

										if (jo.getString("name").equals(getParamName)) {
											replaceValue = jo.getString("value");
										}
									}
								}
								break;
							// A local name missing from localvars keeps its configured value; with
							// no localvars at all the text "null" is used.
							case local:
								if (localvars != null) {
									if (localvars.get(getParamName) != null) {
										replaceValue = localvars.getString(getParamName);
									} else {
										replaceValue = value;
									}
								} else {
									replaceValue = "null";
								}
								break;
							default:
								throw new Exception("自定义过滤SQL格式错误(params参数类型只能为global、constant、local)：" + ls
										+ layoutfiltersqlparams);
							}

							if (StringUtils.isNotBlank(replaceValue)) {
								filter = filter.replace(paramName, replaceValue);
							}
						}
					}

					// Adds " and " unless the filter already starts with "and", e.g. "status=1"
					// becomes "1 = 1 and  status=1" and "and status=1" is appended as is.
					if (!filter.toLowerCase().trim().startsWith("and")) {
						whereSql.append(" and ");
					}
					whereSql.append(" ").append(filter);
				}

				filter = null;

				// Sub-object, window, layout and other filters are queued in this order and all
				// become params in the loop below.
				filter = data.getString("subobjfilter");

				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}

				filter = null;

				filter = data.getString("windowfilter");

				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}

				filter = null;

				filter = data.getString("layoutfilter");

				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}

				filter = null;

				filter = data.getString("otherfilter");

				if (StringUtils.isNotBlank(filter)) {
					filterlist.add(filter);
				}

				filter = null;

				// Fixed values keyed by name; each key later replaces "@key" in the table
				// expression, the SQL or the service payload.
				filter = data.getString("searchfilterdata"); // 固定参数

				if (StringUtils.isNotBlank(filter)) {
					searchfilterdata = JSON.parseObject(filter);
				}
			}

			if (filterlist.size() > 0) {
				for (String ft : filterlist) {
					JSONArray ja = JSON.parseArray(ft);

					for (Object o : ja) {
						JSONObject param = (JSONObject) JSON.toJSON(o);
						ParamsTypes pt = ParamsTypes.valueOf(param.getString("type"));
						String op = param.getString("op");

						if (op == null) {
							op = LogicOpTypes.eq.name();
						}

						String jovalue = param.getString("value");

						// Only global entries are resolved here, with the same session, oldvalue
						// and literal-name fallback as above; the other types keep their value.
						switch (pt) {
						case global:
							String[] ps = jovalue.split("@");

							String getParamName = ps[0];

							if (ps.length > 1) {
								getParamName = ps[1];
							}
							Object gobj = session.getAttribute(getParamName);

							if (gobj == null) {
								String oldvalue = param.get("oldvalue") == null ? null : param.getString("oldvalue");

								if (StringUtils.isNotBlank(oldvalue)) {
									ps = oldvalue.split("@");

									if (ps.length > 1) {
										getParamName = ps[1];
									}
									gobj = session.getAttribute(getParamName);
								}
								if (gobj == null) {
									gobj = getParamName;
								}
							}

							param.put("value", gobj);
							break;
						case container:
						case object:
							break;
						case local:
							break;
						case constant:
							break;
						}
						params.add(param);
					}
				}
				// Re-sorts the combined params once all filters are added, for the same
				// substring-replace reason as above.
				SortUtils.sortByKeyLengthOrValue(params, "name", true, 1);
			}

			// With a SELECT the query is assembled from the sub-object's elements; otherwise only
			// @name placeholders are filled in the raw SQL.
			if (sqlcontainselect) {
				elelst = nativeSQLService.getSubObjectElement(subobjid, tableid);

				// Counts the columns output so far; the comma goes before every column after the
				// first.
				int n = 0;

				for (Map<String, Object> e : elelst) {
					String elementname = e.get("elementname") == null ? null : e.get("elementname").toString();
					String fieldname = e.get("fieldname") == null ? null : e.get("fieldname").toString();
					// Elements output by default; an element with output2ds false can still filter
					// but is not selected.
					boolean output2ds = e.get("output2ds") == null ? true
							: Boolean.valueOf(e.get("output2ds").toString());
					SortTypes defaultsort = e.get("defaultsort") == null ? null
							: SortTypes.valueOf(e.get("defaultsort").toString());

					String tabalias = "";

					// Table aliases are used only for an inner @where, where conditions run
					// against the inner query's tables, e.g. alias "t" and field "name" give
					// "t.name".
					if (innerWhereSql) {
						tabalias = e.get("tabalias") == null ? "" : e.get("tabalias").toString() + ".";
					}

					// 先用元素名匹配字段，优先级最高
					if (StringUtils.isNotBlank(sql) && fieldname == null) {
						if (sql.contains(elementname)) {
							fieldname = elementname;
						}
					}

					// Without a bound table the element name is the column name.
					if (tableid == null) {
						if (fieldname == null) {
							fieldname = elementname;
						}
					}

					/*
					 * 字段名为null的元素直接跳过
					 */
					if (fieldname == null) {
						continue;
					}
					if (output2ds) {
						++n;
						if (n > 1) {
							selectColumns.append(",");
						}

						String sortFieldName = "";

						// Over custom SQL the derived table already exposes element names; over a
						// bound table the field is aliased, e.g. "cust_name as name".
						if (StringUtils.isNotBlank(sql)) {
							selectColumns.append(elementname);
							sortFieldName = elementname;
						} else {
							selectColumns.append(fieldname);
							sortFieldName = fieldname;
							if (!fieldname.equals(elementname)) {
								selectColumns.append(" as ").append(elementname);
							}
						}
						// Default sorts build a list in element order, each entry being the column
						// followed by the SortTypes name; it goes to Page.setOrderBy in the paging
						// branches.
						if (defaultsort != null) {
							if (StringUtils.isBlank(sortSql)) {
								sortSql = sortFieldName + " " + defaultsort.name();
							} else {
								sortSql = sortSql + "," + sortFieldName + " " + defaultsort.name();
							}
						}
					}

					// Missing types default to VARCHAR; text, time and datetime values are quoted,
					// numeric ones are not, and datetime element names are kept for output
					// formatting.
					DataTypes fieldtype = e.get("fieldtype") == null ? DataTypes.VARCHAR
							: DataTypes.valueOf(e.get("fieldtype").toString());
					String quo = "";

					switch (fieldtype) {
					case BIGINT:
					case BIT:
					case NUMERIC:
					case INT:
						break;
					case DATETIME:
						quo = "'";
						dtfldlist.add(elementname);
						break;
					case TEXT:
					case TIME:
					case VARCHAR:
						quo = "'";
						break;
					}

					// Only params named exactly like this element produce a condition; the others
					// are used later to fill @name placeholders.
					for (Object o : params) {
						JSONObject param = (JSONObject) JSON.toJSON(o);

						String joname = param.getString("name");

						// 只处理与元素名匹配的参数
						if (!elementname.equals(joname)) {
							continue;
						}

						LogicOpTypes op = param.getString("op") == null ? LogicOpTypes.eq
								: LogicOpTypes.valueOf(param.getString("op"));
						String jovalue = param.getString("value");
						String startvalue = param.getString("startvalue");
						String endvalue = param.getString("endvalue");

						boolean iscstsql = param.get("cstsql") == null ? false : param.getBoolean("cstsql");
						String cstsql = null;

						// When both ids are present the key-input filter SQL wins because it is
						// fetched second; a param's own sql is the fallback.
						if (iscstsql) {
							Integer elementid = param.get("id") == null ? null : param.getIntValue("id");
							Integer keyinputid = param.get("keyinputid") == null ? null : param.getIntValue("keyinputid");

							if (elementid != null) {
								cstsql = nativeSQLService.getElementSearchSql(elementid);
							}
							if (keyinputid != null) {
								cstsql = nativeSQLService.getKeyInputFilterSql(keyinputid);
							}
						}
						if (StringUtils.isBlank(cstsql)) {
							cstsql = param.getString("sql");
						}

						if (StringUtils.isNotBlank(jovalue)) {
							jovalue = jovalue.trim();
						}
						if (StringUtils.isNotBlank(startvalue)) {
							startvalue = startvalue.trim();
						}
						if (StringUtils.isNotBlank(endvalue)) {
							endvalue = endvalue.trim();
						}

						// Any custom SQL forces the cst operator, overriding the requested op.
						if (StringUtils.isNotBlank(cstsql)) {
							op = LogicOpTypes.cst;
						}

						if (fieldtype == DataTypes.DATETIME) {
							if (StringUtils.isNotBlank(jovalue)) {
								// The date is parsed again from the param; lt and lte get the end
								// of the day so that day is included, and an end value always gets
								// it so between covers its last day.
								jovalue = df.format(param.getDate("value"));

								// 小于或小于等于时取当天结束时间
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

						// A bracketed JSON array becomes single-quoted items; any other list text
						// goes through parseListString with this field's quote.
						if (op == LogicOpTypes.in || op == LogicOpTypes.nin) {
							if (jovalue.startsWith("[") && jovalue.endsWith("]")) {
								jovalue = jovalue.replace("\"", "'");
							} else {
								jovalue = StringUtils.parseListString(quo, jovalue);
							}

							startvalue = StringUtils.parseListString(quo, startvalue);
							endvalue = StringUtils.parseListString(quo, endvalue);
						}

						jovalue = StringUtils.removeQuo(jovalue);
						startvalue = StringUtils.removeQuo(startvalue);
						endvalue = StringUtils.removeQuo(endvalue);
						if (op != LogicOpTypes.in && op != LogicOpTypes.nin) {
							jovalue = StringUtils.escapeStr(jovalue);
							startvalue = StringUtils.escapeStr(startvalue);
							endvalue = StringUtils.escapeStr(endvalue);
						}
						// For BIT fields, "true" in any case or "1" become 1 and any other
						// non-blank text becomes 0, e.g. "yes" gives 0.
						if (fieldtype == DataTypes.BIT) {
							if (StringUtils.isNotBlank(jovalue)) {
								if (!"true".equals(jovalue.toLowerCase()) && !"1".equals(jovalue)) {
									jovalue = "0";
								} else {
									jovalue = "1";
								}
							}
							if (StringUtils.isNotBlank(startvalue)) {
								if (!"true".equals(startvalue.toLowerCase()) && !"1".equals(startvalue)) {
									startvalue = "0";
								} else {
									startvalue = "1";
								}
							}
							if (StringUtils.isNotBlank(endvalue)) {
								if (!"true".equals(endvalue.toLowerCase()) && !"1".equals(endvalue)) {
									endvalue = "0";
								} else {
									endvalue = "1";
								}
							}
						}

						switch (op) {
						case eq:
							// A datetime equality covers the whole day: ">= 'D' and <= 'D
							// 23:59:59'". A blank value for eq appends "field =null"; the other
							// operators add nothing when blank.
							if (StringUtils.isNotBlank(jovalue)) {
								if (fieldtype == DataTypes.DATETIME) {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append(">=")
											.append(quo).append(jovalue).append(quo).append(" and ").append(tabalias)
											.append(fieldname).append(" ").append("<=").append(quo).append(jovalue)
											.append(" 23:59:59").append(quo);
								} else {
									whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("=")
											.append(quo).append(jovalue).append(quo);
								}
							} else {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("=null");
							}
							break;
						case neq:
							if (StringUtils.isNotBlank(jovalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("<>")
										.append(quo).append(jovalue).append(quo);
							}
							break;
						case lt:
							if (StringUtils.isNotBlank(jovalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("<")
										.append(quo).append(jovalue).append(quo);
							}
							break;
						case lte:
							if (StringUtils.isNotBlank(jovalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append("<=")
										.append(quo).append(jovalue).append(quo);
							}
							break;
						case gt:
							if (StringUtils.isNotBlank(jovalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append(">")
										.append(quo).append(jovalue).append(quo);
							}
							break;
						case gte:
							if (StringUtils.isNotBlank(jovalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname).append(" ").append(">=")
										.append(quo).append(jovalue).append(quo);
							}
							break;
						// lk matches anywhere in the text, blk at the start and elk at the end.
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
						case isn:
							if (StringUtils.isNotBlank(jovalue)) {
								// Applied only when the value is true or 1; for quoted types an
								// empty string also counts as null.
								if ("true".equals(jovalue.toLowerCase()) || "1".equals(jovalue.toLowerCase())) {
									whereSql.append(" and (").append(tabalias).append(fieldname).append(" ")
											.append("is null");
									if (StringUtils.isNotBlank(quo)) {
										whereSql.append(" or ").append(tabalias).append(fieldname).append(" = ''");
									}
									whereSql.append(")");
								}
							}
							break;
						case nisn:
							if (StringUtils.isNotBlank(jovalue)) {
								if ("true".equals(jovalue.toLowerCase()) || "1".equals(jovalue.toLowerCase())) {
									whereSql.append(" and not ").append(tabalias).append(fieldname).append(" ")
											.append("is null");
									if (StringUtils.isNotBlank(quo)) {
										whereSql.append(" and ").append(tabalias).append(fieldname).append(" ")
												.append("<>''");
									}
								}
							}
							break;
						case bw:
						case nbw:
							// Both bounds are required; with either missing no condition is added.
							if (StringUtils.isNotBlank(startvalue) && StringUtils.isNotBlank(endvalue)) {
								whereSql.append(" and ").append(tabalias).append(fieldname);

								if (op == LogicOpTypes.nbw) {
									whereSql.append(" not ");
								}
								whereSql.append(" between ").append(quo).append(startvalue).append(quo).append(" and ")
										.append(quo).append(endvalue).append(quo);
							}
							break;
						case in:
						case nin:
							if (StringUtils.isNotBlank(jovalue)) {
								String thisquo = quo;

								jovalue = jovalue.replace("\"", "'");

								// A bracketed list keeps its own item quotes, so the outer quote
								// is dropped, e.g. ["a","b"] gives " in ('a','b')".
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
								whereSql.append(" in (").append(thisquo).append(jovalue).append(thisquo).append(")");
							}
							break;
						case cst:
							// Each "?" in the custom SQL becomes the value; SQL already starting
							// with "and" is appended as is, otherwise it is wrapped, e.g. "k=?"
							// with 5 gives " and (k=5)".
							if (StringUtils.isNotBlank(jovalue) && StringUtils.isNotBlank(cstsql)) {
								cstsql = cstsql.trim();

								if (cstsql.startsWith("and")) {
									whereSql.append(" ").append(cstsql.replace("?", jovalue));
								} else {
									whereSql.append(" and (").append(cstsql.replace("?", jovalue)).append(")");
								}
							}
							break;
						}
					}
				}

				if (StringUtils.isNotBlank(countsql)) {
					// 根据@where替换为@temp，然后用@temp替换为where子句
					if (countsql.contains("@where")) {
						countsql = countsql.replace("@where", "@temp");// 外部查询条件暂时保存

						if (!countsql.toLowerCase().contains("where ")) {
							countsql = countsql + " where ";
						} else {
							countsql = countsql + " and ";
						}
						countsql = countsql.replace("@temp", whereSql.toString());
					}
				}
				// Moves the conditions into the inner query: the marker is renamed, " and " or "
				// where " is chosen by whether the inner SQL already has a WHERE, then whereSql is
				// emptied so the outer query carries no conditions. Example: "select * from t
				// where k=1 @where" gets " and 1 = 1 and x=2" in place of the marker.
				if (innerWhereSql) {
					// 根据@where替换为@temp，然后用@temp替换为where子句
					tableName = tableName.replace("@where", "@temp");// 外部查询条件暂时保存

					String lowersql = tableName.toLowerCase();

					if (lowersql.contains("where ") || lowersql.contains("where\n") || lowersql.contains("where\r\n")) {
						whereSql.insert(0, " and ");
					} else {
						whereSql.insert(0, " where ");
					}

					tableName = tableName.replace("@temp", whereSql.toString());// 替换@temp为内部查询条件
					result.put("wheresql", whereSql.toString());
					whereSql.delete(0, whereSql.length());
				} else {
					result.put("wheresql", "where " + whereSql.toString());
				}
				if (selectColumns.length() == 0) {
					selectColumns.append("*");
				}

				// Params and fixed values also fill "@name" placeholders in the table expression,
				// e.g. param status = 1 replaces "@status"; names without "@" get it added.
				if (StringUtils.isNotBlank(tableName)) {
					for (Object o : params) {
						JSONObject param = (JSONObject) JSON.toJSON(o);

						String name = param.getString("name");

						if (StringUtils.isNotBlank(name)) {
							String joname = name.trim();

							String jovalue = param.getString("value");

							if (!joname.startsWith("@")) {
								joname = "@" + joname;
							}
							if (StringUtils.isNotBlank(jovalue)) {
								tableName = tableName.replace(joname, jovalue);
							}
						}
					}
					if (searchfilterdata != null) {
						for (Entry<String, Object> e : searchfilterdata.entrySet()) {
							if (e.getValue() != null) {
								tableName = tableName.replace("@" + e.getKey(), e.getValue().toString());
							}
						}
					}
				}
				// The order-by is not stored on qryobj; the paging branches pass sortSql to
				// Page.setOrderBy instead.
				qryobj.setTableName(tableName);
				qryobj.setSelectColumns(selectColumns.toString());
				qryobj.setWhereSql(whereSql.toString());
			} else {
				// SQL without a SELECT only has @name placeholders filled from params and fixed
				// values; element conditions are not applied.
				for (Object o : params) {
					JSONObject param = (JSONObject) JSON.toJSON(o);

					String name = param.getString("name");

					if (StringUtils.isNotBlank(name)) {
						String joname = name.trim();

						String jovalue = param.getString("value");

						if (!joname.startsWith("@")) {
							joname = "@" + joname;
						}
						if (StringUtils.isNotBlank(jovalue)) {
							sql = sql.replace(joname, jovalue);
						}
					}
				}
				if (searchfilterdata != null) {
					for (Entry<String, Object> e : searchfilterdata.entrySet()) {
						if (e.getValue() != null) {
							sql = sql.replace("@" + e.getKey(), e.getValue().toString());
						}
					}
				}
				qryobj.setSql(sql);
			}

			List<Map<String, Object>> datalist = null;
			Integer tenantid = json.getInteger("tenantid");
			Integer request_windowid = json.getInteger("request_windowid");

			String request_dsname = json.getString("request_dsname");

			// The slave name sets the data source unless the SQL already embedded it through
			// @DBVAR: through the slaveset template when one exists, else directly unless
			// istransinds is set.
			if (StringUtils.isNotBlank(request_slavename) && !sqlcontaindbvar) {// 如果SQL包含@DBVAR字符串则直接由服务端进行替换
				if (StringUtils.isNotBlank(slaveset)) {// 多数据源时，使用系统设定的变量替换设定的数据集
					request_dsname = slaveset.replace("@DBVAR", request_slavename);
				} else {
					if (!istransinds) {
						request_dsname = request_slavename;
					}
				}
			}

			// Falls back to the window's data source; only the api route may run without one.
			if (StringUtils.isBlank(request_dsname)) {
				request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
			}

			if (StringUtils.isBlank(request_dsname) && dstype != DataSourceTypes.api) {
				throw new Exception("当前窗口未指定数据源！");
			}
			result.put("request_dsname", request_dsname);
			if (dsjson != null && dstype == DataSourceTypes.api) {
				// api方式获取数据
				StringBuilder sb = new StringBuilder();

				long start = System.currentTimeMillis();
				JSONObject submitjson = new JSONObject();
				String srctemplateid = null;
				String serviceid = null;
				String datanode = "data";

				// The template id falls back to "51" when the key is absent; a present but blank
				// key, or a missing serviceid, throws below.
				srctemplateid = dsjson.get("templateid") == null ? "51" : dsjson.getString("templateid");
				serviceid = dsjson.getString("serviceid");

				if (StringUtils.isBlank(srctemplateid) || StringUtils.isBlank(serviceid)) {
					throw new Exception("api方式必须指定报文模板编号及服务编号！");
				}
				// The data-source record maps the logical name to its dbname and, when SQL is
				// sent, can redirect to its own query service.
				if (StringUtils.isNotBlank(request_dsname)) {
					Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_prodid, request_dsname);

					if (dsmp != null) {
						if (dsmp.get("dbname") != null) {
							request_dsname = dsmp.get("dbname").toString();

							if (onlygetsql) {
								result.put("real_request_dsname", request_dsname);
							}
						}
						if (StringUtils.isNotBlank(sql) && dsmp.get("queryserviceid") != null) {
							serviceid = dsmp.get("queryserviceid").toString();
						}
					}
				}

				// Service record for the gateway call; its requestmethod must name a RequestMethod
				// constant.
				Map<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));

				RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());

				// 设置请求头参数及URL参数
				nativeSQLService.setRequestHeadersAndParams(service, submitjson, null, session, serviceid);

				// Without a database type no dialect is known, so the SQL is sent unpaged.
				DbTypes dbtype = (service.get("dbtype") == null || StringUtils.isBlank(service.get("dbtype").toString()))
						? null
						: DbTypes.valueOf(service.get("dbtype").toString());

				boolean counterok = true;
				JSONArray ja = null;
				int reccnt = 0;

				submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));
				submitjson.put("object", objname);
				submitjson.put("subobject", subobjname);

				// A table expression lets the service run a generated select, counted by the
				// configured countsql or by count(*) over the same table.
				if (StringUtils.isNotBlank(tableName)) {
					StringBuilder apisql = new StringBuilder();
					StringBuilder countSql = new StringBuilder();

					apisql.append("select ").append(selectColumns.toString()).append(" from ").append(tableName);

					if (StringUtils.isNotBlank(countsql)) {
						countSql.append(countsql);
					} else {
						countSql.append("select count(*) as cnt from ").append(tableName);
					}

					// After an inner @where, whereSql is empty and nothing is appended here.
					if (whereSql.length() > 0) {
						if (!whereSql.toString().toLowerCase().contains("where ")) {
							whereSql.insert(0, " where ");
						}

						if (StringUtils.isBlank(countsql)) {
							countSql.append(whereSql.toString());
						}
						apisql.append(whereSql.toString());
					}

					if (onlygetsql) {
						submitjson.put("sql", apisql.toString());
					} else {
						// Paging takes two gateway calls: first the count SQL, whose reply's first
						// row gives the total, then the paged SQL built by the dialect from that
						// total.
						if (currentPage != null && pageSize != null && pageSize != -1 && dbtype != null) {
							String pageSql = apisql.toString();
							Dialect dialect = createDialect(dbtype);
							Page<Object> page = new Page<>(currentPage, pageSize);

							if (StringUtils.isNotBlank(sortSql)) {
								page.setOrderBy(sortSql);
							}

							submitjson.put("sql", countSql.toString());

							start = System.currentTimeMillis();

							Map<String, Object> cntResult = JSON.parseObject(
									invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null, submitjson));

							long end = System.currentTimeMillis();

							sb.append(ls).append("execute count sql cost time:").append((end - start));

							// A reply without a result key counts as success.
							if (cntResult.get("result") == null || Boolean.valueOf(cntResult.get("result").toString())) {
								ja = cntResult.get("data") == null ? null : (JSONArray) cntResult.get("data");

								if (ja != null && ja.size() > 0) {
									// 注意第一条记录应为第一个字段为条目数
									Map<String, Object> mp = (Map<String, Object>) ja.get(0);
									String cnt = null;

									// Takes the value of the first entry iterated in that first
									// row as the count.
									for (Entry<String, Object> e : mp.entrySet()) {
										cnt = e.getValue().toString();
										break;
									}
									if (cnt != null) {
										reccnt = Integer.valueOf(cnt);

										page.setCount(reccnt);

										pageSql = SQLHelper.generatePageSql(pageSql, page, dialect);

										submitjson.put("sql", pageSql);
									} else {
										counterok = false;
									}
								} else {
									counterok = false;
								}
								submitjson.get("sql");

								// Without a count, result is marked failed and the query is not
								// sent, because counterok stays false.
								if (!counterok) {
									result.put("result", false);
									result.put("message", "未获取到分页信息！" + ls + countSql.toString());
								}
							} else {
								result.put("result", false);
								if (cntResult.get("message") != null) {
									result.put("message", cntResult.get("message").toString());
								} else {
									result.put("message", "未获取到分页信息！" + ls + countSql.toString());
								}
								counterok = false;
							}
						} else {
							submitjson.put("sql", apisql.toString());
						}
					}
				} else {
					if (StringUtils.isNotBlank(sql)) {
						submitjson.put("sql", sql);
					}
				}
				// In SQL-only mode the built SQL and tenant id are returned and no gateway call is
				// made.
				if (onlygetsql) {
					if (submitjson.get("sql") != null) {
						result.put("sql", submitjson.getString("sql"));
						result.put("tenantid", tenantid);
					}
				} else {
					if (counterok) {
						// Without SQL a custom payload is sent: the template id is cleared, @name
						// values and fixed values go into servicejson, and top-level @currentPage
						// and @pageSize values become numbers. For GET the pairs also fill
						// urlparams, e.g. {page:"@currentPage", size:"@pageSize"} with page 2 and
						// size 20 gives "?page=2&size=20", in map iteration order.
						if (submitjson.get("sql") == null) {
							// 清空报文模板编号，使用自定义报文
							srctemplateid = null;
							if (StringUtils.isNotBlank(servicevar)) {
								for (Object o : params) {
									JSONObject param = (JSONObject) JSON.toJSON(o);

									String name = param.getString("name");

									if (StringUtils.isNotBlank(name)) {
										String joname = "@" + name;

										String jovalue = param.getString("value");

										if (StringUtils.isNotBlank(jovalue)) {
											Xml2Json.recursiveSetJsonKeyValue(servicejson, joname, jovalue);
										}
									}
								}
								if (currentPage != null && pageSize != null) {
									for (Entry<String, Object> e : servicejson.entrySet()) {
										Object value = e.getValue();

										if (value != null) {
											if ("@currentPage".equals(value.toString())) {
												servicejson.put(e.getKey(), currentPage);
											}
											if ("@pageSize".equals(value.toString())) {
												servicejson.put(e.getKey(), pageSize);
											}
										}
									}
								}
								if (searchfilterdata != null) {
									for (Entry<String, Object> e : searchfilterdata.entrySet()) {
										Xml2Json.recursiveSetJsonKeyValue(servicejson, "@" + e.getKey(), e.getValue());
									}
								}
								for (Map<String, Object> e : elelst) {
									String elementname = e.get("elementname") == null ? null
											: e.get("elementname").toString();
									if (StringUtils.isNotBlank(elementname)) {
										Xml2Json.recursiveSetJsonKeyValue(servicejson, "@" + elementname, null);
									}
								}
								// 更新URL参数集合
								if (reqmethod == RequestMethod.GET) {
									String urlparams = submitjson.getString("urlparams");

									if (StringUtils.isNotBlank(urlparams)) {
										for (Entry<String, Object> e : servicejson.entrySet()) {
											urlparams = urlparams.replace("@" + e.getKey(), e.getValue().toString());
										}
									} else {
										for (Entry<String, Object> e : servicejson.entrySet()) {
											if (StringUtils.isBlank(urlparams)) {
												urlparams = "?" + e.getKey() + "=" + e.getValue().toString();
											} else {
												urlparams += "&" + e.getKey() + "=" + e.getValue().toString();
											}
										}
									}
									submitjson.put("urlparams", urlparams);
								}
								submitjson.putAll(servicejson);
							}
						}

						start = System.currentTimeMillis();

						String gateWayResult = invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null,
								submitjson);

						// The debug entry is the SQL text followed by the timing lines gathered in
						// sb.
						if (submitjson.get("sql") != null) {
							sb.insert(0, submitjson.getString("sql"));

							long end = System.currentTimeMillis();

							sb.append(ls).append("execute query sql cost time:").append((end - start));

							debug(session, json, sb.toString());
						}

						// result now points to the parsed reply, so keys put earlier such as
						// request_dsname and wheresql are not in the map returned.
						result = JSON.parseObject(gateWayResult);
					}
					if (result.get("result") == null || Boolean.valueOf(result.get("result").toString())) {
						// A single object under data is wrapped into a one-element array so later
						// steps can treat data as rows.
						Object retdata = result.get(datanode);

						if (retdata != null) {
							if (retdata instanceof JSONArray || retdata instanceof List) {
								JSONObject rjobj = (JSONObject) JSON.toJSON(result);

								ja = rjobj.getJSONArray(datanode);
							} else if (retdata instanceof JSONObject) {
								ja = new JSONArray();
								ja.add(retdata);
								result.put("data", ja);
							}
						}
						// For a non-zero device type, datetime fields are rewritten as text:
						// Timestamps with milliseconds, and ISO strings containing "T" reduced to
						// the date.
						if (devicetype != null && devicetype != 0) {
							if (dtfldlist.size() > 0) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

								if (ja != null && ja.size() > 0) {
									for (Object jo : ja) {
										JSONObject mp = (JSONObject) JSON.toJSON(jo);

										for (String s : dtfldlist) {
											Object fieldValue = mp.get(s);

											if (fieldValue != null) {
												if (fieldValue instanceof Timestamp) {
													mp.put(s, sdf.format((Timestamp) fieldValue));
												} else if (fieldValue instanceof String) {
													if (fieldValue.toString().contains("T")) {
														sdf = new SimpleDateFormat("yyyy-MM-dd");
														SimpleDateFormat tsdf = new SimpleDateFormat(
																"yyyy-MM-dd'T'HH:mm:ss");

														mp.put(s, sdf.format(tsdf.parse(fieldValue.toString())));
													}
												}
											}
										}
									}
								}
							}
						}

						// Longs whose text exceeds 18 characters are replaced by their string
						// form, e.g. 1234567890123456789 becomes "1234567890123456789".
						if (ja != null && ja.size() > 0) {
							for (Object jo : ja) {
								JSONObject mp = (JSONObject) JSON.toJSON(jo);

								for (Entry<String, Object> entry : mp.entrySet()) {
									Object v = entry.getValue();

									if (v != null) {
										if (v instanceof Long) {
											String s = v.toString();

											if (s.length() > 18) {
												mp.put(entry.getKey(), s);
											}
										}
									}
								}
							}
						}

						// A payload call reads the total from the reply's own count node;
						// non-SELECT SQL reads it from the first row's count field.
						if (submitjson.get("sql") == null) {
							// 如果未构造SQL则找出总条数字段并更新返回结果中相应值
							if (result.get(totalCountNode) != null) {
								reccnt = Integer.valueOf(result.get(totalCountNode).toString());
							}
						} else {
							// 如果SQL脚本中不包含SELECT则从服务结果集出的第一条记录中找出totalcount字段值
							if (!sqlcontainselect) {
								if (ja != null && ja.size() > 0) {
									JSONObject mp = ja.getJSONObject(0);
									if (mp.get(totalCountNode) != null) {
										reccnt = Integer.valueOf(mp.get(totalCountNode).toString());
									}
								}
							}
						}

						// pageCount is the ceiling of total over size, at least 1: 45 rows of 20
						// give 2 remainder 5, so 3 pages; 40 give 2. A total of 0 puts neither
						// key.
						if (currentPage != null && pageSize != null && reccnt > 0) {
							int last = 0;

							if (pageSize == -1) {
								last = 1;
							} else {
								last = reccnt / pageSize;

								if (reccnt % pageSize != 0 || last == 0) {
									last += 1;
								}
							}

							result.put("totalCount", reccnt);
							result.put("pageCount", last);
						}
					} else {
						// Failure replaces data with a single row carrying result false, the
						// message and loginstatus 1.
						String errmsg = result.get("message") == null ? "查询失败！" : result.get("message").toString();

						ja = new JSONArray();

						JSONObject jo = new JSONObject();

						jo.put("result", false);
						jo.put("message", errmsg);
						jo.put("loginstatus", 1);

						ja.add(jo);

						result.put("data", ja);
					}
				}
			} else {
				// sb holds the SQL text used for paging, logging and error messages; the queries
				// run from qryobj, pageSql or this text depending on the branch.
				StringBuilder sb = new StringBuilder();

				if (StringUtils.isNotBlank(qryobj.getSql())) {
					sb.append(qryobj.getSql());
				} else {
					sb.append("select ").append(qryobj.getSelectColumns()).append(" from ")
							.append(qryobj.getTableName());
					if (StringUtils.isNotBlank(qryobj.getWhereSql())) {
						sb.append(" where ").append(qryobj.getWhereSql());
					}
					if (StringUtils.isNotBlank(qryobj.getSortSql())) {
						sb.append(" order by ").append(qryobj.getSortSql());
					}
				}

				// The tenant id passes through choiceIsSysDs with the data-source name before the
				// connection is chosen and before it is returned in SQL-only mode.
				tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);

				if (!onlygetsql) {
					dsholder.setDB(tenantid, request_prodid, request_dsname);

					long start = System.currentTimeMillis();

					if (currentPage != null && pageSize != null && pageSize != -1) {
						// A configured countsql is run first and its first entry gives the total;
						// SELECT SQL is then paged by the dialect of the data source's dbtype,
						// while other SQL runs as written and is expected to page itself through
						// @currentPage and @pageSize.
						if (StringUtils.isNotBlank(countsql)) {
							String pageSql = sb.toString();
							List<Map<String, Object>> cntmp = null;

							try {
								cntmp = dynamicSQLService.NativeSelect(countsql);
							} catch (Exception e) {
								error(session, e, json);
								throw new Exception("脚本执行错误，请检查脚本：" + ls + countsql);
							}

							long end = System.currentTimeMillis();

							sb.append(ls).append("execute count sql cost time:").append((end - start));

							// 第一条记录的第一个字段为条目数
							Map<String, Object> mp = cntmp.get(0);
							String cnt = null;

							for (Entry<String, Object> e : mp.entrySet()) {
								cnt = e.getValue().toString();
								break;
							}

							int reccnt = Integer.valueOf(cnt);

							if (sqlcontainselect) {
								// 如果SQL脚本中包含SELECT则在此内部处理分页
								Map<String, Object> ds = nativeSQLService.getDatasource(tenantid, request_prodid,
										request_dsname);

								DbTypes dbtype = DbTypes.valueOf(ds.get("dbtype").toString());
								Dialect dialect = createDialect(dbtype);
								Page<Object> page = new Page<>(currentPage, pageSize);

								if (StringUtils.isNotBlank(sortSql)) {
									page.setOrderBy(sortSql);
								}

								page.setCount(reccnt);

								pageSql = SQLHelper.generatePageSql(pageSql, page, dialect);

								sb.delete(0, sb.length());
								sb.append(pageSql);
							}

							start = System.currentTimeMillis();

							try {
								datalist = dynamicSQLService.NativeSelect(pageSql);
							} catch (Exception e) {
								error(session, e, json);
								throw new Exception("脚本执行错误，请检查脚本：" + ls + sb.toString());
							}
							end = System.currentTimeMillis();

							sb.append(ls).append("execute query sql cost time:").append((end - start));

							if (reccnt > 0) {
								int last = 0;

								if (pageSize == -1) {
									last = 1;
								} else {
									last = reccnt / pageSize;

									if (reccnt % pageSize != 0 || last == 0) {
										last += 1;
									}
								}

								result.put("totalCount", reccnt);
								result.put("pageCount", last);
							}
						} else {
							if (sqlcontainselect) {
								// 如果SQL脚本中包含SELECT则在此内部处理分页
								Page<Map<String, Object>> page = new Page<>(currentPage, pageSize);

								if (StringUtils.isNotBlank(sortSql)) {
									page.setOrderBy(sortSql);
								}
								try {
									page = dynamicSQLService.findPage(page, qryobj);
								} catch (Exception e) {
									error(session, e, json);
									throw new Exception("脚本执行错误，请检查脚本：" + ls + sb.toString());
								}
								datalist = page.getList();

								result.put("totalCount", page.getCount());
								result.put("pageCount", page.getTotalPage());
							} else {
								// Non-SELECT SQL runs once and the total comes from the first
								// row's count field; if the field is missing the total is 0 and
								// pageCount 1.
								try {
									datalist = dynamicSQLService.NativeSelect(sb.toString());
								} catch (Exception e) {
									error(session, e, json);
									throw new Exception("脚本执行错误，请检查脚本：" + ls + sb.toString());
								}
								if (datalist.size() > 0) {
									int reccnt = 0;
									Map<String, Object> mp = datalist.get(0);

									if (mp.get(totalCountNode) != null) {
										reccnt = Integer.valueOf(mp.get(totalCountNode).toString());
									}
									int last = 0;

									if (pageSize == -1) {
										last = 1;
									} else {
										last = reccnt / pageSize;

										if (reccnt % pageSize != 0 || last == 0) {
											last += 1;
										}
									}

									result.put("totalCount", reccnt);
									result.put("pageCount", last);
								}
							}

							long end = System.currentTimeMillis();

							sb.append(ls).append("execute query sql cost time:").append((end - start));
						}
					} else {
						// Unpaged requests and a page size of -1 fetch every row through findList.
						try {
							datalist = dynamicSQLService.findList(qryobj);
						} catch (Exception e) {
							error(session, e, json);
							throw new Exception("脚本执行错误，请检查脚本：" + ls + sb.toString());
						}

						long end = System.currentTimeMillis();

						sb.append(ls).append("execute query sql cost time:").append((end - start));
					}

					// Same datetime rewriting as on the api path, applied to the rows from the
					// database.
					if (devicetype != null && devicetype != 0) {
						if (dtfldlist.size() > 0) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

							for (Map<String, Object> mp : datalist) {
								for (String s : dtfldlist) {
									Object fieldValue = mp.get(s);

									if (fieldValue != null) {
										if (fieldValue instanceof Timestamp) {
											mp.put(s, sdf.format((Timestamp) fieldValue));
										} else if (fieldValue instanceof String) {
											if (fieldValue.toString().contains("T")) {
												sdf = new SimpleDateFormat("yyyy-MM-dd");
												SimpleDateFormat tsdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

												mp.put(s, sdf.format(tsdf.parse(fieldValue.toString())));
											}
										}
									}
								}
							}
						}
					}

					start = System.currentTimeMillis();
					// Same long-number rewriting as on the api path.
					for (Map<String, Object> mp : datalist) {
						for (Entry<String, Object> entry : mp.entrySet()) {
							Object v = entry.getValue();

							if (v != null) {
								if (v instanceof Long) {
									String s = v.toString();

									if (s.length() > 18) {
										mp.put(entry.getKey(), s);
									}
								}
							}
						}
					}

					long end = System.currentTimeMillis();

					sb.append(ls).append("iterate all record cost time:").append((end - start));

					debug(session, json, sb.toString());

					result.put("data", datalist);
				} else {
					result.put("sql", sb.toString());
					result.put("tenantid", tenantid);
				}
			}

			// A post-processing service gets the rows under requestdatakey and its reply's
			// returndatakey array replaces them; both keys default to "data", and a failed or
			// empty reply leaves the rows as they were.
			if (dtsserviceid != null && dtsserviceid != 0) {
				JSONArray ja = (JSONArray) ((JSONObject) JSON.toJSON(result)).getJSONArray("data");

				if (ja != null && ja.size() > 0) {
					if (StringUtils.isBlank(requestdatakey)) {
						requestdatakey = "data";
					}
					if (StringUtils.isBlank(returndatakey)) {
						returndatakey = "data";
					}
					Map<String, Object> service = nativeSQLService.getService(dtsserviceid);
					JSONObject submitjson = new JSONObject();
					String srctemplateid = null;

					submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));
					submitjson.put("object", objname);
					submitjson.put("subobject", subobjname);

					// 设置请求头参数及URL参数
					nativeSQLService.setRequestHeadersAndParams(service, submitjson, null, session, String.valueOf(dtsserviceid));

					submitjson.put(requestdatakey, ja);

					Map<String, Object> cntResult = JSON.parseObject(
							invoker.gateWayInvoke(srctemplateid, String.valueOf(dtsserviceid), String.valueOf(tenantid), null, submitjson));

					if (cntResult.get("result") == null || Boolean.valueOf(cntResult.get("result").toString())) {
						ja = cntResult.get(returndatakey) == null ? null : (JSONArray) cntResult.get(returndatakey);

						if (ja != null && ja.size() > 0) {
							result.put("data", ja);
						}
					}
				}
			}

			// Adds approval fields to rows: the first matching approval record fills the row in
			// place, and each further match inserts a copy right after it. Iteration runs over a
			// clone so inserts do not disturb the loop, and idx tracks the row's position in the
			// growing ja. Example: rows [A, B] with two records for A give [A1, A2, B]; idx is 0
			// for A, 1 after the insert, then 2 for B.
			if (joinappset != null && joinappset.size() > 0) {
				JSONArray ja = (JSONArray) ((JSONObject) JSON.toJSON(result)).getJSONArray("data");

				if (ja != null && ja.size() > 0) {
					JSONArray forja = Xml2Json.cloneJsonArray(ja);

					int idx = 0;

					for (Object rowObj : forja) {
						JSONObject jo = (JSONObject) JSON.toJSON(rowObj);
						JSONObject rec = ja.getJSONObject(idx);

						String keyvalue = jo.getString(modelkey);
						int cnt = 0;

						for (Map<String, Object> p : joinappset) {
							if (keyvalue.equals(p.get("objid").toString())) {
								if (cnt > 0) {
									// Copies come from the untouched clone, so they do not carry
									// the first match's approval fields.
									rec = Xml2Json.cloneJsonObject(jo, "");
								}
								rec.put("templateid", p.get("templateid"));
								rec.put("templatename", p.get("templatename"));
								rec.put("templatedesc", p.get("templatedesc"));
								rec.put("instancepersonid", p.get("instancepersonid"));

								rec.put("appinstancestatus", p.get("appinstancestatus"));
								rec.put("appstepname", p.get("appstepname"));
								rec.put("appstepstatus", p.get("appstatus"));

								rec.put("appstatusName", p.get("appstatusName"));
								rec.put("appstatusColor", p.get("appstatusColor"));
								rec.put("appresult", p.get("appresult"));
								rec.put("appresultName", p.get("appresultName"));
								rec.put("appresultColor", p.get("appresultColor"));

								rec.put("persontype", p.get("persontype"));
								rec.put("persontypename", p.get("typename"));
								rec.put("persontypedesc", p.get("typedesc"));
								rec.put("appdate", p.get("appdate"));
								if (cnt > 0) {
									ja.add((idx + 1), rec);

									idx += 1;
								}
								cnt += 1;
							}
						}

						idx += 1;
					}

					result.put("data", ja);
				}
			}
		}

		// 调用后拦截器
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				afterEventResult = li.afterEvent(invoker, "getlist", json, session, result);
				if (afterEventResult == null || afterEventResult.equals(true)) {
					continue;
				} else {
					break;
				}
			}
			if (afterEventResult == null) {
				afterEventResult = true;
			}

			if (!onlygetsql) {
				JSONArray ja = null;
				Object retdata = result.get("data");

				if (retdata != null) {
					if (retdata instanceof JSONArray || retdata instanceof List) {
						JSONObject rjobj = (JSONObject) JSON.toJSON(result);

						ja = rjobj.getJSONArray("data");
					} else if (retdata instanceof JSONObject) {
						ja = new JSONArray();
						ja.add(retdata);
						result.put("data", ja);
					}
				}

				// The tree is built only when after-listeners did not return false, the sub-object
				// is a tree tab and the first row has the parent field; roots are rows whose
				// parent equals rootparentvalue, and data is replaced only if roots were found.
				if (afterEventResult && treetab && ja != null && ja.size() > 0) {
					if (ja.getJSONObject(0).get(parentfield) != null) {
						JSONObject root = new JSONObject();

						root.put("expanded", true);
						root = parseTree(modelkey, parentfield, rootparentvalue, ja, root);
						JSONArray children = root.getJSONArray("children");

						if (children != null) {
							result.put("data", children);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns dropdown data for one element in result.data. Approval-status elements get a fixed
	 * inline list; others load the element's data source, versioned first, with built-in user and
	 * role SQL for special items. Unlike getlist, a before- or after-listener returning false ends
	 * the call at once, and a parameter step reporting isok false returns without after-listeners.
	 */
	public Map<String, Object> getselect(AbstractInvoke invoker, Map<String, List<Listener>> listeners, JSONObject json,
			HttpSession session, Map<String, Object> result) throws Exception {
		Boolean eventResult = true;

		List<Listener> listenerlist = listeners.get("getselect");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker, "getselect", json, session, result);
				if (eventResult == null || eventResult == true) {
					continue;
				} else {
					return result;
				}
			}
		}

		String request_dsname = json.getString("request_dsname");
		Integer tenantid = json.getInteger("tenantid");
		Integer request_prodid = json.getInteger("request_prodid");
		Integer request_elementid = json.getInteger("request_elementid");
		Integer request_versionid = json.getInteger("request_versionid");
		/*
		 * 审批状态及审批结果等元素的状态字典数据在服务端直接输出
		 */
		BindApprovalItemTypes bindApprovalItem = json.get("bind_approval_item") == null ? null
				: BindApprovalItemTypes.valueOf(json.getString("bind_approval_item"));
		JSONObject data = json.getJSONObject("data");

		String jsonstr = null;
		Map<String, Object> mp = null;

		// 此处ID为元素ID
		if (bindApprovalItem == BindApprovalItemTypes.instancestatus || bindApprovalItem == BindApprovalItemTypes.stepstatus
				|| bindApprovalItem == BindApprovalItemTypes.appresult) {
			switch (bindApprovalItem) {
			case appresult:
				jsonstr = "{\"type\":\"json\",\"data\":[{\"id\":\"O\",\"name\":\"未处理\"},{\"id\":\"Y\",\"name\":\"同意\"},{\"id\":\"N\",\"name\":\"拒绝\"}],\"fields\":\"id,name\"}";
				break;
			case instancestatus:
			case stepstatus:
				jsonstr = "{\"type\":\"json\",\"data\":[{\"id\":\"O\",\"name\":\"未处理\"},{\"id\":\"R\",\"name\":\"审批中\"},{\"id\":\"C\",\"name\":\"已关闭\"}],\"fields\":\"id,name\"}";
				break;
			}
		} else {
			// A versioned configuration is tried first; if it is absent the current one is used,
			// and having neither throws.
			if (request_versionid != null) {
				mp = nativeSQLService.getHisSelectDataSource(request_elementid, request_versionid);
			}
			if (mp == null) {
				mp = nativeSQLService.getSelectDataSource(request_elementid);
			}
			if (mp == null) {
				throw new Exception("下拉列表元素未作配置(" + request_elementid + ")！");
			}
			if (mp.get("prodid") != null) {
				request_prodid = Integer.valueOf(mp.get("prodid").toString());
			}
			jsonstr = mp.get("datasource") == null ? null : mp.get("datasource").toString();

			// Special items replace the stored data source with built-in SQL and a fixed
			// data-source name; their @tenantid parameter is global, with value tenantid.
			SpecialSelectItem specialitems = mp.get("specialitems") == null ? null
					: SpecialSelectItem.valueOf(mp.get("specialitems").toString());

			if (specialitems != null) {
				switch (specialitems) {
				case user:// 填报用户列表
					jsonstr = "{\"type\":\"db\",\"sql\":\"select 1 as prodid,id,loginname as code,CONCAT(ifnull(nickname,loginname),'(',loginname,')',case userstatus when 0 then '(未激活)' when 2 then '(停用)' else '' end) as name from tb_tenant_user where tenantid=@tenantid\",\"fields\":\"prodid,id,code,name\",\"params\":[{\"name\":\"@tenantid\",\"type\":\"global\",\"value\":\"tenantid\"}]}";
					request_dsname = "userdatasource";
					break;
				case loginname:// 填报用户号列表
					jsonstr = "{\"type\":\"db\",\"sql\":\"select 1 as prodid,id,loginname as code,CONCAT(ifnull(nickname,loginname),'(',loginname,')',case userstatus when 0 then '(未激活)' when 2 then '(停用)' else '' end) as name from tb_tenant_user where tenantid=@tenantid\",\"fields\":\"prodid,id,code,name\",\"params\":[{\"name\":\"@tenantid\",\"type\":\"global\",\"value\":\"tenantid\"}]}";
					request_dsname = "userdatasource";
					break;
				case empcode:// 员工编码列表
					jsonstr = "{\"type\":\"db\",\"sql\":\"select 1 as prodid,id,empcode as code,CONCAT(ifnull(nickname,loginname),'(',loginname,')',case userstatus when 0 then '(未激活)' when 2 then '(停用)' else '' end) as name from tb_tenant_user where tenantid=@tenantid and ifnull(empcode,'')<>''\",\"fields\":\"prodid,id,code,name\",\"params\":[{\"name\":\"@tenantid\",\"type\":\"global\",\"value\":\"tenantid\"}]}";
					request_dsname = "userdatasource";
					break;
				case orle:// 角色列表
					jsonstr = "{\"type\":\"db\",\"sql\":\"select 1 as prodid,id,rolename as code,roledesc as name from tb_role where tenantid=@tenantid\",\"fields\":\"prodid,id,code,name\",\"params\":[{\"name\":\"@tenantid\",\"type\":\"global\",\"value\":\"tenantid\"}]}";
					request_dsname = "systemmeta";
					break;
				default:
					break;
				}
			}
		}
		JSONObject servicejson = null;

		if (StringUtils.isNotBlank(jsonstr)) {
			JSONObject dsjson = null;

			try {
				dsjson = JSON.parseObject(jsonstr);
			} catch (JSONException e) {
				throw new Exception("下拉列表元素数据源格式错误(" + request_elementid + ")！" + ls + jsonstr);
			}
			// The type key must be present and name a DataSourceTypes constant.
			DataSourceTypes dstype = DataSourceTypes.valueOf(dsjson.get("type").toString());

			switch (dstype) {
			case json:
				result.put("data", dsjson.getJSONArray("data"));
				break;
			case api:
			case db:
				String sql = dsjson.getString("sql");

				servicejson = dsjson.getJSONObject("servicevar");// json格式的服务参数

				String fields = dsjson.getString("fields");
				JSONArray ja = json.getJSONArray("params");

				ja = ja == null ? dsjson.getJSONArray("params") : ja;

				// Parameters are substituted by the invoker; a result with isok false ends the
				// call with result unchanged and without after-listeners.
				JSONObject sqlresult = invoker.parseSelectSqlByParams(sql, servicejson, ja, data, session, null);

				if (!sqlresult.getBooleanValue("isok")) {
					return result;
				}

				sql = sqlresult.getString("sql");

				// The data-source name comes from the request, then the element's configuration,
				// then the window. Approval-item lists are of type json, so mp, which stays null
				// on that branch, is not read here.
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

					srctemplateid = dsjson.get("templateid") == null ? "51" : dsjson.getString("templateid");
					serviceid = dsjson.getString("serviceid");

					if (StringUtils.isBlank(srctemplateid) || StringUtils.isBlank(serviceid)) {
						throw new Exception("下拉列表api方式必须指定报文模板编号及服务编号(" + request_elementid + ")！");
					}

					if (StringUtils.isNotBlank(sql)) {
						submitjson.put("sql", sql);
						debug(session, json, sql);
					}

					if (StringUtils.isNotBlank(request_dsname)) {
						Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_prodid,
								request_dsname);

						if (dsmp != null) {
							request_dsname = dsmp.get("dbname") == null ? request_dsname
									: dsmp.get("dbname").toString();

							if (StringUtils.isNotBlank(sql) && dsmp.get("queryserviceid") != null) {
								serviceid = dsmp.get("queryserviceid").toString();
							}
						}
					}

					// 取得服务信息
					Map<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));

					RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());

					// 设置请求头参数及URL参数
					nativeSQLService.setRequestHeadersAndParams(service, submitjson, null, session, serviceid);

					submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));

					// 处理服务参数
					if (servicejson != null) {
						// For GET, service parameters either fill @key placeholders in the
						// existing URL parameters or form a new "?k=v&k2=v2" string in map
						// iteration order.
						if (reqmethod == RequestMethod.GET) {
							String urlparams = submitjson.getString("urlparams");

							if (StringUtils.isNotBlank(urlparams)) {
								for (Entry<String, Object> e : servicejson.entrySet()) {
									urlparams = urlparams.replace("@" + e.getKey(), e.getValue().toString());
								}
							} else {
								for (Entry<String, Object> e : servicejson.entrySet()) {
									if (StringUtils.isBlank(urlparams)) {
										urlparams = "?" + e.getKey() + "=" + e.getValue().toString();
									} else {
										urlparams += "&" + e.getKey() + "=" + e.getValue().toString();
									}
								}
							}
							submitjson.put("urlparams", urlparams);
						}
						submitjson.putAll(servicejson);
					}

					// result is replaced by the parsed gateway reply, dropping anything listeners
					// had put in the old map.
					result = JSON.parseObject(
							invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null, submitjson));
				} else {
					tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);

					dsholder.setDB(tenantid, request_prodid, request_dsname);

					debug(session, json, sql);
					List<Map<String, Object>> retdata = dynamicSQLService.NativeSelect(sql);

					if (StringUtils.isNotBlank(fields)) {
						String[] flds = fields.split(",");
						int cnt = retdata.size();

						// 表字典下适配无字段时过滤NULL
						if (flds.length == 1 && cnt > 0) {
							for (int i = cnt - 1; i >= 0; i--) {
								Map<String, Object> p = retdata.get(i);

								if (p == null) {
									retdata.remove(i);
								}
							}
						}
					}
					result.put("data", retdata);
				}
				JSONArray resultdata = ((JSONObject) JSON.toJSON(result)).getJSONArray("data");

				// Drops null or empty rows from either route, scanning backwards for the same
				// reason, and writes data back only when something was removed.
				if (resultdata != null && resultdata.size() > 0) {
					boolean hasnullrecord = false;

					for (int i = resultdata.size() - 1; i >= 0; i--) {
						JSONObject o = resultdata.getJSONObject(i);

						if (o == null || o.entrySet().size() == 0) {
							resultdata.remove(i);
							hasnullrecord = true;
						}
					}
					if (hasnullrecord) {
						result.put("data", resultdata);
					}
				}
				break;
			case sysenum:
				String enumcode = dsjson.getString("enumcode");

				result.put("data", GetEnumValues.getEnumValues(enumcode));
				break;
			}
		}
		// 调用后拦截器
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(invoker, "getselect", json, session, result);
				if (eventResult == null || eventResult == true) {
					continue;
				} else {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Runs an element script chosen by code and type and puts its rows in result.data. Codes
	 * select visibility, format-search, status or action-condition scripts, and an unknown code
	 * leaves script null so only the listeners run. Parameters are substituted as text, then the
	 * script goes to the gateway for api or to the database for db; a format search with no script
	 * returns silently without after-listeners.
	 */
	public void formatsql(AbstractInvoke invoker, Map<String, List<Listener>> listeners, JSONObject json,
			HttpSession session, Map<String, Object> result) throws Exception {
		Boolean eventResult = true;

		List<Listener> listenerlist = listeners.get("formatsql");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker, "formatsql", json, session, result);
				if (eventResult == null || eventResult == true) {
					continue;
				} else {
					return;
				}
			}
		}

		String opcode = json.getString("code").toLowerCase();
		Integer request_prodid = json.getInteger("request_prodid");
		Integer request_elementid = json.getInteger("request_elementid");
		String type = json.getString("type");

		// Action conditions default to the pop-up window script when no type is given.
		if (type == null) {
			type = "popwin";
		}

		String script = null;
		// Label used in error messages so they name the kind of script that failed.
		String scriptType = "格式化搜索";
		String fmtdsname = null;

		switch (opcode) {
		case "visiblecontrol":
			script = nativeSQLService.getElementVisibleScript(request_elementid);
			scriptType = "可见控制脚本";
			break;
		case "formatsearch":
			Map<String, Object> mp = nativeSQLService.getWinElementFormatScript(request_elementid);

			if (mp != null && mp.get("script") != null) {
				script = mp.get("script").toString();
				if (mp.get("prodid") != null) {
					request_prodid = Integer.valueOf(mp.get("prodid").toString());
				}
				if (mp.get("dsname") != null) {
					fmtdsname = mp.get("dsname").toString();
				}
			} else {
				return;
			}
			break;
		case "statuscontrol":
			script = nativeSQLService.getElementStatusScript(request_elementid);
			scriptType = "状态控制脚本";
			break;
		case "decisionexp":
			switch (type) {
			case "service":
				script = nativeSQLService.getElementActionServiceScript(request_elementid);
				scriptType = "调用注册服务条件";
				break;
			case "popwin":
				script = nativeSQLService.getElementActionPopWinScript(request_elementid);
				scriptType = "弹窗条件";
				break;
			case "exesql":
				script = nativeSQLService.getElementActionExeSqlScript(request_elementid);
				scriptType = "执行SQL脚本条件";
				break;
			case "txtfldpopwin":
				script = nativeSQLService.getElementInputFieldScript(request_elementid);
				scriptType = "文本输入弹窗条件";
				break;
			}
			break;
		}
		if (StringUtils.isNotBlank(script)) {
			JSONObject jo = JSON.parseObject(script);
			DataSourceTypes dt = DataSourceTypes.valueOf(jo.get("type").toString());
			// Name of the field used to wrap a scalar service reply into a row.
			String retunode = jo.get("result") == null ? "result" : jo.getString("result");

			switch (dt) {
			case api:
			case db:
				String sql = jo.getString("sql");
				String servicevar = null;
				JSONObject servicejson = null;

				servicejson = jo.getJSONObject("servicevar");// json格式的服务参数
				if (servicejson != null) {
					servicevar = servicejson.toJSONString();
				}

				JSONArray ja = json.getJSONArray("data");

				// Request data params are used when present and non-empty, otherwise the script's
				// own params.
				ja = (ja == null) || ja.size() == 0 ? jo.getJSONArray("params") : ja;

				if (ja != null && (StringUtils.isNotBlank(sql) || StringUtils.isNotBlank(servicevar))) {
					SortUtils.sortByKeyLengthOrValue(ja, "name", true, 1);

					for (Object o : ja) {
						JSONObject oo = (JSONObject) JSON.toJSON(o);

						String paramName = oo.getString("name");

						if (StringUtils.isNotBlank(paramName)) {
							paramName = paramName.trim();
						}

						String paramType = oo.getString("type");
						ParamsTypes pt = null;

						if (StringUtils.isNotBlank(paramType)) {
							paramType = paramType.trim();
							pt = ParamsTypes.valueOf(paramType);
						}

						String value = oo.getString("value");

						if (StringUtils.isNotBlank(value)) {
							value = value.trim();
						}
						// Every type uses its configured value as the replacement except global,
						// which reads the session through the value's key, then oldvalue, then the
						// key text itself; a null replacement becomes the text "null", e.g.
						// {name:"@uid", type:"global", value:"@userid"} takes session attribute
						// userid.
						String replaceValue = value;

						if (pt == ParamsTypes.global) {
							if (StringUtils.isBlank(value)) {
								value = paramName;
							}
							if (StringUtils.isNotBlank(value)) {
								String[] ps = value.split("@");

								String getParamName = ps[0];

								if (ps.length > 1) {
									getParamName = ps[1];
								}
								Object gobj = session.getAttribute(getParamName);

								if (gobj == null) {
									String oldvalue = oo.get("oldvalue") == null ? null : oo.getString("oldvalue");

									if (StringUtils.isNotBlank(oldvalue)) {
										ps = oldvalue.split("@");

										if (ps.length > 1) {
											getParamName = ps[1];
										}
										gobj = session.getAttribute(getParamName);
									}
									if (gobj == null) {
										gobj = getParamName;
									}
								}
								if (gobj != null) {
									replaceValue = gobj.toString();
								}
							}
						}
						if (replaceValue == null) {
							replaceValue = "null";
						}
						if (StringUtils.isNotBlank(sql)) {
							sql = sql.replace(paramName, replaceValue);
						}
						if (StringUtils.isNotBlank(servicevar)) {
							// The service parameters are replaced as JSON text here, unlike
							// getlist, which sets values key by key.
							servicevar = servicevar.replace(paramName, replaceValue);
						}
					}
				}

				Integer tenantid = json.getInteger("tenantid");

				String request_dsname = json.getString("request_dsname");

				// The format search's own data source is tried before the window's.
				if (StringUtils.isBlank(request_dsname)) {
					if (opcode.equals("formatsearch")) {
						request_dsname = fmtdsname;
					}

					Integer request_windowid = json.getInteger("request_windowid");

					if (StringUtils.isBlank(request_dsname) && request_windowid != null) {
						request_dsname = nativeSQLService.getWindowDatasource(request_windowid);
					}
				}

				if (dt == DataSourceTypes.api) {
					JSONObject submitjson = new JSONObject();
					String srctemplateid = null;
					String serviceid = null;

					srctemplateid = jo.get("templateid") == null ? "51" : jo.getString("templateid");
					serviceid = jo.getString("serviceid");

					if (StringUtils.isBlank(srctemplateid) || StringUtils.isBlank(serviceid)) {
						throw new Exception("格式化搜索api方式必须指定报文模板编号及服务编号(" + request_elementid + ")！");
					}

					String datanode = "data";

					Map<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));

					RequestMethod reqmethod = RequestMethod.valueOf(service.get("requestmethod").toString());

					// Without SQL the template id is cleared so the service receives the custom
					// parameters instead of a SQL template.
					if (StringUtils.isNotBlank(sql)) {
						submitjson.put("sql", sql);
						debug(session, json, sql);
					} else {
						srctemplateid = null;
					}

					if (StringUtils.isNotBlank(request_dsname)) {
						Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, request_prodid,
								request_dsname);

						if (dsmp != null) {
							request_dsname = dsmp.get("dbname") == null ? request_dsname
									: dsmp.get("dbname").toString();

							if (StringUtils.isNotBlank(sql) && dsmp.get("queryserviceid") != null) {
								serviceid = dsmp.get("queryserviceid").toString();
							}
						}
					}

					submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));

					// 设置请求头参数及URL参数
					nativeSQLService.setRequestHeadersAndParams(service, submitjson, null, session, serviceid);

					// 处理服务参数
					if (StringUtils.isNotBlank(servicevar)) {
						servicejson = JSON.parseObject(servicevar);// json格式的服务参数

						// 更新URL参数集合
						if (reqmethod == RequestMethod.GET) {
							String urlparams = submitjson.getString("urlparams");

							if (StringUtils.isNotBlank(urlparams)) {
								for (Entry<String, Object> e : servicejson.entrySet()) {
									urlparams = urlparams.replace("@" + e.getKey(), e.getValue().toString());
								}
							} else {
								for (Entry<String, Object> e : servicejson.entrySet()) {
									if (StringUtils.isBlank(urlparams)) {
										urlparams = "?" + e.getKey() + "=" + e.getValue().toString();
									} else {
										urlparams += "&" + e.getKey() + "=" + e.getValue().toString();
									}
								}
							}
							submitjson.put("urlparams", urlparams);
						}

						submitjson.putAll(servicejson);
					}

					JSONObject serviceResult = JSON.parseObject(
							invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null, submitjson));

					Object returndata = serviceResult.get(datanode);

					// Array replies are kept, a single object is wrapped, and a scalar becomes one
					// row keyed by retunode, e.g. true gives [{"result":true}]; with no data in
					// the reply, no data key is set.
					if (returndata != null) {
						if (returndata instanceof JSONArray || returndata instanceof List) {
							ja = serviceResult.getJSONArray(datanode);
						} else if (returndata instanceof JSONObject) {
							ja = new JSONArray();
							ja.add(returndata);
						} else {
							ja = new JSONArray();

							JSONObject obj = new JSONObject();

							obj.put(retunode, returndata);

							ja.add(obj);
						}
						result.put("data", ja);
					}
				} else {
					// The database route needs both the SQL and a data-source name before it can
					// select a connection.
					if (StringUtils.isBlank(sql)) {
						throw new Exception("当前" + scriptType + "未指定sql脚本(" + request_elementid + ")！");
					}
					if (StringUtils.isBlank(request_dsname)) {
						throw new Exception("当前" + scriptType + "未指定数据源(" + request_elementid + ")！");
					}
					tenantid = PublicConfig.choiceIsSysDs(request_dsname, tenantid);

					dsholder.setDB(tenantid, request_prodid, request_dsname);

					debug(session, json, sql);
					result.put("data", dynamicSQLService.NativeSelect(sql));
				}
				break;
			}
		}

		// After-listeners see the filled result; a false ends the loop without further effect,
		// since the method returns nothing.
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(invoker, "formatsql", json, session, result);
				if (eventResult == null || eventResult == true) {
					continue;
				} else {
					return;
				}
			}
		}
	}
}
