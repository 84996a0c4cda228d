package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.tableedit.Table;

/**
 * 逻辑表DAO接口
 * 
 */
public interface TableDao extends CrudDao<Table> {
	
}
