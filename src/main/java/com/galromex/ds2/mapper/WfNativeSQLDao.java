/*
 * Declares the MyBatis mapper that the workflow service delegates to: raw SQL passed as one
 * string, generic map-based CRUD, and template or product lookups keyed by an Integer id. None of
 * the methods carries an SQL annotation, so each statement comes from mapper configuration matched
 * by method name.
 */
package com.galromex.ds2.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.common.persistence.NativeQryObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 模板电子审批对接接口 DAO接口
 */
public interface WfNativeSQLDao extends CrudDao<Map<String, Object>> {

	 List<Map<String,Object>> NativeSelect(@Param(value="value")String value);
	 List<Map<String,Object>> NativeExecuteSQL(@Param(value="value")String value);

	List<Map<String, Object>> findList(NativeQryObject entity);

	public int  insertGenerateId(Map<String, Object> entity);
	
	public int insert(Map<String, Object> entity);

	public int update(Map<String, Object> entity);

	public List<Map<String, Object>> getTemplatePersonType(@Param(value = "templateid") Integer templateid);

	public List<Map<String, Object>> getProdApprovalTemp(@Param(value = "prodid") Integer prodid);

	public List<Map<String, Object>> getProdApprovalPersonType(@Param(value = "prodid") Integer prodid);
}
