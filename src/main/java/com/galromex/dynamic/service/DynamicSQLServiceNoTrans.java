/*
 * Runs configured script arrays. Each step is a db or api entry whose @-prefixed parameters are
 * filled from the current record, local variables, session attributes or constants. A db step runs
 * as SQL and an api step calls a registered service through the gateway invoker. executesqldb and
 * listenersqldb pull the records out of the request JSON, pass each one to exesql, and store the
 * last non-null return under "data" in the result map. Both wrap this in listener
 * beforeEvent/afterEvent hooks registered under their own event name, and a false from any
 * beforeEvent stops the call before any script runs.
 */
package com.galromex.dynamic.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.dynamic.mapper.DynamicSQLDao;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.ScriptTypes;
import com.galromex.listener.Listener;
import com.galromex.service.AbstractInvoke;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通用sql脚本执行服务
 */
@Service
public class DynamicSQLServiceNoTrans extends BaseService
{/**
 * 分隔符
 */
private final String ls = System.lineSeparator();
/**
 * Used for db steps when metads is true, and in api steps for service, template and datasource
 * lookups, for the global block and for request header setup.
 */
@Autowired
protected NativeSQLService nativeSQLService;
/**
 * Backs this class's own NativeSelect and NativeExecuteSQL, which db steps use when metads is
 * false.
 */
@Autowired
private DynamicSQLDao nativeSQLDao;

  /**
   * 进行查询操作
   *
   * @param sql
   * @return
   */
public List<Map<String, Object>> NativeSelect(String sql)

{
  // The text is passed on as given, so every parameter must already be substituted by exesql.
  return nativeSQLDao.NativeSelect(sql);
}

  /**
   * 执行其他sql操作
   *
   * @param sql
   * @return
   */
public List<Map<String, Object>> NativeExecuteSQL(String sql) throws Exception
{
  return nativeSQLDao.NativeExecuteSQL(sql);
}

