/*
 * Builds SQL text from JSON change sets and table metadata, and runs it on the dynamic data
 * source, with listener hooks before and after each step. commitdb walks every sub-object of a
 * business object and, for each record in its creates, updates and deletes arrays, has parseSql
 * write one statement into an entity map, which the DAO then executes. exelistener runs listener
 * scripts through exesql and may call an external service. removeobjectdb deletes child rows
 * through deleteSubSql before it deletes master rows. executesqldb and listenersqldb run
 * configured SQL arrays through exesql. The class-level transaction is read-only, so every writing
 * method overrides it with readOnly=false.
 */
package com.galromex.dynamic.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.common.service.NativeSqlInf;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.NativeQryObject;
import com.galromex.dynamic.mapper.DynamicSQLDao;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.CurdTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.DbTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.TableTypes;
import com.galromex.listener.Listener;
import com.galromex.service.AbstractInvoke;
import com.galromex.service.NativeSQLService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 *@describe 基本物理SQL服务
 */
@Service
@Transactional(value = "dynamicTransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class DynamicSQLService extends BaseService  implements NativeSqlInf{

	/**
	 * Goes between an error message and the offending JSON text in the exceptions thrown below.
	 */
	private final String ls = System.lineSeparator();
	
	@Autowired
	protected DynamicDataSourceContextHolder dsholder;
	
	/**
	 * Supplies the metadata: sub-objects, their elements, listeners and action definitions. It
	 * also runs SQL on the metadata source when exesql is called with metads set.
	 */
	@Autowired
	protected NativeSQLService nativeSQLService;
	
	/**
	 * DAO on the dynamic data source. Every statement built in this class reaches the database
	 * through it, either directly or through the wrapper methods below.
	 */
	@Autowired
	private DynamicSQLDao nativeSQLDao;

	@Override
	public List<LinkedHashMap<String, Object>> NativeSelect(String sql) {
		// Runs under the class-level read-only transaction, so it is meant only for queries.
		return nativeSQLDao.NativeSelect(sql);
	}

	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	@Override
	public List<LinkedHashMap<String, Object>> NativeExecuteSQL(String sql) throws Exception {
		// Write transaction. exesql uses it for script entries that have no resultcode, and the
		// tree leaf maintenance uses it for its update statements.
		return nativeSQLDao.NativeExecuteSQL(sql);
	}

	@Override
	public List<LinkedHashMap<String, Object>> findList(NativeQryObject entity) {
		return nativeSQLDao.findList(entity);
	}
	
	@Override
	public Page<LinkedHashMap<String, Object>> findPage(Page<LinkedHashMap<String, Object>> page,
			NativeQryObject entity) {
		// The page is set on the query object before findList, so that the DAO query can read the
		// paging settings from the entity. The same page instance is filled and then returned.
		entity.setPage(page);
		page.setList(findList(entity));
		return page;
	}

	@Override
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertGenerateId(Map<String, Object> entity) {
		// The entity carries the insert text under "sql", as written by parseSql. commitdb reads
		// entity.get("id") right after this call, so a generated key is expected back in the same
		// map.
		return nativeSQLDao.insertGenerateId(entity);
	}
	
	@Override
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insert(Map<String, Object> entity) {
		// Takes the same kind of entity map as insertGenerateId, with the statement under "sql".
		return nativeSQLDao.insert(entity);
	}

	@Override
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int update(Map<String, Object> entity) {
		// Also used for delete statements, because parseSql and deleteSubSql put any kind of
		// statement under the same "sql" key.
		return nativeSQLDao.update(entity);
	}


	/**
	*@describe 解析sql
	*@param ismaster:是否为主对象
	*@param masterentity:主对象记录集
	*@param entity:记录集
	*@param elelst:结构元素列表
	*@param tablen:物理表名
	*@param op:操作枚举类型
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	private void parseSql(HttpSession session,JSONObject jo,boolean ismaster,LinkedHashMap<String, Object> masterentity,LinkedHashMap<String, Object> entity,List<LinkedHashMap<String,Object>> elelst,String tablen,JSONArray subobjfilter,CurdTypes op) throws Exception{
		// Builds one statement for the record jo and stores it in entity under "sql". entity also
		// receives elementname → value for each element that has a field. sb collects the head
		// plus the column or SET list, and createsql collects the insert values.
		StringBuilder sb = new StringBuilder();
		StringBuilder createsql = new StringBuilder();
		// The pattern ends with a space, so every datetime literal formatted with df carries that
		// trailing space inside its quotes.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		String elementname = null,elementdesc = null,fieldtype = null,fieldname = null,defvalue = null,joname = null,jovalue = null;
		DataTypes datatype = null;
		Boolean isnullable = null,updatedb = null;
		Integer ispk = null;
		boolean hasid = false;
		String quo = "";
		// Counts the written (updatedb) elements so that a comma goes before every column after
		// the first.
		int cnt = 0;
		// Gathers " and field = value" conditions from primary-key elements. They become the WHERE
		// clause only when no element maps to an id column.
		List<String> keys = new ArrayList<>();
		// If the master record has no masterid link, mentity is the single master entity itself.
		Map<String, Object> mentity = masterentity;
		String masterid = jo.getString("masterid");
		// When several master rows were created, commitdb keeps masterentity as a map from
		// originalid to each master's entity. The child's masterid then picks its own master.
		// Example: masterid "m2" selects masterentity.get("m2").
		if (StringUtils.isNotBlank(masterid) && masterentity != null) {
			Object o = masterentity.get(masterid);
			if (o != null) {
				mentity = (Map<String, Object>) o;
			}
		}
		
		// Only C, U and D write a statement head. Any other op leaves sb empty.
		switch (op) {
		case C:
			sb.append("insert into ").append(tablen).append("(");
			break;
		case U:
			sb.append("update ").append(tablen).append(" set ");
			break;
		case D:
			sb.append("delete from ").append(tablen).append(" ");
			break;
		default:
			break;
		}

		// Blank values become null, so "" and "  " count as missing in every null check below.
		// Example: {"name":" "} turns into {"name":null}. Only existing keys are overwritten, so
		// the map's key set does not change during the loop.
		for (Map.Entry<String,Object> e : jo.entrySet()) {
			joname = e.getKey();
			jovalue = e.getValue() == null?null:e.getValue().toString();
			if (StringUtils.isBlank(jovalue)) {
				jo.put(joname, null);
			}
		}
		
		for (LinkedHashMap<String, Object> emp : elelst) {
			// elementname and elementdesc must be present on every element row, because toString
			// is called on them directly.
			elementname = emp.get("elementname").toString();
			elementdesc = emp.get("elementdesc").toString();
			fieldtype = emp.get("fieldtype") == null?null:emp.get("fieldtype").toString();
			fieldname = emp.get("fieldname") == null ? null
					: emp.get("fieldname").toString();
			// A missing updatedb means the element is not written. A missing isnullable means it
			// may be null.
			updatedb = emp.get("updatedb") == null ? false : Boolean.valueOf(emp.get("updatedb").toString());
			defvalue = emp.get("defvalue") == null ? null : emp.get("defvalue").toString();
			isnullable = emp.get("isnullable") == null ? true : Boolean.valueOf(emp.get("isnullable").toString());
			ispk = emp.get("ispk") == null ? null : Integer.valueOf(emp.get("ispk").toString());
			quo = "";
			datatype = null;
					
			// Elements without a field are skipped entirely. They get no entity entry, no key
			// condition and no column.
			if (fieldname == null) continue;
			// Matches a column named id in any letter case. This flag decides whether the WHERE
			// clause for U and D uses id or the collected key conditions.
			if ("id".equals(fieldname.toLowerCase())) {hasid = true;};
			jovalue = null;
			
			if (StringUtils.isNotBlank(fieldtype)) {
				// DataTypes.valueOf throws IllegalArgumentException when the fieldtype is not a
				// constant name.
				datatype = DataTypes.valueOf(fieldtype);
				switch (datatype) {
				case BIT:
					// Turns a boolean into 1 or 0 inside jo, so the value below becomes a digit,
					// written without quotes.
					if (jo.get(elementname) != null) {
						if (jo.getBoolean(elementname)) {
							jo.put(elementname, 1);
						} else {
							jo.put(elementname, 0);
						}
					}
					break;
				// Text and time types get single quotes around their literal. All other types are
				// written bare, as numbers.
				case TEXT:
				case VARCHAR:
					quo = "'";
					break;
				case TIME:
				case DATETIME:
					quo = "'";
					break;
				default:
					break;
				}
			}
			
			// On child inserts the master's values are copied into the record, and they replace
			// any value the client sent. Example: filter
			// {"name":"orderid","type":"object","value":"id"} sets jo.orderid to the master's id.
			// Without a filter, only the code element is copied from the master's code.
			if (!ismaster && op == CurdTypes.C && mentity != null) {
				if (subobjfilter != null) {
					for (Object obj : subobjfilter) {
						JSONObject fo = (JSONObject)obj;
						ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
						if (elementname.equals(fo.getString("name")) && 
								pt == ParamsTypes.object && mentity.get(fo.get("value")) != null) {
							jo.put(elementname, mentity.get(fo.get("value")).toString());
						}
					}
				} else {
					if ("code".equals(elementname)) {
						if (mentity.get("code") != null) {
							jo.put(elementname, mentity.get("code").toString());
						}
					}
				}
				
			}
			

			// For DATETIME, fastjson's getDate converts the stored value to a Date, which df then
			// formats. Every other type uses plain toString.
			if (jo.get(elementname) != null) {
				if (datatype != null && datatype == DataTypes.DATETIME) {
					jovalue = df.format(jo.getDate(elementname));
				} else {
					jovalue = jo.get(elementname).toString();
				}
			}
			// On insert a $guid or $uuid element always gets a freshly generated value, even if
			// the client sent one.
			if (op == CurdTypes.C && defvalue != null && ("$guid".equals(defvalue) || "$uuid".equals(defvalue))) {
				jovalue = null;
			}
			
			// Defaults apply only to inserts that have no value. $now gives the current time,
			// $guid and $uuid give generated ids, $autoid gives "1", and the two-character ""
			// gives an empty string. @name reads a session attribute and !name reads a master
			// field; any other text is used as the literal value.
			if (op == CurdTypes.C && jovalue == null && defvalue != null) {
				if ("$now".equals(defvalue)) {
					jovalue = df.format(new Date());
				} else if ("$guid".equals(defvalue)) {
					jovalue = IdGen.guid();
				} else if ("$uuid".equals(defvalue)) {
					jovalue = IdGen.uuid();
				} else if ("$autoid".equals(defvalue)) {
					jovalue = "1";
				} else if ("\"\"".equals(defvalue)) {
					jovalue = "";
				} else {
					String[] ps = null;
					String getParamName = null; 
					// "@userid".split("@") gives ["", "userid"], so ps[1] is the attribute name.
					// ps[0] is used only when nothing follows the sign. A missing attribute leaves
					// the value null.
					if (defvalue.startsWith("@")) {
						ps = defvalue.split("@");
						getParamName = ps[0];
						if (ps.length>1)getParamName = ps[1];
						if (session.getAttribute(getParamName) != null) {
							jovalue = session.getAttribute(getParamName).toString();
						}
					} else if (defvalue.startsWith("!")) {
						ps = defvalue.split("!");
						getParamName = ps[0];
						if (ps.length > 1) getParamName = ps[1];
						// A !name default resolves only for child records that have a master. For
						// master records it stays null.
						if (!ismaster && mentity != null) {
							if (mentity.get(getParamName) != null) {
								jovalue = mentity.get(getParamName).toString();
							}
						}
					} else {
						jovalue = defvalue;
					}
				}
				// The resolved default is written back into jo, so that listeners and the caller
				// see the same value that goes into the SQL.
				jo.put(elementname, jovalue);
			}
			
			// The required check covers only written, non-nullable elements on insert and update.
			// On update, an element missing from jo is left out of the SET list instead of
			// failing. An element present with a null value throws, with the element description
			// in the message.
			if ((updatedb && jovalue == null && !isnullable && (op == CurdTypes.C || op == CurdTypes.U))) {
				if (jo.containsKey(elementname)) {
					throw new Exception(elementdesc+"不能为空！");
				} else {
					if (op == CurdTypes.U) continue;
					throw new Exception(elementdesc+"不能为空！");
				}
			}
			
			// entity gets the raw value, before the "null" literal and the escaping below are
			// applied.
			entity.put(elementname, jovalue);
		
			// A missing value becomes the bare SQL keyword null, so its quotes are dropped.
			if (jovalue == null) {
				jovalue = "null";
				quo = "";
			} else {
				jovalue = StringUtils.escapeStr(jovalue);
			}

			if (ispk != null) {
				// Key conditions need a non-zero ispk and a real value. Example: ispk=1, field
				// code of type VARCHAR, value A1 gives " and code = 'A1'".
				if (ispk != 0 && jovalue != null && !"null".equals(jovalue)) {
					keys.add(new StringBuilder(" and ").append(fieldname).append(" = ").append(quo).append(jovalue).append(quo).toString());
				}
			}
			
			// Elements that are not written still fill entity and keys, but they never appear in
			// the column lists.
			if (!updatedb) continue;
			
			cnt++;
			switch (op) {
			case C:
				if (cnt > 1) {
					sb.append(",");
					createsql.append(",");
				}
				sb.append(fieldname);
				createsql.append(quo).append(jovalue).append(quo);
				break;
			case D:
				break;
			case U:
				if (cnt > 1) sb.append(",");
				sb.append(fieldname).append("=").append(quo).append(jovalue).append(quo);
				break;
			default:
				break;
				
			}
		}
		
		switch (op) {
		case C:
			// Closes the insert. Example: fields name and qty with values 'x' and 3 give "insert
			// into t(name,qty) values ('x',3)".
			sb.append(")").append(" values (").append(createsql.toString()).append(")");
			break;
		case D:
		case U:
			// Tables without an id column need at least one key condition. The leading "1=1" lets
			// every condition start with " and".
			if (!hasid) {
				sb.append(" where 1=1 ");
				
				if (keys.size() == 0) {
					throw new Exception("更新/删除表"+tablen+"未指定任何条件，请检查：1.表是否设置主键(非0值),2.对象元素中主键元素是否设置为提交！");
				}
				for (String key : keys) {
					sb.append(key);
				}
				break;
			}
			// The id is looked up in jo, not in entity, under any of four letter cases. The first
			// non-null one in the order Id, ID, iD, id is appended without quotes.
			if (jo.get("id") == null && jo.get("Id") == null && jo.get("ID") == null && jo.get("iD") == null) {
				throw new Exception("id字段值为空，请检查对象元素中id是否设置为提交！");
			}
			if (jo.get("Id") != null) {
				sb.append(" where Id=").append(jo.get("Id"));
			} else if (jo.get("ID") != null) {
				sb.append(" where ID=").append(jo.get("ID"));
			} else if (jo.get("iD") != null) {
				sb.append(" where iD=").append(jo.get("iD"));
			} else {
				if (jo.get("id") != null) {
					sb.append(" where id=").append(jo.get("id"));
				}
			}
			
			default:
			break;
		}
		// The statement travels to the DAO inside the same map that holds the field values.
		entity.put("sql", sb.toString());
	}

	
	/**
	*@describe 执行sql语句
	*@param verifysql:sql定义JSON数组，sql中的参数按params定义替换
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	private Object exesql(HttpSession session,String verifysql,JSONObject rec,JSONObject localvars,boolean forceretds,boolean metads,JSONObject json) throws Exception {
		// verifysql is a JSON array of entries {sql, params, resultcode, resultmessage,
		// errmessage}. Each entry's parameters are substituted into its SQL as plain text, and
		// then the entry is either checked or executed. When forceretds is set, the method returns
		// the last non-null result.
		Object retdata = null;
		if (StringUtils.isNotBlank(verifysql)){ 
			List<LinkedHashMap<String, Object>> result = null;
			// A record that is still new has no database id yet, so any "id" parameter taken from
			// it is replaced by null below.
			Boolean isnew = rec != null && rec.getBoolean("isnew") != null?rec.getBoolean("isnew").booleanValue():false;
			JSONArray sqls = null;
			try {
				sqls = JSON.parseArray(verifysql);
			} catch (JSONException e) {
				throw new Exception("JSON数组格式错误："+ls+verifysql);
			}

			for (Object so:sqls) {
				JSONObject jo = (JSONObject)so;
				String sql = jo.getString("sql");
				JSONArray ja = jo.getJSONArray("params");
				String resultcode = jo.getString("resultcode");
				String resultmessage = jo.getString("resultmessage");
				String errmessage = jo.getString("errmessage");
				boolean isreturnmsg = (StringUtils.isNotBlank(resultcode));
				if (ja != null) {
					// Substitution is plain text replacement of the parameter name, so the order
					// matters when one name contains another, such as :id inside :idx. The params
					// are therefore ordered by name length first.
					SortUtils.sortByKeyLength(ja, "name",true);
					for (Object o:ja) {
						String paramName = ((JSONObject)o).getString("name");
						String paramType = ((JSONObject)o).getString("type");
						String subject = ((JSONObject)o).getString("subject");
						ParamsTypes pt = ParamsTypes.valueOf(paramType);
						String value = ((JSONObject)o).getString("value");
						// A global parameter without a value uses its own name as the session
						// attribute key.
						if (value == null&&pt == ParamsTypes.global) {
							value = paramName;
						}
						// A value of "@x" resolves to the key x. A value without "@" is used as it
						// stands.
						String[] ps = value.split("@");
						String getParamName = ps[0];
						if (ps.length > 1) {
							getParamName = ps[1];
						}
						String replacevalue = null;
						switch (pt) {
							case local:
							case object:
							case container:
								// A local parameter reads localvars, and a missing variable
								// becomes null. When localvars itself is null, a local parameter
								// falls through to the record lookup below.
								if (pt == ParamsTypes.local && localvars != null) {
									if (localvars.get(getParamName) != null) {
										replacevalue = localvars.get(getParamName).toString();
									} else {
										replacevalue = "null";
									}
								} else {
									JSONObject vrec = null;
									// An object parameter that has a subject, on a record that
									// carries masterid, is resolved from the subject sub-object's
									// record whose originalid equals that masterid. The search
									// goes through creates, then updates, then deletes, and the
									// first match wins. Otherwise the current record is used.
									if (pt == ParamsTypes.object) {
										if (StringUtils.isNotBlank(subject)) {
											if (rec.get("masterid") != null) {
												if (json != null) {
													JSONObject subjson = json.getJSONObject(subject);
													if (subjson == null) {
														throw new Exception("监听器参数 '"+paramName+"' 指定子对象 '"+subject+"'不存在！");
													}
													JSONArray creates = subjson.getJSONArray("creates");
													JSONArray updates = subjson.getJSONArray("updates");
													JSONArray deletes = subjson.getJSONArray("deletes");
													if (creates != null) {
														for (Object to:creates) {
															if (rec.getString("masterid").equals(((JSONObject)to).getString("originalid"))) {
																vrec = (JSONObject)to;
																break;
															}
														}
													}
													if (updates != null && vrec == null) {
														for (Object to:updates) {
															if (rec.getString("masterid").equals(((JSONObject)to).getString("originalid"))) {
																vrec = (JSONObject)to;
																break;
															}
														}
													}
							
													if (deletes != null && vrec == null) {
														for (Object to:deletes) {
															if (rec.getString("masterid").equals(((JSONObject)to).getString("originalid"))) {
																vrec = (JSONObject)to;
																break;
															}
														}
													}
												}
												
											}
										}
									}
									if (vrec == null) vrec = rec;
									if (vrec != null) {
										if (vrec.get(getParamName) != null) {
											// See isnew above: the id of an unsaved record becomes
											// the literal null.
											if (isnew && "id".equals(getParamName)) {
												replacevalue = "null";
											} else {
												Object ov = vrec.get(getParamName);
												if (ov != null) {
													replacevalue = ov.toString();
													// A JSON array is stripped of its brackets so that
													// it fits an IN list. Example: [1,2,3] becomes
													// 1,2,3.
													if (ov instanceof JSONArray) {
														replacevalue = replacevalue.substring(1, replacevalue.length());
														replacevalue = replacevalue.substring(0, replacevalue.length()-1);
													}
												}
												// Empty or missing values become the literal null,
												// so the SQL stays well formed.
												if (StringUtils.isBlank(replacevalue)) {
													replacevalue = "null";
												}
												
											}
										} else {
											replacevalue = "null";
										}
									} else {
										replacevalue = "null";
									}
								}
								break;
							case global:
								// Global parameters must exist in the session. If the attribute is
								// absent, an exception names it.
								Object gobj = session.getAttribute(getParamName);
								if (gobj == null) {
									throw new Exception("全局变量："+getParamName+"不存在！");
								}
								replacevalue = gobj.toString();
								break;
							case constant:
								// A constant is substituted with the full value text, without the
								// "@" splitting.
								replacevalue = value;
								break;
							default:
								break;
						}

						
						// A blank replacement leaves the placeholder in the SQL unchanged.
						// Otherwise the escaped value replaces every occurrence of the name.
						if (StringUtils.isNotBlank(replacevalue)) {
							replacevalue = StringUtils.escapeStr(replacevalue);
							sql = sql.replace(paramName, replacevalue);
						}
					}
				}
				// Check mode: the query must return exactly one row that has the resultcode
				// column. A value of 0 or false, in any case, fails the entry. Example: resultcode
				// "ok" with row {ok:0, msg:"short"}, a blank errmessage and resultmessage "msg"
				// throws "short".
				if (isreturnmsg) {
					if (metads) {
						result = nativeSQLService.NativeSelect(sql);
					} else {
						result = this.NativeSelect(sql);
					}
					if (result == null || result.size() == 0) {
						throw new Exception("检测脚本执行错误(没有返回结果记录)！");
					}
					if (result.size() > 1) {
						throw new Exception("检测脚本执行错误(返回了多条结果记录)！");
					}
					if (result.get(0).get(resultcode) == null) {
						throw new Exception("检测脚本执行错误(resultcode参数指定的字段不存在)！");
					}
					String retcode = result.get(0).get(resultcode).toString().toLowerCase();
					if (retcode.equals("0") || retcode.equals("false")) {
						if (StringUtils.isBlank(errmessage)) {
							if (StringUtils.isNotBlank(resultmessage) && result.get(0).get(resultmessage) != null) {
								errmessage = result.get(0).get(resultmessage).toString();
							} else {
								errmessage = "系统错误！(错误信息未定义)";
							}
						}
						throw new Exception(errmessage);
					}
				} else {
					// Execute mode. The statement runs on the metadata source when metads is set,
					// and on the dynamic source otherwise.
					if (metads) {
						result = nativeSQLService.NativeExecuteSQL(sql);
					} else {
						result = NativeExecuteSQL(sql);
					}
				}
				// Each entry overwrites retdata, so only the last non-null result is returned.
				if (forceretds) {
					if (result != null) retdata = result;
				}
			}
			return retdata;
		}
		return null;
	}
	
	/**
	*@describe 执行修改库sql语句
	*@param json:请求数据，含request_actionid、request_exesqlid、data、localvars
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void executesqldb(AbstractInvoke invoker,Map<String,List<Listener>> listeners,JSONObject json,HttpSession session,Map<String,Object> result) throws Exception{
		// Runs a configured SQL action. A before-listener that returns FALSE ends the method
		// quietly with nothing executed, while a null return counts as continue.
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("executesql");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker,"executesql",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}

		Integer request_actionid = json.getInteger("request_actionid");
		Integer request_exesqlid = json.getInteger("request_exesqlid");
		JSONObject rec = json.getJSONObject("data");
		JSONObject localvars = json.getJSONObject("localvars");
		// The definition is looked up first by exe-sql id and then, as a fallback, by action id.
		// Its customevent field holds the script array.
		Map<String,Object> mp = nativeSQLService.getElementActionExeSqlById(request_exesqlid);
		if (mp == null) {
			mp = nativeSQLService.getWinElementAction(request_actionid);
		}
		String verifysql = mp.get("customevent") == null?null:mp.get("customevent").toString();
		String writebackflds = mp.get("writebackflds") == null?null:mp.get("writebackflds").toString();
		// A non-blank writebackflds makes exesql return results, which the client then receives in
		// result.data.
		boolean forceretds = StringUtils.isNotBlank(writebackflds);
		// Passing a null json means object parameters with a subject cannot be resolved from
		// sibling sub-objects, and the current record is used instead.
		Object returndata = exesql(session,verifysql,rec,localvars,forceretds,false,null);
		if (returndata != null) result.put("data",returndata);

		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				// An after-listener returning FALSE skips the listeners after it. The SQL has
				// already run by then.
				eventResult = li.afterEvent(invoker,"executesql",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}		 
	}

	/**
	*@describe 执行监听脚本
	*@param json:请求数据，含data、localvars、jsscript(sql定义JSON数组)
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void listenersqldb(AbstractInvoke invoker,Map<String,List<Listener>> listeners,JSONObject json,HttpSession session,Map<String,Object> result) throws Exception{
		// Runs a listener script sent in the request as jsscript, using the same before/after
		// listener protocol as executesqldb.
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("listenersql");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker,"listenersql",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}

		JSONObject rec = json.getJSONObject("data");
		JSONObject localvars = json.getJSONObject("localvars");
		String jsscript = json.getString("jsscript");
		boolean forceretds = false;
		// forceretds is false, so exesql keeps no result rows to return.
		Object returndata = exesql(session,jsscript,rec,localvars,forceretds,false,null);
		if (returndata != null) result.put("data",returndata);
		
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(invoker,"listenersql",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}		 		 		 
	}

	/**
	*@describe 执行对象监听器
	*@param invoker:执行对象处理jar包
	*@param objname:对象名称
	*@param subobjname:子对象名称
	*@param crudType:类型
	*@param listener:监听器
	*@param data:完整请求数据
	*@param tenantid:租户id
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	protected void exelistener(AbstractInvoke invoker,String objname,String subobjname,CurdTypes crudType,ListenerTimeTypes listenTimeType, HttpSession session,LinkedHashMap<String,Object> listener,JSONObject rec,JSONObject data,Integer tenantid) throws Exception {
		// Runs one listener row: first its verifysql script, then an optional synchronous external
		// service call. Batch-level calls pass a null rec, and per-record calls pass the record. A
		// null listener row does nothing, but a listener row without verifysql fails on toString.
		if (listener == null) return;
		String verifysql = listener.get("verifysql").toString();
		String serviceid = listener.get("serviceid") == null?null:listener.get("serviceid").toString();
		Boolean isasynchronize = listener.get("isasynchronize") == null?false:Boolean.valueOf(listener.get("isasynchronize").toString());
		Integer listenerid = Integer.valueOf(listener.get("id").toString());
		boolean metads = false;
		// A listener whose data source is named systemmeta runs its script through
		// nativeSQLService instead of the dynamic data source.
		String request_dsname = nativeSQLService.getSubobjListenerDatasource(listenerid);
		if (StringUtils.isNotBlank(request_dsname) && "systemmeta".equals(request_dsname)) {
			metads = true;
		}
		// The full request is passed as json, so object parameters with a subject can find sibling
		// sub-object records.
		exesql(session,verifysql,rec,null,false,metads,data);
		
		// Only listeners that are not asynchronous are called here. The service receives the
		// record when there is one, and the whole request otherwise.
		if (serviceid != null && !isasynchronize) {
			String srctemplateid = null;
			JSONObject result = new JSONObject();
			if (rec != null) {
				result = invoker.objectListenerinvokeThirdService(tenantid,serviceid,request_dsname,srctemplateid,rec,session,crudType);	
			} else {
				result = invoker.objectListenerinvokeThirdService(tenantid,serviceid,request_dsname,srctemplateid,data,session,crudType);
			}
			// A reply whose result is false aborts with the service's message. Because rollback is
			// set for Exception, the transaction's earlier statements are rolled back.
			if (result != null && !result.getBoolean("result")) {
				throw new Exception(result.getString("message"));
			}
		}
	}

	/**
	*@describe 提交更新数据
	*@param invoker:执行对象处理jar包
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void commitdb(AbstractInvoke invoker,Map<String,List<Listener>> listeners,JSONObject json,HttpSession session,Map<String,Object> result) throws Exception{
		// Saves a whole object. Each sub-object in metadata order has its creates, updates and
		// deletes processed, and each step is wrapped by batch-level and per-record listeners.
		// Child records rely on masterentity being filled by the master's inserts, so the master
		// sub-object must come before its children in sublst.
		Boolean eventResult = true;
		List<Listener> listenerlist = listeners.get("commit");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker,"commit",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}

		Integer tenantid = json.getInteger("tenantid");
		Integer request_prodid = json.getInteger("request_prodid");
		String objname = json.getString("objname");
		List<LinkedHashMap<String,Object>> sublst = nativeSQLService.getSubObject(request_prodid,objname);
		Integer subobjid = null;
		String subobjname = null;
		JSONArray subobjfilter = null;
		Boolean ismaster = null;
		Integer tableid = null;
		String tablen = null;
		String segmentset = null;
		String modelkey = null;
		boolean treetab = false;
		String parentfield = null;
		TableTypes tabtype = null;
		String originalid = null;
		// Shared across sub-objects: the master's entity, or a map from originalid to each
		// master's entity when the master records carry originalid.
		LinkedHashMap<String,Object> masterentity = null;
		// Collects the ids of master rows that were created or updated, and returns them as
		// result.id.
		JSONArray ids = new JSONArray();
		for (LinkedHashMap<String,Object> mp : sublst) {
			subobjid = Integer.valueOf(mp.get("subobjid").toString());
			subobjname = mp.get("subobjname").toString();
			try {
				subobjfilter = mp.get("subobjfilter") == null || StringUtils.isBlank(mp.get("subobjfilter").toString())?null:JSON.parseArray(mp.get("subobjfilter").toString());
			} catch (JSONException e) {
				throw new Exception("对象["+objname+"]下子对象["+subobjname+"]与主对象关联条件JSON数组格式错误："+ls+mp.get("subobjfilter"));
			}
			ismaster = mp.get("ismaster") == null?false:Boolean.valueOf(mp.get("ismaster").toString());
			// A missing table id falls back to -999 for the element lookup.
			tableid = mp.get("tableid") == null ? -999 : Integer.valueOf(mp.get("tableid").toString());
			tablen = mp.get("tablen") == null?null:mp.get("tablen").toString();
			segmentset = mp.get("segmentset") == null ? null : mp.get("segmentset").toString();
			tabtype = mp.get("tabtype") == null ? null : TableTypes.valueOf(mp.get("tabtype").toString());
			modelkey = mp.get("modelkey") == null?null:mp.get("modelkey").toString();
			treetab = mp.get("treetab") == null?false:Boolean.valueOf(mp.get("treetab").toString()); 
			parentfield = mp.get("parentfield") == null?null:mp.get("parentfield").toString();
			// Tree tables default to a parentid column that points at an id key.
			if (StringUtils.isBlank(parentfield)) parentfield = "parentid";
			if (StringUtils.isBlank(modelkey)) modelkey = "id";

			//根据参数名称设置物理表名
			JSONObject subjson = json.getJSONObject(subobjname);
				// A segmented table name is built from a template. Example: segmentset
				// "t_log_@TABLEVAR" with tablename "a" gives t_log_a.
				if (subjson != null && subjson.get("tablename") != null && StringUtils.isNotBlank(segmentset)) {
					tablen = segmentset.replace("@TABLEVAR", subjson.getString("tablename"));
				}
			if (StringUtils.isBlank(tablen)) throw new Exception("对象："+objname+",子对象："+subobjname+"未绑定物理表！");
			
			// Sub-objects that are absent from the request are left untouched.
			if (tablen != null && subjson != null) {
				JSONArray creates = subjson.getJSONArray("creates");
				JSONArray updates = subjson.getJSONArray("updates");
				JSONArray deletes = subjson.getJSONArray("deletes");
				//检索子对象所有元素结构定义
				List<LinkedHashMap<String,Object>> elelst = nativeSQLService.getSubObjectElement(subobjid,tableid);
				if (creates != null){
					JSONArray subids = new JSONArray();
					JSONObject firstjo = null;
					// Listeners fetched with false run once per batch, with the first record.
					// Those fetched with true run once for each record.
					LinkedHashMap<String,Object> objbeforeaddlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.AddObject.name(),ListenerTimeTypes.before.name(),false);	
					LinkedHashMap<String,Object> objafteraddlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.AddObject.name(),ListenerTimeTypes.after.name(),false);
					LinkedHashMap<String,Object> beforeaddlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.AddObject.name(),ListenerTimeTypes.before.name(),true);	
					LinkedHashMap<String,Object> afteraddlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.AddObject.name(),ListenerTimeTypes.after.name(),true);	
					if (creates.size()>0) {
						firstjo = creates.getJSONObject(0);
						exelistener(invoker,objname,subobjname,CurdTypes.C,ListenerTimeTypes.before,session,objbeforeaddlistener,firstjo,json,tenantid);
						// Reset so that the after-batch listener receives the first record as it
						// is after insertion, with its new id.
						firstjo = null;
					}
					for (Object o:creates) {
						JSONObject jo = (JSONObject)o;
						LinkedHashMap<String,Object> entity = new LinkedHashMap<String,Object>();
						originalid = null;
						if (jo.get("originalid") != null) {
							originalid = jo.get("originalid").toString();
						}
						
						// Master and invoice rows get a generated code before parseSql runs. That
						// way the code is stored, and child inserts can copy it through
						// masterentity.
						if (tabtype == TableTypes.master || tabtype == TableTypes.invoice) {
							if (jo.get("code") == null) {
								jo.put("code", IdGen.dateid());
							}
						}
						// The SQL is built before the per-record before-listener runs. Changes a
						// listener makes to jo therefore reach the after-listeners but not the
						// statement itself.
						parseSql(session,jo,ismaster,masterentity,entity,elelst,tablen,subobjfilter,CurdTypes.C);
						exelistener(invoker,objname,subobjname,CurdTypes.C,ListenerTimeTypes.before,session,beforeaddlistener,jo,json,tenantid);
						insertGenerateId(entity);
						if (entity.get("id") != null) {
							jo.put("id", entity.get("id"));
						}
						// Once isnew is cleared, the after-listeners' id parameters resolve to the
						// new id instead of null.
						jo.put("isnew", false);
						exelistener(invoker,objname,subobjname,CurdTypes.C,ListenerTimeTypes.after,session,afteraddlistener,jo,json,tenantid);
						
						// Master entities are kept for the children that follow: keyed by
						// originalid when it is present, otherwise as the single last master.
						if (ismaster) {
							if (StringUtils.isNotBlank(originalid)) {
								if (masterentity == null) masterentity = new LinkedHashMap<String,Object>();
								masterentity.put(originalid, entity);
							} else {
								masterentity = entity;
							}
							if (entity.get("id") != null) {
								ids.add(entity.get("id"));
								result.put("id", ids);
							}
						}
						
						// Each created record with an originalid is reported back as {originalid,
						// id}. Child records also carry their master link fields. Example: filter
						// name orderid with value id adds orderid = that master's id.
						if (StringUtils.isNotBlank(originalid) && entity.get("id") != null) {
							JSONObject subid = new JSONObject();
							subid.put("originalid", originalid);
							subid.put("id", entity.get("id"));
							
							if (!ismaster && subobjfilter != null) {
								for (Object obj : subobjfilter) {
									JSONObject fo = (JSONObject)obj;
									String elementname = fo.getString("name");
									String elemantvalue = fo.getString("value");
									ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
									if (pt == ParamsTypes.object) {
										String masterid = jo.getString("masterid");
										if (StringUtils.isNotBlank(masterid) && masterentity != null) {
											Object masterobj = masterentity.get(masterid);
											if (masterobj != null) {
												Map<String, Object> mentity = (Map<String, Object>) masterobj;
												subid.put(elementname, mentity.get(elemantvalue));
											}
										}
									}
								}
								
							}

							subids.add(subid);
						}
						if (firstjo == null) {
							firstjo = jo;
						}
					}
					if (creates.size()>0) {
						exelistener(invoker,objname,subobjname,CurdTypes.C,ListenerTimeTypes.after,session,objafteraddlistener,firstjo,json,tenantid);
					}
					// Set for every sub-object that had a creates array, even when no ids were
					// reported.
					result.put(subobjname, subids);
				}
				
				if (updates != null){
					JSONObject firstjo = null;
					LinkedHashMap<String,Object> objbeforeuptlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.UpdateObject.name(),ListenerTimeTypes.before.name(),false);	
					LinkedHashMap<String,Object> objafteruptlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.UpdateObject.name(),ListenerTimeTypes.after.name(),false);	
					LinkedHashMap<String,Object> beforeuptlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.UpdateObject.name(),ListenerTimeTypes.before.name(),true);	
					LinkedHashMap<String,Object> afteruptlistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.UpdateObject.name(),ListenerTimeTypes.after.name(),true);	
					if (updates.size()>0) {
						firstjo = updates.getJSONObject(0);
						exelistener(invoker,objname,subobjname,CurdTypes.U,ListenerTimeTypes.before,session,objbeforeuptlistener,firstjo,json,tenantid);
						firstjo = null;
					}
					for (Object o:updates) {
						JSONObject jo = (JSONObject)o;
						LinkedHashMap<String,Object> entity = new LinkedHashMap<String,Object>();
						//自动补充修改时间字段
						if (jo.get("updatetime") == null) {
							jo.put("updatetime", new Date());
						}
						parseSql(session,jo,ismaster,masterentity,entity,elelst,tablen,subobjfilter,CurdTypes.U);
						exelistener(invoker,objname,subobjname,CurdTypes.U,ListenerTimeTypes.before,session,beforeuptlistener,jo,json,tenantid);
						update(entity);
						exelistener(invoker,objname,subobjname,CurdTypes.U,ListenerTimeTypes.after,session,afteruptlistener,jo,json,tenantid);
						if (ismaster && jo.get("id") != null) {
							ids.add(jo.get("id"));
							result.put("id", ids);
						}
						if (firstjo == null) {
							firstjo = jo;
						}
					}
					if (updates.size()>0) {
						exelistener(invoker,objname,subobjname,CurdTypes.U,ListenerTimeTypes.after,session,objafteruptlistener,firstjo,json,tenantid);
					}
				}
				
				if (deletes != null){
					JSONObject firstjo = null;
					LinkedHashMap<String,Object> objbeforedellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.before.name(),false);	
					LinkedHashMap<String,Object> objafterdellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.after.name(),false);		
					LinkedHashMap<String,Object> beforedellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.before.name(),true);	
					LinkedHashMap<String,Object> afterdellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.after.name(),true);	
					if (deletes.size()>0) {
						firstjo = deletes.getJSONObject(0);
						exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.before,session,objbeforedellistener,firstjo,json,tenantid);
						firstjo = null;
					}
					// Leaf maintenance runs only for tree tables that have a column named leaf, in
					// any case.
					boolean hasleaf = false;
					if (treetab) {
						String fieldname = null;
						for (LinkedHashMap<String,Object> emp : elelst) {
							fieldname = emp.get("fieldname") == null ? null
									: emp.get("fieldname").toString().toLowerCase();
							if ("leaf".equals(fieldname)) {
								hasleaf = true;
								break;
							}
						}
					}
					// The database type of the current dynamic source picks the SQL dialect for
					// the leaf update. Other types get no leaf update.
					DbTypes dbtype = DbTypes.valueOf(DynamicDataSourceContextHolder.getDynamicds().getDbType());
					for (Object o:deletes) {
						JSONObject jo = (JSONObject)o;
						LinkedHashMap<String,Object> entity = new LinkedHashMap<String,Object>();
						parseSql(session,jo,ismaster,masterentity,entity,elelst,tablen,subobjfilter,CurdTypes.D);
						exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.before,session,beforedellistener,jo,json,tenantid);
						this.update(entity);
						exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.after,session,afterdellistener,jo,json,tenantid);
						// After a node is deleted, its parent is marked leaf=1 once it has no
						// remaining children. Example: deleting the last child of node 7 sets
						// leaf=1 on node 7. The deleted record must carry the parent field.
						if (treetab && hasleaf) {
							StringBuilder sb = new StringBuilder();
							switch (dbtype) {
							case mssql :
							case sqlserver :
								sb.append("update a set a.leaf=1 ").append("from ").append(tablen).append(" a ");
								sb.append("where not exists(select 1 from ").append(tablen).append(" where ").append(parentfield).append("=a.").append(modelkey).append(") and ");
								sb.append("a.").append(modelkey).append("='").append(StringUtils.escapeStr(jo.get(parentfield).toString())).append("'");
								this.NativeExecuteSQL(sb.toString());
								break;
							case mysql :
								sb.append("update ").append(tablen).append(" t1 left outer join ").append(tablen).append(" t2 on ");
								sb.append("t1.").append(modelkey).append("=t2.").append(parentfield).append(" set t1.leaf=1 ");
								sb.append("where t1.").append(modelkey).append("='").append(StringUtils.escapeStr(jo.get(parentfield).toString())).append("' and t2.").append(modelkey).append(" is null");
								this.NativeExecuteSQL(sb.toString());
								break;
							default:
								break;
							}
						}
						if (firstjo == null) {
							firstjo = jo;
						}
					}
					if (deletes.size()>0) {
						exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.after,session,objafterdellistener,firstjo,json,tenantid);
					}
				}	
			}
		}

		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(invoker,"commit",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}		 
	}
	
	/**
	*@describe 删除子对象数据
	*@param jo:主对象删除记录
	*@param subobjfilter:子对象与主对象关联条件JSON数组
	*/
	private void deleteSubSql(JSONObject jo,LinkedHashMap<String, Object> entity,List<LinkedHashMap<String,Object>> elelst,String objname,String subobjname,String tablen,String subobjfilter) throws Exception{
		// Builds a delete for the child rows that belong to the master record jo. Each filter
		// entry of type object adds "child column = master value". Example:
		// {"name":"orderid","type":"object","value":"id"} with jo.id 5 gives "delete from t where
		// 1=1 and orderid=5".
		StringBuilder sb = new StringBuilder();
		StringBuilder deletesql = new StringBuilder();
		JSONArray subfilter = null;
 		String elementname = null,fieldtype = null,fieldname = null;
		DataTypes datatype = null;
		String quo = "";
		if (StringUtils.isNotBlank(subobjfilter)) {
			try {
				subfilter = JSON.parseArray(subobjfilter);
			} catch (JSONException e) {
				throw new Exception("对象["+objname+"]下子对象["+subobjname+"]与主对象关联条件JSON数组格式错误："+ls+subobjfilter);
			}
			
		}

		for (LinkedHashMap<String, Object> emp : elelst) {
			elementname = emp.get("elementname").toString();
			fieldtype = emp.get("fieldtype") == null?null:emp.get("fieldtype").toString();
			fieldname = emp.get("fieldname") == null ? null
					: emp.get("fieldname").toString();
			quo = "";
			datatype = null;
					
			if (fieldname == null) continue;
			
			if (StringUtils.isNotBlank(fieldtype)) {
				datatype = DataTypes.valueOf(fieldtype);
				switch (datatype) {
				case TEXT:
				case VARCHAR:
					quo = "'";
					break;
				case TIME:
				case DATETIME:
					quo = "'";
					break;
				default:
					break;
				}
			}
			
			// A filter entry whose master value is null adds no condition.
			if (subfilter != null) {
				for (Object obj : subfilter) {
					JSONObject fo = (JSONObject)obj;
					ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
					if (elementname.equals(fo.getString("name")) && 
							pt == ParamsTypes.object && jo.get(fo.get("value").toString()) != null) {
						deletesql.append(" and ").append(fieldname).append("=").append(quo)
						.append(StringUtils.escapeStr(jo.get(fo.get("value").toString()).toString())).append(quo);
					}
				}
			} else {
				// Without a filter, child rows are linked by code, which is always quoted whatever
				// its type.
				if ("code".equals(elementname)) {
					if (jo.get("code") != null) {
						quo = "'";
						deletesql.append(" and ").append(fieldname).append("=").append(quo)
						.append(StringUtils.escapeStr(jo.get("code").toString())).append(quo);
					}
				}
			}
		}
		
		// At least one condition is required. Without it, the statement would delete every row of
		// the child table.
		if (deletesql.length() == 0) {
			throw new Exception("删除子表"+tablen+"未指定任何条件！");
		}
		sb.append("delete from ").append(tablen).append(" where 1=1 ").append(deletesql.toString());
		entity.put("sql", sb.toString());
	}
	
	/**
	*@describe 删除数据
	*/
	@Transactional(value = "dynamicTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void removeobjectdb(AbstractInvoke invoker,Map<String,List<Listener>> listeners,JSONObject json,HttpSession session,Map<String,Object> result) throws Exception{
		// Deletes the records listed in the request under subobjname. If that sub-object is not
		// the master, only its own rows are deleted, by id or key. Otherwise the child rows linked
		// to each master record are deleted first, and then the master rows.
		Boolean eventResult = true;
		boolean deleteSubOnly = false;
		LinkedHashMap<String,Object> objbeforedellistener = null;
		LinkedHashMap<String,Object> objafterdellistener = null;
		LinkedHashMap<String,Object> beforedellistener = null;
		LinkedHashMap<String,Object> afterdellistener = null;
		List<Listener> listenerlist = listeners.get("remove");
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.beforeEvent(invoker,"remove",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}
		
		Integer tenantid = json.getInteger("tenantid");
		Integer request_prodid = json.getInteger("request_prodid");
		String objname = json.getString("objname");
		String mastersubobjname = json.getString("subobjname");
		String request_tablename = json.getString("request_tablename");
		DbTypes dbtype = DbTypes.valueOf(DynamicDataSourceContextHolder.getDynamicds().getDbType());
		List<LinkedHashMap<String,Object>> sublst = nativeSQLService.getSubObject(request_prodid,objname);
		Integer subobjid = null;
		String subobjfilter = null;
		Boolean ismaster = null;
		Integer tableid = null;
		String tablen = null;
		String segmentset = null;
		String modelkey = null;
		boolean treetab = false;
		String parentfield = null;
		String mtablen = null;
		String mmodelkey = null;
		boolean mtreetab = false;
		String mparentfield = null;
		List<LinkedHashMap<String,Object>> masterelelst = null;
		JSONArray deletes = json.getJSONArray(mastersubobjname);
		if (deletes == null || deletes.size() == 0) {
			throw new Exception("未指定删除记录！");
		}
		LinkedHashMap<String,Object> entity = null;
		//只删除指定的非主子对象记录
		for (LinkedHashMap<String,Object> mp : sublst) {
			// Every sub-object row must carry ismaster here, because toString is called on it.
			if (mastersubobjname.equals(mp.get("subobjname")) && !Boolean.valueOf(mp.get("ismaster").toString())) {
				deleteSubOnly = true;
			}
		}
		for (LinkedHashMap<String,Object> mp : sublst) {
			subobjid = Integer.valueOf(mp.get("subobjid").toString());
			String subobjname = mp.get("subobjname").toString();
			subobjfilter = mp.get("subobjfilter") == null?null:mp.get("subobjfilter").toString();
			ismaster = mp.get("ismaster") == null?false:Boolean.valueOf(mp.get("ismaster").toString());
			tableid = mp.get("tableid") == null?-999:Integer.valueOf(mp.get("tableid").toString());
			tablen = mp.get("tablen") == null?null:mp.get("tablen").toString();
			segmentset = mp.get("segmentset") == null?null:mp.get("segmentset").toString();
			modelkey = mp.get("modelkey") == null?null:mp.get("modelkey").toString();
			treetab = mp.get("treetab") == null?false:Boolean.valueOf(mp.get("treetab").toString()); 
			parentfield = mp.get("parentfield") == null?null:mp.get("parentfield").toString();
			if (StringUtils.isBlank(parentfield)) parentfield = "parentid";
			if (StringUtils.isBlank(modelkey)) modelkey = "id";

			if (StringUtils.isNotBlank(request_tablename) && StringUtils.isNotBlank(segmentset)) {
				tablen = segmentset.replace("@TABLEVAR", request_tablename);
			}
			
			// A missing table is an error unless the master seen so far is bound to tb_object_sub.
			// In that case such sub-objects are skipped further down.
			if (tablen == null && !"tb_object_sub".equals(mtablen)) {
				throw new Exception("子对象："+subobjname+"未绑定物理表！");
			}
			// In sub-only mode, every sub-object except the requested one is passed over.
			if (deleteSubOnly && !mastersubobjname.equals(subobjname)) {
				continue;
			}

			LinkedHashMap<String,Object> subbeforedellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.before.name(),true);	
			LinkedHashMap<String,Object> subafterdellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.after.name(),true);	
			LinkedHashMap<String,Object> subobjbeforedellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.before.name(),false);	
			LinkedHashMap<String,Object> subobjafterdellistener = nativeSQLService.getObjectListener(subobjid,ActionTypes.RemoveObject.name(),ListenerTimeTypes.after.name(),false);	
			//检索子对象所有元素结构定义

			List<LinkedHashMap<String,Object>> elelst = nativeSQLService.getSubObjectElement(subobjid,tableid);
			// The master's table, tree settings and listeners are saved, and the master is deleted
			// only after all its children.
			if (ismaster) {
				mtablen = tablen;
				mmodelkey = modelkey;
				mtreetab = treetab;
				mparentfield = parentfield;
				masterelelst = elelst;
				beforedellistener = subbeforedellistener;
				afterdellistener = subafterdellistener;
				objbeforedellistener = subobjbeforedellistener;
				objafterdellistener = subobjafterdellistener;
				continue;
			}
						
			if (tablen == null) continue;
			if (deletes.size()>0) {
				// Batch listeners get a null record, so an external service receives the whole
				// request.
				exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.before,session,subobjbeforedellistener,null,json,tenantid);
			}
			
			boolean hasleaf = false;
			if (treetab) {
				String fieldname = null;
				for (LinkedHashMap<String,Object> emp : elelst) {
					fieldname = emp.get("fieldname") == null ? null
							: emp.get("fieldname").toString().toLowerCase();
					if ("leaf".equals(fieldname)) {
						hasleaf = true;
						break;
					}
				}
			}
			
			for (Object o:deletes) {
				JSONObject jo = (JSONObject)o;
				entity = new LinkedHashMap<String,Object>();
				// In sub-only mode each record is deleted by its own id or key. Otherwise the
				// child rows are found through their link to the master record.
				if (deleteSubOnly) {
					parseSql(session,jo,ismaster,null,entity,elelst,tablen,null,CurdTypes.D);
				} else {
					this.deleteSubSql(jo,entity,elelst,objname,subobjname,tablen,subobjfilter);
				}
				exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.before,session,subbeforedellistener,jo,json,tenantid);
				this.update(entity);
				exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.after,session,subafterdellistener,jo,json,tenantid);
				// The parent leaf flag is kept up to date only in sub-only mode. In full mode,
				// child rows are removed together with their master.
				if (deleteSubOnly && treetab && hasleaf) {
					StringBuilder sb = new StringBuilder();
					switch (dbtype) {
					case mssql :
					case sqlserver :
						sb.append("update a set a.leaf=1 ").append("from ").append(tablen).append(" a ");
						sb.append("where not exists(select 1 from ").append(tablen).append(" where ").append(parentfield).append("=a.").append(modelkey).append(") and ");
						sb.append("a.").append(modelkey).append("='").append(StringUtils.escapeStr(jo.get(parentfield).toString())).append("'");
						this.NativeExecuteSQL(sb.toString());
						break;
					case mysql :
						sb.append("update ").append(tablen).append(" t1 left outer join ").append(tablen).append(" t2 on ");
						sb.append("t1.").append(modelkey).append("=t2.").append(parentfield).append(" set t1.leaf=1 ");
						sb.append("where t1.").append(modelkey).append("='").append(StringUtils.escapeStr(jo.get(parentfield).toString())).append("' and t2.").append(modelkey).append(" is null");
						this.NativeExecuteSQL(sb.toString());
						break;
					default:
						break;
					}
				}
			}
			if (deletes.size()>0) {
				exelistener(invoker,objname,subobjname,CurdTypes.D,ListenerTimeTypes.after,session,subobjafterdellistener,null,json,tenantid);
			}
		}
		// Runs only when the requested sub-object is the master. Its rows are deleted with the
		// settings saved from the loop above.
		if (!deleteSubOnly) {
			if (deletes.size()>0) {
				exelistener(invoker,objname,mastersubobjname,CurdTypes.D,ListenerTimeTypes.before,session,objbeforedellistener,null,json,tenantid);
			}
			boolean hasleaf = false;
			if (mtreetab) {
				String fieldname = null;
				for (LinkedHashMap<String,Object> emp : masterelelst) {
					fieldname = emp.get("fieldname") == null ? null
							: emp.get("fieldname").toString().toLowerCase();
					if ("leaf".equals(fieldname)) {
						hasleaf = true;
						break;
					}
				}
			}
			for (Object o:deletes) {
				JSONObject jo = (JSONObject)o;
				entity = new LinkedHashMap<String,Object>();
				// Called with ismaster true and no master entity, so the statement depends only on
				// the record's own id or key.
				parseSql(session,jo,true,null,entity,masterelelst,mtablen,null,CurdTypes.D);
				exelistener(invoker,objname,mastersubobjname,CurdTypes.D,ListenerTimeTypes.before,session,beforedellistener,jo,json,tenantid);
				this.update(entity);
				exelistener(invoker,objname,mastersubobjname,CurdTypes.D,ListenerTimeTypes.after,session,afterdellistener,jo,json,tenantid);
				if (mtreetab && hasleaf) {
					StringBuilder sb = new StringBuilder();
					switch (dbtype) {
					case mssql :
					case sqlserver :
						sb.append("update a set a.leaf=1 ").append("from ").append(mtablen).append(" a ");
						sb.append("where not exists(select 1 from ").append(mtablen).append(" where ").append(mparentfield).append("=a.").append(mmodelkey).append(") and ");
						sb.append("a.").append(mmodelkey).append("='").append(StringUtils.escapeStr(jo.get(mparentfield).toString())).append("'");
						this.NativeExecuteSQL(sb.toString());
						break;
					case mysql :
						sb.append("update ").append(mtablen).append(" t1 left outer join ").append(mtablen).append(" t2 on ");
						sb.append("t1.").append(mmodelkey).append("=t2.").append(mparentfield).append(" set t1.leaf=1 ");
						sb.append("where t1.").append(mmodelkey).append("='").append(StringUtils.escapeStr(jo.get(mparentfield).toString())).append("' and t2.").append(mmodelkey).append(" is null");
						this.NativeExecuteSQL(sb.toString());
						break;
					default:
						break;
					}
				}
			}
			if (deletes.size()>0) {
				exelistener(invoker,objname,mastersubobjname,CurdTypes.D,ListenerTimeTypes.after,session,objafterdellistener,null,json,tenantid);
			}
		}
		
		// The after-listeners see result after all deletes, and one returning FALSE skips the
		// listeners that follow it.
		if (listenerlist != null) {
			for (Listener li : listenerlist) {
				eventResult = li.afterEvent(invoker,"remove",json,session,result);
				if (eventResult != null && !eventResult.booleanValue()) return;
			}
		}		 	
	}

}
