package com.galromex.dynamic.mapper;

import com.galromex.ds1.entity.NativeQryObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 租户业务库的原生SQL，数据源由DynamicDataSourceContextHolder.setDB选择
 */
public interface DynamicSQLDao {

	List<LinkedHashMap<String, Object>> NativeSelect(String sql);

	List<LinkedHashMap<String, Object>> NativeExecuteSQL(String sql);

	List<LinkedHashMap<String, Object>> findList(NativeQryObject q);

	int insertGenerateId(Map<String, Object> q);

	int insert(Map<String, Object> q);

	int update(Map<String, Object> q);
}
