/*
 * Applies a batch of education-history changes sent as JSON arrays, turning each element into a
 * new UserInfoEducation that the inherited save or delete persists. Null arrays are skipped, and
 * the three groups run in the order creates, updates, deletes within one write transaction.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.UserInfoEducation;
import com.galromex.ds1.mapper.UserInfoEducationDao;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户教育经历表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class UserInfoEducationService extends CrudService<UserInfoEducationDao, UserInfoEducation> {
	/**
	 * All loops share this one transaction, so a runtime exception on any element rolls back every
	 * earlier change made in the same call.
	 */
	@Transactional(value="mysqltransactionManager",readOnly = false)
	public void batchCUD(JSONArray creates, JSONArray deletes, JSONArray updates) throws Exception {
		JSONObject jo = null;
		UserInfoEducation entity = null;
		if(creates!=null){
			for(Object o:creates) {
				// Each element must be a JSONObject, or the cast fails; keys missing from it
				// become null fields.
				jo = (JSONObject)o;
				entity = new UserInfoEducation();
				entity.setUserid(jo.getString("userid"));
				entity.setSchoolname(jo.getString("schoolname"));
				entity.setProfessional(jo.getString("professional"));
				entity.setStartdate(jo.getDate("startdate"));
				entity.setEnddate(jo.getDate("enddate"));
				

				save(entity);
			}
		}
		
		if(updates!=null){
			for(Object o:updates) {
				jo = (JSONObject)o;
				entity = new UserInfoEducation();
				entity.setId(jo.getString("id"));
				// The "id" key fills both the string id and the numeric incid.
				entity.setIncid(jo.getLong("id"));
				entity.setUserid(jo.getString("userid"));
				entity.setSchoolname(jo.getString("schoolname"));
				entity.setProfessional(jo.getString("professional"));
				entity.setStartdate(jo.getDate("startdate"));
				entity.setEnddate(jo.getDate("enddate"));
				
				entity.setUpdatetime(new Date());
				save(entity);
			}
		}
		
		if(deletes!=null){
			for(Object o:deletes) {
				jo = (JSONObject)o;
				entity = new UserInfoEducation();
				entity.setId(jo.getString("id"));
				entity.setIncid(jo.getLong("id"));
				delete(entity);
			}
		}
		
		
	}
}
