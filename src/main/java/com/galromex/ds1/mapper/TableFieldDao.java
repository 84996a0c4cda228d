/*
 * Mapper for TableField rows, bound through MetaDbConfig's scan.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.tableedit.TableField;

import org.apache.ibatis.annotations.Param;

/**
 * 逻辑字段DAO接口
 * 
 */
public interface TableFieldDao extends CrudDao<TableField> {
	TableField getByTableIdAndFieldName(@Param("tableid")Integer tableid, @Param("fieldname")String fieldname);
}
