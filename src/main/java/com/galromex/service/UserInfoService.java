/*
 * Applies batched profile changes for users: JSON arrays of creates, updates and deletes are
 * turned into UserInfo entities and handed to the inherited save and delete. Every loop builds a
 * fresh entity per element, so only fields read from the JSON are carried, and absent keys give
 * null. The three groups run in fixed order, creates, updates, deletes, inside one write
 * transaction.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.UserInfo;
import com.galromex.ds1.mapper.UserInfoDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户基本信息表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class UserInfoService extends CrudService<UserInfoDao, UserInfo> {
	/**
	 * Write transaction replacing the class default of read-only.
	 */
	@Transactional(value="mysqltransactionManager",readOnly = false)
	public void batchCUD(JSONArray creates, JSONArray deletes, JSONArray updates) throws Exception {
		JSONObject jo = null;
		UserInfo entity = null;
		if(creates!=null){
			for(Object o:creates) {
				jo = (JSONObject)o;
				entity = new UserInfo();
				entity.setUserName(jo.getString("userName"));
				entity.setHead(jo.getString("head"));
				entity.setRealName(jo.getString("realName"));
				// getInteger returns null when the age key is absent.
				entity.setAge(jo.getInteger("age"));
				entity.setTel(jo.getString("tel"));
				entity.setCountry(jo.getString("country"));
				entity.setStates(jo.getString("states"));
				entity.setAddress(jo.getString("address"));
				entity.setEmail(jo.getString("email"));
				entity.setDesc(jo.getString("desc"));
				

				save(entity);
			}
		}
		
		if(updates!=null){
			for(Object o:updates) {
				jo = (JSONObject)o;
				entity = new UserInfo();
				entity.setId(jo.getString("id"));
				// The same "id" value fills the string id and the Long incid.
				entity.setIncid(jo.getLong("id"));
				entity.setUserName(jo.getString("userName"));
				entity.setHead(jo.getString("head"));
				entity.setRealName(jo.getString("realName"));
				entity.setAge(jo.getInteger("age"));
				entity.setTel(jo.getString("tel"));
				entity.setCountry(jo.getString("country"));
				entity.setStates(jo.getString("states"));
				entity.setAddress(jo.getString("address"));
				entity.setEmail(jo.getString("email"));
				entity.setDesc(jo.getString("desc"));

				// This loop sets no update time, so the saved entity carries only the copied
				// fields.
				save(entity);
			}
		}
		
		if(deletes!=null){
			for(Object o:deletes) {
				jo = (JSONObject)o;
				entity = new UserInfo();
				entity.setId(jo.getString("id"));
				entity.setIncid(jo.getLong("id"));
				delete(entity);
			}
		}
		
		
	}
}
