/*
 * Applies batched window-definition changes received as JSON arrays, converting each element into
 * a new Window and passing it to the inherited save or delete. The configured prodid is stamped
 * only on created windows. Groups run creates, then updates, then deletes, in one write
 * transaction.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.Window;
import com.galromex.ds1.mapper.WindowDao;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能管理（窗口）表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class WindowService extends CrudService<WindowDao, Window> {



	/**
	 * Product id read from the prodid property and applied to every window in the creates group.
	 */
	@Value("${prodid}")
	private Integer prodid;

	@Transactional(value="mysqltransactionManager",readOnly = false)
	public void batchCUD(JSONArray creates, JSONArray deletes, JSONArray updates) throws Exception {
		JSONObject jo = null;
		Window entity = null;
		if(creates!=null){
			for(Object o:creates) {
				jo = (JSONObject)o;
				entity = new Window();
				entity.setProdid(prodid);
				entity.setWindowname(jo.getString("windowname"));
				entity.setObjid(jo.getInteger("objid"));
				entity.setFilter(jo.getString("filter"));
				entity.setWindowtitle(jo.getString("windowtitle"));
				entity.setWindowtype(jo.getString("windowtype"));


				save(entity);
			}
		}

		if(updates!=null){
			for(Object o:updates) {
				jo = (JSONObject)o;
				entity = new Window();
				// Updates set id and incid but leave prodid unset.
				entity.setId(jo.getString("id"));
				entity.setIncid(jo.getLong("id"));
				entity.setWindowname(jo.getString("windowname"));
				entity.setObjid(jo.getInteger("objid"));
				entity.setFilter(jo.getString("filter"));
				entity.setWindowtitle(jo.getString("windowtitle"));
				entity.setWindowtype(jo.getString("windowtype"));

				save(entity);
			}
		}

		if(deletes!=null){
			for(Object o:deletes) {
				jo = (JSONObject)o;
				entity = new Window();
				// Deletes pass only the string id; incid stays unset, unlike the update path.
				entity.setId(jo.getString("id"));
				delete(entity);
			}
		}


	}
	}
