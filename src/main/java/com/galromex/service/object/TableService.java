/*
 * Spring service for table definitions that adds to CrudService's CRUD over TableDao a writable
 * save, DDL creation from an SqlVo, and a get that also attaches the table's fields read through
 * TableFieldDao.
 */
package com.galromex.service.object;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.Table;
import com.galromex.ds1.entity.object.TableField;
import com.galromex.ds1.mapper.object.TableDao;
import com.galromex.ds1.mapper.object.TableFieldDao;
import com.galromex.tableedit.SqlVo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表操作服务类，继承此类的自动有“增、删、改、查等”相关操作
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true)
public class TableService extends CrudService<TableDao,Table>{	
		
	@Autowired
	private TableDao tableDao;
	@Autowired
	TableFieldDao fieldDao;

	/**
	 * Overrides only to clear the class-level read-only flag so the inherited save can write.
	 */
	@Transactional(readOnly = false)
	@Override
	public int save(Table entity) throws Exception {
		return super.save(entity);
	}
	
	/**
	 * Runs createTable on the inherited dao field, not tableDao, inside a writable transaction.
	 */
	@Transactional(readOnly = false)
	public void createTable(SqlVo sqlVo){
		dao.createTable(sqlVo);
	}

	/**
	 * Loads the table, then sets its fields to the TableField rows found for a filter that carries
	 * only this table's id, so callers get the table and its columns together.
	 */
	@Override
	public Table get(String id) {
		Table table=super.get(id);
		TableField f=new TableField();
		f.setTableid(table.getId());
		List<TableField> list = fieldDao.findList(f);
		table.setFields(list);
		return table;
	}

	public Table findByTableName(String Name){
		return tableDao.qureyByName(Name);
	}

}
