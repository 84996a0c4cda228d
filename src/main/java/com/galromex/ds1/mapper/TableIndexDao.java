/*
 * Mapper for TableIndex rows, bound through MetaDbConfig's scan.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.tableedit.TableIndex;

import org.apache.ibatis.annotations.Param;

/**
 * 逻辑表索引DAO接口
 * 
 *
 */
public interface TableIndexDao extends CrudDao<TableIndex> {
	/**
	 * Single-object result; MyBatis fails if the statement returns several rows.
	 */
	TableIndex getByIndexName(@Param("indexname")String indexname);
}
