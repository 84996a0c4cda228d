/*
 * Applies a batch of user bank-account changes sent as JSON: each array element is copied field by
 * field into a new UserInfoAccount and passed to the inherited save or delete. Creates run first,
 * then updates, then deletes, all inside one write transaction.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.UserInfoAccount;
import com.galromex.ds1.mapper.UserInfoAccountDao;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户账户信息表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class UserInfoAccountService extends CrudService<UserInfoAccountDao, UserInfoAccount> {
	/**
	 * Overrides the class-level read-only setting so the saves and deletes in this method can
	 * write.
	 */
	@Transactional(value="mysqltransactionManager",readOnly = false)
	public void batchCUD(JSONArray creates, JSONArray deletes, JSONArray updates) throws Exception {
		JSONObject jo = null;
		UserInfoAccount entity = null;
		if(creates!=null){
			for(Object o:creates) {
				jo = (JSONObject)o;
				entity = new UserInfoAccount();
				entity.setUserid(jo.getString("userid"));
				entity.setBankname(jo.getString("bankname"));
				entity.setCardno(jo.getString("cardno"));
				

				save(entity);
			}
		}
		
		if(updates!=null){
			for(Object o:updates) {
				jo = (JSONObject)o;
				entity = new UserInfoAccount();
				entity.setId(jo.getString("id"));
				// Both the string id and the numeric incid come from the same "id" key.
				entity.setIncid(jo.getLong("id"));
				entity.setUserid(jo.getString("userid"));
				entity.setBankname(jo.getString("bankname"));
				entity.setCardno(jo.getString("cardno"));
				
				// Only updates stamp the current time; creates leave updatetime unset here.
				entity.setUpdatetime(new Date());
				save(entity);
			}
		}
		
		if(deletes!=null){
			for(Object o:deletes) {
				jo = (JSONObject)o;
				entity = new UserInfoAccount();
				entity.setId(jo.getString("id"));
				entity.setIncid(jo.getLong("id"));
				delete(entity);
			}
		}
		
		
	}
}