  /**
   * 执行脚本数组中的各条脚本(db或api)
   *
   * @param verifysql
   * @param rec
   * @param localvars
   * @return Object
   */
public Object exesql(Integer tenantid, Integer prodid,String request_dsname,AbstractInvoke invoker,HttpSession session,String verifysql,JSONArray params,JSONObject rec,JSONObject localvars,boolean forceretds,boolean metads,JSONObject json,JSONObject servicedata) throws Exception
  {
    
    // Stays null unless an api step returns a data node or forceretds is set and a db step
    // produced rows; later steps overwrite it, so the last such step decides the return.
    Object retdata = null;
    // A blank script does nothing and returns null.
    if (StringUtils.isNotBlank(verifysql)) {
      // Declared outside the step loop, so once a db step sets it, forceretds makes each later
      // step, api steps included, reassign it to retdata.
      List<Map<String, Object>> result = null;
      // True only when rec carries a boolean isnew that is true; it makes "id" parameters resolve
      // to null below.
      Boolean isnew = rec == null || rec.getBoolean("isnew") == null ? false
          : rec.getBoolean("isnew");
      JSONArray sqls = null;
      try {
        // The script must be a JSON array of step objects; a parse failure is rethrown with the
        // script text.
        sqls = JSON.parseArray(verifysql);
      } catch (JSONException e) {
        throw new Exception("JSON数组格式错误："+ls+verifysql);
      }
      for (Object so : sqls) {
        JSONObject jo = (JSONObject) JSON.toJSON(so);
        String servicevar =null;
        JSONObject servicejson = null;
        String sql = jo.getString("sql");
        // A missing type means db; an unknown name makes valueOf throw, and the check below
        // rejects any other ScriptTypes constant.
        ScriptTypes type = jo.get("type") == null ? ScriptTypes.db
            : ScriptTypes.valueOf(jo.getString("type"));
        if (type != ScriptTypes.db && type != ScriptTypes.api) {
          throw new Exception("脚本类型必须为db或api："+ls+verifysql);
        }
        // The servicevar values may name a parameter, such as "@code", or be "$now"; the string
        // form only serves as a non-blank flag, and edits go to servicejson.
        servicejson = jo.getJSONObject("servicevar");
        if(servicejson!=null) {
          servicevar = servicejson.toJSONString();
        }
        // Params passed by the caller take precedence, so every step then uses that same list
        // instead of its own "params".
        JSONArray ja = params;
        if (ja == null) {
          ja = jo.getJSONArray("params");
        }
        String resultcode = jo.getString("resultcode");
        String resultmessage = jo.getString("resultmessage");
        String errmessage = jo.getString("errmessage");
        // A resultcode turns a db step into a check query whose single row decides success.
        boolean isreturnmsg = StringUtils.isNotBlank(resultcode);
        if (ja != null) {
          // Substitution is plain text replacement, so the order matters when one name is a prefix
          // of another, as with @id and @idx.
          SortUtils.sortByKeyLengthOrValue(ja, "name", true, 1);
          for (Object o : ja) {
            JSONObject oo = (JSONObject) JSON.toJSON(o);
            String paramName = oo.getString("name").trim();
            // Every parameter name must start with "@", because that literal text is what gets
            // replaced in the SQL.
            if (!paramName.startsWith("@")) {
              throw new Exception("参数名：" + paramName + "必须以'@'开头！");
            }
            String paramType = oo.getString("type").trim();
            String subject = oo.getString("subject");
            String value = oo.getString("value");
            String oldvalue = oo.getString("oldvalue");
            if (StringUtils.isNotBlank(paramName)) {
              paramName = paramName.trim();
            }
            if (StringUtils.isNotBlank(paramType)) {
              paramType = paramType.trim();
            }
            if (StringUtils.isNotBlank(subject)) {
              subject = subject.trim();
            }
            if (StringUtils.isNotBlank(value)) {
              value = value.trim();
            }
            // The type must name a ParamsTypes constant, or valueOf throws.
            ParamsTypes pt = ParamsTypes.valueOf(paramType);
            // A global parameter without a value looks up the session attribute named by the
            // parameter itself.
            if (value == null && pt == ParamsTypes.global) {
              value = paramName;
            }
            if (value == null) {
              value = "";
            }
            // The source key is the text after the first "@": "@custname" splits into "" and
            // "custname", giving "custname"; "custname" stays as it is; "a@b@c" gives "b".
            String[] ps = value.split("@");
            String getParamName = ps[0];
            if (ps.length > 1) {
              getParamName = ps[1];
            }
            // A non-blank oldvalue overrides the key taken from value, using the same split rule.
            if (StringUtils.isNotBlank(oldvalue)) {
              oldvalue = oldvalue.trim();
              ps = oldvalue.split("@");
              getParamName = ps[0];
              if (ps.length > 1) {
                getParamName = ps[1];
              }
            }
            String replacevalue = null;
            switch (pt) {
              case container:
              case object:
              case local:
                // Local parameters read localvars, and a missing key becomes the literal text
                // null; when localvars is null, a local parameter falls through to the record
                // lookup below.
                if (pt == ParamsTypes.local && localvars != null) {
                  if (localvars.get(getParamName) != null) {
                    replacevalue = localvars.get(getParamName).toString();
                  } else {
                    replacevalue = "null";
                  }
                } else {
                  JSONObject vrec = null;
                  // For an object parameter with a subject, when the record has a masterid,
                  // json[subject] is searched in creates, then updates, then deletes for an entry
                  // whose originalid equals that masterid, and the first match wins; with json
                  // null the search is skipped.
                  if (pt == ParamsTypes.object && StringUtils.isNotBlank(subject)
                      && rec.get("masterid") != null) {
                    if (json != null) {
                      JSONObject subjson = json.getJSONObject(subject);
                      if (subjson != null) {
                        JSONArray creates = subjson.getJSONArray("creates");
                        JSONArray updates = subjson.getJSONArray("updates");
                        JSONArray deletes = subjson.getJSONArray("deletes");
                        if (creates != null) {
                          for (Object to : creates) {
                            if (rec.getString("masterid")
                                .equals(((JSONObject) JSON.toJSON(to)).getString("originalid"))) {
                              vrec = (JSONObject) JSON.toJSON(to);
                              break;
                            }
                          }
                        }
                        if (updates != null && vrec == null) {
                          for (Object to : updates) {
                            if (rec.getString("masterid")
                                .equals(((JSONObject) JSON.toJSON(to)).getString("originalid"))) {
                              vrec = (JSONObject) JSON.toJSON(to);
                              break;
                            }
                          }
                        }
                        if (deletes != null && vrec == null) {
                          for (Object to : deletes) {
                            if (rec.getString("masterid")
                                .equals(((JSONObject) JSON.toJSON(to)).getString("originalid"))) {
                              vrec = (JSONObject) JSON.toJSON(to);
                              break;
                            }
                          }
                        }
                      } else {
                        throw new Exception(
                            "监听器参数 '" + paramName + "' 指定子对象 '" + subject + "'不存在！");
                      }
                    }
                  }
                  // Without a matching sub-record, the current record supplies the value.
                  if (vrec == null) {
                    vrec = rec;
                  }
                  if (vrec != null && vrec.get(getParamName) != null) {
                    // For a new record, the "id" key always substitutes as null; any other key
                    // uses the record's value.
                    if (!isnew || !"id".equals(getParamName)) {
                      Object ov = vrec.get(getParamName);
                      if (ov != null) {
                        replacevalue = ov.toString();
                        // An array value loses its outer brackets, so [1,2,3] becomes 1,2,3.
                        if (ov instanceof JSONArray) {
                          replacevalue = replacevalue.substring(1, replacevalue.length());
                          replacevalue = replacevalue.substring(0, replacevalue.length() - 1);
                        }
                      }
  
                      if (replacevalue == null) {
                        replacevalue = "null";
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
                // Global values come from the HttpSession, and a missing attribute aborts the
                // whole script.
                Object gobj = session.getAttribute(getParamName);
                if (gobj == null) {
                  throw new Exception("全局变量：" + getParamName + "不存在！");
                } else {
                  replacevalue = gobj.toString();
                }
                break;
              case constant:
                // A constant uses the trimmed value text exactly, including any "@" it contains.
                replacevalue = value;
                break;
              default:
                break;
            }
            if (replacevalue != null) {
              // The value is passed through escapeStr and then replaces every occurrence of the
              // name in the SQL, as well as any servicejson entry whose value equals the name
              // exactly.
              replacevalue = StringUtils.escapeStr(replacevalue);
              if (StringUtils.isNotBlank(sql)) {
                sql = sql.replace(paramName, replacevalue);
              }
              if(StringUtils.isNotBlank(servicevar)) {
                for (Map.Entry<String, Object> e : servicejson.entrySet()) {
                  if(paramName.equals(e.getValue().toString())) {
                    servicejson.put(e.getKey(), replacevalue);
                  }
                }
              }
            }
          }
        }
        if(StringUtils.isNotBlank(servicevar)) {
          for (Map.Entry<String, Object> e : servicejson.entrySet()) {
            String servicevalue = e.getValue().toString();
            // Each servicejson entry equal to "$now" becomes the current epoch milliseconds.
            if("$now".equals(servicevalue)) {
              servicejson.put(e.getKey(),System.currentTimeMillis());
            }
          }
        }
        switch (type) {
          case db:
            if (StringUtils.isBlank(sql)) {
              throw new Exception("未设置sql脚本："+ls+verifysql);
            }
            debug(session,json,sql);
            // A check query must return exactly one row. A resultcode column of "0" or "false"
            // (any case) fails with errmessage, else with that row's resultmessage column, else
            // with a default text; any other value passes. Example: the row {ok:0, msg:"bad"} with
            // resultcode ok and resultmessage msg throws "bad".
            if (isreturnmsg) {
              if (metads) {
                result = nativeSQLService.NativeSelect(sql);
              } else {
                result = this.NativeSelect(sql);
              }
              if (result == null || result.size() == 0) {
                throw new Exception("检测脚本执行错误(没有返回结果记录)！");
              } else {
                if (result.size() > 1) {
                  throw new Exception("检测脚本执行错误(返回了多条结果记录)！");
                }
                if (result.get(0).get(resultcode) == null) {
                  throw new Exception("检测脚本执行错误(resultcode参数指定的字段不存在)！");
                }
                String retcode = result.get(0).get(resultcode).toString().toLowerCase();
                if (retcode.equals("0") || retcode.equals("false")) {
                  if (StringUtils.isBlank(errmessage)) {
                    if (StringUtils.isNotBlank(resultmessage)
                        && result.get(0).get(resultmessage) != null) {
                      errmessage = result.get(0).get(resultmessage).toString();
                    } else {
                      errmessage = "系统错误！(错误信息未定义,检测脚本中未定义resultmessage和errmessage参数)";
                    }
                  }
                  throw new Exception(errmessage);
                }
              }
            } else {
              // Without resultcode the statement runs as a command, and its returned rows are kept
              // in result.
              if (metads) {
                result = nativeSQLService.NativeExecuteSQL(sql);
              } else {
                result = this.NativeExecuteSQL(sql);
              }
            }
            break;
          case api:
            JSONObject submitjson = new JSONObject();
            String srctemplateid = null;
            String serviceid = null;
            // The message template defaults to "51" when the step gives none.
            srctemplateid = jo.get("templateid")==null?"51":jo.getString("templateid");
            serviceid = jo.getString("serviceid");
            if (StringUtils.isBlank(srctemplateid) || StringUtils.isBlank(serviceid)) {
              throw new Exception("api方式必须指定报文模板编号及服务编号！");
            } else {
              // These defaults name the response fields; the service record's resultnode and
              // resultmessage override them below.
              String datanode = "data";
              resultcode = "result";
              resultmessage = "message";
              errmessage = "";
              // The service record is loaded with the step's serviceid, so servicetype and the
              // response field names come from it even if the datasource later swaps the service
              // id.
              Map<String, Object> service = nativeSQLService.getService(Integer.valueOf(serviceid));
              Integer servicetype = Integer.valueOf(service.get("servicetype").toString());
              // Inline SQL is sent as an ExecuteSql action with template "51"; ExecuteType is
              // SqlQuery whenever the lowercased text contains "select" anywhere, including inside
              // a subquery or a column name.
              if (StringUtils.isNotBlank(sql)) {
                submitjson.put("sql", sql);
                submitjson.put("Dis", ActionTypes.ExecuteSql.name());
                if(sql.toLowerCase().contains("select")) {
                  submitjson.put("ExecuteType", "SqlQuery");
                }else {
                  submitjson.put("ExecuteType", "SqlCommand");
                }
                srctemplateid = "51";
                debug(session,json,sql);
              } else {
                // Without SQL, the template comes from the step's messagetransid record if there
                // is one, and the data node name comes from the service's resultdata, defaulting
                // to "data".
                srctemplateid = null;
                Integer messagetransid = jo.getInteger("messagetransid");
                if (messagetransid != null) {
                  Map<String, Object> temptrans = nativeSQLService.getTemplateTrans(messagetransid);
                  if (temptrans != null) {
                    srctemplateid = temptrans.get("srctemplateid").toString();
                  }
                }
                datanode = service.get("resultdata") == null ? "data"
                    : service.get("resultdata").toString();
              }
              if(service.get("resultnode")!=null) {
                resultcode = service.get("resultnode").toString();
              }
              if(service.get("resultmessage")!=null) {
                resultmessage = service.get("resultmessage").toString();
              }
              if(StringUtils.isNotBlank(servicevar)) {
                submitjson.putAll(servicejson);
              }
              // A named datasource is mapped to its dbname for the request; for inline SQL, its
              // queryserviceid, when present, replaces the service id that gets invoked.
              if (StringUtils.isNotBlank(request_dsname)) {
                Map<String, Object> dsmp = nativeSQLService.getDatasource(tenantid, prodid,request_dsname);
                if (dsmp != null) {
                  request_dsname = dsmp.get("dbname") == null ? request_dsname
                      : dsmp.get("dbname").toString();
                  if (StringUtils.isNotBlank(sql) && dsmp.get("queryserviceid") != null) {
                    serviceid = dsmp.get("queryserviceid").toString();
                  }
                }
                submitjson.put("DbName", request_dsname);
              }
              submitjson.put("global", nativeSQLService.createGlobal(session, request_dsname));
              // Service type 1 is invoked without a template, and servicedata is attached under
              // "Datas" when given.
              if (servicetype == 1) {
                srctemplateid = null;
                if (servicedata != null) {
                  submitjson.put("Datas", servicedata);
                }
              }
              nativeSQLService.setRequestHeadersAndParams(service, submitjson, null, session,serviceid);
              JSONObject serviceResult = JSON.parseObject(
                  invoker.gateWayInvoke(srctemplateid, serviceid, String.valueOf(tenantid), null, submitjson));
              // The response must hold true at the resultcode field; otherwise its message, or a
              // default naming the service id, is thrown.
              if (!serviceResult.getBoolean(resultcode)) {
                errmessage = serviceResult.getString(resultmessage);
                if (StringUtils.isBlank(errmessage)) {
                  errmessage = "注册服务调用出错(编号:" + serviceid + "，未返回错误信息)！";
                }
                throw new Exception(errmessage);
              }
              // The data node is normalised to an array: an array stays as it is, an object is
              // wrapped, and any other value becomes an array holding one empty object.
              Object returndata = serviceResult.get(datanode);
              if (returndata != null) {
                if (returndata instanceof JSONArray || returndata instanceof List<?>) {
                  ja = serviceResult.getJSONArray(datanode);
                } else if (returndata instanceof JSONObject) {
                    ja = new JSONArray();
                    ja.add(returndata);
                } else {
                  ja = new JSONArray();
                  JSONObject obj = new JSONObject();
                  ja.add(obj);
                }
                retdata = ja;
              }
            }
            break;
        }
        // With forceretds, db rows win over api data for this step.
        if (forceretds && result != null) {
          retdata = result;
        }
      }

    }
    return retdata;
  }

  /**
   * 执行控件sql
   *
   * @param tenantid
   * @param prodid
   * @param request_dsname
   * @param invoker
   * @param listeners
   * @param json
   * @throws Exception
   */
public void executesqldb(Integer tenantid, Integer prodid,String request_dsname,AbstractInvoke invoker,Map<String, List<Listener>> listeners,JSONObject json,HttpSession session,Map<String, Object> result) throws Exception
  {
    // Each executesql listener runs before the script; a Boolean false stops everything, while
    // null or true continues to the next listener.
    Boolean eventResult = true;
    List<Listener> listenerlist = listeners.get("executesql");
    if (listenerlist != null) {
      for (Listener li : listenerlist) {
        eventResult = li.beforeEvent(invoker, "executesql", json, session, result);
        if (eventResult != null && !eventResult) {
          return;
        }
      }
    }
    Integer request_actionid = json.getInteger("request_actionid");
    Integer request_exesqlid = json.getInteger("request_exesqlid");
    JSONObject localvars = json.getJSONObject("localvars");
    // The script configuration is looked up by request_exesqlid first, then by the element action
    // id.
    Map<String, Object> mp = nativeSQLService.getElementActionExeSqlById(request_exesqlid);
    if (mp == null) {
      // 按控件动作查询执行脚本
        mp = nativeSQLService.getWinElementAction(request_actionid);
    }
    // customevent holds the script array; a non-blank writebackflds sets forceretds so the db rows
    // are returned.
    String verifysql = mp.get("customevent") == null ? null
        : mp.get("customevent").toString();
    String writebackflds = mp.get("writebackflds") == null ? null
        : mp.get("writebackflds").toString();
    boolean forceretds = StringUtils.isNotBlank(writebackflds);
    Object returndata = null;
    JSONObject rec = null;
    Object datas = json.get("data");
    JSONArray params = json.getJSONArray("params");
    // With an array of records, the script runs once per record and only the last call's return is
    // kept; the params from the request are shared by every record.
    if(datas instanceof JSONArray) {
      for (Object o : (JSONArray)datas) {
        rec = (JSONObject) JSON.toJSON(o);
        // With metads false and json null, SQL goes through this class's mapper, and object
        // parameters are not looked up in sub-records.
        returndata = exesql(tenantid, prodid,request_dsname,invoker,session,verifysql,params,rec,localvars,forceretds,false,null,null);
      }
    }else {
      rec = (JSONObject) JSON.toJSON(datas);
      returndata = exesql(tenantid, prodid,request_dsname,invoker,session,verifysql,params,rec,localvars,forceretds,false,null,null);  
    }
    // Nothing is written when no step produced data, so the result map keeps any "data" a listener
    // set.
    if (returndata != null) {
      result.put("data", returndata);
    }
    // The after hooks see the result after "data" is set; a false stops only the remaining after
    // hooks.
    if (listenerlist != null) {
      for (Listener li : listenerlist) {
        eventResult = li.afterEvent(invoker, "executesql", json, session, result);
        if (eventResult != null && !eventResult) {
          break;
        }
      }
    }
  }

  /**
   * 监听器sql
   *
   * @param tenantid
   * @param prodid
   * @param request_dsname
   * @param invoker
   * @param listeners
   * @param json
   * @throws Exception
   */
  
public void listenersqldb(Integer tenantid, Integer prodid,String request_dsname,AbstractInvoke invoker,Map<String, List<Listener>> listeners,JSONObject json,HttpSession session,Map<String, Object> result) throws Exception
  {
    Boolean eventResult = true;
    List<Listener> listenerlist = listeners.get("listenersql");
    if (listenerlist != null) {
      for (Listener li : listenerlist) {
        eventResult = li.beforeEvent(invoker, "listenersql", json, session, result);
        if (eventResult != null && !eventResult) {
          return;
        }
      }
    }
    // The script comes from jsscript; with null params, each step uses its own "params", and
    // requestdata becomes the servicedata that type-1 services receive as "Datas".
    Object datas = json.get("data");
    JSONObject rec = null;
    JSONObject localvars = json.getJSONObject("localvars");
    JSONObject requestdata = json.getJSONObject("requestdata");
    String jsscript = json.getString("jsscript");
    boolean forceretds = false;
    Object returndata = null;
    // Each record in an array is run separately, and only the last return is kept.
    if(datas instanceof JSONArray) {
      for (Object o : (JSONArray)datas) {
        rec = (JSONObject) JSON.toJSON(o);
        returndata = exesql(tenantid, prodid,request_dsname,invoker,session,jsscript,null,rec,localvars,forceretds,false,null,requestdata);
      }
    }else {
      rec = (JSONObject) JSON.toJSON(datas);
      returndata = exesql(tenantid, prodid,request_dsname,invoker,session,jsscript,null,rec,localvars,forceretds,false,null,requestdata); 
    }
    // The result is only written when the last run returned data.
    if (returndata != null) {
      result.put("data", returndata);
    }
    // A false from an after hook skips the remaining after hooks; the data already stored stays in
    // place.
    if (listenerlist != null) {
      for (Listener li : listenerlist) {
        eventResult = li.afterEvent(invoker, "listenersql", json, session, result);
        if (eventResult != null && !eventResult) {
          break;
        }
      }
    }
  }

}
