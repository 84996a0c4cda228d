/*
 * Serves as the metadata and SQL gateway for a multi-tenant low-code platform built on Spring, and
 * nearly every query method passes straight through to NativeSQLDao. The class-level transaction
 * on "mysqltransactionManager" is read-only, and the write methods override it with
 * readOnly=false. The app lifecycle methods (release, subscribe, upgrade, change version) build
 * SQL text in a StringBuilder, check for the rows they need through NativeSelect, and throw an
 * Exception with a message when a row is missing. They then write through NativeExecuteSQL or
 * insertGenerateId, which hands back a generated key under "id" in the map it is given. The
 * template methods build a sample JSON payload from a window's sub-objects and field types. The
 * two message-template builders save that payload and link it to an action through a
 * transformation row, while getWindowPrintTemplate only returns it.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.common.service.NativeSqlInf;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.MessageTemplateEntity;
import com.galromex.ds1.entity.NativeQryObject;
import com.galromex.ds1.mapper.NativeSQLDao;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.ParamsFormat;
import com.galromex.service.ui.Main;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(value = "mysqltransactionManager",readOnly = true, rollbackForClassName = "java.lang.Exception")
public class NativeSQLService extends BaseService implements NativeSqlInf {

	/**
	 * Initial pool size, read from jdbc.pool.init when the bean is injected; it falls back to 1
	 * when the property is absent.
	 */
	@Value("${jdbc.pool.init:1}")
	private int initialSize;
	
	/**
	 * Minimum idle connections, from jdbc.pool.minIdle, defaulting to 3.
	 */
	@Value("${jdbc.pool.minIdle:3}")
	private int minIdle;
	
	/**
	 * Maximum active connections, from jdbc.pool.maxActive, defaulting to 20.
	 */
	@Value("${jdbc.pool.maxActive:20}")
	private int maxActive;
	
	/**
	 * Validation query text, from jdbc.testSql, defaulting to a trivial SELECT.
	 */
	@Value("${jdbc.testSql:SELECT 1}")
	private String testSql;
	
	public int getInitialSize() {
		return initialSize;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public String getTestSql() {
		return testSql;
	}
	
	/**
	 * Mapper behind every data method here; the workflow methods below reach it only through this
	 * class's own wrappers.
	 */
	@Autowired
	private NativeSQLDao nativeSQLDao;
	
	/**
	 * Used by the two template builders to find a template by tenant and name and to save it,
	 * which must assign its incid.
	 */
	@Autowired
	private MessageTemplateService messageTemplateService;
	
	/**
	 * Receives the parsed JSON of a message template so that detail rows can be generated from it.
	 */
	@Autowired
	private MessageTemplateDetailService messageTemplateDetailService;
	
	/**
	 * Regenerates one window's UI from a product id and window name; the product-wide regeneration
	 * loops over it.
	 */
	@Autowired
	private Main main;

	
	/**
	 * Runs caller-built SQL text as a query under the class's read-only transaction. Rows come
	 * back as ordered maps keyed by column label, so an alias such as "b.versionid as
	 * appversionid" is read back as get("appversionid").
	 */
	@Override
	public List<LinkedHashMap<String,Object>> NativeSelect(String value) {
		return nativeSQLDao.NativeSelect(value);
	}

	/**
	 * Same as NativeSelect but in a writable transaction that rolls back on any Exception; the
	 * workflows use it for updates and inserts that need no generated key.
	 */
	@Override
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public List<LinkedHashMap<String, Object>> NativeExecuteSQL(String value) throws Exception {
		return nativeSQLDao.NativeExecuteSQL(value);
	}

	@Override
	public List<LinkedHashMap<String, Object>> findList(NativeQryObject entity) {
		return nativeSQLDao.findList(entity);
	}

	/**
	 * setPage must come before findList so the mapper sees the paging settings on the query
	 * object. The rows are then stored in the caller's own page object, which is returned.
	 */
	@Override
	public Page<LinkedHashMap<String, Object>> findPage(Page<LinkedHashMap<String, Object>> page, 
			NativeQryObject entity) {
		entity.setPage(page);
		page.setList(findList(entity));
		return page;
	}
	
	/**
	 * The map carries the statement text under "sql". After the call, callers here read the
	 * generated key back from the same map under "id", so they must keep their own reference to
	 * the map.
	 */
	@Override
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertGenerateId(Map<String,Object> entity) {
		return nativeSQLDao.insertGenerateId(entity);
	}
	
	@Override
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insert(Map<String, Object> entity) {
		return nativeSQLDao.insert(entity);
	}

	/**
	 * Callers here pass a map holding the statement text under "sql", the same convention as
	 * insertGenerateId.
	 */
	@Override
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int update(Map<String, Object> entity) {
		return nativeSQLDao.update(entity);
	}
	
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int tabfield2objelement(Integer subobjid) {
		return nativeSQLDao.tabfield2objelement(subobjid);
	}

	/**
	 * No rollbackForClassName here, so under Spring's default rules a checked exception commits
	 * instead of rolling back; only runtime exceptions and errors roll back.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false)
	public int updateWinLayOutLeaf() {
		return nativeSQLDao.updateWinLayOutLeaf();
	}
	
	@Transactional(value = "mysqltransactionManager",readOnly = false)
	public int updateMenuLeaf() {
		return nativeSQLDao.updateMenuLeaf();
	}
	
	public List<Map<String,Object>> getSystemConfig() {
		return nativeSQLDao.getSystemConfig();
	}


	public List<Map<String, Object>> getTenantConfig(Integer tenantid) {
		return nativeSQLDao.getTenantConfig(tenantid);
	
    }


	public LinkedHashMap<String, Object> getDatasource(Integer tenantid, String dsname) {
		return nativeSQLDao.getDatasource(tenantid, dsname);
	}
    

	public List<LinkedHashMap<String, Object>> getDatasourceByTenantidAndProdId(Integer tenantid, Integer prodid) {
		return nativeSQLDao.getDatasourceByTenantidAndProdId(tenantid, prodid);
	}

	public List<LinkedHashMap<String, Object>> getTableDatasource(Integer tenantid, Integer tableid) {
		return nativeSQLDao.getTableDatasource(tenantid, tableid);
	}

	public String getWindowDatasource(Integer windowid) {
		return nativeSQLDao.getWindowDatasource(windowid);
	}

	public String getSubobjListenerDatasource(Integer listenerid) {
		return nativeSQLDao.getSubobjListenerDatasource(listenerid);
	}
    
	public String getSelectFieldsDatasource(Integer elementid) {
		return nativeSQLDao.getSelectFieldsDatasource(elementid);
	}


	public String getElementActionDatasource(Integer tenantid, Integer actionid) {
		return nativeSQLDao.getElementActionDatasource(tenantid, actionid);
	}


	public String getElementExeSqlActionDatasource(Integer exesqlid) {
		return nativeSQLDao.getElementExeSqlActionDatasource(exesqlid);
	}


	public String getFormatSearchDatasource(Integer elementid) {
		return nativeSQLDao.getFormatSearchDatasource(elementid);
	}
    

	public int iniTenantAdminAuth(Integer subprodid, Integer roleid) {
		return nativeSQLDao.iniTenantAdminAuth(subprodid, roleid);
	}

	public int iniSubscribeDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeDs(subtenantid, subprodid);
	}


	public int iniSubscribeObjectDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeObjectDs(subtenantid, subprodid);
	}

	public int iniSubscribeWinDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeWinDs(subtenantid, subprodid);
	}

	public int iniSubscribeSelectDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeSelectDs(subtenantid, subprodid);
	}

	public int iniSubscribeFormatSearchDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeFormatSearchDs(subtenantid, subprodid);
	}

	public int iniSubscribeActionDs(Integer subtenantid, Integer subprodid) {
		return nativeSQLDao.iniSubscribeActionDs(subtenantid, subprodid);
	}
	

	public List<LinkedHashMap<String, Object>> getUserMenu(Integer tenantid, Integer userid, Integer devicetype) {
		return nativeSQLDao.getUserMenu(tenantid, userid, devicetype);
	}
	

	public List<LinkedHashMap<String, Object>> getUserNoAuthElements(Integer userid, Integer tenantid) {
		return nativeSQLDao.getUserNoAuthElements(userid, tenantid);
	}
	

	public String getUserRoles(Integer userid) {
		return nativeSQLDao.getUserRoles(userid);
	}
	

	public LinkedHashMap<String, Object> getUserRoleNames(Integer userid) {
		return nativeSQLDao.getUserRoleNames(userid);
	}


	public List<LinkedHashMap<String, Object>> getRoleAuthority(Integer roleid, Integer tenantid) {
		return nativeSQLDao.getRoleAuthority(roleid, tenantid);
	}


	public List<LinkedHashMap<String, Object>> getSubObject(Integer prodid,String objname) {
		return nativeSQLDao.getSubObject(prodid,objname);
	}


	public List<LinkedHashMap<String, Object>> getWinContainerSubObject(Integer windowid) {
		return nativeSQLDao.getWinContainerSubObject(windowid);
	}


	public LinkedHashMap<String, Object> getSubObjectBySubObjName(Integer prodid,String objname, String subobjname) {
		return nativeSQLDao.getSubObjectBySubObjName(prodid, objname, subobjname);
	}

	/**
	 * The template builders read fieldtype and elementname from each row; tableid may be null when
	 * the sub-object has none.
	 */
	public List<LinkedHashMap<String, Object>> getSubObjectElement(Integer subobjid,Integer tableid) {
		return nativeSQLDao.getSubObjectElement(subobjid,tableid);
	}
	

	public LinkedHashMap<String, Object> getSubObjectElementByName(Integer subobjid,String elementname) {
		return nativeSQLDao.getSubObjectElementByName(subobjid, elementname);
	}
	

	public Boolean checkSubObjectElementExisted(Integer subobjid,String elementname) {
		return nativeSQLDao.checkSubObjectElementExisted(subobjid, elementname);
	}


	public LinkedHashMap<String, Object> getSelectDataSource(Integer elementid) {
		return nativeSQLDao.getSelectDataSource(elementid);
	}


	/**
	 * generateFormParamTrans treats null as a missing action and reads bindevent, serviceid,
	 * messagetransid, custvariables, inputbox and inputvarname from this row.
	 */
	public LinkedHashMap<String, Object> getWinElementAction(Integer actionid) {
		return nativeSQLDao.getWinElementAction(actionid);
	}
	

	/**
	 * generateServiceParamTrans reads the same action fields from this row and also batchtrans,
	 * windowid, prodid, windowname and windowtitle, so the row must carry the window data itself.
	 */
	public LinkedHashMap<String, Object> getWinElementActionService(Integer id) {
		return nativeSQLDao.getWinElementActionService(id);
	}


	/**
	 * The row must contain windowid, prodid, windowname and windowtitle, and the deprecated
	 * builder dereferences each of them without a null check.
	 */
	public LinkedHashMap<String, Object> getWinElementActionWindow(Integer actionid) {
		return nativeSQLDao.getWinElementActionWindow(actionid);
	}


	public String getWinElementFormatScript(Integer elementid) {
		return nativeSQLDao.getWinElementFormatScript(elementid);
	}

	public LinkedHashMap<String, Object> getWindow(Integer prodid,String windowname) {
		return nativeSQLDao.getWindow(prodid,windowname);
	}
	

	public LinkedHashMap<String, Object> getWindowById(Integer windowid) {
		return nativeSQLDao.getWindowById(windowid);
	}
	

	public void deleteWindow(Integer windowid) {
		nativeSQLDao.deleteWindow(windowid);
	}
	

	public List<LinkedHashMap<String, Object>> getWindowLayOut(Integer windowid,Integer parentid) {
		return nativeSQLDao.getWindowLayOut(windowid,parentid);
	}


	public LinkedHashMap<String, Object> getWindowLayOutByName(Integer windowid, String containername) {
		return nativeSQLDao.getWindowLayOutByName(windowid, containername);
	}


	public LinkedHashMap<String, Object> getWindowLayOutBySubobjid(Integer windowid, Integer subobjid) {
		return nativeSQLDao.getWindowLayOutBySubobjid(windowid, subobjid);
	}
	

	public LinkedHashMap<String, Object> getWindowLayOutBySubobjname(Integer windowid, Integer subobjid,
			String subobjname) {
		return nativeSQLDao.getWindowLayOutBySubobjname(windowid, subobjid, subobjname);
	}


	public List<LinkedHashMap<String, Object>> getMasterWindowLayOut(Integer windowid) {
		return nativeSQLDao.getMasterWindowLayOut(windowid);
	}
	

	public List<LinkedHashMap<String, Object>> getWindowGridRelateForm(Integer windowid, Integer subobjid) {
		return nativeSQLDao.getWindowGridRelateForm(windowid, subobjid);
	}


	/**
	 * Each row must supply containertype, containerid, subobjid and subobjname, with tableid
	 * optional, for the print template builder.
	 */
	public List<LinkedHashMap<String, Object>> getWindowSubLayOut(Integer windowid) {
		return nativeSQLDao.getWindowSubLayOut(windowid);
	}


	/**
	 * Each row must supply subobjid, subobjname and ismaster, with tableid optional; the rows are
	 * processed in the order returned, and that order becomes the key order in the sample JSON.
	 */
	public List<LinkedHashMap<String, Object>> getWindowSubObject(Integer windowid) {
		return nativeSQLDao.getWindowSubObject(windowid);
	}



	/**
	 * The print template reads elementname, type, rank, objelement, valuefld and displayfld from
	 * each element row.
	 */
	public List<LinkedHashMap<String, Object>> getElements(Integer containerid) {
		return nativeSQLDao.getElements(containerid);
	}
	

	public List<LinkedHashMap<String, Object>> getCascadeElements(Integer windowid, Integer elementid) {
		return nativeSQLDao.getCascadeElements(windowid, elementid);
	}


	public List<LinkedHashMap<String, Object>> getCascadeFormatSearchElements(Integer windowid, Integer elementid) {
		return nativeSQLDao.getCascadeFormatSearchElements(windowid, elementid);
	}
	

	public List<LinkedHashMap<String, Object>> getCascadeExecuteSqlElements(Integer windowid, Integer elementid) {
		return nativeSQLDao.getCascadeExecuteSqlElements(windowid, elementid);
	}
	

	public List<LinkedHashMap<String, Object>> getCascadeVisibleStatusElements(Integer windowid, Integer elementid) {
		return nativeSQLDao.getCascadeVisibleStatusElements(windowid, elementid);
	}


	public List<LinkedHashMap<String, Object>> getElementActions(Integer containerid) {
		return nativeSQLDao.getElementActions(containerid);
	}
	

	public List<LinkedHashMap<String, Object>> getElementActionsByElementid(Integer elementid) {
		return nativeSQLDao.getElementActionsByElementid(elementid);
	}
	

	public LinkedHashMap<String, Object> getElementActionSave(Integer actionid) {
		return nativeSQLDao.getElementActionSave(actionid);
	}


	public LinkedHashMap<String, Object> getElementActionAddOrUpdateObj(Integer actionid) {
		return nativeSQLDao.getElementActionAddOrUpdateObj(actionid);
	}


	public List<LinkedHashMap<String, Object>> getElementActionPopWin(Integer actionid) {
		return nativeSQLDao.getElementActionPopWin(actionid);
	}
	

	public String getElementActionPopWinScript(Integer id) {
		return nativeSQLDao.getElementActionPopWinScript(id);
	}


	public List<LinkedHashMap<String, Object>> getElementActionExeSql(Integer actionid) {
		return nativeSQLDao.getElementActionExeSql(actionid);
	}


	public LinkedHashMap<String, Object> getElementActionExeSqlById(Integer id) {
		return nativeSQLDao.getElementActionExeSqlById(id);
	}


	public LinkedHashMap<String, Object> getElementActionExeJs(Integer actionid) {
		return nativeSQLDao.getElementActionExeJs(actionid);
	}


	public LinkedHashMap<String, Object> getElementActionImport(Integer actionid) {
		return nativeSQLDao.getElementActionImport(actionid);
	}


	public List<LinkedHashMap<String, Object>> getElementActionService(Integer actionid) {
		return nativeSQLDao.getElementActionService(actionid);
	}
	

	public List<LinkedHashMap<String, Object>> getElementActionServiceExcludes(Integer tableid, Integer actionserviceid,
			Integer subobjid) {
		return nativeSQLDao.getElementActionServiceExcludes(tableid, actionserviceid, subobjid);
	}


	public String getElementActionServiceSql(Integer id) {
		return nativeSQLDao.getElementActionServiceSql(id);
	}


	public LinkedHashMap<String, Object> getElementActionUpDownLoad(Integer actionid) {
		return nativeSQLDao.getElementActionUpDownLoad(actionid);
	}


	public LinkedHashMap<String, Object> getElementActionSearch(Integer actionid) {
		return nativeSQLDao.getElementActionSearch(actionid);
	}
	

	public LinkedHashMap<String, Object> getTemplateTrans(Integer messagetransid) {
		return nativeSQLDao.getTemplateTrans(messagetransid);
	}

	

	/**
	 * Returns null when the tenant has no transformation from this source template to this
	 * destination template; otherwise the caller reads messagetransid from the row.
	 */
	public LinkedHashMap<String, Object> getTemplateTransBySrcAndDest(Integer tenantid,Integer srctemplateid, Integer desttemplateid) {
		return nativeSQLDao.getTemplateTransBySrcAndDest(tenantid,srctemplateid, desttemplateid);
	}
	

	public LinkedHashMap<String, Object> getObjectTransTemplate(Integer objtransid) {
		return nativeSQLDao.getObjectTransTemplate(objtransid);
	}
	

	public Integer getObjectTransTemplateDetailCount(Integer templateid) {
		return nativeSQLDao.getObjectTransTemplateDetailCount(templateid);
	}


	public List<LinkedHashMap<String, Object>> getObjectTransTemplateDetailSubObject(Integer templateid,
			Integer destsubobjid) {
		return nativeSQLDao.getObjectTransTemplateDetailSubObject(templateid, destsubobjid);
	}
	

	public List<LinkedHashMap<String, Object>> getObjectTransTemplateDetail(Integer templateid,
			Integer srcsubobjid, Integer destsubobjid) {
		return nativeSQLDao.getObjectTransTemplateDetail(templateid,srcsubobjid, destsubobjid);
	}


	public LinkedHashMap<String, Object> getObjectListener(Integer subobjid, String actiontype,
			String listentime, Boolean executerow) {
		return nativeSQLDao.getObjectListener(subobjid, actiontype, listentime, executerow);
	}


	/**
	 * parseMessageTemplate reads only the tempcontent column from this row.
	 */
	public LinkedHashMap<String, Object> getMessageTemplate(Integer templateid) {
		return nativeSQLDao.getMessageTemplate(templateid);
	}

	public LinkedHashMap<String, Object> getServiceAddr(Integer addrid) {
		return nativeSQLDao.getServiceAddr(addrid);
	}

	/**
	 * The template builders read templateid, servicename and servicedesc from this row.
	 */
	public LinkedHashMap<String, Object> getService(Integer serviceid) {
		return nativeSQLDao.getService(serviceid);
	}


	public LinkedHashMap<String, Object> getElementListener(Integer elementid, String eventtype, String bindevent,
			String listentime) {
		return nativeSQLDao.getElementListener(elementid, eventtype, bindevent, listentime);
	}

	

	public List<LinkedHashMap<String, Object>> getElementListenerByActionId(Integer actionid) {
		return nativeSQLDao.getElementListenerByActionId(actionid);
	}

	

	public LinkedHashMap<String, Object> getElementListenerById(Integer id) {
		return nativeSQLDao.getElementListenerById(id);
	}
	

	/**
	 * Runs outside any override, so a direct call uses the read-only class transaction; releaseApp
	 * calls it through this, so it joins the release's writable transaction.
	 */
	public void generateProdAllWindowUI(Integer prodid) throws Exception {
		StringBuilder sb=new StringBuilder();
		sb.append("select windowname from tb_window where prodid=").append(prodid);
		List<LinkedHashMap<String, Object>> lst=this.NativeSelect(sb.toString()); 
		for(LinkedHashMap<String, Object> mp:lst) {
			// Windows are regenerated in query order; the first failure, including a null
			// windowname, stops the loop and propagates the exception.
			main.generateWindowUI(prodid,mp.get("windowname").toString());
		}
	}

	// 转义SQL字符串字面量中的反斜杠和单引号
	private static String escapeSql(String value) {
		// Backslashes are doubled, then single quotes are doubled, so O'Re\x becomes O''Re\\x. A
		// null input stays null, and StringBuilder then appends the four letters null inside the
		// quotes.
		return value==null?null:value.replace("\\", "\\\\").replace("'", "''");
	}


	/**
	 * Checks that the product exists, rejects a version name already used by the product, renames
	 * the pending design release to the new version, inserts a fresh design row, points the
	 * product at both, and regenerates all window UIs. With Spring's proxy-based transactions, the
	 * inner calls made through this all run inside this one writable transaction, so any exception
	 * rolls every step back.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void releaseApp(Integer prodid,Integer versiontype,String version,
			Integer publisher,String publishurl) throws Exception {
		StringBuilder sb=new StringBuilder();
		List<LinkedHashMap<String, Object>> lst=null;
		sb.append("select id from tb_isv_vendor_prod where id=").append(prodid);
		lst=this.NativeSelect(sb.toString());
		// A null first row is treated the same as no rows.
		if(lst==null || lst.size()==0 || lst.get(0)==null) {
			throw new Exception("不存在此应用！");
		}
		//校验版本是否已存在
		sb.delete(0, sb.length());
		// This duplicate check runs before the rename. Passing version "design" finds the pending
		// design row itself and is rejected here.
		sb.append("select id from tb_prod_release where prodid=").append(prodid).append(" and version='").append(escapeSql(version)).append("'");
		lst=this.NativeSelect(sb.toString());
		if(lst!=null && lst.size()>0 && lst.get(0)!=null) {
			throw new Exception("此版本号已存在，请重新命名版本号！");
		}
		//校验待发布的设计版本是否已存在
		sb.delete(0, sb.length());
		sb.append("select id from tb_prod_release where prodid=").append(prodid).append(" and version='design' and versiontype=0");
		lst=this.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null) {
			throw new Exception("不存在待发布的设计版本！");
		}
		// Only the first design row returned is renamed. A null id column would throw a
		// NullPointerException and roll back.
		Integer versionid=Integer.valueOf(lst.get(0).get("id").toString());
		//修改设计版为指定版本
		sb.delete(0, sb.length());
		// Integer arguments are appended bare, so a null versiontype or publisher becomes the SQL
		// keyword NULL. The string values go through escapeSql.
		sb.append("update tb_prod_release ")
		.append("set version='").append(escapeSql(version)).append("',")
		.append("versiontype=").append(versiontype).append(",")
		.append("publisher=").append(publisher).append(",")
		.append("publishdate=NOW(),")
		.append("publishurl='").append(escapeSql(publishurl)).append("' ")
		.append("where id=").append(versionid);
		this.NativeExecuteSQL(sb.toString());
		//重新生成新的设计版本
		sb.delete(0, sb.length());
		sb.append("insert into tb_prod_release(prodid,version,versiontype)")
		.append("values(").append(prodid).append(",'design',0)");
		Map<String,Object> entity=new HashMap<String, Object>();
		entity.put("sql", sb.toString());
		this.insertGenerateId(entity);
		// Reads the new design row's key from the map filled in by insertGenerateId; if the key is
		// absent, toString throws and the release rolls back.
		Integer designversionid=Integer.valueOf(entity.get("id").toString());
		//更新应用产品为新发布的版本  
		sb.delete(0, sb.length());
		// Stores both ids on the product: versionid points to the just-released row and
		// designversionid to the fresh design row.
		sb.append("update tb_isv_vendor_prod ")
		.append("set versionid=").append(versionid).append(",")
		.append("version='").append(escapeSql(version)).append("',")
		.append("versiontype=").append(versiontype).append(",")
		.append("publisher=").append(publisher).append(",")
		.append("publishdate=NOW(),")
		.append("designversionid=").append(designversionid).append(" ")
		.append("where id=").append(prodid);
		// UI regeneration runs last, inside the same transaction, so a UI failure also undoes the
		// version rename and the product update.
		this.NativeExecuteSQL(sb.toString());
		//重新生成所有窗口UI
		this.generateProdAllWindowUI(prodid);
	}


	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void subscribeApp(Integer tenantid, Integer prodid, Integer subscribeuser) throws Exception {
		StringBuilder sb=new StringBuilder();
		Map<String,Object> entity=new HashMap<String, Object>();
		List<LinkedHashMap<String, Object>> lst=null;
		//获取应用产品当前的版本
		sb.append("select versionid,version,versiontype ")
		.append("from tb_isv_vendor_prod ")
		.append("where id=").append(prodid);
		lst=this.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null) {
			throw new Exception("不存在此应用！");
		}
		// versionid, version and versiontype are all dereferenced below, so a product with any of
		// them null fails with a NullPointerException and rolls back.
		LinkedHashMap<String, Object> obj=lst.get(0);
		//订阅应用，已订阅则不插入
		sb.delete(0, sb.length());
		// The NOT EXISTS guard on tenant and product makes the insert write zero rows when the
		// tenant is already subscribed.
		sb.append("insert into tb_tenant_prod(tenantid,prodid,subscribeuser,subscribetime,versionid,version,versiontype)")
		.append("select ").append(tenantid).append(",").append(prodid)
		.append(",").append(subscribeuser).append(",NOW(),")
		.append(obj.get("versionid").toString()).append(",'").append(escapeSql(obj.get("version").toString())).append("',")
		.append(obj.get("versiontype").toString()).append("  ")
		.append("from dual ")
		.append("where not exists(select 1 from tb_tenant_prod where tenantid=").append(tenantid)
		.append(" and prodid=").append(prodid).append(")");
		entity.put("sql", sb.toString());
		this.insertGenerateId(entity);
		// A missing "id" is taken to mean no row was inserted, which is how an existing
		// subscription is detected.
		Integer subscribeid=entity.get("id")==null?null:Integer.valueOf(entity.get("id").toString());
		//订阅成功，则插入历史，并引入新的数据源
		if(subscribeid!=null) {
			//插入订阅历史
			sb.delete(0, sb.length());
			// History optype 1 marks a new subscription; upgradeApp writes 2 and changeAppVersion
			// writes 3.
			sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
			.append("values(").append(subscribeid).append(",").append(obj.get("versionid").toString())
			.append(",").append(subscribeuser).append(",NOW(),1)");
			this.NativeExecuteSQL(sb.toString());
			//引入数据源
			sb.delete(0, sb.length());
			// Copies only datasources owned by the product's own tenant and skips names the
			// subscriber already has. Example: product 7, owned by tenant 2, has "main" and "log",
			// and tenant 5 already has "main", so only "log" is copied, with tenantid 5.
			sb.append("insert into tb_datasource(tenantid,prodid,dsname,dsdesc,dbtype,dbname) ")
			.append("select ").append(tenantid).append(",a.prodid,a.dsname,a.dsdesc,a.dbtype,a.dbname ")
			.append("from tb_datasource a inner join tb_isv_vendor_prod b on a.prodid=b.id and a.tenantid=b.tenantid ")
			.append("where b.id=").append(prodid).append(" and not exists(select 1 from tb_datasource where tenantid=")
			.append(tenantid).append(" and dsname=a.dsname)");
			this.NativeExecuteSQL(sb.toString());
		}
	}


	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void upgradeApp(Integer tenantid, Integer prodid, Integer subscribeuser) throws Exception {
		StringBuilder sb=new StringBuilder();
		List<LinkedHashMap<String, Object>> lst=null;
		sb.append("select a.id,a.versionid,b.versionid as appversionid,b.version as appversion,b.versiontype as appversiontype ")
		.append("from tb_tenant_prod a inner join tb_isv_vendor_prod b on a.prodid=b.id ")
		.append("where a.tenantid=").append(tenantid).append(" and a.prodid=").append(prodid);
		lst=this.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null) {
			throw new Exception("未订阅此应用！");
		}
		LinkedHashMap<String, Object> obj=lst.get(0);
		// The ids are compared as strings, so "12" against "15" triggers the upgrade. A null
		// stored versionid throws a NullPointerException here.
		if(!obj.get("versionid").toString().equals(obj.get("appversionid").toString())) {
			sb.delete(0, sb.length());
			sb.append("update tb_tenant_prod set versionid=").append(obj.get("appversionid").toString())
			.append(",version='").append(escapeSql(obj.get("appversion").toString()))
			.append("',versiontype=").append(obj.get("appversiontype").toString()).append(" ")
			.append("where tenantid=").append(tenantid).append(" and prodid=").append(prodid);
			this.NativeExecuteSQL(sb.toString());
			
			sb.delete(0, sb.length());
			sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
			.append("values(").append(obj.get("id").toString()).append(",").append(obj.get("appversionid").toString())
			.append(",").append(subscribeuser).append(",NOW(),2)");
			Map<String,Object> entity=new HashMap<String, Object>();
			entity.put("sql", sb.toString());
			// The generated key is not read back; insertGenerateId simply executes the statement
			// held under "sql".
			this.insertGenerateId(entity);
		}
	}


	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void changeAppVersion(Integer tenantid, Integer prodid, Integer versionid, Integer subscribeuser) throws Exception {
		StringBuilder sb=new StringBuilder();
		List<LinkedHashMap<String, Object>> lst=null;
		// The inner join on the release id yields no row when the tenant is not subscribed or the
		// release id does not exist, so both cases share one error. A null versionid also yields
		// no row.
		sb.append("select a.id,a.versionid,c.version as appversion,c.versiontype as appversiontype ")
		.append("from tb_tenant_prod a ")
		.append("inner join tb_isv_vendor_prod b on a.prodid=b.id ")
		.append("inner join tb_prod_release c on c.id=").append(versionid).append(" ")
		.append("where a.tenantid=").append(tenantid).append(" and a.prodid=").append(prodid);
		lst=this.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null) {
			throw new Exception("未订阅此应用或转换的版本不存在！");
		}
		LinkedHashMap<String, Object> obj=lst.get(0);
		// Example: the stored value is 12 and 15 is requested, so "12" and "15" differ and the
		// update and optype 3 history row are written. Requesting 12 writes nothing.
		if(!obj.get("versionid").toString().equals(String.valueOf(versionid))) {
			sb.delete(0, sb.length());
			sb.append("update tb_tenant_prod set versionid=").append(versionid)
			.append(",version='").append(escapeSql(obj.get("appversion").toString()))
			.append("',versiontype=").append(obj.get("appversiontype").toString()).append(" ")
			.append("where tenantid=").append(tenantid).append(" and prodid=").append(prodid);
			this.NativeExecuteSQL(sb.toString());
			
			sb.delete(0, sb.length());
			sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
			.append("values(").append(obj.get("id").toString()).append(",").append(versionid)
			.append(",").append(subscribeuser).append(",NOW(),3)");
			Map<String,Object> entity=new HashMap<String, Object>();
			entity.put("sql", sb.toString());
			this.insertGenerateId(entity);
		}
	}
	

	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void parseMessageTemplate(Integer templateid) throws Exception {
		// A missing template or null tempcontent returns silently. Content that is not a JSON
		// object makes fastjson throw, and the transaction rolls back.
		LinkedHashMap<String, Object> mp=this.getMessageTemplate(templateid);
		if(mp!=null && mp.get("tempcontent")!=null) {
			JSONObject jsonObj=com.alibaba.fastjson.JSON.parseObject(mp.get("tempcontent").toString());
			 messageTemplateDetailService.generateMsgTempDetail(templateid,jsonObj);
		}
	}
	
	/**
	 * Builds a fixed set of sample session values. A new object is returned on each call, so every
	 * template gets its own copy and can change it freely.
	 */
	public JSONObject createGlobalSample() {
		JSONObject global=new JSONObject();
		global.put("roles", "1");
		global.put("rolenames", "manager");
		global.put("loginname", "admin");
		global.put("userid", "81b3653813f348c7b54f2cc25d5b2ca6");
		global.put("userincid", 1);
		global.put("usercode", "admin");
		global.put("username", "管理员");
		global.put("tenantid", -1);
		global.put("tenantcode", "default");
		global.put("tenantname", "缺省商户");
		global.put("dbname", "main");
		return global;
	}

	@Deprecated
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Integer generateFormParamTrans(Integer tenantid, Integer actionid) throws Exception {
		//1. 获取动作，若不为调用服务则抛出异常
		LinkedHashMap<String, Object> mp=this.getWinElementAction(actionid);
		// Builds a sample JSON message template for the window that owns a form action, saves it,
		// parses it into detail rows, and links the action to a transformation from that template
		// to the service's template.
		if(mp==null) {
			throw new Exception("未找到要执行的动作！");
		}
		// ActionTypes.valueOf throws for a name not in the enum, and a null bindevent throws
		// before that, so both fail earlier than the type check.
		ActionTypes actiontype=ActionTypes.valueOf(mp.get("bindevent").toString());
		if(actiontype!=ActionTypes.RegisterService) throw new Exception("当前指定动作非调用注册服务！");
		//2. 获取服务，服务或报文模板为空则抛出异常
		if(mp.get("serviceid")==null) throw new Exception("未指定要调用的注册服务！");
		Integer serviceid=Integer.valueOf(mp.get("serviceid").toString());
		LinkedHashMap<String, Object> service=this.getService(serviceid);
		if(service==null) throw new Exception("指定的注册服务不存在！");
		if(service.get("templateid")==null) throw new Exception("未指定调用注册服务报文模板！");
		Integer messagetransid=mp.get("messagetransid")==null?null:Integer.valueOf(mp.get("messagetransid").toString());
		String custvariables=mp.get("custvariables")==null?null:mp.get("custvariables").toString();
		// inputbox must be present; a null value throws a NullPointerException here.
		int inputbox=Integer.valueOf(mp.get("inputbox").toString());
		String inputvarname=mp.get("inputvarname")==null?null:mp.get("inputvarname").toString();
		// For input modes 1, 2 and 4 with an input variable name but no custom variables, "{}" is
		// supplied so that a variables block is still built. Example: inputbox 2, inputvarname
		// "@qty" and custvariables null give {"qty":"sample"}.
		if((inputbox==1 || inputbox==2 || inputbox==4) && StringUtils.isNotBlank(inputvarname) && StringUtils.isBlank(custvariables)) {
			custvariables="{}";
		}
		//3. 获取包含该动作的窗口，组装报文模板，不存在则插入，存在更新。
		Map<String,Object> win=this.getWinElementActionWindow(actionid);
		Integer windowid=Integer.valueOf(win.get("windowid").toString());
		Integer prodid=Integer.valueOf(win.get("prodid").toString());
		String windowname=win.get("windowname").toString();
		String windowtitle=win.get("windowtitle").toString();
		// The name depends only on the window, so regenerating for window "order" reuses and
		// overwrites the tenant's "order_template".
		String templatename=new StringBuilder(windowname).append("_template").toString();
		String templatedesc=new StringBuilder(windowtitle).append("_报文模板").toString();
		List<LinkedHashMap<String, Object>> sublst=this.getWindowSubObject(windowid);
		JSONObject templatejson=new JSONObject();
		JSONArray Datas=new JSONArray();
		//组装变量
		if(StringUtils.isNotBlank(custvariables)) {
			JSONObject variables=com.alibaba.fastjson.JSON.parseObject(custvariables);
			if((inputbox==1 || inputbox==2 || inputbox==4) && StringUtils.isNotBlank(inputvarname)) {
				// Every "@" is removed, not only a leading one.
				inputvarname=inputvarname.replace("@", "");
				variables.put(inputvarname, "sample");
			}
			templatejson.put("variables", variables);
		}
		//组装全局变量
		templatejson.put("global", createGlobalSample());
		//组装窗口字段
		JSONObject subjsons=new JSONObject();
		subjsons.put("keyvalue", "uuid");
		boolean ismaster;
		List<LinkedHashMap<String, Object>> elelst;
		for(Map<String, Object> subobj:sublst) {
			Integer subobjid=Integer.valueOf(subobj.get("subobjid").toString());
			String subobjname=subobj.get("subobjname").toString();
			Integer tableid=subobj.get("tableid")==null?null:Integer.valueOf(subobj.get("tableid").toString());
			// Boolean.valueOf is true only for the text "true", ignoring case. A stored value that
			// prints as "1" is therefore treated as a detail sub-object.
			ismaster=Boolean.valueOf(subobj.get("ismaster").toString());
			elelst=this.getSubObjectElement(subobjid, tableid);
			JSONObject jo=new JSONObject();
			// Each sample row is marked with a CurdStatus of "R".
			jo.put("CurdStatus", "R");
			for(Map<String, Object> emp:elelst) {
				Object samplevalue=null;
				String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
				DataTypes datatype=null;
				// A blank fieldtype leaves the sample null, and the element name is still put
				// under that key.
				if(StringUtils.isNotBlank(fieldtype)) {
					datatype=DataTypes.valueOf(fieldtype);
					switch (datatype) {
					case INT:
					case BIGINT:
					case NUMERIC:
						samplevalue=0;
						break;
					case BIT:
						samplevalue=false;
						break;
					case DATETIME:
						samplevalue="1900-01-01";
						break;
					case TIME:
						samplevalue="12:00:00";
						break;
					case VARCHAR:
					case TEXT:
						samplevalue="sample";
						break;
					// Other data types get the text "0", unlike the numeric 0 used for the integer
					// and numeric types.
					default:
						samplevalue="0";
						break;
					}
				}
				jo.put(emp.get("elementname").toString(),samplevalue);
			}
			
			// A master sub-object becomes a single object. Any other sub-object becomes a
			// one-element array, for example "lines":[{"CurdStatus":"R",...}].
			if(ismaster) {
				subjsons.put(subobjname, jo);
			}else {
				JSONArray subarray=new JSONArray();
				subarray.add(jo);
				subjsons.put(subobjname, subarray);
			}
		}
		// In this builder Datas is always a one-element array holding the combined sub-object map.
		Datas.add(subjsons);
		templatejson.put("Datas", Datas);
		
		// An existing template with this tenant and name keeps its other fields, and only its
		// content is replaced. A new one gets JSON format and paramtype 3.
		MessageTemplateEntity tempentity=messageTemplateService.getByTemplateName(tenantid,templatename);
		if(tempentity==null) {
			tempentity=new MessageTemplateEntity();
			tempentity.setTenantid(tenantid);
			tempentity.setProdid(prodid);
			tempentity.setTemplatename(templatename);
			tempentity.setTemplatedesc(templatedesc);
			tempentity.setParamformat(ParamsFormat.JSON.name());
			tempentity.setParamtype(3);
		}
		tempentity.setTempcontent(templatejson.toJSONString());
		messageTemplateService.save(tempentity);
		//4. 新增交易转换（已存在则沿用），获取交易转换id，更新动作的交易转换id
		Integer srctemplateid=Integer.valueOf(String.valueOf(tempentity.getIncid()));
		Integer desttemplateid=Integer.valueOf(service.get("templateid").toString());
		String servicename=service.get("servicename").toString();
		String servicedesc=service.get("servicedesc").toString();
		//4.1先解析原始模板记入交易转换明细
		this.parseMessageTemplate(srctemplateid);
		// An existing transformation for the same tenant and template pair is reused. Otherwise
		// one is inserted with names of the form windowname_servicename and
		// windowtitle_servicedesc.
		LinkedHashMap<String, Object> transtemp=this.getTemplateTransBySrcAndDest(tenantid,srctemplateid, desttemplateid);
		StringBuilder sb=new StringBuilder();
		LinkedHashMap<String,Object> entity=new LinkedHashMap<String, Object>();
		if(transtemp==null) {
			sb.append("insert into tb_message_template_trans(tenantid,transname,transdesc,srctemplateid,desttemplateid)values(")
			.append(tenantid).append(",'").append(escapeSql(windowname)).append("_").append(escapeSql(servicename)).append("','")
			.append(escapeSql(windowtitle)).append("_").append(escapeSql(servicedesc)).append("',")
			.append(srctemplateid).append(",").append(desttemplateid)
			.append(")");
			entity.put("sql", sb.toString());
			this.insertGenerateId(entity);
			messagetransid=Integer.valueOf(entity.get("id").toString());
		}else {
			messagetransid=Integer.valueOf(transtemp.get("messagetransid").toString());
		}
		//交易转换已存在时也更新动作
		sb.delete(0, sb.length());
		// The action's messagetransid is overwritten unconditionally, even when it already held
		// this id.
		sb.append("update tb_window_element_action set messagetransid=").append(messagetransid).append(" where id=").append(actionid);
		entity.put("sql", sb.toString());
		this.update(entity);
		//5. 返回交易转换id
		return messagetransid;
	}
	
	@Transactional(value = "mysqltransactionManager",readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Integer generateServiceParamTrans(Integer tenantid, Integer id) throws Exception {
		//1. 获取动作，若不为调用服务则抛出异常
		LinkedHashMap<String, Object> mp=this.getWinElementActionService(id);
		if(mp==null) {
			throw new Exception("未找到要执行的动作！");
		}
		ActionTypes actiontype=ActionTypes.valueOf(mp.get("bindevent").toString());
		if(actiontype!=ActionTypes.RegisterService) throw new Exception("当前指定动作非调用注册服务！");
		//2. 获取服务，服务或报文模板为空则抛出异常
		if(mp.get("serviceid")==null) throw new Exception("未指定要调用的注册服务！");
		Integer serviceid=Integer.valueOf(mp.get("serviceid").toString());
		LinkedHashMap<String, Object> service=this.getService(serviceid);
		if(service==null) throw new Exception("指定的注册服务不存在！");
		if(service.get("templateid")==null) throw new Exception("未指定调用注册服务报文模板！");
		// A null batchtrans defaults to true; any other value is true only when it reads "true".
		boolean batchtrans=mp.get("batchtrans")==null?true:Boolean.valueOf(mp.get("batchtrans").toString());
		//服务50、60始终按批量报文处理
		if(serviceid==50 || serviceid==60) batchtrans=true;
		Integer messagetransid=mp.get("messagetransid")==null?null:Integer.valueOf(mp.get("messagetransid").toString());
		String custvariables=mp.get("custvariables")==null?null:mp.get("custvariables").toString();
		int inputbox=Integer.valueOf(mp.get("inputbox").toString());
		String inputvarname=mp.get("inputvarname")==null?null:mp.get("inputvarname").toString();
		if((inputbox==1 || inputbox==2 || inputbox==4) && StringUtils.isNotBlank(inputvarname) && StringUtils.isBlank(custvariables)) {
			custvariables="{}";
		}
		//3. 获取包含该动作的窗口，组装报文模板，不存在则插入，存在更新。
		Integer windowid=Integer.valueOf(mp.get("windowid").toString());
		Integer prodid=Integer.valueOf(mp.get("prodid").toString());
		String windowname=mp.get("windowname").toString();
		String windowtitle=mp.get("windowtitle").toString();
		String templatename=new StringBuilder(windowname).append("_template").toString();
		String templatedesc=new StringBuilder(windowtitle).append("_报文模板").toString();
		List<LinkedHashMap<String, Object>> sublst=this.getWindowSubObject(windowid);
		JSONObject templatejson=new JSONObject();
		//组装变量
		if(StringUtils.isNotBlank(custvariables)) {
			JSONObject variables=com.alibaba.fastjson.JSON.parseObject(custvariables);
			if((inputbox==1 || inputbox==2 || inputbox==4) && StringUtils.isNotBlank(inputvarname)) {
				inputvarname=inputvarname.replace("@", "");
				variables.put(inputvarname, "sample");
			}
			templatejson.put("variables", variables);
		}
		//组装全局变量
		templatejson.put("global", createGlobalSample());
		//组装窗口字段
		JSONObject subjsons=new JSONObject();
		subjsons.put("keyvalue", "uuid");
		boolean ismaster;
		List<LinkedHashMap<String, Object>> elelst;
		for(Map<String, Object> subobj:sublst) {
			Integer subobjid=Integer.valueOf(subobj.get("subobjid").toString());
			String subobjname=subobj.get("subobjname").toString();
			Integer tableid=subobj.get("tableid")==null?null:Integer.valueOf(subobj.get("tableid").toString());
			ismaster=Boolean.valueOf(subobj.get("ismaster").toString());
			elelst=this.getSubObjectElement(subobjid, tableid);
			JSONObject jo=new JSONObject();
			jo.put("CurdStatus", "R");
			for(Map<String, Object> emp:elelst) {
				Object samplevalue=null;
				String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
				DataTypes datatype=null;
				if(StringUtils.isNotBlank(fieldtype)) {
					datatype=DataTypes.valueOf(fieldtype);
					switch (datatype) {
					case INT:
					case BIGINT:
					case NUMERIC:
						samplevalue=0;
						break;
					case BIT:
						samplevalue=false;
						break;
					case DATETIME:
						samplevalue="1900-01-01";
						break;
					case TIME:
						samplevalue="12:00:00";
						break;
					case VARCHAR:
					case TEXT:
						samplevalue="sample";
						break;
					default:
						samplevalue="0";
						break;
					}
				}
				jo.put(emp.get("elementname").toString(),samplevalue);
			}
			
			if(ismaster) {
				subjsons.put(subobjname, jo);
			}else {
				JSONArray subarray=new JSONArray();
				subarray.add(jo);
				subjsons.put(subobjname, subarray);
			}
		}
		// With batchtrans set, the payload is "Datas":[{...}]; without it, the payload is
		// "Datas":{...}.
		if(batchtrans) {
			JSONArray Datas=new JSONArray();
			Datas.add(subjsons);
			templatejson.put("Datas", Datas);
		}else {
			templatejson.put("Datas", subjsons);
		}
		
		MessageTemplateEntity tempentity=messageTemplateService.getByTemplateName(tenantid,templatename);
		if(tempentity==null) {
			tempentity=new MessageTemplateEntity();
			tempentity.setTenantid(tenantid);
			tempentity.setProdid(prodid);
			tempentity.setTemplatename(templatename);
			tempentity.setTemplatedesc(templatedesc);
			tempentity.setParamformat(ParamsFormat.JSON.name());
			tempentity.setParamtype(3);
		}
		tempentity.setTempcontent(templatejson.toJSONString());
		messageTemplateService.save(tempentity);
		//4. 新增交易转换（已存在则沿用），获取交易转换id，更新动作的交易转换id
		Integer srctemplateid=Integer.valueOf(String.valueOf(tempentity.getIncid()));
		Integer desttemplateid=Integer.valueOf(service.get("templateid").toString());
		String servicename=service.get("servicename").toString();
		String servicedesc=service.get("servicedesc").toString();
		//4.1先解析原始模板记入交易转换明细
		this.parseMessageTemplate(srctemplateid);
		LinkedHashMap<String, Object> transtemp=this.getTemplateTransBySrcAndDest(tenantid,srctemplateid, desttemplateid);
		StringBuilder sb=new StringBuilder();
		LinkedHashMap<String,Object> entity=new LinkedHashMap<String, Object>();
		if(transtemp==null) {
			sb.delete(0, sb.length());
			sb.append("insert into tb_message_template_trans(tenantid,transname,transdesc,srctemplateid,desttemplateid)values(")
			.append(tenantid).append(",'").append(escapeSql(windowname)).append("_").append(escapeSql(servicename)).append("','")
			.append(escapeSql(windowtitle)).append("_").append(escapeSql(servicedesc)).append("',")
			.append(srctemplateid).append(",").append(desttemplateid)
			.append(")");
			entity.put("sql", sb.toString());
			this.insertGenerateId(entity);
			messagetransid=Integer.valueOf(entity.get("id").toString());
		}else {
			// A null messagetransid on an existing transformation row throws a
			// NullPointerException here.
			messagetransid=Integer.valueOf(transtemp.get("messagetransid").toString());
		}
		//更新动作
		if(messagetransid!=null) {
			sb.delete(0, sb.length());
			// The ifnull(...,-1)<> guard writes only when the stored id differs, with NULL treated
			// as -1. Example: stored NULL and new 8 gives -1<>8, so the row is updated; stored 8
			// leaves it untouched.
			sb.append("update tb_window_element_action_service ")
			.append("set messagetransid=").append(messagetransid).append(" ")
			.append("where id=").append(id).append(" and ifnull(messagetransid,-1)<>").append(messagetransid);
			entity.put("sql", sb.toString());
			this.update(entity);
		}
		//5. 返回交易转换id
		return messagetransid;
	}


	public String getWindowPrintTemplate(Integer windowid) {
		// Builds sample data for printing a window: the global sample plus, for each form, grid or
		// tree sub-layout, a one-element array keyed by sub-object name. Each array object merges
		// the table's field samples with the layout's input element names. Nothing is saved; the
		// JSON text is returned.
		JSONObject templatejson=new JSONObject();
		//组装全局变量
		templatejson.put("global", createGlobalSample());
		//组装模板字段
		List<LinkedHashMap<String, Object>> sublays=this.getWindowSubLayOut(windowid);
		ContainerTypes subct=null;
		for(LinkedHashMap<String, Object> sublay:sublays) {
			// An unknown containertype makes valueOf throw. Other known container types are
			// skipped.
			subct=ContainerTypes.valueOf(sublay.get("containertype").toString());
			if(subct==ContainerTypes.form || subct==ContainerTypes.grid || subct==ContainerTypes.tree) {
				Integer containerid=Integer.valueOf(sublay.get("containerid").toString());
				Integer subobjid=Integer.valueOf(sublay.get("subobjid").toString());
				Integer tableid=sublay.get("tableid")==null?null:Integer.valueOf(sublay.get("tableid").toString());
				String subobjname=sublay.get("subobjname").toString();
				List<LinkedHashMap<String, Object>> objelelst=this.getSubObjectElement(subobjid,tableid);
				// Both element lists feed the same object: table fields first, then the
				// container's elements fill in any names still missing.
				List<LinkedHashMap<String, Object>> conelelst=this.getElements(containerid);
				JSONObject jo=new JSONObject();
				for(Map<String, Object> emp:objelelst) {
					Object samplevalue=null;
					String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
					DataTypes datatype=null;
					if(StringUtils.isNotBlank(fieldtype)) {
						datatype=DataTypes.valueOf(fieldtype);
						switch (datatype) {
						case INT:
						case BIGINT:
						case NUMERIC:
							samplevalue=0;
							break;
						case BIT:
							samplevalue=false;
							break;
						case DATETIME:
							samplevalue="1900-01-01";
							break;
						case TIME:
							samplevalue="12:00:00";
							break;
						case VARCHAR:
						case TEXT:
							samplevalue="sample";
							break;
						default:
							samplevalue="0";
							break;
						}
					}
					jo.put(emp.get("elementname").toString(),samplevalue);
					
				}
				for(Map<String, Object> ele:conelelst) {
					String elename=ele.get("elementname").toString();
					ElementTypes et=ElementTypes.valueOf(ele.get("type").toString());
					switch (et) {
					case displayfield:
					case textfield:
					case textarea:
					case htmleditor:
					case password:
					case numberfield:
					case datefield:
					case timefield:
					case hidden:
					case combobox:
					case checkbox:
					case tagfield:
					case radiogroup:
					case checkboxgroup:
					case selectds:
						// 指定元素若有动态组件名称，按照动态组件名称，否侧按照元素名称
						int rank=ele.get("rank")==null?1:Integer.valueOf(ele.get("rank").toString());
						String objelement=ele.get("objelement")==null?"":ele.get("objelement").toString();
						String valuefld=ele.get("valuefld")==null?null:ele.get("valuefld").toString();
						String displayfld=ele.get("displayfld")==null?null:ele.get("displayfld").toString();
						String elementname=null;
						if(StringUtils.isNotBlank(objelement)) {
							elementname=objelement;
							if(rank>1) elementname=new StringBuilder(elementname).append(rank).toString();
						}else {
							elementname=elename;
						}
						//数据源或组合元素，使用标准的名称
						if(et==ElementTypes.selectds){
							elementname="dataSourceFieldName";
							objelement=null;
							valuefld="dsname";
							displayfld="dsdesc";
						}
						

						// A key already filled from the table fields keeps its typed sample value;
						// only missing names get "sample".
						if(jo.get(elementname)==null) jo.put(elementname,"sample");
						if(et==ElementTypes.selectds ||
								et==ElementTypes.combobox ||
								et==ElementTypes.tagfield ||
								et==ElementTypes.radiogroup ||
								et==ElementTypes.checkboxgroup){
							// Lookup-style elements get a companion key ending in "_lk" when the
							// value and display fields differ. Example: combobox "status" with
							// valuefld "code" and displayfld "name" yields both "status" and
							// "status_lk". Objects.equals treats two nulls as equal, so no
							// companion key is added in that case.
							if(!Objects.equals(valuefld, displayfld)) jo.put(new StringBuilder(elementname).append("_lk").toString(),"sample");
						}
						break;
					default:	
						break;
					}
					
				}
				// Every sub-layout is wrapped as a one-element array, master or not. A later
				// sub-layout with the same subobjname replaces an earlier one.
				JSONArray subarray=new JSONArray();
				subarray.add(jo);
				templatejson.put(subobjname, subarray);
			}
		}
		return templatejson.toJSONString();
	}
	

}
