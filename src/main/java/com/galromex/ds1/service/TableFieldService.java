/*
 * Looks up one table field by table id and field name through the DAO.
 */
package com.galromex.ds1.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.mapper.TableFieldDao;
import com.galromex.tableedit.TableField;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(
	value="mysqltransactionManager",
	readOnly=true
)
public class TableFieldService extends CrudService<TableFieldDao, TableField> {
	/**
	 * This method-level setting replaces the class's read-only one with a writable transaction
	 * that rolls back on any Exception.
	 */
	@Transactional(
			value="mysqltransactionManager",
			readOnly=false,
			rollbackForClassName="java.lang.Exception"
	)
	public TableField getByTableIdAndFieldName(Integer tableid,String fieldname) {
		return dao.getByTableIdAndFieldName(tableid, fieldname);
	}

}
