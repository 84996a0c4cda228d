/*
 * Spring service for object elements that inherits its CRUD operations from CrudService over
 * ObjectElementDao, running in read-only transactions on mysqltransactionManager.
 */
package com.galromex.service.object;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.ObjectElement;
import com.galromex.ds1.mapper.object.ObjectElementDao;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 对象元素操作服务类，继承此类的自动有“增、删、改、查等”相关操作
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true)
public class ObjectElementService extends CrudService<ObjectElementDao,ObjectElement>{	
	
	/**
	 * Overrides only to restate the read-only transaction; the list query is passed unchanged to
	 * CrudService.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = true)
	@Override
	public List<ObjectElement> findList(ObjectElement e){
		return super.findList(e);
	}

}
