/*
 * Spring service for main objects that inherits CRUD from CrudService over ObjectMainDao and adds
 * a lookup by name, all in read-only transactions on mysqltransactionManager.
 */
package com.galromex.service.object;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.ObjectMain;
import com.galromex.ds1.mapper.object.ObjectMainDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 主对象操作服务类，继承此类的自动有“增、删、改、查等”相关操作
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true)
public class ObjectMainService extends CrudService<ObjectMainDao,ObjectMain>{	
	

	@Autowired
	private ObjectMainDao objectMainDao;
	
	/**
	 * Goes straight to the DAO's qureyByName; whatever the DAO returns for an unknown name is
	 * passed back unchanged.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = true)
	public ObjectMain getByName(String name){
		return objectMainDao.qureyByName(name);
	}

}
