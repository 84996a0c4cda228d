/*
 * Data access service for table field definitions, read-only by default, with a lookup of one
 * field by table id and field name.
 */
package com.galromex.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.TableField;
import com.galromex.ds1.mapper.object.TableFieldDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true,value="mysqltransactionManager")
public class TableFieldService extends CrudService<TableFieldDao,TableField> {
	
	/**
	 * The lookup runs in a writable transaction; the DAO result is returned unchanged.
	 */
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public TableField getByTableIdAndFieldName(Integer tableid, String fieldname) {
		return dao.getByTableIdAndFieldName(tableid,fieldname);
	}
}
