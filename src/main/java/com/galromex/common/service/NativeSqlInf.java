/*
 * Declares native-SQL data access in which query results come back as one LinkedHashMap per row,
 * keyed by column name, so column order follows insertion order. Queries take either raw SQL text
 * or a NativeQryObject, and paging passes a Page in and returns a filled Page. Inserts and updates
 * take a parameter map and return an int.
 */
package com.galromex.common.service;

import com.galromex.common.persistence.Page;
import com.galromex.ds1.entity.NativeQryObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface NativeSqlInf {
	/**
	 * 使用原生SQL语句执行查询,自动组织成List<Map<String,Object>> map对象为一行数据，key为列名，value为值
	 * @param SQL 传入的SQL语句
	 * @return
	 */
	public List<LinkedHashMap<String,Object>> NativeSelect(String SQL);
	
	/**
	 * 准备执行的SQL
	 * @param SQL
	 * @return
	 * @throws Exception
	 */
	public List<LinkedHashMap<String,Object>> NativeExecuteSQL(String SQL) throws Exception;
	
	/**
	 * Both this method and findPage take their query from the NativeQryObject rather than raw SQL
	 * text; findPage also takes the caller's Page and returns a Page.
	 */
	public List<LinkedHashMap<String,Object>> findList(NativeQryObject queryObject);
	
	public Page<LinkedHashMap<String,Object>> findPage(Page<LinkedHashMap<String,Object>> page, NativeQryObject queryObject);
	
	public int insertGenerateId(Map<String,Object> paramMap);
	
	public int insert(Map<String,Object> paramMap);
	
	public int update(Map<String,Object> paramMap);
}
