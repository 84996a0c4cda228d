/*
 * Serves the user-center data source through UserNativeSQLDao under the
 * userCenterTransactionManager, read-only by default with a writable override on every write
 * method, all rolling back on any Exception. Most methods delegate directly. createNewTenantUser
 * chains an existence check, a generated insert, a login-account insert and role inserts in one
 * transaction, so an exception from a later step rolls back the earlier ones. getUserMsgCfg
 * expands comma-separated identifiers into one lookup per value, and the two fetch methods insert
 * JSON user lists stamped with the tenant id.
 */
package com.galromex.ds3.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.inf.NativeSqlInf;
import com.galromex.common.persistence.NativeQryObject;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.Xml2Json;
import com.galromex.ds3.mapper.UserNativeSQLDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户中心通用接口 Service
 */
@Service
@Transactional(value = "userCenterTransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class UserNativeSQLService extends BaseService implements NativeSqlInf {

	@Autowired
	private UserNativeSQLDao nativeSQLDao;

	public List<Map<String, Object>> NativeSelect(String value) {
		return nativeSQLDao.NativeSelect(value);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public List<Map<String, Object>> NativeExecuteSQL(String value) throws Exception {
		return nativeSQLDao.NativeExecuteSQL(value);
	}

	public List<Map<String, Object>> findList(NativeQryObject entity) {
		return this.nativeSQLDao.findList(entity);
	}
	
	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, NativeQryObject entity) {
		entity.setPage(page);
		page.setList(findList(entity));
		return page;
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertGenerateId(Map<String, Object> entity) {
		return nativeSQLDao.insertGenerateId(entity);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insert(Map<String, Object> entity) {
		return nativeSQLDao.insert(entity);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int update(Map<String, Object> entity) {
		return nativeSQLDao.update(entity);
	}
    
	public Integer getTenantIdByCode(String tenantcode) {
		return nativeSQLDao.getTenantIdByCode(tenantcode);
	}
    
	public Map<String, Object> getTenantByCode(String tenantcode) {
		return nativeSQLDao.getTenantByCode(tenantcode);
	}

    public int checkLoginAccountExists(Integer tenantid, Integer userid,
    		String loginname, String mobile, String email, String empcode) {
		return nativeSQLDao.checkLoginAccountExists(tenantid, userid, loginname, mobile, email, empcode);
	}
    
	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int initLoginAccountByTenantUser(Integer tenantid, Integer userid, String loginname, String mobile, String email,
			String empcode) {
		return nativeSQLDao.initLoginAccountByTenantUser(tenantid, userid, loginname, mobile, email, empcode);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int deleteLoginAccountByTenantUser(Integer tenantid, Integer userid) {
		return nativeSQLDao.deleteLoginAccountByTenantUser(tenantid, userid);
	}

	// 转义单引号，用于拼接到 SQL 字符串字面量中
	private static String escapeSql(String value) {
		return StringUtils.replace(value, "'", "''");
	}
	
	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Map<String, Object> createNewTenantUser(Integer tenantid, String loginname, String nickname, 
			String mobile, String email, String empcode, JSONArray roles) throws Exception {
		Map<String, Object> result = Xml2Json.newResult(true, "2000", "创建用户成功！");
		// Any count above zero stops creation before anything is written; result, code and message
		// are overwritten in the same map, with code becoming the Integer -1.
		if(checkLoginAccountExists(tenantid, -1, loginname, mobile, email, empcode) > 0) {
			result.put("result", false);
			result.put("code", -1);
			result.put("message", "登录名、手机号、邮箱、工号已被占用！");
			return result;
		}

		Map<String, Object> entity = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		// The column list and the value list are built under the same isNotBlank tests and in the
		// same order, so each optional column lines up with its value; blank or null optional
		// fields are left out. For example, giving only mobile yields columns useruuid, tenantid,
		// loginname, mobile, userpassword, userstatus.
		sb.append("insert into tb_tenant_user(useruuid,tenantid,loginname");
		if(StringUtils.isNotBlank(nickname)) {
			sb.append(",nickname");
		}
		if(StringUtils.isNotBlank(mobile)) {
			sb.append(",mobile");
		}
		if(StringUtils.isNotBlank(email)) {
			sb.append(",email");
		}
		if(StringUtils.isNotBlank(empcode)) {
			sb.append(",empcode");
		}
		// Each row gets a fresh IdGen.uuid(); tenantid is appended unquoted as a number, while
		// text values are quoted after escapeSql doubles any single quote.
		sb.append(",userpassword,userstatus) values ('").append(IdGen.uuid()).append("',")
		.append(tenantid).append(",'").append(escapeSql(loginname)).append("'");
		if(StringUtils.isNotBlank(nickname)) {
			sb.append(",'").append(escapeSql(nickname)).append("'");
		}
		if(StringUtils.isNotBlank(mobile)) {
			sb.append(",'").append(escapeSql(mobile)).append("'");
		}
		if(StringUtils.isNotBlank(email)) {
			sb.append(",'").append(escapeSql(email)).append("'");
		}
		if(StringUtils.isNotBlank(empcode)) {
			sb.append(",'").append(escapeSql(empcode)).append("'");
		}
		// 初始密码
		sb.append(",'eaa67f3a93d0acb08d8a5e8ff9866f51983b3c3b',1)");

		// The whole statement goes to the mapped insert under key sql, and the code then reads the
		// generated key back from the same map under id.
		entity.put("sql", sb.toString());
		insertGenerateId(entity);
		
		// Without an id in the map, no user data, login account or roles are added, and result
		// keeps its success values.
		if(entity.get("id") != null) {
			Integer userid = Integer.valueOf(entity.get("id").toString());
			JSONObject user = new JSONObject();
			user.put("userid", userid);
			result.put("data", user);
			
			initLoginAccountByTenantUser(tenantid, userid, loginname, mobile, email, empcode);
			
			if(roles != null && roles.size() > 0) {
				// Reuses the cleared builder to batch one insert per role, separated by
				// semicolons, and runs them in a single NativeExecuteSQL call. For example, roles
				// with roleid 3 and 5 for user 12 give two tb_user_role inserts; an element
				// without roleid appends null.
				sb.delete(0, sb.length());
				for(Object o3 : roles) {
					JSONObject jo = (JSONObject)JSON.toJSON(o3);
					sb.append("insert into tb_user_role(userid,roleid)values(").append(userid)
						.append(",").append(jo.getInteger("roleid")).append(");");
				}
				this.NativeExecuteSQL(sb.toString());
			}
		}

		return result;
	}
	
	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertUserQQopenId(Integer tenantid, String open_id, String access_token, String refresh_token) {
		// Packs the four arguments into the map shape insertUserQQopenId takes, the same shape
		// fetchQQUserList builds from JSON.
		Map<String, Object> user = new HashMap<>();
		user.put("tenantid", tenantid);
		user.put("open_id", open_id);
		user.put("access_token", access_token);
		user.put("refresh_token", refresh_token);
		return nativeSQLDao.insertUserQQopenId(user);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void fetchQQUserList(Integer tenantid, JSONArray usrlst) {
		if(usrlst == null || usrlst.size() <= 0) {
			return;
		}
		
		for(Object object : usrlst) {
			Map<String, Object> user = JSON.parseObject(JSON.toJSONString(object), HashMap.class);
			user.put("tenantid", tenantid);
			nativeSQLDao.insertUserQQopenId(user);
		}
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int bindUserQQopenId(Integer userid, String open_id) {
		return nativeSQLDao.bindUserQQopenId(userid, open_id);
	}
	
	public Map<String, Object> getQQopenUser(String open_id, Integer tenantid) {
		return nativeSQLDao.getQQopenUser(open_id, tenantid);
	}

	/**
	 * Runs one query per value with tenantid and the single key fieldname. Type 1 uses
	 * getUserMsgCfg and any other type uses getUserByMobileOrQQ, and the rows are concatenated in
	 * value order. Returns null only when values is null.
	 */
	private List<Map<String, Object>> getUserMsgCfg(String tenantid, String[] values, String fieldname,
			int type) {
		if(values == null) {
			return null;
		}
		List<Map<String, Object>> users = new ArrayList<>();
		for(String s : values) {
			Map<String, Object> user = new HashMap<>();
			user.put("tenantid", tenantid);
			user.put(fieldname, s);
			if(type == 1) {
				users.addAll(nativeSQLDao.getUserMsgCfg(user));
			}else {
				List<Map<String, Object>> ulst = nativeSQLDao.getUserByMobileOrQQ(user);
				users.addAll(ulst);
			}
		}
		return users;
	}

	public List<Map<String, Object>> getUserMsgCfg(Map<String, Object> user) {
		// tenantid is required, and a missing key throws NullPointerException. Each present key is
		// split on commas, and the rows for userid, usercode, loginname, qq and mobile are
		// appended in that order without removing duplicates. For example, userid "1,2" plus one
		// mobile makes three queries.
		String tenantid = user.get("tenantid").toString();
		List<Map<String, Object>> users = new ArrayList<>();
		if(user.get("userid") != null) { //Id
			users.addAll(getUserMsgCfg(tenantid, user.get("userid").toString().split(","), "userid", 1));
		}
		if(user.get("usercode") != null) { //工号
			users.addAll(getUserMsgCfg(tenantid, user.get("usercode").toString().split(","), "usercode", 1));
		}
		if(user.get("loginname") != null) { //登录名
			users.addAll(getUserMsgCfg(tenantid, user.get("loginname").toString().split(","), "loginname", 1));
		}
		if(user.get("qq") != null) { //QQ
			users.addAll(getUserMsgCfg(tenantid, user.get("qq").toString().split(","), "qq", 2));
		}
		if(user.get("mobile") != null) { //手机号
			users.addAll(getUserMsgCfg(tenantid, user.get("mobile").toString().split(","), "mobile", 2));
		}
		return users;
	}

	public List<Map<String, Object>> getUserByMobileOrQQ(Map<String, Object> user) {
		return nativeSQLDao.getUserByMobileOrQQ(user);
	}
	
	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertDDUser(Map<String, Object> user) {
		return nativeSQLDao.insertDDUser(user);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int bindUserDDunionId(Integer userid, String union_id) {
		return nativeSQLDao.bindUserDDunionId(userid, union_id);
	}

	public Map<String, Object> getDDUser(String union_id, Integer tenantid) {
		return nativeSQLDao.getDDUser(union_id, tenantid);
	}

	@Transactional(value = "userCenterTransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void fetchDDUserList(Integer tenantid, JSONArray usrlst) {
		if(usrlst == null || usrlst.size() <= 0) {
			return;
		}
		
		for(Object object : usrlst) {
			Map<String, Object> user = JSON.parseObject(JSON.toJSONString(object), HashMap.class);
			user.put("tenantid", tenantid);
			nativeSQLDao.insertDDUser(user);
		}
	}
}
