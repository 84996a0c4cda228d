/*
 * Reads submission parameters from a JSON request and loads the approval setting of the given
 * object, joined with the object and its master sub-object. An object without any approval row
 * causes an Exception, whose message says the object has no approval setting.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(
	value="mysqltransactionManager",
	readOnly=true,
	rollbackForClassName="java.lang.Exception"
)
public class WorkFlowService extends BaseService {
	@Autowired
	private NativeSQLService nativeSQLService;
	
	public JSONObject getSubmitParams(JSONObject json,HttpSession session) throws Exception {
		JSONObject result = new JSONObject();
		json.getInteger("tenantid");
		json.getInteger("request_prodid");
		
		Integer objid = json.getInteger("objid");
		String objkey = json.getString("objkey");
		json.getJSONArray("data");
		
		StringBuilder sb=new StringBuilder();
		// objid is appended to the SQL text as is; a null objid yields "a.objid=null", which
		// matches no rows and so leads to the exception below.
		sb.append("select b.objname,c.modelkey,a.templateid,a.triggercondition,a.triggertype,a.approvaltitleset,a.memoelement,a.submitelement,a.submitvalue ")
			.append("from tb_object_approval a inner join ")
			.append("     tb_object b on a.objid=b.id inner join ")
			.append("     tb_object_sub c on c.objid=b.id ")
			.append("where a.objid=").append(objid).append(" and c.ismaster=1");
		List<LinkedHashMap<String, Object>> appset=nativeSQLService.NativeSelect(sb.toString());
		// A null result, an empty result, or a null first row all count as missing. Only the first
		// row is used when several approvals or master sub-objects match.
		if(!(appset!=null&&appset.size()!=0&&appset.get(0)!=null)) {
			throw new Exception("当前对象未作审批设置！");
		}
		Map<String, Object> mp = appset.get(0);
		// A blank objkey from the request falls back to the master sub-object's modelkey, and
		// stays null if that column is null.
		if(StringUtils.isBlank(objkey))objkey = mp.get("modelkey")==null?null:mp.get("modelkey").toString();
		return result;
	}
}
