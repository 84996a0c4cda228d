package com.galromex.common.inf;

import com.galromex.common.persistence.NativeQryObject;
import com.galromex.common.persistence.Page;

import java.util.List;
import java.util.Map;

/**
 * 原生SQL服务接口（Map形式的结果）
 */
public interface NativeSqlInf {

	public List<Map<String, Object>> NativeSelect(String sql);

	public List<Map<String, Object>> NativeExecuteSQL(String sql) throws Exception;

	public List<Map<String, Object>> findList(NativeQryObject queryObject);

	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, NativeQryObject queryObject);

	public int insertGenerateId(Map<String, Object> paramMap);

	public int insert(Map<String, Object> paramMap);

	public int update(Map<String, Object> paramMap);
}
