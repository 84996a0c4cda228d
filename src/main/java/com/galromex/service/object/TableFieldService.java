/*
 * Spring service for table fields that inherits CRUD from CrudService over TableFieldDao and adds
 * getMainObject, which runs the DAO's list query directly, in read-only transactions.
 */
package com.galromex.service.object;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.TableField;
import com.galromex.ds1.mapper.object.TableFieldDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表字段操作服务类，继承此类的自动有“增、删、改、查等”相关操作
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true)
public class TableFieldService extends CrudService<TableFieldDao,TableField>{	
	
	@Autowired
	private TableFieldDao tableFieldDao;

	/**
	 * Skips CrudService and calls the injected TableFieldDao's findList, passing the given entity
	 * as the query argument.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = true)
	public List<TableField> getMainObject(TableField entity){
		return tableFieldDao.findList(entity);
	}

}
