/*
 * Wraps WfNativeSQLDao in Spring transactions on the workFlowtransactionManager; the class default
 * is read-only and rolls back on any Exception, and each write method (NativeExecuteSQL,
 * insertGenerateId, insert, update) overrides it with a writable transaction. Most methods pass
 * their arguments straight through, while getTemplateAllPersonType folds a template's person types
 * into a list the caller supplies.
 */
package com.galromex.ds2.service;

import com.galromex.common.inf.NativeSqlInf;
import com.galromex.common.persistence.NativeQryObject;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.ds2.mapper.WfNativeSQLDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模板电子审批对接接口 Service
 */
@Service
@Transactional(value = "workFlowtransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class WfNativeSQLService extends BaseService implements NativeSqlInf {

	@Autowired
	private WfNativeSQLDao nativeSQLDao;

	public List<Map<String, Object>> NativeSelect(String value) {
		return nativeSQLDao.NativeSelect(value);
	}

	@Transactional(value = "workFlowtransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public List<Map<String, Object>> NativeExecuteSQL(String value) throws Exception {
		return nativeSQLDao.NativeExecuteSQL(value);
	}

	public List<Map<String, Object>> findList(NativeQryObject entity) {
		return this.nativeSQLDao.findList(entity);
	}

	/**
	 * The page is set on entity first so the query object carries it into findList; the same Page
	 * instance is then filled with the rows and returned.
	 */
	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, NativeQryObject entity) {
		entity.setPage(page);
		page.setList(findList(entity));
		return page;
	}

	@Transactional(value = "workFlowtransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertGenerateId(Map<String, Object> entity) {
		return nativeSQLDao.insertGenerateId(entity);
	}

	@Transactional(value = "workFlowtransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insert(Map<String, Object> entity) {
		return nativeSQLDao.insert(entity);
	}

	@Transactional(value = "workFlowtransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int update(Map<String, Object> entity) {
		return nativeSQLDao.update(entity);
	}

	public List<Map<String, Object>> getTemplatePersonType(Integer templateid) {
		return nativeSQLDao.getTemplatePersonType(templateid);
	}

	/**
	 * Appends to plist, in query order, each persontype whose row has a null subtemplateid and
	 * that plist does not already hold, and returns nothing. For example, rows (A,null), (B,7),
	 * (A,null) add only A. plist must be non-null and mutable.
	 */
	public void getTemplateAllPersonType(Integer templateid, List<String> plist) {
		List<Map<String, Object>> personTypeLst = getTemplatePersonType(templateid);
		for (Map<String, Object> p : personTypeLst) {
			// A row with a null persontype throws NullPointerException here, and subtemplateid is
			// parsed from its string form, so a non-numeric value throws NumberFormatException.
			String persontype = p.get("persontype").toString();
			Integer subtemplateid = p.get("subtemplateid") == null ? null
					: Integer.valueOf(p.get("subtemplateid").toString());
			if (!plist.contains(persontype) && subtemplateid == null) {
				plist.add(persontype);
			}
		}
	}

	public List<Map<String, Object>> getProdApprovalTemp(Integer prodid) {
		return nativeSQLDao.getProdApprovalTemp(prodid);
	}

	public List<Map<String, Object>> getProdApprovalPersonType(Integer prodid) {
		return nativeSQLDao.getProdApprovalPersonType(prodid);
	}
}
