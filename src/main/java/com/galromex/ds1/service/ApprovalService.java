/*
 * Runs an object approval workflow end to end: it builds window data for viewing an approved
 * record, submits records as process instances, records approver decisions and runs listener
 * scripts when the workflow engine calls back. submitApproval reads the object's approval
 * configuration, resolves the data source, checks trigger and title scripts against each record,
 * and gathers approvers through getApprovalPerson and parseApprovalPersonSet. It then starts the
 * instance through invoker.approvalInvoke, writes the submit status, tries an automatic skip and
 * notifies the next approvers. approval and skipNextStep evaluate step scripts through
 * checkScript, and approvalback matches listener rows to the final or step status and writes back
 * the pass or reject value. The data source chosen through dsholder.setDB is shared state, so each
 * DEFAULT-source path calls setDB before the dynamicSQLService call that depends on it.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.config.PublicConfig;
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.Xml2Json;
import com.galromex.ds2.service.WfNativeSQLService;
import com.galromex.ds3.service.UserNativeSQLService;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.ObjSourceTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.AbstractInvoke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApprovalService extends NativeSQLService {

	/**
	 * Platform line separator. It puts the offending script text on its own line in exception
	 * messages and ends each generated union row.
	 */
	private final String ls=System.lineSeparator();
	
	/**
	 * Selects the data source that the following dynamicSQLService calls run against. Code here
	 * always calls setDB immediately before the call that needs a given tenant, product and source
	 * name.
	 */
	@Autowired
	private DynamicDataSourceContextHolder dsholder;
	
	/**
	 * Used only to read the tenant's gateway URL when building the callback address in
	 * submitApproval.
	 */
	@Autowired
	private UserNativeSQLService userNativeSQLService;
	
	/**
	 * Runs configured JSON scripts (exesql) and raw SQL against whatever source dsholder last
	 * selected.
	 */
	@Autowired
	private DynamicSQLService dynamicSQLService;
	
	/**
	 * Reads the workflow tables: instances, steps, step persons, template persons and roles, and
	 * person type descriptions.
	 */
	@Autowired
	private WfNativeSQLService wfNativeSQLService;
	
	/**
	 * Fills result rather than returning a value. On a missing window or master container it sets
	 * result=false, code=-1 and a message. On success it only adds "data": the window geometry,
	 * the first master container id and one filter that limits rows to the given objid.
	 */
	public void getApprovaWindowInfo(JSONObject json,Map<String, Object> result) {
		Integer tenantid=json.getInteger("tenantid");
		Integer request_windowid=json.getInteger("request_windowid");
		Object objid=json.get("objid");
		// A null map here means no window configuration exists for this tenant and window, which
		// is reported as the first error case.
		Map<String, Object> mp=getWindowPath(tenantid, request_windowid);
		if(mp==null) {
			result.put("result", false);
			result.put("code",-1);
			result.put("message","未找到窗口配置信息！");
		}
		else {
			// Only the first master container is used, so when several are configured the data
			// container is whichever the layout query returns first.
			List<Map<String, Object>> masterconlst=getMasterWindowLayOut(request_windowid);
			if(masterconlst==null||masterconlst.size()==0) {
				result.put("result", false);
				result.put("code",-1);
				result.put("message","窗口未配置主对象容器！");
			}
			else {
				String dataconid=masterconlst.get(0).get("conid").toString();
				String modelkey=mp.get("modelkey").toString();
				JSONObject data=new JSONObject();
				JSONObject jo=new JSONObject();
				JSONArray otherfilter=new JSONArray();
				data.put("winid", mp.get("winid"));
				data.put("windowtitle", mp.get("windowtitle"));
				data.put("windowwidth", mp.get("windowwidth"));
				data.put("windowheight", mp.get("windowheight"));
				data.put("windowpath", mp.get("windowpath"));
				
				data.put("masterconid", dataconid);

				// The filter compares the model key column with the constant objid. For example,
				// modelkey "billid" and objid 15 give
				// {"name":"billid","type":"constant","eq":"eq","value":15}.
				jo.put("name", modelkey);
				jo.put("type", ParamsTypes.constant.name());
				jo.put("eq", "eq");
				jo.put("value", objid);
				otherfilter.add(jo);
				data.put("otherfilter", otherfilter);
				
				result.put("data",data);
			}
		}
	}
	
	/**
	 * 获取审批人员列表
	 * @param invoker
	 * @param session
	 * @param tenantid
	 * @param prodid
	 * @param dsname
	 * @param tablename
	 * @param personvalue
	 * @param rec 主对象数据
	 * @param type 1用户JSON串 2角色JSON串
	 * @param userids 进行过滤(只取一次)
	 * @return
	 * @throws Exception 
	 */
	private JSONArray parseApprovalPersonSet(AbstractInvoke invoker,HttpSession session,Integer tenantid,Integer prodid,String dsname,
			String tablename,String personvalue,JSONObject rec,int type,List<String> userids) throws Exception{
		JSONArray userlist=new JSONArray();
		JSONArray sqls=new JSONArray();
		JSONObject sql=null;
		StringBuilder sb=new StringBuilder();
		DataSourceTypes dstype=null;
		Object returndata=null;
		String title=null;
		String fieldn=null;
		String codefieldn=null;
		// Type picks the id and code column names used throughout: 1 gives userid/usercode and 2
		// gives roleid/rolecode. Only these two values are handled.
		switch (type) {
		case 1:
			title="审批用户";
			fieldn="userid";
			codefieldn="usercode";
			break;
		case 2:
			title="审批角色";
			fieldn="roleid";
			codefieldn="rolecode";
			break;
		default:
			break;
		}
		// personvalue is a JSON object whose "type" must name a DataSourceTypes constant (json,
		// api or db). @TABLEVAR is replaced with the runtime table name before parsing. A type
		// outside the enum makes valueOf throw IllegalArgumentException, which is not caught here.
		try {
			if(StringUtils.isNotBlank(tablename)) {
				personvalue=personvalue.replace("@TABLEVAR",tablename);
			}
			sql=JSON.parseObject(personvalue);
			dstype=DataSourceTypes.valueOf(sql.getString("type").toLowerCase());
		}
		catch(JSONException e){
			throw new Exception(title+"JSON格式错误："+ls+personvalue);
		}
		catch(ClassCastException e){
			throw new Exception(title+"JSON格式错误(不能为数组)："+ls+personvalue);
		}
		// sb builds an inline table, one "select id as col,'code' as col from dual" row per person
		// joined with "union". It is wrapped later in a join against the real user or role table.
		sb.delete(0,sb.length());
		// The json type lists people inline in a "data" array. Each element must give the id or
		// the code. For users only, loginname is accepted as the code when both are missing.
		if(dstype==DataSourceTypes.json) {
			returndata=sql.getJSONArray("data");
			if(returndata==null) {
				throw new Exception(title+"JSON格式错误(type类型为json时必须定义data数组节点)："+ls+personvalue);
			}
			for (Object jo: (JSONArray)returndata) {
				JSONObject uo=(JSONObject) JSON.toJSON(jo);
				String userid=uo.get(fieldn)==null?null:uo.getString(fieldn);
				String usercode=uo.get(codefieldn)==null?null:uo.getString(codefieldn);
				if(userid==null&&StringUtils.isBlank(usercode)) {
					if(type!=1) {
						throw new Exception(title+"JSON格式错误(type类型为json时data数组元素必须包含"+fieldn+"或"+codefieldn+"字段值)："+ls+personvalue);
					}
					usercode=uo.get("loginname")==null?null:uo.getString("loginname");
					if(StringUtils.isBlank(usercode)) {
						throw new Exception(title+"JSON格式错误(type类型为json时data数组元素必须包含"+fieldn+"或"+codefieldn+"或loginname字段值)："+ls+personvalue);
					}
				}
				// Codes are quoted as SQL string literals, while ids are appended raw, so a
				// missing id is emitted as the word null. Example: {"usercode":"zhang"} yields
				// "select null as userid,'zhang' as usercode from dual".
				if(usercode!=null) {
					usercode="'"+usercode+"'";
				}
				// Rows are joined with union rather than union all, so identical people listed
				// twice collapse into one row.
				if(sb.length()!=0) {
					sb.append("union").append(ls);
				}
				sb.append("select ").append(userid).append(" as "+fieldn).append(",").append(usercode).append(" as "+codefieldn).append(" from dual").append(ls);
			}
		}
		else if(dstype==DataSourceTypes.api||dstype==DataSourceTypes.db) {
			sqls.clear();
			sqls.add(sql);
			List<Map<String, Object>> lst=new ArrayList<Map<String,Object>>();
			// The db type runs the script as a one-element sqls array on the named source, and a
			// blank dsname is an error. An empty result list is turned into null, so no rows are
			// added.
			if(dstype==DataSourceTypes.db) {
				if(StringUtils.isNotBlank(dsname)) {
					dsholder.setDB(tenantid, prodid, dsname);
				}
				else {
					throw new Exception("获取"+title+"脚本未指定数据源！"+ls+personvalue);
				}
				returndata=dynamicSQLService.exesql(tenantid, prodid, dsname, invoker, session, sqls.toJSONString(), null, rec, null, true, false, null,null,false);
				if(returndata!=null) {
					lst=(List<Map<String, Object>>) returndata;
					if(lst.size()==0) {
						returndata=null;
					}
				}
			}
			else {
				// The api type expands the script's sql and params through the invoker and calls
				// the gateway with the script's templateid, defaulting to "51". A data source
				// record can swap dsname for its dbname and serviceid for its queryserviceid. rec
				// is modified in place: it gains "sql", "global" and every servicevar entry, which
				// the caller's later scripts will also see.
				JSONArray ja=sql.getJSONArray("params");
				String srctemplateid=sql.get("templateid")==null?"51":sql.getString("templateid");
				String serviceid=sql.getString("serviceid");
				JSONObject servicejson=sql.getJSONObject("servicevar");
				String sqlstr=invoker.parseSelectSqlByParams(sql.getString("sql"),servicejson,ja,rec,session,null).getString("sql");
				rec.put("sql", sqlstr);
				Map<String, Object> dsmp;
				if(StringUtils.isNotBlank(dsname)&&(dsmp=getDatasource(tenantid,prodid,dsname))!=null) {
					dsname=dsmp.get("dbname")==null?dsname:dsmp.get("dbname").toString();
					if(dsmp.get("queryserviceid")!=null) {
						serviceid=dsmp.get("queryserviceid").toString();
					}
				}
				rec.put("global",createGlobal(session,dsname));
				if(servicejson!=null) {
					rec.putAll(servicejson);
				}
				JSONObject result=JSON.parseObject(invoker.gateWayInvoke(srctemplateid,serviceid,String.valueOf(tenantid),null,rec));
				returndata=result.getJSONArray("data");
				if(returndata!=null) {
					// Each returned data element is copied into a plain HashMap so both branches
					// feed the loop below with the same row type.
					for (Object jo: (JSONArray)returndata) {
						JSONObject rjo=(JSONObject) JSON.toJSON(jo);
						Map<String, Object> smp=new HashMap<String, Object>();
						for (Map.Entry<String, Object> e: rjo.entrySet()) {
							smp.put(e.getKey(), e.getValue());
						}
						lst.add(smp);
					}
				}
			}
			// Null rows are skipped. Otherwise a row missing both id and code fails for roles, and
			// for users falls back to loginname before failing.
			for (Map<String,Object> jo: lst) {
				if(jo==null) {
					continue;
				}
				String userid=jo.get(fieldn)==null?null:jo.get(fieldn).toString();
				String usercode=jo.get(codefieldn)==null?null:jo.get(codefieldn).toString();
				if(userid==null&&StringUtils.isBlank(usercode)) {
					if(type!=1) {
						throw new Exception(title+"脚本错误(sql脚本必须返回"+fieldn+"或"+codefieldn+"字段值)："+ls+personvalue);
					}
					usercode=jo.get("loginname")==null?null:jo.get("loginname").toString();
					if(StringUtils.isBlank(usercode)) {
						throw new Exception(title+"脚本错误(sql脚本必须包含"+fieldn+"或"+codefieldn+"或loginname字段值)："+ls+personvalue);
					}
				}
				if(usercode!=null) {
					usercode="'"+usercode+"'";
				}
				if(sb.length()!=0) {
					sb.append("union").append(ls);
				}
				sb.append("select ").append(userid).append(" as "+fieldn).append(",").append(usercode).append(" as "+codefieldn).append(" from dual").append(ls);
			}
		}
		else {
			throw new Exception(title+"JSON格式错误(type类型只能为api、db、json)："+ls+personvalue);
		}
		// Resolves the inline rows against the system tenant's tables. Users match tb_tenant_user
		// by id, loginname or empcode, and roles match tb_role by id or rolename, limited to the
		// caller's tenant. The outer join keeps unmatched inputs with a null b.id, which the loop
		// below rejects. A user that matches several tenant rows yields several result rows.
		if(sb.length()>0) {
			List<Map<String, Object>> appset=null;
			switch (type) {
			case 1:
				dsholder.setDB(PublicConfig.SystemTenantId,1, "userdatasource");
				sb.insert(0,"select a.userid as id,b.id as userid,a.usercode,ifnull(b.nickname,b.loginname) as username from(").append(ls)
				  .append(") a left outer join tb_tenant_user b on b.tenantid=")
				  .append(tenantid).append(" and (b.id=a.userid or b.loginname=a.usercode or b.empcode=a.usercode)");
				break;
			case 2:
				dsholder.setDB(PublicConfig.SystemTenantId,1, "systemmeta");
				sb.insert(0,"select a.roleid as id,b.id as roleid,a.rolecode,b.roledesc as username from(").append(ls)
				  .append(") a left outer join tb_role b on b.tenantid=")
				  .append(tenantid).append(" and (b.id=a.roleid or b.rolename=a.rolecode)");
				break;
			default:
				break;
			}
			// Runs on the source selected by the setDB call in the switch just above, so that call
			// must stay before this line.
			appset=dynamicSQLService.NativeSelect(sb.toString());
			if(appset!=null&&appset.size()>0) {
				sb.delete(0,sb.length());
				for (Map<String, Object> user : appset) {
					if(user==null) {
						continue;
					}
					// A null id column means the given id or code matched nothing. The error names
					// the input id, or for users the login name or employee number, so the whole
					// person set fails rather than silently dropping one entry.
					if(user.get(fieldn)==null) {
						sb.delete(0,sb.length());
						sb.append(title);
						if(user.get("id")!=null) {
							sb.append("编号【").append(user.get("id").toString());
						}
						else if(user.get(codefieldn)!=null) {
							if(type==1) {
								sb.append("登录名或员工号【").append(user.get(codefieldn).toString());
							}
							else {
								sb.append("代码【").append(user.get(codefieldn).toString());
							}
						}
						sb.append("】不合法！");
						throw new Exception(sb.toString());
					}
					else {
						// Users are added only when userids is non-null and does not yet hold the
						// id. The shared list keeps a person from appearing twice across the role
						// and user calls for one person type. Every id, duplicate or not, is also
						// joined into sb for the role expansion below.
						String userid=user.get(fieldn).toString();
						if(type==1&&userids!=null&&!userids.contains(userid)) {
							userlist.add(user);
							userids.add(userid);
						}
						if(sb.length()>0) {
							sb.append(",");
						}
						sb.append(userid);
					}
				}
				// For roles the matched role rows are not returned. userlist is cleared and
				// refilled with the users holding those roles: role ids go to tb_user_role for
				// user ids, then to tb_tenant_user for display names, each deduplicated through
				// userids.
				if(type==2&&sb.length()>0) {
					userlist.clear();
					//根据角色编号获取用户编号
					String ids=sb.toString();
					appset=null;
					sb.delete(0,sb.length());
					sb.append("select userid from tb_user_role where roleid in(").append(ids).append(")");
					appset=NativeSelect(sb.toString());
					sb.delete(0,sb.length());
					if(appset!=null&&appset.size()>0) {
						for (Object ao : appset) {
							if(sb.length()>0) {
								sb.append(",");
							}
							sb.append(((Map<String, Object>) ao).get("userid"));
						}
					}
					//获取用户信息
					if(sb.length()>0) {
						ids=sb.toString();
						appset=null;
						sb.delete(0,sb.length());
						sb.append("select id as userid,ifnull(nickname,loginname) as username from tb_tenant_user where id in(")
						  .append(ids).append(")");
						dsholder.setDB(PublicConfig.SystemTenantId,1, "userdatasource");
						appset=dynamicSQLService.NativeSelect(sb.toString());
						if(appset!=null&&appset.size()>0) {
							for (Map<String, Object> user : appset) {
								String userid=user.get("userid").toString();
								if(userids!=null&&!userids.contains(userid)) {
									userlist.add(user);
									userids.add(userid);
								}
							}
						}
					}
				}
			}
		}
		
		// May be empty when no rows were produced. The caller decides whether an empty list is an
		// error or gets a placeholder user.
		return userlist;
	}
		
	/**
	 * 检测参数是否存在
	 * @param params
	 * @param rec
	 * @throws Exception
	 */
	private void checkParamIsExists(JSONArray params,JSONObject rec) throws Exception {
		// A script without params has nothing to check.
		if(params==null) {
			return;
		}
		String paramType;
		String value;
		ParamsTypes pt;
		// Each param needs "type" and "value". A value of the form "prefix@name" is checked under
		// the part after the first @, so "rec@amount" checks rec.amount and "a@b@c" checks b. Only
		// object-type params are required to be present in rec; global and constant params pass
		// unchecked.
		for (Object o : params) {
			paramType=((JSONObject) JSON.toJSON(o)).getString("type").trim();
			value=((JSONObject) JSON.toJSON(o)).getString("value");
			if(StringUtils.isNotBlank(paramType)) {paramType=paramType.trim();}
			if(StringUtils.isNotBlank(value)) {value=value.trim();}
			pt=ParamsTypes.valueOf(paramType);
			String[] ps=value.split("@");
			String getParamName=ps[0];
			if(ps.length>1) {
				getParamName=ps[1];
			}
			if(pt==ParamsTypes.object&&rec.get(getParamName)==null) {
				throw new Exception("审批对象参数["+value+"]不存在！");
			}
		}
		return;
	}
	
	/**
	 * 修改提交记录审批状态
	 * @param invoker
	 * @param session
	 * @param sourcetype
	 * @param tenantid
	 * @param prodid
	 * @param dsname
	 * @param tablen
	 * @param segmentset
	 * @param dynamictabname
	 * @param submitelement
	 * @param submitvalue
	 * @param objkeyvalue
	 * @param modelkey
	 * @param serviceid
	 * @throws Exception
	 */
	private void updateSubmitStatus(AbstractInvoke invoker,HttpSession session,ObjSourceTypes sourcetype,Integer tenantid,Integer prodid,String dsname,String tablen,
			String segmentset,String dynamictabname,String submitelement,String submitvalue,String objkeyvalue,String modelkey,String serviceid) throws Exception {
		// Any blank table, status column, status value, key column or key value makes this a
		// silent no-op, so objects without submit-status settings need no special handling by
		// callers.
		if(StringUtils.isBlank(tablen)||StringUtils.isBlank(submitelement)||StringUtils.isBlank(submitvalue)||StringUtils.isBlank(modelkey)||StringUtils.isBlank(objkeyvalue)) {
			return;
		}
		// For segmented tables, segmentset is a name template. For example, "bill_@TABLEVAR" with
		// dynamictabname "east" targets bill_east instead of the configured tablen.
		if(StringUtils.isNotBlank(dynamictabname)&&StringUtils.isNotBlank(segmentset)) {
			tablen=segmentset.replace("@TABLEVAR",dynamictabname);
		}
		// Both the status value and the key value are written as quoted strings. For example,
		// tablen bill, submitelement status, submitvalue "1", modelkey billid and key 15 give
		// update bill set status='1' where billid='15'.
		StringBuilder sb=new StringBuilder();
		sb.append("update ").append(tablen)
		  .append(" set ").append(submitelement).append("='").append(submitvalue).append("' ")
		  .append("where ").append(modelkey).append("='").append(objkeyvalue).append("'");
		// Service-backed sources send the statement as a one-element sqls array through
		// invokeServiceSql without a record. DEFAULT selects the tenant source and executes it
		// directly. Any other source type leaves the record unchanged.
		switch (sourcetype) {
		case SBOCUSTOM:
		case SBOBUILTIN:
		case THIRDPARTY:
			JSONArray sqls=new JSONArray();
			JSONObject jo=new JSONObject();
			jo.put("sql", sb.toString());
			sqls.add(jo);
			invokeServiceSql(invoker,String.valueOf(tenantid),serviceid,dsname,sourcetype,session,sqls.toJSONString(),null);
			break;
		case DEFAULT:
			dsholder.setDB(tenantid, prodid, dsname);
			dynamicSQLService.NativeExecuteSQL(sb.toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 解析审批人员JSON
	 * @param apps
	 * @param invoker
	 * @param session
	 * @param request_dsname
	 * @param tablename
	 * @param tenantid
	 * @param prodid
	 * @param rec
	 * @return
	 * @throws Exception
	 */
	private JSONObject getApprovalPerson(List<Map<String, Object>> apps,AbstractInvoke invoker,HttpSession session,String request_dsname,
			String tablename,Integer tenantid,Integer prodid,JSONObject rec) throws Exception {
		// Maps each approval configuration's templateid, as a string, to an array of {persontype,
		// userlist} entries, one per person setting of that configuration.
		JSONObject personJson=new JSONObject();
		List<Map<String, Object>> appset=null;
		StringBuilder sb=new StringBuilder();
		// Every configuration row in apps must have at least one person setting, otherwise the
		// whole submission fails.
		for (Map<String, Object> mp : apps) {
			String approvalid=mp.get("approvalid").toString();
			Integer templateid=Integer.valueOf(mp.get("templateid").toString());
			sb.delete(0, sb.length());
			sb.append("select persontype,personvalue,dsname,roleids,skipwhenlossuser from tb_object_approval_person where approvalid=").append(approvalid);
			appset=NativeSelect(sb.toString());
			if(appset==null||appset.size()==0) {
				throw new Exception("当前对象未作审批人员设置！");
			}
			JSONArray personlist=new JSONArray();
			// appset is reassigned inside this loop, but the for-each keeps its own iterator over
			// the original person list, so iteration is unaffected.
			for (Map<String, Object> p : appset) {
				JSONObject person=new JSONObject();
				JSONArray userlist=new JSONArray();
				Integer persontype=Integer.valueOf(p.get("persontype").toString());
				String persontypDesc=String.valueOf(persontype);
				String personvalue=p.get("personvalue")==null?null:p.get("personvalue").toString();
				String roleids=p.get("roleids")==null?null:p.get("roleids").toString();
				// A person setting's own dsname overrides the request data source for its db and
				// api scripts.
				String dsname=p.get("dsname")==null?request_dsname:p.get("dsname").toString();
				// Boolean.valueOf treats only the text "true", in any case, as true. A stored
				// value of 1 therefore means do not skip.
				boolean skipwhenlossuser=Boolean.valueOf(p.get("skipwhenlossuser").toString());
				person.put("persontype", persontype);
				appset=null;
				sb.delete(0, sb.length());
				// The person type number doubles as the description used in error messages when
				// the workflow table has no typedesc for it.
				sb.append("select typedesc from tb_approval_person_type where id=").append(persontype);
				appset=wfNativeSQLService.NativeSelect(sb.toString());
				if(appset!=null&&appset.size()>0) {
					persontypDesc=appset.get(0).get("typedesc").toString();
				}
				// One dedup list per person type. Roles are resolved first and their users
				// assigned to userlist, then users from personvalue are appended, skipping anyone
				// already taken from the roles.
				List<String> userids=new ArrayList<String>();
				if(!StringUtils.isBlank(personvalue)||!StringUtils.isBlank(roleids)) {
					if(!StringUtils.isBlank(roleids)) {
						userlist=parseApprovalPersonSet(invoker,session,tenantid,prodid,dsname,tablename,roleids,rec,2,userids);
					}
					if(!StringUtils.isBlank(personvalue)) {
						userlist.addAll(parseApprovalPersonSet(invoker,session,tenantid,prodid,dsname,tablename,personvalue,rec,1,userids));
					}
				}
				else {
					appset=null;
					sb.delete(0, sb.length());
					sb.append("select userid,username ")
					  .append("from tb_approval_template_person ")
					  .append("where tenantid=").append(tenantid).append(" and templateid=").append(templateid)
					  .append(" and persontype=").append(persontype);
					appset=wfNativeSQLService.NativeSelect(sb.toString());
					if(appset!=null&&appset.size()>0) {
						for (Object ao : appset) {
							String userid=((Map<String, Object>) ao).get("userid").toString();
							if(!userids.contains(userid)) {
								userlist.add(ao);
								userids.add(userid);
							}
						}
					}
					appset=null;
					sb.delete(0, sb.length());
					sb.append("select rolerid ")
					  .append("from tb_approval_template_role ")
					  .append("where tenantid=").append(tenantid).append(" and templateid=").append(templateid)
					  .append(" and persontype=").append(persontype);
					appset=wfNativeSQLService.NativeSelect(sb.toString());
					sb.delete(0,sb.length());
					if(appset!=null&&appset.size()>0) {
						for (Object ao : appset) {
							if(sb.length()>0) {
								sb.append(",");
							}
							sb.append(((Map<String, Object>) ao).get("rolerid").toString());
						}
					}
					if(sb.length()>0) {
						//根据角色编号获取用户编号
						String ids=sb.toString();
						appset=null;
						sb.delete(0,sb.length());
						sb.append("select userid from tb_user_role where roleid in(").append(ids).append(")");
						appset=NativeSelect(sb.toString());
						sb.delete(0,sb.length());
						if(appset!=null&&appset.size()>0) {
							for (Object ao : appset) {
								if(sb.length()>0) {
									sb.append(",");
								}
								sb.append(((Map<String, Object>) ao).get("userid").toString());
							}
						}
						//获取用户信息
						if(sb.length()>0) {
							ids=sb.toString();
							appset=null;
							sb.delete(0,sb.length());
							sb.append("select id as userid,ifnull(nickname,loginname) as username from tb_tenant_user where id in(")
							  .append(ids).append(")");
							// Selects the system user source right before this query, because
							// earlier queries in this method ran through other services.
							dsholder.setDB(PublicConfig.SystemTenantId,1, "userdatasource");
							appset=dynamicSQLService.NativeSelect(sb.toString());
							if(appset!=null&&appset.size()>0) {
								for (Object ao : appset) {
									String userid=((Map<String, Object>) ao).get("userid").toString();
									if(!userids.contains(userid)) {
										userlist.add(ao);
										userids.add(userid);
									}
								}
							}
						}
					}
				}
				// An empty list fails the submission unless skipwhenlossuser is set. In that case
				// a placeholder user with userid -1 stands in, so the workflow still has an
				// approver entry.
				if(userlist.size()==0) {
					if(!skipwhenlossuser) {
						throw new Exception("审批人员类型("+persontypDesc+")未获取到符合条件的审批用户列表！");
					}
					Map<String, Object> uo=new HashMap<String, Object>();
					uo.put("userid", -1);
					uo.put("username","系统默认用户");
					userlist.add(uo);
				}
				person.put("userlist", userlist);
				personlist.add(person);
			}
			if(personlist.size()>0) {
				personJson.put(templateid.toString(), personlist);
			}
		}
		
		return personJson;
	}
	
	/**
	 * 获取服务编号
	 * @param tenantid
	 * @param prodid
	 * @param sourcetype
	 * @param datasource
	 * @param request_dsname
	 * @return
	 * @throws Exception 
	 */
	private Map<String,Object> getServiceId(Integer tenantid,Integer prodid,ObjSourceTypes sourcetype,String datasource,String request_dsname) throws Exception {
		// The result always carries "dsname", starting as the request source. DEFAULT sources
		// return only that. Otherwise the service id is chosen by precedence: the data source
		// record's queryserviceid, then the object's datasource JSON serviceid, then the built-in
		// default for SBOCUSTOM or SBOBUILTIN.
		Map<String, Object> serviceMp=new HashMap<String, Object>();
		String serviceid=null;
		String dsName=request_dsname;
		serviceMp.put("dsname",dsName);
		if(sourcetype==ObjSourceTypes.DEFAULT) {
			return serviceMp;
		}
		if(sourcetype==ObjSourceTypes.SBOCUSTOM) {
			serviceid="41";
		}
		else if(sourcetype==ObjSourceTypes.SBOBUILTIN) {
			serviceid="73";
		}
		// A datasource JSON without a serviceid key overrides the built-in default with null,
		// leaving the data source record as the only remaining way to supply one.
		if(StringUtils.isNotBlank(datasource)) {
			JSONObject dsjo=JSON.parseObject(datasource);
			serviceid=dsjo.getString("serviceid");
		}
		Map<String, Object> dsmp;
		// When the named source is registered, its dbname replaces dsname for the service call.
		// This is why callers read dsname back from the returned map.
		if(StringUtils.isNotBlank(dsName)&&(dsmp=getDatasource(tenantid,prodid,dsName))!=null) {
			dsName=dsmp.get("dbname")==null?dsName:dsmp.get("dbname").toString();
			serviceMp.put("dsname", dsName);
			if(dsmp.get("queryserviceid")!=null) {
				serviceid=dsmp.get("queryserviceid").toString();
			}
		}
		// THIRDPARTY has no built-in default, so it always needs a serviceid from the datasource
		// JSON or the data source record.
		if(serviceid==null) {
			throw new Exception("对象数据来源为其它第三方接口，未指定服务编号！");
		}
		serviceMp.put("serviceid", serviceid);
		
		return serviceMp;
	}
	
	/**
	 * 提交审批
	 * @param invoker
	 * @param json
	 * @param session
	 * @throws Exception
	 */
	public void submitApproval(AbstractInvoke invoker,JSONObject json,HttpSession session) throws Exception {
		// pc_windowid and wap_windowid fall back to the request window, so the workflow always
		// receives both window ids.
		Integer tenantid=json.getInteger("tenantid");
		Integer request_prodid=json.getInteger("request_prodid");
		Integer request_windowid=json.getInteger("request_windowid");
		Integer pc_windowid=json.get("pc_windowid")==null?request_windowid:json.getInteger("pc_windowid");
		Integer wap_windowid=json.get("wap_windowid")==null?request_windowid:json.getInteger("wap_windowid");
		String request_slavename=json.getString("request_slavename");
		String tablename=json.getString("tablename");
		String request_dsname=null;
		Integer objid=json.getInteger("objid");
		String objkey=json.getString("objkey");
		JSONArray datas=json.getJSONArray("data");
		if(datas==null) {
			throw new Exception("未提交需要审批的记录！");
		}
		StringBuilder sb=new StringBuilder();
		// Loads every approval configuration of the object joined to its master sub-object and
		// table. Ordering by ismaster desc puts the master configuration first; its row supplies
		// all settings, while the full list goes to getApprovalPerson.
		sb.append("select a.id as approvalid,b.objname,c.subobjname,b.sourcetype,d.slaveset,d.segmentset,c.modelkey,c.datasource,a.templateid,")
		  .append("       a.triggercondition,a.triggertype,a.approvaltitleset,a.memoelement,a.submitelement,a.submitvalue,ifnull(d.tablen,c.tablen) as tablen ")
		  .append("from tb_object_approval a inner join ")
		  .append("     tb_object b on a.objid=b.id inner join ")
		  .append("     tb_object_sub c on c.objid=b.id left outer join ")
		  .append("     tb_table d on d.id=c.tableid ")
		  .append("where a.objid=").append(objid).append(" and c.ismaster=1 ")
		  .append("order by a.ismaster desc");
		List<Map<String, Object>> apps=NativeSelect(sb.toString());
		if(apps==null||apps.size()==0||apps.get(0)==null) {
			throw new Exception("当前对象未作审批设置！");
		}
		Map<String, Object> mp=apps.get(0);
		// Without an explicit objkey, the master sub-object's model key column identifies each
		// record.
		if(StringUtils.isBlank(objkey)) {
			objkey=mp.get("modelkey")==null?null:mp.get("modelkey").toString();
		}
		String approvalid=mp.get("approvalid").toString();
		String objname=mp.get("objname").toString();
		String mastersubobjname=mp.get("subobjname").toString();
		String slaveset=mp.get("slaveset")==null?null:mp.get("slaveset").toString();
		String segmentset=mp.get("segmentset")==null?null:mp.get("segmentset").toString();
		Integer templateid=Integer.valueOf(mp.get("templateid").toString());
		String triggercondition=mp.get("triggercondition").toString();
		String approvaltitleset=mp.get("approvaltitleset")==null?null:mp.get("approvaltitleset").toString();
		String memoelement=mp.get("memoelement")==null?null:mp.get("memoelement").toString();
		String submitelement=mp.get("submitelement")==null?null:mp.get("submitelement").toString();
		String submitvalue=mp.get("submitvalue")==null?null:mp.get("submitvalue").toString();
		String tablen=mp.get("tablen")==null?null:mp.get("tablen").toString();
		// A null sourcetype means the object's data lives in the platform's own database
		// (DEFAULT).
		ObjSourceTypes sourcetype=mp.get("sourcetype")==null?ObjSourceTypes.DEFAULT:ObjSourceTypes.valueOf(mp.get("sourcetype").toString());
		//获取通知地址
		String notiryurl=null;
		// The tenant's gateway URL, when set, becomes the callback address gatewayurl +
		// "/jsonreq.action?code=approvalback", which the workflow calls to reach approvalback.
		sb.delete(0, sb.length());
		sb.append("select gatewayurl,signkey from tb_tenant where id=").append(tenantid);
		List<Map<String, Object>> appset=userNativeSQLService.NativeSelect(sb.toString());
		if(appset!=null&&appset.size()>0&&appset.get(0)!=null) {
			if(appset.get(0).get("gatewayurl")!=null) {
				notiryurl=appset.get(0).get("gatewayurl").toString();
			}
		}
		
		// The data source name is resolved in order: the slaveset template with @DBVAR replaced by
		// the slave name (for example, "erp_@DBVAR" and "s1" give erp_s1), else the slave name
		// itself, else the window's data source. Having none is an error.
		if(StringUtils.isNotBlank(request_slavename)) {
			if(StringUtils.isNotBlank(slaveset)) {
				request_dsname=slaveset.replace("@DBVAR",request_slavename);
			}
			else {
				request_dsname=request_slavename;
			}
		}
		if(StringUtils.isBlank(request_dsname)) {
			request_dsname=getWindowDatasource(request_windowid);
		}
		if(StringUtils.isBlank(request_dsname)) {
			throw new Exception("当前窗口未指定数据源！");
		}
		
		Object returndata=null;
		JSONObject rec=null;
		JSONArray sqls=new JSONArray();
		JSONObject sql=null;
		// Each element of data is submitted as its own process instance. The record is the master
		// sub-object node when present, otherwise the element itself, and it must hold a non-null
		// key value.
		for (Object o : datas) {
			JSONObject thisdata=(JSONObject) JSON.toJSON(o);
			rec=thisdata;
			if(thisdata.get(mastersubobjname)!=null) {
				rec=thisdata.getJSONObject(mastersubobjname);
			}
			if(rec.get(objkey)==null) {
				throw new Exception("主键"+objkey+"值不能为空！");
			}
			String objkeyvalue=rec.get(objkey).toString();
			
			// Payload for startProcessInstance. reqdata keeps the whole element as a string, which
			// checkScript and approvalback later parse back into the record their scripts use. The
			// submitter comes from the session attributes userincid and username.
			JSONObject reqjson=new JSONObject();
			reqjson.put("objectid", objid);
			reqjson.put("reqdata", thisdata.toJSONString());
			reqjson.put("templateid", templateid);
			reqjson.put("tenantid", tenantid);
			reqjson.put("prodid", request_prodid);
			reqjson.put("windowid", pc_windowid);
			reqjson.put("wapwindowid", wap_windowid);
			reqjson.put("objtype", objname);
			reqjson.put("objid", rec.get(objkey));
			reqjson.put("appno", rec.get(objkey));
			reqjson.put("submitter", session.getAttribute("userincid"));
			reqjson.put("submittername", session.getAttribute("username"));
			reqjson.put("dsname", request_dsname);
			if(StringUtils.isNotBlank(tablename)) {
				reqjson.put("tablename", tablename);
			}
			if(StringUtils.isNotBlank(notiryurl)) {
				sb.delete(0,sb.length());
				sb.append(notiryurl).append("/jsonreq.action?code=approvalback");
				reqjson.put("notiryurl", sb.toString());
			}
			if(StringUtils.isNotBlank(memoelement)) {
				reqjson.put("memo", rec.get(memoelement));
			}
			String apptitle="审批编号："+rec.get(objkey);
			JSONArray params=null;
			String serviceid=null;
			// Per record, service sources resolve the service id and may replace request_dsname
			// with the registered dbname. DEFAULT may replace tenantid through choiceIsSysDs and
			// selects the source. These reassignments carry over to later records in the loop and
			// to the calls below.
			switch (sourcetype) {
			case SBOCUSTOM:
			case SBOBUILTIN:
			case THIRDPARTY:
				Map<String, Object> serviceMp=getServiceId(tenantid,request_prodid,sourcetype,mp.get("datasource")==null?null:mp.get("datasource").toString(),request_dsname);
				serviceid=serviceMp.get("serviceid")==null?null:serviceMp.get("serviceid").toString();
				request_dsname=serviceMp.get("dsname")==null?request_dsname:serviceMp.get("dsname").toString();
				break;
			case DEFAULT:
				tenantid=PublicConfig.choiceIsSysDs(request_dsname, tenantid);
				dsholder.setDB(tenantid, request_prodid, request_dsname);
				break;
			default:
				break;
			}
			// The trigger condition is a script object, or an array of them when object parsing
			// fails. Every entry needs resultcode and resultmessage or errmessage, and its object
			// params must exist in rec. For service sources invokeServiceSql throws when the
			// resultcode column is 0 or false, which aborts the submission with that message.
			if(StringUtils.isNotBlank(triggercondition)) {
				returndata=null;
				mp=null;
				sqls.clear();
				try {
					if(StringUtils.isNotBlank(tablename)) {
						triggercondition=triggercondition.replace("@TABLEVAR",tablename);
					}
					sql=JSON.parseObject(triggercondition);
					sqls.add(sql);
				}
				catch(JSONException e){
					try {
						sqls=JSON.parseArray(triggercondition);
					}catch(JSONException ex){
						throw new Exception("触发条件脚本JSON格式错误："+ls+triggercondition);
					}
					catch(ClassCastException ex){
						throw new Exception("触发条件脚本JSON格式(数组)错误："+ls+triggercondition);
					}
				}
				catch(ClassCastException e){
					throw new Exception("触发条件脚本JSON格式(非数组)错误："+ls+triggercondition);
				}
				for (Object so : sqls) {
					sql=(JSONObject) so;
					params=sql.getJSONArray("params");
					//检测参数是否存在
					checkParamIsExists(params,rec);
					String resultcode=sql.getString("resultcode");
					String resultmessage=sql.getString("resultmessage");
					String errmessage=sql.getString("errmessage");
					if(StringUtils.isBlank(resultcode)) {
						throw new Exception("触发条件JSON格式错误(未设置resultcode)："+ls+sql.toJSONString());
					}
					if(StringUtils.isBlank(resultmessage)&&StringUtils.isBlank(errmessage)) {
						throw new Exception("触发条件JSON格式错误(未设置resultmessage或errmessage)："+ls+sql.toJSONString());
					}
				}
				switch (sourcetype) {
				case SBOCUSTOM:
				case SBOBUILTIN:
				case THIRDPARTY:
					mp=invokeServiceSql(invoker,String.valueOf(tenantid),serviceid,request_dsname,sourcetype,session,sqls.toJSONString(),rec);
					break;
				case DEFAULT:
					returndata=dynamicSQLService.exesql(tenantid, request_prodid, request_dsname, invoker, session, sqls.toJSONString(),null,rec,null,true,false,null,null,false);
					break;
				default:
					break;
				}
			}
			// The title script must be a single object whose first result row has a "title"
			// column. Without a title setting, or when no row comes back, the title stays "审批编号："
			// followed by the key value, for example 审批编号：15.
			if(StringUtils.isNotBlank(approvaltitleset)) {
				mp=null;
				params=null;
				returndata=null;
				sqls.clear();
				try {
					if(StringUtils.isNotBlank(tablename)) {
						approvaltitleset=approvaltitleset.replace("@TABLEVAR",tablename);
					}
					sql=JSON.parseObject(approvaltitleset);
					params=sql.getJSONArray("params");
				}
				catch(JSONException e){
					throw new Exception("审批标题设置JSON格式错误："+ls+approvaltitleset);
				}
				//检测参数是否存在
				checkParamIsExists(params,rec);
				sqls.add(sql);
				switch (sourcetype) {
				case SBOCUSTOM:
				case SBOBUILTIN:
				case THIRDPARTY:
					mp=invokeServiceSql(invoker,String.valueOf(tenantid),serviceid,request_dsname,sourcetype,session,sqls.toJSONString(),rec);
					break;
				case DEFAULT:
					returndata=dynamicSQLService.exesql(tenantid, request_prodid, request_dsname, invoker, session, sqls.toJSONString(),null,rec,null,true,false,null,null,false);
					if(returndata!=null) {
						List<Map<String,Object>> lst=(List<Map<String, Object>>) returndata;
						if(lst.size()>0&&lst.get(0)!=null) {
							mp=lst.get(0);
						}
					}
					break;
				default:
					break;
				}
				if(mp!=null) {
					if(mp.get("title")==null) {
						throw new Exception("审批标题设置脚本错误(必须返回title字段)："+ls+approvaltitleset);
					}
					apptitle=mp.get("title").toString();
				}
			}
			reqjson.put("apptitle", apptitle);
			// Approvers are resolved per record because their scripts may read fields of rec.
			reqjson.put("personlist",getApprovalPerson(apps,invoker,session,request_dsname,tablename,tenantid,request_prodid,rec));
			debug(session,json,reqjson.toJSONString());
			// If the instance fails to start, the exception stops the method before the status
			// update, so the record keeps its prior status.
			JSONObject result=JSON.parseObject(invoker.approvalInvoke("startProcessInstance",reqjson));
			if(result.getBoolean("result")==false) {
				throw new Exception(result.getString("message"));
			}
			
			//根据设置修改提交记录的审批状态
			updateSubmitStatus(invoker,session,sourcetype,tenantid,request_prodid,request_dsname,tablen,
					segmentset,tablename,submitelement,submitvalue,objkeyvalue,objkey,serviceid);

			//检测当前步骤是否可跳过
			skipNextStep(approvalid,invoker,session);
			
			// The new instance id from the workflow response is what nextStepSendMsg needs to find
			// the running step and its approvers.
			JSONObject data=result.getJSONObject("data");
			if(data!=null&&data.get("id")!=null) {
				nextStepSendMsg(data.getString("id"),invoker);
			}
		}
	}
	
	/**
	 * 获取监听人员步骤编号
	 * @param id
	 * @param appresult
	 * @return
	 */
	public Map<String,Object> getListenerStepId(String id,String appresult) {
		// Given a step-person id, always reports instanceid and instancestepid when the row
		// exists. It adds tempstepid and listentime only when listeners are configured on that
		// template step, and parentTempstepid and plistentime when the template is used as a
		// sub-template of a step that has listeners.
		Map<String,Object> result=new HashMap<String, Object>();
		Integer tempstepid=null;
		StringBuilder sb=new StringBuilder();
		sb.append("select a.instancestepid,c.id as instanceid,c.templateid,c.objectid,b.tempstepid ")
		  .append("from tb_approval_instance_step_person a inner join ")
		  .append("     tb_approval_instance_step b on a.instancestepid=b.id inner join ")
		  .append("     tb_approval_instance c on b.instanceid=c.id ").append(ls)
		  .append("where a.id=").append(id);
		List<Map<String, Object>> appset=wfNativeSQLService.NativeSelect(sb.toString());
		if(appset!=null&&appset.size()>0) {
			Map<String, Object> mp=appset.get(0);
			Integer instanceid=Integer.valueOf(mp.get("instanceid").toString());
			Integer instancestepid=Integer.valueOf(mp.get("instancestepid").toString());
			Integer templateid=mp.get("templateid")==null?null:Integer.valueOf(mp.get("templateid").toString());
			Integer objid=mp.get("objectid")==null?null:Integer.valueOf(mp.get("objectid").toString());
			tempstepid=Integer.valueOf(mp.get("tempstepid").toString());
			result.put("instanceid", instanceid);
			result.put("instancestepid", instancestepid);
			
			sb.delete(0,sb.length());
			sb.append("select a.id,a.listentime ")
			  .append("from tb_object_approval_listener a inner join tb_object_approval b on a.approvalid=b.id ")
			  .append("where b.objid=").append(objid).append(" and b.templateid=").append(templateid).append(" and a.tempstepid=").append(tempstepid);
			appset=null;
			appset=NativeSelect(sb.toString());
			if(appset!=null&&appset.size()>0) {
				result.put("tempstepid", tempstepid);
				sb.delete(0,sb.length());
				// Listen times of all matching listeners are joined with commas. For example, two
				// rows with E1 and E2 give "E1,E2".
				for (Map<String, Object> tmp : appset) {
					if(sb.length()>0) {
						sb.append(",");
					}
					sb.append(tmp.get("listentime").toString());
				}
				result.put("listentime", sb.toString());
			}
			else {
				tempstepid=null;
			}
			
			//处理依赖模板分支的情况
			sb.delete(0, sb.length());
			sb.append("select b.templateid,a.tempstepid ")
			  .append("from tb_approval_template_step_set a inner join ")
			  .append("     tb_approval_template_step b on a.tempstepid=b.id ").append(ls)
			  .append("where a.subtemplateid=").append(templateid);
			appset=null;
			appset=wfNativeSQLService.NativeSelect(sb.toString());
			if(appset!=null&&appset.size()>0) {
				mp=appset.get(0);
				templateid=mp.get("templateid")==null?null:Integer.valueOf(mp.get("templateid").toString());
				tempstepid=Integer.valueOf(mp.get("tempstepid").toString());
				sb.delete(0,sb.length());
				sb.append("select a.id,a.listentime ")
				  .append("from tb_object_approval_listener a inner join tb_object_approval b on a.approvalid=b.id ")
				  .append("where b.objid=").append(objid).append(" and b.templateid=").append(templateid).append(" and a.tempstepid=").append(tempstepid);
				appset=null;
				appset=NativeSelect(sb.toString());
				if(appset!=null&&appset.size()>0) {
					result.put("parentTempstepid", tempstepid);
					sb.delete(0,sb.length());
					for (Map<String, Object> tmp : appset) {
						if(sb.length()>0) {
							sb.append(",");
						}
						sb.append(tmp.get("listentime").toString());
					}
					result.put("plistentime", sb.toString());
				}
				else {
					tempstepid=null;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 检查脚本
	 * @param type 0审批完成条件 1跳过条件 2通过条件
	 * @param id 审批人员编号(type为1时为审批步骤编号)
	 * @param invoker
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public JSONObject checkScript(int type,String id,AbstractInvoke invoker,HttpSession session) throws Exception {
		// The defaults iscompleted=false and isok=true are returned unchanged when the instance,
		// the step configuration or the script is missing. A step without a script therefore never
		// completes through this check and never blocks approval.
		JSONObject ret=new JSONObject();
		boolean iscompleted=false,isok=true;
		StringBuilder sb=new StringBuilder();
		String title="";
		// For types 0 and 2 the id is a step-person id. For type 1 it is an instance step id,
		// which is why the query starts from a different table.
		switch (type) {
		case 0:
		case 2:
			if(type==0) {title="审批步骤完成条件";}
			else {title="审批通过条件";}
			sb.append("select c.tenantid,c.prodid,c.objectid,c.objtype,c.objid,c.appno,c.apptitle,c.appstatus,c.appresult,")
			  .append("       c.submitter,c.submittername,c.memo,b.tempstepid,c.reqdata,c.dsname,c.tablename,c.templateid ")
			  .append("from tb_approval_instance_step_person a inner join ")
			  .append("     tb_approval_instance_step b on a.instancestepid=b.id inner join ")
			  .append("     tb_approval_instance c on b.instanceid=c.id ").append(ls)
			  .append("where a.id=").append(id);
			break;
		case 1:
			title="审批步骤跳过条件";
			sb.append("select c.tenantid,c.prodid,c.objectid,c.objtype,c.objid,c.appno,c.apptitle,c.appstatus,c.appresult,")
			  .append("       c.submitter,c.submittername,c.memo,b.tempstepid,c.reqdata,c.dsname,c.tablename,c.templateid ")
			  .append("from tb_approval_instance_step b inner join ")
			  .append("     tb_approval_instance c on b.instanceid=c.id ").append(ls)
			  .append("where b.id=").append(id);
			break;
		default:
			break;
		}
		List<Map<String, Object>> appset=wfNativeSQLService.NativeSelect(sb.toString());
		if(appset!=null&&appset.size()>0) {
			Map<String, Object> mp=appset.get(0);
			Integer tenantid=Integer.valueOf(mp.get("tenantid").toString());
			Integer prodid=Integer.valueOf(mp.get("prodid").toString());
			Integer objid=mp.get("objectid")==null?null:Integer.valueOf(mp.get("objectid").toString());
			Integer templateid=mp.get("templateid")==null?null:Integer.valueOf(mp.get("templateid").toString());
			Integer tempstepid=Integer.valueOf(mp.get("tempstepid").toString());
			JSONObject reqdata=mp.get("reqdata")==null?null:JSON.parseObject(mp.get("reqdata").toString());
			String dsname=mp.get("dsname")==null?null:mp.get("dsname").toString();
			String tablename=mp.get("tablename")==null?null:mp.get("tablename").toString();
			
			// The script record holds the instance's header fields plus the submitted data, using
			// the master sub-object node when reqdata has one, else all of reqdata. Submitted
			// fields with the same names overwrite the header fields.
			if(objid!=null) {
				appset=null;
				JSONObject rec=new JSONObject();
				rec.put("tenantid", mp.get("tenantid"));
				rec.put("prodid", mp.get("prodid"));
				rec.put("objtype", mp.get("objtype"));
				rec.put("objid", mp.get("objid"));
				rec.put("appno", mp.get("appno"));
				rec.put("apptitle", mp.get("apptitle"));
				rec.put("appstatus", mp.get("appstatus"));
				rec.put("appresult", mp.get("appresult"));
				rec.put("submitter", mp.get("submitter"));
				rec.put("submittername", mp.get("submittername"));
				rec.put("memo", mp.get("memo"));
				// Chooses which step column holds the script: script for completion, skipscript
				// for skipping and okscript for passing.
				String scriptfld=null;
				switch (type) {
				case 0:
					scriptfld="a.script";
					break;
				case 1:
					scriptfld="a.skipscript";
					break;
				case 2:
					scriptfld="a.okscript";
					break;
				default:
					break;
				}
				sb.delete(0, sb.length());
				sb.append("select a.serviceid,").append(scriptfld).append(" as script")
				  .append(",c.sourcetype,d.datasource,d.subobjname,a.approvalid ")
				  .append("from tb_object_approval_step a inner join ")
				  .append("     tb_object_approval b on a.approvalid=b.id inner join ")
				  .append("     tb_object c on b.objid=c.id inner join ")
				  .append("     tb_object_sub d on d.objid=c.id and d.ismaster=1 ")
				  .append("where c.id=").append(objid).append(" and a.tempstepid=").append(tempstepid).append(" and b.templateid=").append(templateid);
				appset=NativeSelect(sb.toString());
				if(appset!=null&&appset.size()>0) {
					mp=appset.get(0);
					ret.put("approvalid",mp.get("approvalid"));
					ObjSourceTypes sourcetype=mp.get("sourcetype")==null?ObjSourceTypes.DEFAULT:ObjSourceTypes.valueOf(mp.get("sourcetype").toString());
					String script=(String) (mp.get("script")==null?null:mp.get("script").toString());
					String serviceid=(String) (mp.get("serviceid")==null?null:mp.get("serviceid").toString());
					String subobjname=mp.get("subobjname").toString();
					
					if(StringUtils.isNotBlank(script)) {
						if(reqdata!=null) {
							if(reqdata.get(subobjname)!=null) {
								rec.putAll(reqdata.getJSONObject(subobjname));
							}
							else {
								rec.putAll(reqdata);
							}
						}
						if(StringUtils.isNotBlank(tablename)) {
							script=script.replace("@TABLEVAR",tablename);
						}
						JSONArray sqls=null;
						try {
							sqls=new JSONArray();
							JSONObject sql=JSON.parseObject(script);
							sqls.add(sql);
						}
						catch(JSONException e){
							try {
								sqls=JSON.parseArray(script);
							} catch (JSONException ex) {
								throw new Exception(title+"脚本JSON格式错误："+ls+script);
							}
							catch(ClassCastException ex){
								throw new Exception(title+"脚本JSON格式(数组)错误："+ls+script);
							}
						}
						catch(ClassCastException e){
							throw new Exception(title+"脚本JSON格式(非数组)错误："+ls+script);
						}
						List<Map<String, Object>> result=null;
						// DEFAULT runs the script on the instance's stored source and uses the
						// first result row. Service sources resolve the service id with the same
						// precedence as getServiceId. There, invokeServiceSql returns the first
						// data row, or the whole parsed response when no data rows come back.
						switch (sourcetype) {
						case DEFAULT:
							mp=null;
							dsholder.setDB(tenantid, prodid, dsname);
							Object retdata=dynamicSQLService.exesql(tenantid, prodid, dsname, invoker, session, sqls.toJSONString(),null,rec,null,true,false,null,null,false);
							if(retdata!=null) {
								result=(List<Map<String, Object>>) retdata;
								if(result.size()>0) {
									mp=result.get(0);
								}
							}
							break;
						case SBOCUSTOM:
						case SBOBUILTIN:
						case THIRDPARTY:
							if(sourcetype==ObjSourceTypes.SBOCUSTOM) {
								serviceid="41";
							}
							else if(sourcetype==ObjSourceTypes.SBOBUILTIN) {
								serviceid="73";
							}
							String datasource=mp.get("datasource")==null?null:mp.get("datasource").toString();
							if(StringUtils.isNotBlank(datasource)) {
								JSONObject dsjo=JSON.parseObject(datasource);
								serviceid=dsjo.getString("serviceid");
							}
							Map<String, Object> dsmp;
							if(StringUtils.isNotBlank(dsname)&&(dsmp=getDatasource(tenantid,prodid,dsname))!=null) {
								dsname=dsmp.get("dbname")==null?dsname:dsmp.get("dbname").toString();
								if(dsmp.get("queryserviceid")!=null) {
									serviceid=dsmp.get("queryserviceid").toString();
								}
							}
							if(serviceid==null) {
								throw new Exception("对象数据来源为其它第三方接口，审批步骤完成判断未指定服务编号！");
							}
							mp=null;
							mp=invokeServiceSql(invoker,String.valueOf(tenantid),serviceid,dsname,sourcetype,session,sqls.toJSONString(),rec);
							break;
						default:
							break;
						}
						// Each column value of the row is compared as lowercase text. The first
						// "true" or "1" marks the step completed and ends the scan, and every
						// other value seen before it sets isok false. A one-column row holding 1
						// gives iscompleted=true, isok=true, and one holding 0 gives
						// iscompleted=false, isok=false.
						if(mp!=null) {
							for (Map.Entry<String,Object> e : mp.entrySet()) {
								String retcode=e.getValue().toString().toLowerCase();
								if("true".equals(retcode)||"1".equals(retcode)) {
									iscompleted=true;
									break;
								}
								else {
									isok=false;
								}
							}
						}
					}
				}
			}
		}	
		
		ret.put("iscompleted",iscompleted);
		ret.put("isok",isok);
		
		return ret;
	}
	
	/**
	 * The parameter is an instance id. Only the first running step of a running instance is
	 * notified, with one text message to all distinct users on that step. The content reads
	 * title，单据编号：appno，审批步骤：stepname. Nothing is sent when no running step or no step persons are
	 * found.
	 */
	private void nextStepSendMsg(String approvalid,AbstractInvoke invoker) {
		StringBuilder sb=new StringBuilder();
		sb.append("select a.tenantid,a.appno,a.apptitle,b.id,b.stepname ")
		  .append("from tb_approval_instance a inner join ")
		  .append("     tb_approval_instance_step b on b.instanceid=a.id ")
		  .append("where a.id=").append(approvalid).append(" and a.appstatus='R' and b.appstatus='R' ")
		  .append("limit 0,1");
		List<Map<String, Object>> appset=wfNativeSQLService.NativeSelect(sb.toString());
		if(appset!=null&&appset.size()>0) {
			Map<String, Object> mp=appset.get(0);
			String id=mp.get("id").toString();
			String tenantid=mp.get("tenantid").toString();
			String appno=mp.get("appno").toString();
			String apptitle=mp.get("apptitle").toString();
			String stepname=mp.get("stepname").toString();
			sb.delete(0,sb.length());
			sb.append("select distinct userid ")
			  .append("from tb_approval_instance_step_person ")
			  .append("where instancestepid=").append(id);
			appset=wfNativeSQLService.NativeSelect(sb.toString());
			if(appset!=null&&appset.size()>0) {
				JSONObject reqjson=new JSONObject();
				reqjson.put("tenantid", tenantid);
				reqjson.put("title", apptitle);
				sb.delete(0,sb.length());
				sb.append(apptitle).append("，单据编号：").append(appno).append("，审批步骤：").append(stepname);
				reqjson.put("content", sb.toString());
				sb.delete(0,sb.length());
				for (Map<String, Object> user : appset) {
					String userid=user.get("userid").toString();
					if(sb.length()>0) {
						sb.append(",");
					}
					sb.append(userid);
				}
				reqjson.put("userid", sb.toString());
				invoker.messageServiceInvoke("sendTextMsg", reqjson);
			}
		}
	}
	
	/**
	 * 检测当前步骤是否可跳过
	 * @param approvalid
	 * @param invoker
	 * @param session
	 * @throws Exception 
	 */
	public void skipNextStep(String approvalid,AbstractInvoke invoker,HttpSession session) throws Exception {
		// Checks only the first running step of the given instance with its skip script. When the
		// script reports completion, it marks that step approved with the comment 自动跳过. It does
		// not repeat for the step that follows.
		StringBuilder sb=new StringBuilder();
		sb.append("select b.id ")
		  .append("from tb_approval_instance a inner join ")
		  .append("     tb_approval_instance_step b on b.instanceid=a.id ")
		  .append("where a.id=").append(approvalid).append(" and b.appstatus='R' ")
		  .append("limit 0,1");
		List<Map<String, Object>> appset=wfNativeSQLService.NativeSelect(sb.toString());
		if(appset!=null&&appset.size()>0) {
			Map<String, Object> mp=appset.get(0);
			String id=mp.get("id").toString();
			JSONObject ret=checkScript(1,id,invoker,session);
			boolean iscompleted=ret.getBooleanValue("iscompleted");
			if(iscompleted) {
				JSONObject reqjson=new JSONObject();
				reqjson.put("instancestepid", id);
				reqjson.put("appresult", "Y");
				reqjson.put("appcomments","自动跳过");
				invoker.approvalInvoke("updateInstanceStep",reqjson);
			}
		}
	}
	
	/**
	 * 审批
	 * @param invoker
	 * @param json
	 * @param session
	 * @throws Exception
	 */
	public void approval(AbstractInvoke invoker,JSONObject json,HttpSession session) throws Exception {
		// id may hold several comma-separated step-person ids, and each is processed in turn with
		// the same result and comments.
		String persionids=json.getString("id");
		String appresult=json.getString("appresult");
		String appcomments=json.getString("appcomments");
		JSONObject reqjson=new JSONObject();
		reqjson.put("appresult", appresult);
		reqjson.put("appcomments", appcomments);
		for (String id : persionids.split(",")) {
			Map<String,Object> mp=getListenerStepId(id,appresult);
			String instanceid=mp.get("instanceid")==null?null:mp.get("instanceid").toString();
			Integer tempstepid=mp.get("tempstepid")==null?null:Integer.valueOf(mp.get("tempstepid").toString());
			Integer parentTempstepid=mp.get("parentTempstepid")==null?null:Integer.valueOf(mp.get("parentTempstepid").toString());
			String listentime=mp.get("listentime")==null?null:mp.get("listentime").toString();
			String plistentime=mp.get("plistentime")==null?null:mp.get("plistentime").toString();
			
			boolean islistener=false;
			// A non-null tempstepid or parentTempstepid means listeners exist for this step or its
			// parent step. The workflow is told so through islistener and the listen times.
			if(tempstepid!=null) {
				reqjson.put("tempstepid", tempstepid);
				reqjson.put("listentime", listentime);
				islistener=true;
			}
			if(parentTempstepid!=null) {
				reqjson.put("parentTempstepid",parentTempstepid);
				reqjson.put("plistentime", plistentime);
				islistener=true;
			}
			reqjson.put("personid", id);
			reqjson.put("islistener", islistener);
			
			boolean iscompleted=false;
			String approvalid=null;
			// Only approvals run scripts. A failed pass condition returns at once without updating
			// this or any remaining id, and no error is raised. A met completion condition ends
			// the whole instance as successful instead of recording a single approver's vote.
			if("Y".equals(appresult)) {
				//验证审批通过条件
				JSONObject ret=checkScript(2,id,invoker,session);
				boolean isok=ret.getBooleanValue("isok");
				if(isok==false) {
					return;
				}
				//判断审批步骤是否完成
				ret=checkScript(0,id,invoker,session);
				iscompleted=ret.getBooleanValue("iscompleted");
				approvalid=ret.getString("approvalid");
			}
			
			String opcode="updateInstanceStepPersion";
			if(iscompleted) {
				opcode="cancelProcessInstanceWitchSuccess";
			}
			JSONObject result=JSON.parseObject(invoker.approvalInvoke(opcode,reqjson));
			if(result.getBoolean("result")==false) {
				throw new Exception(result.getString("message"));
			}
			boolean stepIsOver=false;;
			// Code "9999" from the workflow is treated as this step being finished, which triggers
			// the skip check on the next running step and notifies its approvers. The skip check
			// runs only for approvals whose step configuration returned an approvalid.
			if(!iscompleted&&"9999".equals(result.getString("code"))) {
				stepIsOver=true;
			}
			if(stepIsOver&&"Y".equals(appresult)&&approvalid!=null) {
				skipNextStep(approvalid,invoker,session);
			}
			if(stepIsOver) {
				nextStepSendMsg(instanceid,invoker);
			}
		}
	}
	
	/**
	 * 执行监听
	 * @param session
	 * @param json
	 * @throws Exception 
	 * @throws NumberFormatException 
	 */
	public Map<String,Object> approvalback(AbstractInvoke invoker,HttpSession session,JSONObject json) throws Exception{
		// Returns success code "2000" unless a service listener reports failure. A null tempstepid
		// becomes -1, which marks an instance-level callback and matches listeners stored without
		// a step through ifnull(tempstepid,-1).
		debug(session,json,"执行审批回调："+json.toJSONString());
		Map<String, Object> result=Xml2Json.newResult(true, "2000", "操作成功！");
		Integer instanceid=json.getInteger("instanceid");
		Integer tempstepid=json.getInteger("tempstepid");
		if(tempstepid==null) {
			tempstepid=-1;
		}
		Integer tenantid=json.getInteger("tenantid");
		Integer prodid=json.getInteger("prodid");
		Integer windowid=json.getInteger("windowid");
		String objtype=json.getString("objtype");
		String objkeyvalue=json.getString("objid");
		String appstatus=json.getString("appstatus");
		// appstatus is quoted here because it is later placed directly inside "listentime
		// in(...)".
		if(StringUtils.isNotBlank(appstatus)) {
			appstatus="'"+appstatus+"'";
		}
		String appresult=json.getString("appresult");
		String stepappstatus=json.getString("stepappstatus");
		String stepresult=json.getString("stepresult");
		String dsname=json.getString("dsname");
		String tablename=json.getString("tablename");
		String apptitle=json.getString("apptitle");
		String appno=json.getString("appno");
		String submitter=json.getString("submitter");
		String appstatusName="";
		if(session.getAttribute("tenantid")==null) {
			session.setAttribute("tenantid", tenantid);
		}
		// Step callbacks map the step result to 'E1' (approved) or 'E2' (rejected) and return
		// early for any other result. When the step status is C, the matching C1 or C2 listeners
		// fire as well, for example 'E1','C1'.
		if(tempstepid>0) {
			//监听步骤
			switch (stepresult) {
			case "Y":
				appstatus="'E1'";
				break;
			case "N":
				appstatus="'E2'";
				break;
			default:
				return result;
			}
			if(!StringUtils.isBlank(stepappstatus)&&stepappstatus.equals("C")) {
				switch (stepresult) {
				case "Y":
					appstatus="'E1','C1'";
					break;
				case "N":
					appstatus="'E2','C2'";
					break;
				default:
					break;
				}
			}
		}
		else {
			//审批实例
			if(appstatus.equals("'C'")) {
				switch (appresult) {
				case "Y":
					appstatus="'C1'";
					appstatusName="通过";
					break;
				case "N":
					appstatus="'C2'";
					appstatusName="拒绝";
					break;
				case "O":
					appstatus="'D'";
					break;
				default:
					break;
				}
			}
		}
		// rec is the callback JSON itself, so listener scripts see callback fields such as
		// instanceid and appstatus alongside the submitted record fields merged in below.
		JSONObject rec=json;
		List<Map<String, Object>> appset=null;
		StringBuilder sb=new StringBuilder();
		sb.delete(0, sb.length());
		sb.append("select templateid,reqdata ")
		  .append("from tb_approval_instance ").append(ls)
		  .append("where id=").append(instanceid);
		appset=wfNativeSQLService.NativeSelect(sb.toString());
		JSONObject reqdata=null;
		Map<String, Object> instance=null;
		Integer templateid=null;
		if(appset!=null&&appset.size()>0) {
			instance=appset.get(0);
		}
		if(instance!=null) {
			templateid=Integer.valueOf(instance.get("templateid").toString());
			reqdata=instance.get("reqdata")==null?null:JSON.parseObject(instance.get("reqdata").toString());
			//获取审批参数设置
			sb.delete(0, sb.length());
			sb.append("select a.sourcetype,b.id as approvalid,b.submitelement,b.submitvalue,b.passvalue,b.rejectvalue,")
			  .append("       ifnull(e.tablen,d.tablen) as tablen,e.segmentset,d.modelkey,d.datasource,d.subobjname ")
			  .append("from tb_object a inner join ")
			  .append("     tb_object_approval b on b.objid=a.id left outer join ")
			  .append("     tb_object_sub d on d.objid=a.id and d.ismaster=1 left outer join ")
			  .append("     tb_table e on d.tableid = e.id ")
			  .append("where a.prodid=").append(prodid).append(" and a.objname='").append(objtype).append("' and b.templateid=").append(templateid);
			appset=null;
			appset=NativeSelect(sb.toString());
			String datasource=null;
			if(appset!=null&&appset.size()>0&&appset.get(0)!=null){
				Map<String, Object> mp=appset.get(0);
				String approvalid=mp.get("approvalid").toString();
				datasource=mp.get("datasource")==null?null:mp.get("datasource").toString();
				ObjSourceTypes sourcetype=mp.get("sourcetype")==null?ObjSourceTypes.DEFAULT:ObjSourceTypes.valueOf(mp.get("sourcetype").toString());
				String subobjname=mp.get("subobjname").toString();
				String submitelement=mp.get("submitelement")==null?null:mp.get("submitelement").toString();
				String submitvalue=null;
				// The pass or reject value is chosen only when appstatus is exactly 'C1' or 'C2',
				// so step-level callbacks never write a submit status.
				if(StringUtils.isNotBlank(submitelement)) {
					if(appstatus.equals("'C1'")&&mp.get("passvalue")!=null) {
						submitvalue=mp.get("passvalue").toString();
					}
					else if(appstatus.equals("'C2'")&&mp.get("rejectvalue")!=null) {
						submitvalue=mp.get("rejectvalue").toString();
					}
				}
				String tablen=mp.get("tablen")==null?null:mp.get("tablen").toString();
				String modelkey=mp.get("modelkey").toString();
				String segmentset=mp.get("segmentset")==null?null:mp.get("segmentset").toString();
				if(StringUtils.isNotBlank(tablename)&&StringUtils.isNotBlank(segmentset)) {
					tablen=segmentset.replace("@TABLEVAR",tablename);
				}
				Map<String, Object> serviceMp=getServiceId(tenantid,prodid,sourcetype,datasource,dsname);
				String serviceid=serviceMp.get("serviceid")==null?null:serviceMp.get("serviceid").toString();
				dsname=serviceMp.get("dsname")==null?dsname:serviceMp.get("dsname").toString();
				// When reqdata has no master node, its fields go into rec and reqdata is rebuilt
				// as {subobjname: rec}. This way the listener service always receives the record
				// under the master sub-object name.
				if(reqdata!=null) {
					if(reqdata.get(subobjname)!=null) {
						rec.putAll(reqdata.getJSONObject(subobjname));
					}
					else {
						rec.putAll(reqdata);
						reqdata.clear();
						reqdata.put(subobjname,rec);
					}
				}
				sb.delete(0, sb.length());
				// Picks the listeners whose listen time is one of the computed statuses for this
				// step. For example, a step 7 callback with result Y and step status C queries
				// listentime in('E1','C1') and ifnull(tempstepid,-1)=7.
				sb.append("select script,serviceid,messagetransid,isasynchronize ")
				  .append("from tb_object_approval_listener ")
				  .append("where approvalid=").append(approvalid).append(" and listentime in(").append(appstatus)
				  .append(") and ifnull(tempstepid,-1)=").append(tempstepid);
				appset=null;
				appset=NativeSelect(sb.toString());
				if(appset!=null&&appset.size()>0) {
					// Listeners run in query order. Each script must be a JSON array. A service
					// listener reporting result=false returns its response immediately, so later
					// listeners, the status update and the message are skipped. Otherwise result
					// becomes the service's returned row.
					for(int i=0;i<appset.size();i++) {
						mp=appset.get(i);
						String script=mp.get("script").toString();
						String invokeserviceid=mp.get("serviceid")==null?null:mp.get("serviceid").toString();
						Integer messagetransid=mp.get("messagetransid")==null?null:Integer.valueOf(mp.get("messagetransid").toString());
						Boolean isasynchronize=mp.get("isasynchronize")==null?false:Boolean.valueOf(mp.get("isasynchronize").toString());
						if(StringUtils.isNotBlank(tablename)) {
							script=script.replace("@TABLEVAR", tablename);
						}
						JSONArray sqls=null;
						try {
							sqls=JSON.parseArray(script);
						}
						catch(JSONException e){
							throw new Exception("监听JSON数组格式错误："+ls+script);
						}
						debug(session,json,"执行流程实例监听：instanceid:"+instanceid+",script:"+script);
						switch (sourcetype) {
						case SBOCUSTOM:
						case SBOBUILTIN:
						case THIRDPARTY:
							result=invokeServiceSql(invoker,String.valueOf(tenantid),serviceid,dsname,sourcetype,session,sqls.toJSONString(),rec);
							debug(session,json,"审批回调执行脚本："+result.toString());
							if(result!=null&&result.get("result")!=null&&Boolean.valueOf(result.get("result").toString())==false) {
								return result;
							}
							break;
						case DEFAULT:
							dsholder.setDB(tenantid, prodid, dsname);
							dynamicSQLService.exesql(tenantid, prodid, dsname, invoker, session, sqls.toJSONString(),null,rec,null, false, false,null,null,false);
							break;
						default:
							break;
						}
						// A listener with a serviceid also calls that third-party service with the
						// rebuilt reqdata, after its script has run.
						if(invokeserviceid!=null) {
							Map<String, Object> serviceResult=invoker.objectListenerinvokeThirdService(tenantid, prodid, windowid, objtype, tablename, subobjname,invokeserviceid, dsname, messagetransid, reqdata, session,isasynchronize);
							debug(session,json,"审批回调执行服务："+serviceResult.toString());
						}
					}
				}
				//根据设置修改提交记录的审批状态
				if(appstatus.equals("'C1'")||appstatus.equals("'C2'")) {
					if(StringUtils.isNotBlank(submitvalue)) {
						updateSubmitStatus(invoker,session,sourcetype,tenantid,prodid,dsname,tablen,
								segmentset,tablename,submitelement,submitvalue,objkeyvalue,modelkey,serviceid);
					}
					//发送消息
					JSONObject reqjson=new JSONObject();
					reqjson.put("tenantid", tenantid);
					reqjson.put("title", apptitle);
					sb.delete(0,sb.length());
					sb.append(apptitle).append("，单据编号：").append(appno).append("，审批已完成，审批结果：").append(appstatusName);
					reqjson.put("content", sb.toString());
					reqjson.put("userid", submitter);
					invoker.messageServiceInvoke("sendTextMsg", reqjson);
				}
			}
		}
		else {
			throw new Exception("流程实例:"+instanceid+"不存在！");
		}
		
		return result;
	}
	
	/**
	 * 调用服务脚本
	 * @param verifysql
	 * @param session
	 * @return
	 */
	private Map<String,Object> invokeServiceSql(AbstractInvoke invoker,String tenantid,String serviceid,String dsname,ObjSourceTypes sourcetype,HttpSession session,String verifysql,JSONObject rec) throws Exception {
		// verifysql must be a JSON array of script objects, each with a non-blank sql. Scripts run
		// in order through the gateway. The return value is the first data row of the last script,
		// or its whole parsed response when it returned no rows or reported failure.
		Map<String,Object> result=null;
		if(StringUtils.isNotBlank(verifysql)) {
			String templateId="51";
			String sql;
			JSONObject reqjson=null;
			Map<String, Object> service;
			StringBuilder sb=new StringBuilder();
			JSONArray sqls=null;
			try {
				sqls=JSON.parseArray(verifysql);
			} catch (JSONException e) {
				throw new Exception("JSON数组格式错误："+ls+verifysql);
			}
			for (Object so : sqls) {
				JSONObject jo=(JSONObject) JSON.toJSON(so);
				sql=jo.getString("sql");
				if(StringUtils.isBlank(sql)) {
					throw new Exception("未设置sql脚本："+ls+verifysql);
				}
				JSONArray ja=jo.getJSONArray("params");
				String resultcode=jo.getString("resultcode");
				String resultmessage=jo.getString("resultmessage");
				String errmessage=jo.getString("errmessage");
				boolean isreturnmsg=StringUtils.isNotBlank(resultcode)?true:false;
				sb.delete(0,sb.length());
				if(ja!=null) {
					// Replacing longer names first matters because substitution is plain text.
					// With @id and @idlist, replacing @id first would turn @idlist into the id
					// value followed by "list".
					SortUtils.sortByKeyLengthOrValue(ja, "name", true, 1);//按参数长度从大到小排
					for (Object o : ja) {
						JSONObject oo=(JSONObject) JSON.toJSON(o);
						String paramName=oo.getString("name").trim();
						String paramType=oo.getString("type").trim();
						ParamsTypes pt=ParamsTypes.valueOf(paramType);
						String value=oo.getString("value");
						// A global param without a value reads the session attribute named by the
						// param itself. Values of the form "prefix@name" use the part after the
						// first @, as in checkParamIsExists.
						if(value==null&&pt==ParamsTypes.global) {
							value=paramName;
						}
						if(StringUtils.isNotBlank(value)) {
							value=value.trim();
						}
						String[] ps=value.split("@");
						String getParamName=ps[0];
						String replacevalue=null;
						if(ps.length>1) {
							getParamName=ps[1];
						}
						switch (pt) {
						// Object values come from rec. A JSONArray loses its brackets so it can
						// sit in an in(...) list, for example [1,2,3] becomes 1,2,3. A missing or
						// blank value becomes the literal null.
						case object:
							if(rec!=null&&rec.get(getParamName)!=null) {
								Object ov=rec.get(getParamName);
								if(ov!=null) {
									replacevalue=ov.toString();
									if(ov instanceof JSONArray) {
										replacevalue=replacevalue.substring(1, replacevalue.length());
										replacevalue=replacevalue.substring(0, replacevalue.length()-1);
									}
								}
								if(StringUtils.isBlank(replacevalue)) {
									replacevalue="null";
								}
							}
							else {
								replacevalue="null";
							}
							break;
						case global:
							Object gobj=session.getAttribute(getParamName);
							if(gobj==null) {
								throw new Exception("全局变量："+getParamName+"不存在！");
							}
							replacevalue=gobj.toString();
							break;
						case constant:
							replacevalue=value;
							break;
						default:
							break;
						}
						// Only non-blank values are substituted, after escaping. A blank constant
						// therefore leaves its placeholder in the sql.
						if(StringUtils.isNotBlank(replacevalue)) {
							replacevalue=StringUtils.escapeStr(replacevalue);
							sql=sql.replace(paramName, replacevalue);
						}
					}
				}
				// serviceid must be numeric here, because the service configuration is looked up
				// by Integer.valueOf.
				service=getService(Integer.valueOf(serviceid));
				reqjson=JSON.parseObject(sb.toString());
				if(reqjson==null) {
					reqjson=new JSONObject();
				}
				reqjson.put("sql", sql);
				
				// Headers and parameters come from the service configuration, and "global" from
				// the session and data source name, before the gateway call with template "51".
				setRequestHeadersAndParams(service,reqjson,rec,session,serviceid);
				reqjson.put("global",createGlobal(session,dsname));
				result=JSON.parseObject(invoker.gateWayInvoke(templateId,serviceid,tenantid,null,reqjson));
				// A script whose response reports result=false is skipped without any check. If it
				// is the last script, that failed response is what the method returns.
				if(result.get("result")!=null&&Boolean.valueOf(result.get("result").toString())==false) {
					continue;
				}
				ja=result.get("data")==null?null:(JSONArray) result.get("data");
				if(ja!=null&&ja.size()!=0) {
					result=ja.getJSONObject(0);
				}
				
				// With a resultcode, the script must return exactly one row containing that
				// column. A value of 0 or false throws errmessage, else the text in the row's
				// resultmessage column, else a fixed system error message.
				if(isreturnmsg) {
					if(ja==null||ja.size()==0) {
						throw new Exception("检测脚本执行错误(没有返回结果记录)！");
					}
					else if(ja.size()>1) {
						throw new Exception("检测脚本执行错误(返回了多条结果记录)！");
					}
					if(ja.getJSONObject(0).get(resultcode)==null) {
						throw new Exception("检测脚本执行错误(resultcode参数指定的字段不存在)！");
					}
					String retcode=ja.getJSONObject(0).get(resultcode).toString().toLowerCase();
					if(retcode.equals("0")||retcode.equals("false")) {
						if(StringUtils.isBlank(errmessage)) {
							if(StringUtils.isNotBlank(resultmessage)&&ja.getJSONObject(0).get(resultmessage)!=null) {
								errmessage=ja.getJSONObject(0).get(resultmessage).toString();
							}
							else {
								errmessage="系统错误！(错误信息未定义,检测脚本中未定义resultmessage和errmessage参数)";
							}
						}
						throw new Exception(errmessage);
					}
				}
			}
		}
		
		return result;
	}
	
}
