/*
 * Reads and writes the platform's metadata through NativeSQLDao: tenants, products, windows,
 * layouts, elements, actions, services, approval templates and objects. Most public methods hand
 * their arguments straight to the DAO and run under the class-wide read-only transaction. Write
 * methods override that with readOnly=false. The larger methods build SQL text or client-side
 * JavaScript snippets by string concatenation, then either run them through NativeSelect,
 * NativeExecuteSQL or insertGenerateId, or return them to the caller. Approval template rows and
 * approval instances are read and updated through wfNativeSQLService. Object-bound approval rows
 * are written through this service's own DAO. Parameter parsing resolves JSON parameter arrays
 * against window containers and sub-objects, writes the resolved container data back into the same
 * JSON objects, and then emits them into a StringBuilder of script code.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.inf.NativeSqlInf;
import com.galromex.common.persistence.NativeQryObject;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.HttpUtils;
import com.galromex.common.utils.SortUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.MessageTemplateDetailEntity;
import com.galromex.ds1.entity.ServiceConfigEntity;
import com.galromex.ds1.mapper.NativeSQLDao;
import com.galromex.ds2.service.WfNativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.TableTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method without its own annotation runs read-only on mysqltransactionManager.
 * Methods that write must declare readOnly=false themselves. Any Exception, checked ones included,
 * rolls back where rollbackForClassName is given.
 */
@Service
@Transactional(value="mysqltransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class NativeSQLService extends BaseService implements NativeSqlInf {
	/**
	 * Line separator used to break generated SQL and script text. It follows the host platform, so
	 * the emitted text differs between operating systems.
	 */
	private final String ls=System.lineSeparator();

	/**
	 * These pool settings fall back to 1, 3, 20 and "SELECT 1" when the properties are absent.
	 * Within this class they are only exposed through the getters below.
	 */
	@Value("${jdbc.pool.init:1}")
	private int initialSize;

	@Value("${jdbc.pool.minIdle:3}")
	private int minIdle;

	@Value("${jdbc.pool.maxActive:20}")
	private int maxActive;

	@Value("${jdbc.testSql:SELECT 1}")
	private String testSql;

	/**
	 * DAO for the primary data source. It backs nearly every delegate method and all raw SQL run
	 * through NativeSelect, NativeExecuteSQL and insertGenerateId.
	 */
	@Autowired
	private NativeSQLDao nativeSQLDao;

	/**
	 * Second data source's service. Approval template tables, template person types and approval
	 * instances are read or updated through it rather than through nativeSQLDao.
	 */
	@Autowired
	protected WfNativeSQLService wfNativeSQLService;

	/**
	 * Only getWorkFlowStartBody uses this, to build a parameter body for a workflow's object.
	 */
	@Autowired
	private MessageTemplateService messageTemplateService;

	public int getInitialSize() {
		return initialSize;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public String getTestSql(){
		return testSql;
	}

	/**
	 * Runs caller-built SQL text under the read-only class transaction. Callers in this class
	 * concatenate ids and names directly into the text, so the string must already be complete
	 * SQL.
	 */
	public List<Map<String,Object>> NativeSelect(String value){
		return nativeSQLDao.NativeSelect(value);
	}
	
	/**
	 * Writable counterpart of NativeSelect. The scripts generated below pass several
	 * ';'-terminated statements in one string, so they rely on the DAO accepting a multi-statement
	 * script.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public List<Map<String, Object>> NativeExecuteSQL(String value) throws Exception{
		return nativeSQLDao.NativeExecuteSQL(value);
	}

	public List<Map<String, Object>> findList(NativeQryObject entity) {
		return nativeSQLDao.findList(entity);
	}

	/**
	 * The page must be attached to the query object before findList runs, so the DAO query can see
	 * its paging settings. The same page instance is then filled with the rows and returned.
	 */
	public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, NativeQryObject entity) {
		entity.setPage(page);
		page.setList(findList(entity));
		return page;
	}
	
	/**
	 * The entity carries the statement under "sql". Callers such as insertSapCstObj and
	 * initObjApprovalTemplate read the generated key back from the same map under "id" after this
	 * returns.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insertGenerateId(Map<String, Object> entity) {
		return nativeSQLDao.insertGenerateId(entity);
	}

	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int insert(Map<String, Object> entity) {
		return nativeSQLDao.insert(entity);
	}

	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int update(Map<String, Object> entity) {
		return nativeSQLDao.update(entity);
	}

	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public int tabfield2objelement(Integer subobjid) {
		return nativeSQLDao.tabfield2objelement(subobjid);
	}

	/**
	 * Unlike the other write methods, this one and updateMenuLeaf name no rollbackForClassName.
	 * Checked exceptions therefore follow Spring's default, which rolls back only on unchecked
	 * exceptions and errors.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false)
	public int updateWinLayOutLeaf() {
		return nativeSQLDao.updateWinLayOutLeaf();
	}

	@Transactional(value="mysqltransactionManager", readOnly = false)
	public int updateMenuLeaf() {
		return nativeSQLDao.updateMenuLeaf();
	}

	public List<Map<String, Object>> getSystemConfig() {
		return nativeSQLDao.getSystemConfig();
	}

	public List<Map<String, Object>> getTenantConfig(Integer tenantid){
		return nativeSQLDao.getTenantConfig(tenantid);
	}

	public String getTenantConfigValue(Integer tenantid,String configcode){
		return nativeSQLDao.getTenantConfigValue(tenantid,configcode);
	}

	/**
	 * Looks up the data source by product first, and falls back to the tenant-wide lookup by name
	 * only when the product-specific one returns null. Null comes back when both miss.
	 */
	public Map<String,Object> getDatasource(Integer tenantid,Integer prodid,String dsname){
		Map<String,Object> mp=nativeSQLDao.getDatasourceByProdIdAndDsName(tenantid,prodid,dsname);
		if (mp==null){
			mp=nativeSQLDao.getDatasource(tenantid,dsname);
		}
		return mp;
	}

	public List<Map<String,Object>> getDatasourceByTenantidAndProdId(Integer tenantid,Integer prodid){
		return nativeSQLDao.getDatasourceByTenantidAndProdId(tenantid,prodid);
	}

	public List<Map<String,Object>> getTableDatasource(Integer tenantid,Integer tableid){
		return nativeSQLDao.getTableDatasource(tenantid,tableid);
	}

	public List<Map<String,Object>> getWindowTaskRunner(Integer windowid){
		return nativeSQLDao.getWindowTaskRunner(windowid);
	}

	public String getWindowDatasource(Integer windowid){
		return nativeSQLDao.getWindowDatasource(windowid);
	}

	public String getSubobjListenerDatasource(Integer listenerid){
		return nativeSQLDao.getSubobjListenerDatasource(listenerid);
	}

	public Map<String,Object> getSubobjListener(Integer listenerid){
		return nativeSQLDao.getSubobjListener(listenerid);
	}

	public Map<String,Object> getObjApprovalListener(Integer listenerid){
		return nativeSQLDao.getObjApprovalListener(listenerid);
	}

	public String getSelectFieldsDatasource(Integer elementid){
		return nativeSQLDao.getSelectFieldsDatasource(elementid);
	}

	public String getElementActionDatasource(Integer tenantid,Integer actionid){
		return nativeSQLDao.getElementActionDatasource(tenantid,actionid);
	}

	public Map<String,Object> getElementExeSqlActionDatasource(Integer exesqlid){
		return nativeSQLDao.getElementExeSqlActionDatasource(exesqlid);
	}

	public String getFormatSearchDatasource(Integer elementid){
		return nativeSQLDao.getFormatSearchDatasource(elementid);
	}

	/**
	 * The ini* methods below each delegate one subscription or authority initialisation step to
	 * the DAO. They return its count and carry no write annotation of their own.
	 */
	public int iniTenantAdminAuth(Integer subprodid,Integer roleid){
		return nativeSQLDao.iniTenantAdminAuth(subprodid,roleid);
	}

	public int iniSubscribeDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeDs(subtenantid,subprodid);
	}

	public int iniSubscribeObjectDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeObjectDs(subtenantid,subprodid);
	}

	public int iniSubscribeWinDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeWinDs(subtenantid,subprodid);
	}

	public int iniSubscribeSelectDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeSelectDs(subtenantid,subprodid);
	}

	public int iniSubscribeFormatSearchDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeFormatSearchDs(subtenantid,subprodid);
	}

	public int iniSubscribeActionDs(Integer subtenantid,Integer subprodid){
		return nativeSQLDao.iniSubscribeActionDs(subtenantid,subprodid);
	}

	public List<Map<String,Object>> getUserSubApps(Integer tenantid, Integer userid){
		return nativeSQLDao.getUserSubApps(tenantid,userid);
	}

	public List<Map<String,Object>> getSubApps(Integer tenantid){
		return nativeSQLDao.getSubApps(tenantid);
	}

	public List<Map<String,Object>> getOwnerApps(Integer tenantid){
		return nativeSQLDao.getOwnerApps(tenantid);
	}

	public String getSubAppIds(Integer tenantid){
		return  nativeSQLDao.getSubAppIds(tenantid);
	}

	public List<Map<String,Object>> getUserMenu(Integer tenantid, Integer userid, Integer devicetype, Integer activeappid){
		return nativeSQLDao.getUserMenu(tenantid,userid,devicetype,activeappid);
	}

	public List<Map<String,Object>> getUserNoAuthElements(Integer userid, Integer tenantid, Integer devicetype){
		return nativeSQLDao.getUserNoAuthElements(userid,tenantid,devicetype);
	}

	public String getUserRoles(Integer userid){
		return nativeSQLDao.getUserRoles(userid);
	}

	public Map<String,Object> getUserRoleNames(Integer userid){
		return nativeSQLDao.getUserRoleNames(userid);
	}

	public List<Map<String,Object>> getWindowAuthElementList(Integer parentid,Integer roleid,Integer windowid){
		return nativeSQLDao.getWindowAuthElementList(parentid,roleid,windowid);
	}

	public List<Map<String,Object>> getElementPopWinList(Integer windowid){
		return nativeSQLDao.getElementPopWinList(windowid);
	}

	public List<Map<String,Object>> getRoleAuthority(Integer roleid,Integer tenantid){
		return nativeSQLDao.getRoleAuthority(roleid,tenantid);
	}

	public List<Map<String,Object>> getSubObject(Integer prodid,String objname){
		return nativeSQLDao.getSubObject(prodid,objname);
	}

	public String getSubObjectModelKey(Integer prodid,String objname,String subobjname){
		return nativeSQLDao.getSubObjectModelKey(prodid,objname,subobjname);
	}

	public List<Map<String,Object>> getWinContainerSubObject(Integer windowid){
		return nativeSQLDao.getWinContainerSubObject(windowid);
	}

	public Map<String,Object> getSubObjectBySubObjName(Integer prodid,String objname,String subobjname){
		return nativeSQLDao.getSubObjectBySubObjName(prodid,objname,subobjname);
	}

	public List<Map<String,Object>> getSubObjectElement(Integer subobjid,Integer tableid){
		return nativeSQLDao.getSubObjectElement(subobjid,tableid);
	}

	public Map<String,Object> getSubObjectElementByName(Integer subobjid, String elementname){
		return nativeSQLDao.getSubObjectElementByName(subobjid,elementname);
	}

	/**
	 * Used by the popup-parameter validation below to confirm that a parameter name is an element
	 * of the popup's sub-object.
	 */
	public Boolean checkSubObjectElementExisted(Integer subobjid,String elementname){
		return nativeSQLDao.checkSubObjectElementExisted(subobjid,elementname);
	}

	public Map<String,Object> getSelectDataSource(Integer elementid){
		return nativeSQLDao.getSelectDataSource(elementid);
	}

	public Map<String,Object> getHisSelectDataSource(Integer elementid,Integer versionid){
		return nativeSQLDao.getHisSelectDataSource(elementid,versionid);
	}

	public Map<String,Object> getWinElementAction(Integer actionid){
		return nativeSQLDao.getWinElementAction(actionid);
	}

	public Map<String,Object> getWinElementActionService(Integer id){
		return nativeSQLDao.getWinElementActionService(id);
	}

	public Map<String,Object> getWinElementActionWindow(Integer actionid){
		return nativeSQLDao.getWinElementActionWindow(actionid);
	}

	public Map<String,Object> getWinElementFormatScript(Integer elementid){
		return nativeSQLDao.getWinElementFormatScript(elementid);
	}

	public Map<String,Object> getWindow(Integer prodid,String windowname){
		return nativeSQLDao.getWindow(prodid,windowname);
	}

	public Map<String,Object> getWindowById(Integer windowid){
		return nativeSQLDao.getWindowById(windowid);
	}

	public Map<String,Object> getWindowPath(Integer tenantid,Integer windowid){
		return nativeSQLDao.getWindowPath(tenantid,windowid);
	}

	public void deleteWindow(Integer windowid){
		nativeSQLDao.deleteWindow(windowid);
	}

	public List<Map<String,Object>> getWindowLayOut(Integer windowid,Integer parentid){
		return nativeSQLDao.getWindowLayOut(windowid,parentid);
	}

	/**
	 * Resolves a container by its name inside one window. Parameter parsing uses it to turn a
	 * "subject" into conid and containertype.
	 */
	public Map<String,Object> getWindowLayOutByName(Integer windowid,String containername){
		return nativeSQLDao.getWindowLayOutByName(windowid,containername);
	}

	public Map<String,Object> getWindowLayOutBySubobjid(Integer windowid,Integer subobjid){
		return nativeSQLDao.getWindowLayOutBySubobjid(windowid,subobjid);
	}

	/**
	 * Resolves the container that shows a named sub-object of the given object within a window.
	 * The object-type parameters below rely on it.
	 */
	public Map<String,Object> getWindowLayOutBySubobjname(Integer windowid,Integer subobjid,String subobjname){
		return nativeSQLDao.getWindowLayOutBySubobjname(windowid,subobjid,subobjname);
	}

	public List<Map<String,Object>> getMasterWindowLayOut(Integer windowid){
		return nativeSQLDao.getMasterWindowLayOut(windowid);
	}

	public List<Map<String,Object>> getWindowGridRelateForm(Integer windowid, Integer subobjid){
		return nativeSQLDao.getWindowGridRelateForm(windowid,subobjid);
	}
	
	public List<Map<String,Object>> getWindowSubLayOut(Integer windowid)
	{
		return nativeSQLDao.getWindowSubLayOut(windowid);
	}
	
	public List<Map<String,Object>> getWindowSubLayOutByType(Integer windowid,String containertype)
	{
		return nativeSQLDao.getWindowSubLayOutByType(windowid,containertype);
	}

	public List<Map<String,Object>> getLayOutCharts(Integer containerid){
		return nativeSQLDao.getLayOutCharts(containerid);
	}

	public Map<String,Object> getLayOutStepBar(Integer containerid){
		return nativeSQLDao.getLayOutStepBar(containerid);
	}

	public List<Map<String,Object>> getWindowLayOutSubObjElement(Integer containerid){
		return nativeSQLDao.getWindowLayOutSubObjElement(containerid);
	}
	
	
	public List<Map<String,Object>> getWindowAllDataCons(Integer windowid)
	{
		return nativeSQLDao.getWindowAllDataCons(windowid);
	}
	
	public Map<String,Object> getWindowSubLayOutById(Integer containerid){
		return nativeSQLDao.getWindowSubLayOutById(containerid);
	}
	
	public Map<String,Object> getGridJoinAppprovalById(Integer containerid){
		return nativeSQLDao.getGridJoinAppprovalById(containerid);
	}

	public List<Map<String,Object>> getWindowSubObject(Integer windowid){
		return nativeSQLDao.getWindowSubObject(windowid);
	}

	public String getLayOutFilterSql(Integer containerid){
		return nativeSQLDao.getLayOutFilterSql(containerid);
	}

	public List<Map<String,Object>> getElements(Integer containerid){
		return nativeSQLDao.getElements(containerid);
	}

	public List<Map<String,Object>> getElementsPopWin(Integer elementid){
		return nativeSQLDao.getElementsPopWin(elementid);
	}

	public String getKeyInputFilterSql(Integer keyinputid){
		return nativeSQLDao.getKeyInputFilterSql(keyinputid);
	}

	public Boolean checkLayoutGroupExisted(Integer containerid){
		return nativeSQLDao.checkLayoutGroupExisted(containerid);
	}

	public Boolean checkLayoutElementExisted(Integer containerid,String elementname){
		return nativeSQLDao.checkLayoutElementExisted(containerid,elementname);
	}

	/**
	 * Adds a "decimalPrecision" entry to every row returned by the DAO. A numberfield takes its
	 * precision from the digits after the first dot of displayformat. A numberfield with a blank
	 * or missing format gets 2, and every other element type gets 0. Each row's "type" must be a
	 * valid ElementTypes name, or valueOf fails.
	 */
	public List<Map<String,Object>> getGridBatchUpdateElements(Integer containerid) {
		List<Map<String,Object>> batchUptEles=nativeSQLDao.getGridBatchUpdateElements(containerid);
		for (Map<String,Object> mp :batchUptEles){
			ElementTypes et =ElementTypes.valueOf(mp.get("type").toString());
			if (et==ElementTypes.numberfield){
				int decimalPrecision = 2;
				String displayformat = mp.get("displayformat")==null?null:mp.get("displayformat").toString();
				if (StringUtils.isNotBlank(displayformat)) {
					// split takes a regex, so the dot is escaped. Traced: "0.000" gives
					// ["0","000"], so precision 3. "#,##0.00" gives 2. "0" has no second part, so
					// precision 0.
					String[] strs = displayformat.split("\\.");
					if (strs.length > 1) {
						decimalPrecision = strs[1].length();
					} else {
						decimalPrecision = 0;
					}
				}

				mp.put("decimalPrecision", decimalPrecision);
			}else{
				mp.put("decimalPrecision", 0);
			}
		}
		return batchUptEles;
	}

	public String getElementFieldType(Integer containerid,String elementname) {
		return nativeSQLDao.getElementFieldType(containerid,elementname);
	}

	public List<Map<String,Object>> getCascadeElements(Integer windowid){
		return nativeSQLDao.getCascadeElements(windowid);
	}
	
	public List<Map<String,Object>> getCascadeFormatSearchElements(Integer windowid){
		return nativeSQLDao.getCascadeFormatSearchElements(windowid);
	}
	
	public List<Map<String,Object>> getCascadeExecuteSqlElements(Integer windowid,Integer elementid){
		return nativeSQLDao.getCascadeExecuteSqlElements(windowid,elementid);
	}
	
	public List<Map<String,Object>> getCascadeVisibleStatusElements(Integer windowid){
		return nativeSQLDao.getCascadeVisibleStatusElements(windowid);
	}

	public List<Map<String,Object>> getElementActions(Integer containerid){
		return nativeSQLDao.getElementActions(containerid);
	}

	public List<Map<String,Object>> getConSearchFunction(Integer windowid,Integer subobjid,String datacontainer){
		return nativeSQLDao.getConSearchFunction(windowid,subobjid,datacontainer);
	}

	public List<Map<String,Object>> getElementActionsByElementid(Integer elementid){
		return nativeSQLDao.getElementActionsByElementid(elementid);
	}

	public Map<String,Object> getElementActionSave(Integer actionid){
		return nativeSQLDao.getElementActionSave(actionid);
	}

	public Map<String,Object> getElementActionAddOrUpdateObj(Integer actionid){
		return nativeSQLDao.getElementActionAddOrUpdateObj(actionid);
	}

	public List<Map<String,Object>> getElementActionPopWin(Integer actionid){
		return nativeSQLDao.getElementActionPopWin(actionid);
	}

	public String getElementActionPopWinScript(Integer id){
		return nativeSQLDao.getElementActionPopWinScript(id);
	}

	public String getElementActionServiceScript(Integer id){
		return nativeSQLDao.getElementActionServiceScript(id);
	}

	public String getElementActionExeSqlScript(Integer id) {
		return nativeSQLDao.getElementActionExeSqlScript(id);
	}

	public String getElementInputFieldScript(Integer id){
		return nativeSQLDao.getElementInputFieldScript(id);
	}

	public String getElementVisibleScript(Integer id){
		return nativeSQLDao.getElementVisibleScript(id);
	}

	public String getElementStatusScript(Integer id){
		return nativeSQLDao.getElementStatusScript(id);
	}

	public String getElementSearchSql(Integer id){
		return nativeSQLDao.getElementSearchSql(id);
	}

	public List<Map<String,Object>> getElementActionExeSql(Integer actionid){
		return nativeSQLDao.getElementActionExeSql(actionid);
	}

	public Map<String,Object> getElementActionExeSqlById(Integer id){
		return nativeSQLDao.getElementActionExeSqlById(id);
	}

	public Map<String,Object> getElementActionExeJs(Integer actionid) {
		return nativeSQLDao.getElementActionExeJs(actionid);
	}

	public Map<String,Object> getElementActionImport(Integer actionid) {
		return nativeSQLDao.getElementActionImport(actionid);
	}

	public Map<String,Object> getElementActionExport(Integer actionid) {
		return nativeSQLDao.getElementActionExport(actionid);
	}

	public Boolean getElementActionAddLine(Integer actionid){
		return nativeSQLDao.getElementActionAddLine(actionid);
	}

	public List<Map<String,Object>> getElementActionService(Integer actionid){
		return nativeSQLDao.getElementActionService(actionid);
	}

	public String getServiceSubmitDataCons(Integer actionserviceid){
		return  nativeSQLDao.getServiceSubmitDataCons(actionserviceid);
	}
	
	public List<Map<String,Object>> getElementActionServiceExcludes(Integer tableid,Integer actionserviceid,Integer subobjid)
	{
		return nativeSQLDao.getElementActionServiceExcludes(tableid,actionserviceid,subobjid);
	}

	public Map<String,Object> getElementActionServiceSql(Integer id){
		return nativeSQLDao.getElementActionServiceSql(id);
	}

	public Map<String,Object> getElementActionUpDownLoad(Integer actionid){
		return nativeSQLDao.getElementActionUpDownLoad(actionid);
	}

	public Map<String,Object> getElementActionSearch(Integer actionid) {
		return nativeSQLDao.getElementActionSearch(actionid);
	}

	public Map<String,Object> getElementActionSubmitApproval(Integer actionid){
		return nativeSQLDao.getElementActionSubmitApproval(actionid);
	}

	public Map<String,Object> getTemplateTrans(Integer messagetransid){
		return nativeSQLDao.getTemplateTrans(messagetransid);
	}

	public Map<String,Object> getTemplateTransBySrcAndDest(Integer srctemplateid,Integer desttemplateid){
		return nativeSQLDao.getTemplateTransBySrcAndDest(srctemplateid,desttemplateid);
	}

	public Map<String,Object> getObjectTransTemplate(Integer popwinid){
		return nativeSQLDao.getObjectTransTemplate(popwinid);
	}

	public Integer getObjectTransTemplateDetailCount(Integer templateid){
		return nativeSQLDao.getObjectTransTemplateDetailCount(templateid);
	}

	public List<Map<String,Object>> getObjectTransTemplateDetailSubObject(Integer templateid,Integer destsubobjid){
		return nativeSQLDao.getObjectTransTemplateDetailSubObject(templateid,destsubobjid);
	}

	public List<Map<String,Object>> getObjectTransTemplateDetail(Integer templateid,Integer srcsubobjid,Integer destsubobjid){
		return nativeSQLDao.getObjectTransTemplateDetail(templateid,srcsubobjid,destsubobjid);
	}

	public Map<String,Object> getObjectListener(Integer subobjid,String actiontype,String listentime,Boolean executerow){
		return nativeSQLDao.getObjectListener(subobjid,actiontype,listentime,executerow);
	}

	public Map<String,Object> getMessageTemplate(Integer templateid) {
		return nativeSQLDao.getMessageTemplate(templateid);
	}

	public Map<String,Object> getServiceAddr(Integer tenantid,Integer addrid){
		return nativeSQLDao.getServiceAddr(tenantid,addrid);
	}

	public Map<String,Object> getService(Integer serviceid){
		return nativeSQLDao.getService(serviceid);
	}

	public Map<String,Object> getElementListener(Integer elementid,String eventtype,String bindevent,String listentime){
		return nativeSQLDao.getElementListener(elementid,eventtype,bindevent,listentime);
	}

	public List<Map<String,Object>> getElementListenerByActionId(Integer actionid){
		return nativeSQLDao.getElementListenerByActionId(actionid);
	}

	public Map<String,Object> getElementListenerById(Integer id){
		return nativeSQLDao.getElementListenerById(id);
	}

	public List<Map<String,Object>> getSubServiceAddrs(Integer tenantid,Integer prodid){
		return nativeSQLDao.getSubServiceAddrs(tenantid,prodid);
	}

	public List<Map<String,Object>> getSubServiceByAddrId(Integer addrid){
		return nativeSQLDao.getSubServiceByAddrId(addrid);
	}

	public List<Map<String,Object>> getMessageTemplateByType(Integer tenantid,Integer paramtype){
		return nativeSQLDao.getMessageTemplateByType(tenantid,paramtype);
	}

	public List<Map<String,Object>> getSubServices(Integer tenantid,Integer prodid,Integer servicetype){
		return nativeSQLDao.getSubServices(tenantid,prodid,servicetype);
	}

	public List<Map<String,Object>> getServiceParamsTemp(Integer tenantid,Integer paramtype){
		return nativeSQLDao.getServiceParamsTemp(tenantid,paramtype);
	}

	public List<Map<String,Object>> getProdTables(Integer prodid){
		return nativeSQLDao.getProdTables(prodid);
	}

	public List<Map<String,Object>> getTabFields(Integer tableid){
		return nativeSQLDao.getTabFields(tableid);
	}

	public List<Map<String,Object>> getTabDataSources(Integer tenantid,Integer tableid){
		return nativeSQLDao.getTabDataSources(tenantid,tableid);
	}

	public List<Map<String,Object>> getTabIndexs(Integer tableid){
		return nativeSQLDao.getTabFields(tableid);
	}

	public List<Map<String,Object>> getProdObjects(Integer prodid){
		return nativeSQLDao.getProdObjects(prodid);
	}

	public List<Map<String,Object>> getProdDatasource(Integer tenantid,Integer prodid){
		return nativeSQLDao.getProdDatasource(tenantid,prodid);
	}

	public Map<String,Object> getWinById(Integer windowid){
		return nativeSQLDao.getWinById(windowid);
	}

	public List<Map<String,Object>> getSubobjects(Integer objid){
		return nativeSQLDao.getSubobjects(objid);
	}

	public List<Map<String,Object>> getSubobjectElements(Integer subobjid){
		return nativeSQLDao.getSubobjectElements(subobjid);
	}

	public List<Map<String,Object>> getSubobjectDataTrans(Integer subobjid){
		return nativeSQLDao.getSubobjectDataTrans(subobjid);
	}

	public List<Map<String,Object>> getSubobjectListeners(Integer subobjid){
		return nativeSQLDao.getSubobjectListeners(subobjid);
	}

	public List<Map<String,Object>> getTenantWindows(Integer tenantid){
		return nativeSQLDao.getTenantWindows(tenantid);
	}

	public List<Map<String,Object>> getTenantWindowsByDevice(Integer tenantid,Integer devicetype){
		return nativeSQLDao.getTenantWindowsByDevice(tenantid,devicetype);
	}

	public List<Map<String,Object>> getTenantWindowDataCons(Integer windowid) {
		return nativeSQLDao.getTenantWindowDataCons(windowid);
	}

	public List<Map<String,Object>> getWindowMasterSubobjElements(Integer windowid) {
		return nativeSQLDao.getWindowMasterSubobjElements(windowid);
	}

	public List<Map<String,Object>> getMainSubobjElements(Integer objid) {
		return nativeSQLDao.getMainSubobjElements(objid);
	}

	public Map<String,Object> getObjApproval(Integer objid){
		return nativeSQLDao.getObjApproval(objid);
	}

	public List<Map<String,Object>> getObjApprovalSteps(Integer approvalid){
		return nativeSQLDao.getObjApprovalSteps(approvalid);
	}

	public List<Map<String,Object>> getObjApprovalPersons(Integer approvalid){
		return nativeSQLDao.getObjApprovalPersons(approvalid);
	}

	public List<Map<String,Object>> getObjApprovalListeners(Integer approvalid){
		return nativeSQLDao.getObjApprovalListeners(approvalid);
	}

	public Map<String,Object> getObjTransTemplate(Integer popwinid){
		return nativeSQLDao.getObjTransTemplate(popwinid);
	}
	
	public Map<String,Object> newObjTransTemplate(Integer popwinid,Integer srcobjid,Integer popwindowid){
		return nativeSQLDao.newObjTransTemplate(popwinid,srcobjid,popwindowid);
	}

	public List<Map<String,Object>> getObjTransTemplateDetail(Integer templateid){
		return nativeSQLDao.getObjTransTemplateDetail(templateid);
	}

	public List<Map<String,Object>> getObjAllElements(Integer objid){
		return nativeSQLDao.getObjAllElements(objid);
	}

	public Map<String,Object> getMessageTemplateTrans(Integer messagetransid){
		return nativeSQLDao.getMessageTemplateTrans(messagetransid);
	}

	public List<Map<String,Object>> getMessageTemplateTransDetail(Integer messagetransid){
		return nativeSQLDao.getMessageTemplateTransDetail(messagetransid);
	}

	public List<Map<String,Object>> getMessageTemplateDetail(Integer templateid){
		return nativeSQLDao.getMessageTemplateDetail(templateid);
	}

	public List<Map<String,Object>> getTenantSubServices(Integer tenantid){
		return nativeSQLDao.getTenantSubServices(tenantid);
	}

	public Map<String,Object> getServiceRequestAndResponseBody(Integer serviceid){
		return nativeSQLDao.getServiceRequestAndResponseBody(serviceid);
	}

	/**
	 * Two steps: the DAO maps the process definition id to an object id, then the message template
	 * service builds that object's parameter body with the fixed arguments null and false.
	 */
	public String getWorkFlowStartBody(String processdefid){
		//获取工作流的请求参数
		Integer objid=nativeSQLDao.getWorkFlowStartBody(processdefid);
		return messageTemplateService.getObjectParamsBody(objid,null,false);
	}

	public ServiceConfigEntity getServiceInfo(Integer serviceid,Integer tenantid){
		return nativeSQLDao.getServiceInfo(serviceid,tenantid);
	}

	public List<MessageTemplateDetailEntity> getServiceTemplateDetail(Integer serviceid){
		return nativeSQLDao.getServiceTemplateDetail(serviceid);
	}

	public List<MessageTemplateDetailEntity> getServiceParamsTrans(Integer srcparamid,Integer serviceid){
		return nativeSQLDao.getServiceParamsTrans(srcparamid,serviceid);
	}

	/**
	 * Copies a fixed set of session attributes into a JSON object used as the global variable map.
	 * Attributes missing from the session become null entries. "dbname" is added only when a
	 * non-blank data source name is passed.
	 */
	public JSONObject createGlobal(HttpSession session,String request_dsname){
		JSONObject global=new JSONObject();//session
		global.put("roles",session.getAttribute("roles"));
		global.put("rolenames",session.getAttribute("rolenames"));
		global.put("rolenamesNoQuotes",session.getAttribute("rolenamesNoQuotes"));
		global.put("loginname",session.getAttribute("loginname"));
		global.put("userid",session.getAttribute("userid"));
		global.put("userincid",session.getAttribute("userincid"));
		global.put("usercode",session.getAttribute("usercode"));
		global.put("username",session.getAttribute("username"));
		global.put("tenantid",session.getAttribute("tenantid"));
		global.put("tenantcode",session.getAttribute("tenantcode"));
		global.put("tenantname",session.getAttribute("tenantname"));
		global.put("subappids",session.getAttribute("subappids"));
		if (StringUtils.isNotBlank(request_dsname)){
			global.put("dbname",request_dsname);
		}
		return global;
	}

	/**
	 * Same keys as createGlobal, but filled with constant values and always carrying "dbname" set
	 * to "main". It needs no session.
	 */
	public JSONObject createGlobalSample(){
		JSONObject global=new JSONObject();
		global.put("roles","1");
		global.put("rolenames","manager");
		global.put("rolenamesNoQuotes","manager");
		global.put("loginname","admin");
		global.put("userid","81b3653813f348c7b54f2cc25d5b2ca6");
		global.put("userincid",1);
		global.put("usercode","admin");
		global.put("username","管理员");
		global.put("tenantid",-1);
		global.put("tenantcode","default");
		global.put("tenantname","缺省商户");
		global.put("subappids","1");
		global.put("dbname", "main");
		return global;
	}

	/**
	 * Resolves each parameter in params and applies it two ways. It replaces every occurrence of
	 * the parameter name in str, and puts name-without-@ to value into kv; either target is
	 * skipped when null or blank. Object parameters read from data, global ones from the session,
	 * and constants use their own value. Returns the possibly rewritten str, or the same null when
	 * only kv is being filled.
	 */
	private String repalceStrOrSetKvByParams(String str,JSONObject kv,JSONArray params,JSONObject data,HttpSession session) throws Exception{
		if (params!=null){
			// Reorders the caller's params array in place before any replacement. Replacement is
			// plain substring replacement, so when one name is contained in another (for example
			// @id inside @idx), the order set here decides which one is replaced first.
			SortUtils.sortByKeyLengthOrValue(params, "name",true,1);
			for (Object o:params){
				JSONObject oo=(JSONObject)JSON.toJSON(o);
				String paramName=oo.getString("name");
				String paramType=oo.getString("type");
				String subject=oo.getString("subject");
				// valueOf is applied to the type before it is trimmed below. A null type throws
				// NullPointerException, and an unknown name throws IllegalArgumentException, so
				// the whole call fails.
				ParamsTypes pt=ParamsTypes.valueOf(paramType);
				String value=oo.getString("value");
				String oldvalue=oo.getString("oldvalue");
				if (StringUtils.isNotBlank(paramName)){
					paramName=paramName.trim();
				}
				if (StringUtils.isNotBlank(paramType)){
					paramType=paramType.trim();
				}
				if (StringUtils.isNotBlank(subject)){
					subject=subject.trim();
				}

				if (StringUtils.isNotBlank(value)){
					value=value.trim();
				}
				// A global parameter with no value looks itself up by its own name. For "@userid",
				// the value becomes "@userid" and the split below yields ["", "userid"], so the
				// session key is "userid".
				if (value==null&&pt==ParamsTypes.global){
					value=paramName;
				}
				// The lookup key is the text after the first "@" when one is present, otherwise
				// the whole value: "head@id" gives "id", "id" gives "id". value must be non-null
				// by this point.
				String[] ps=value.split("@");
				String getParamName=ps[0];
				if (ps.length>1){
					getParamName=ps[1];
				}
				// A non-blank oldvalue replaces the key taken from value, using the same "@" rule.
				if (StringUtils.isNotBlank(oldvalue)){
					oldvalue=oldvalue.trim();
					ps=oldvalue.split("@");
					getParamName=ps[0];
					if (ps.length>1){
						getParamName=ps[1];
					}
				}
				// The kv key drops every "@": "@token" is stored as "token".
				String setParamName=paramName.replace("@","");
				switch (pt){
					// The subject names an entry in data. When that entry is an array only its
					// first element is read, and an empty array fails on get(0). When the field is
					// missing or null, nothing is replaced and the placeholder stays in str.
					case object:
						if (data!=null){
							if (StringUtils.isNotBlank(subject)){
								Object subo=data.get(subject);
								JSONObject jo=null;
								if (subo instanceof JSONArray){
									jo=(JSONObject) JSON.toJSON(((JSONArray) subo).get(0));
								}else if (subo instanceof JSONObject){
									jo=(JSONObject) JSON.toJSON(subo);
								}
								if (jo!=null&&jo.get(getParamName)!=null) {
									if (StringUtils.isNotBlank(str)) {
										str = str.replace(paramName, jo.get(getParamName).toString());
									}
									if (kv != null) {
										kv.put(setParamName, jo.get(getParamName).toString());
									}
								}
							}
						}
						break;
					// A global parameter must exist in the session. A missing attribute aborts
					// with an exception naming the looked-up key rather than being skipped.
					case global:
						Object gobj=session.getAttribute(getParamName);
						if (gobj==null){
							throw new Exception("全局变量："+getParamName+"不存在！");
						}
						if (StringUtils.isNotBlank(str)) {
							str = str.replace(paramName, gobj.toString());
						}
						if (kv != null) {
							kv.put(setParamName, gobj.toString());
						}
						break;
					// A constant substitutes its trimmed value literally, then continues into
					// default, which only breaks.
					case constant:
						if (StringUtils.isNotBlank(str)) {
							str = str.replace(paramName, value);
						}
						if (kv != null) {
							kv.put(setParamName, value);
						}
					default:
						break;
				}
			}
		}
		return str;
	}

	/**
	 * Resolves three request settings: urlparams, urltitle and headers. For each, a non-blank
	 * value already in submitjson wins over the service's stored configuration. The configuration
	 * is JSON holding a template text ("url" or "title") and a "params" array. The resolved result
	 * overwrites the entry in submitjson, replacing the JSON configuration with final text (or,
	 * for headers, a name-to-value object). A null service aborts before anything is read.
	 */
	public void setRequestHeadersAndParams(Map<String,Object> service,JSONObject submitjson,JSONObject data,HttpSession session,String serviceid) throws Exception{
		if (service==null){
			throw new Exception("请求的服务不存在("+serviceid+")！");
		}
		String url="";
		String urlparams=submitjson.get("urlparams")==null?null:submitjson.getString("urlparams");
		if (StringUtils.isBlank(urlparams)){
			urlparams=service.get("urlparams")==null?null:service.get("urlparams").toString();
		}
		// Example: urlparams
		// {"url":"/orders/@id","params":[{"name":"@id","type":"object","subject":"head","value":"id"}]}
		// with data {"head":{"id":5}} leaves submitjson.urlparams as "/orders/5".
		if (StringUtils.isNotBlank(urlparams)){
			JSONObject jsonparams=JSON.parseObject(urlparams);
			url=jsonparams.getString("url");
			JSONArray params=jsonparams.getJSONArray("params");
			url=repalceStrOrSetKvByParams(url,null,params,data,session);
			submitjson.put("urlparams",url);
		}

		String title="";
		String urltitle=submitjson.get("urltitle")==null?null:submitjson.getString("urltitle");
		if (StringUtils.isBlank(urltitle)){
			urltitle=service.get("urltitle")==null?null:service.get("urltitle").toString();
		}
		if (StringUtils.isNotBlank(urltitle)){
			JSONObject jsonparams=JSON.parseObject(urltitle);
			title=jsonparams.getString("title");
			JSONArray params=jsonparams.getJSONArray("params");
			title=repalceStrOrSetKvByParams(title,null,params,data,session);
			submitjson.put("urltitle",title);
		}

		String headers=submitjson.get("headers")==null?null:submitjson.getString("headers");
		if (StringUtils.isBlank(headers)){
			headers=service.get("headers")==null?null:service.get("headers").toString();
		}
		JSONObject headerjo=null;
		// Headers have no template text. Passing str as null makes repalceStrOrSetKvByParams only
		// fill headerjo, keyed by each parameter name with "@" removed.
		if (StringUtils.isNotBlank(headers)){
			headerjo=new JSONObject();
			JSONObject jsonparams=JSON.parseObject(headers);
			JSONArray params=jsonparams.getJSONArray("params");
			repalceStrOrSetKvByParams(null,headerjo,params,data,session);
			submitjson.put("headers",headerjo);
		}
	}

	/**
	 * Checks the filter parameters of a popup-window event and annotates them. Only container and
	 * object parameters with a non-blank subject are examined; all others pass unchanged. A
	 * container subject must be a container of the window. The name must be an element either of
	 * popsubobjid or of the popup container, so popcontainerid must parse as an integer. An object
	 * subject must be a sub-object shown in the window, and the name must be an element of
	 * popsubobjid.
	 */
	public void parseElementJSONArrayParams(JSONArray ja,Integer windowid,Integer objid,Integer elementid,Integer popsubobjid,String popcontainerid) throws Exception{
		for(Object o:ja){
			// fastjson returns a JSONObject element itself from toJSON, so the puts below annotate
			// the caller's array in place.
			JSONObject jo=(JSONObject) JSON.toJSON(o);
			String name=jo.getString("name");
			ParamsTypes pt=ParamsTypes.valueOf(jo.getString("type"));
			Map<String,Object> datacon=null;
			if (pt==ParamsTypes.container||pt==ParamsTypes.object) {
				String subject = jo.getString("subject");
				if (StringUtils.isNotBlank(subject)) {
					switch (pt){
						case container:
							datacon=this.getWindowLayOutByName(windowid,subject);
							if (datacon==null){
								throw new Exception("弹窗过滤条件中指定容器："+subject+"不存在("+elementid+")！");
							}
							if (!checkSubObjectElementExisted(popsubobjid,name)&&!checkLayoutElementExisted(Integer.valueOf(popcontainerid),name)){
								throw new Exception("弹窗过滤条件中指定容器元素名："+name+"不存在("+elementid+")！");
							}
							break;
						case object:
							//subject为subobjname，判断是否为窗口中的子对象名
							datacon=this.getWindowLayOutBySubobjname(windowid,objid,subject);
							if (datacon==null){
								throw new Exception("弹窗过滤条件中指定子对象："+subject+"不存在("+elementid+")！");
							}
							if (!checkSubObjectElementExisted(popsubobjid,name)){
								throw new Exception("弹窗过滤条件中指定子对象元素名："+name+"不存在("+elementid+")！");
							}
							break;
						default:
							continue;
					}
					// The source container, found either way, must be form, searchform, grid, tree
					// or dataview. Its conid, type name and, when present, sub-object name are
					// then written onto the parameter.
					ContainerTypes pct = ContainerTypes.valueOf(datacon.get("containertype").toString());
					String psubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
					if (pct != ContainerTypes.form && pct != ContainerTypes.searchform&& pct != ContainerTypes.grid && pct != ContainerTypes.tree&&pct != ContainerTypes.dataview) {
						throw new Exception("弹窗事件指定过滤条件中参数来源数据容器必须为form、grid、tree、dataview(" + elementid + ")！");
					}
					jo.put("conid", datacon.get("conid").toString());
					jo.put("contype", pct.name());
					if (StringUtils.isNotBlank(psubobjname)) {
						jo.put("subobjname", psubobjname);
					}
				}
			}
		}
	}

	public void parseElementJSONArrayParams(String type,String script,Integer windowid,Integer objid,String subobjname,ContainerTypes ct,String conid,Integer containerid,String containername,Integer elementid,boolean mustspecsubject,StringBuilder cb)  throws Exception{
		JSONArray ja=null;
		try {
			ja = JSON.parseArray(script);
		} catch (JSONException e) {
			throw new Exception(type+"必须为JSON数组("+elementid+"):"+script);
		}
		JSONArray paramsja=null;
		if (ja!=null&&ja.size()>0){
			//从js中的JSON数组中合并params参数
			paramsja=new JSONArray();
			List<String> names=new ArrayList<String>();
			for (Object o:ja){
				JSONObject json=(JSONObject)JSON.toJSON(o);
				String params = json.getString("params");
				if (StringUtils.isNotBlank(params)){
					try {
						JSONArray param=JSON.parseArray(params);
						for(Object jo:param){
							String name=((JSONObject)JSON.toJSON(jo)).getString("name");
							if (!names.contains(name)) {
								paramsja.add(jo);
								names.add(name);
							}
						}
					} catch (JSONException e) {
						throw new Exception(type+"参数必须为JSON数组("+elementid+"):"+params);
					}
				}
			}
		}
		// A script that parses to null or to an empty array leaves paramsja null. In that case the
		// emitted block declares an empty params array and the owning container, with no
		// client-side parameter evaluation.
		if (paramsja!=null) {
			this.parseParamsValues(script,paramsja,windowid,objid,subobjname,ct,conid,containerid,containername,elementid,mustspecsubject,cb);
		}else{
			cb.append("       var params=[],").append(ls);
			cb.append("           ownconid='").append(conid).append("',").append(ls);
			cb.append("           owncon=Ext.getCmp('").append(conid).append("'),").append(ls);
			cb.append("           owncontype = '").append(ct.name()).append("';").append(ls);
		}
	}

	/**
	 * For each parameter, resolves which window container supplies its value and writes
	 * subobjname, containerid, conid and contype onto it. Types other than container and object
	 * are left as they are. It then emits script that serialises the annotated list and asks the
	 * owning container to evaluate it. The emitted text uses a variable named record, which must
	 * already be in scope where cb's text ends up; iniFilterFromMaster declares one.
	 */
	public void parseParamsValues(String script,JSONArray paramsja,Integer windowid,Integer objid,String subobjname,ContainerTypes ct,String conid,Integer containerid,String containername,Integer elementid,boolean mustspecsubject,StringBuilder cb) throws Exception{
		for (Object o:paramsja){
			JSONObject jo=(JSONObject)JSON.toJSON(o);
			String paramName=jo.getString("name");
			ParamsTypes pt=ParamsTypes.valueOf(jo.get("type").toString());
			String subject=jo.getString("subject");
			Map<String,Object> datacon=null;
			if (pt==ParamsTypes.container){
				// A container parameter with no subject falls back to the owning container, but
				// only when that container is a form, searchform, grid, tree, container, panel or
				// toolbar, and only when mustspecsubject is false. Otherwise a subject is
				// required.
				if (StringUtils.isBlank(subject) && (ct==ContainerTypes.form||ct==ContainerTypes.searchform || ct==ContainerTypes.grid || ct==ContainerTypes.tree||ct==ContainerTypes.container||ct==ContainerTypes.panel||ct==ContainerTypes.toolbar)&& mustspecsubject==false){
					jo.put("subobjname",subobjname);
					jo.put("containerid",containerid);
					jo.put("conid",conid);
					jo.put("contype",ct.name());
				}else{
					if (StringUtils.isBlank(subject)){
						throw new Exception("请指定参数:'"+paramName+"'所在的容器(subject值)("+elementid+")！"+ls+script);
					}else{
						// A subject equal to the owning container's name is resolved from the
						// arguments without a lookup. continue skips the remaining branches for
						// this parameter.
						if (containername.equals(subject)) {
							jo.put("subobjname", subobjname);
							jo.put("containerid", containerid);
							jo.put("conid", conid);
							jo.put("contype", ct.name());
							continue;
						}else{
							datacon = this.getWindowLayOutByName(windowid, subject);
						}
						if (datacon==null){
							throw new Exception("参数:'"+paramName+"'指定的容器'"+subject+"'不存在("+elementid+")！"+ls+script);
						}else{
							ContainerTypes datact=ContainerTypes.valueOf(datacon.get("containertype").toString());
							String consubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
							// A named container must be one of form, searchform, grid, tree,
							// container, panel or toolbar. This list differs from the popup check
							// above, which accepts dataview but not container, panel or toolbar.
							if(datact!=ContainerTypes.form&&datact!=ContainerTypes.searchform&&datact!=ContainerTypes.grid&&datact!=ContainerTypes.tree&&datact!=ContainerTypes.container&&datact!=ContainerTypes.panel&&datact!=ContainerTypes.toolbar){
								throw new Exception("参数:'"+paramName+"'指定的容器'"+subject+"'必须为form、grid、tree、container、panel、toolbar("+elementid+")！"+ls+script);
							}else{
								if (StringUtils.isNotBlank(consubobjname)) {
									jo.put("subobjname", consubobjname);
								}
								jo.put("containerid", datacon.get("containerid"));
								jo.put("conid", datacon.get("conid").toString());
								jo.put("contype", datact.name());
							}
						}
					}
				}
			}else if (pt==ParamsTypes.object) {
				// An object parameter without a subject defaults to the owning sub-object. The
				// blank-subject branch below is therefore reached only when subobjname is blank
				// too, and then the owning container itself must be a data container.
				if (StringUtils.isBlank(subject)){
					subject=subobjname;
				}
				//本对象参数，检查对象是否有效
				if (StringUtils.isBlank(subject)){
					if (ct==ContainerTypes.form||ct==ContainerTypes.searchform || ct==ContainerTypes.grid || ct==ContainerTypes.tree){
						jo.put("subobjname",subobjname);
						jo.put("containerid",containerid);
						jo.put("conid",conid);
						jo.put("contype",ct.name());
					}else{
						throw new Exception("请指定参数:'"+paramName+"'所在的子对象名("+elementid+")！"+ls+script);
					}
				}else{
					// A named sub-object must be shown in this window by a form, searchform, grid
					// or tree. Its own container's ids replace the owner's.
					datacon= this.getWindowLayOutBySubobjname(windowid,objid,subject);
					if (datacon==null){
						throw new Exception("参数:'"+paramName+"'指定的子对象'"+subject+"'没有相应数据容器("+elementid+")！"+ls+script);
					}else{
						ContainerTypes datact=ContainerTypes.valueOf(datacon.get("containertype").toString());
						if(datact!=ContainerTypes.form&&datact!=ContainerTypes.searchform&&datact!=ContainerTypes.grid&&datact!=ContainerTypes.tree){
							throw new Exception("参数:'"+paramName+"'指定的子对象'"+subject+"'对应的数据容器必须为form、grid、tree("+elementid+")！"+ls+script);
						}else {
							jo.put("subobjname", subject);
							jo.put("conid", datacon.get("conid").toString());
							jo.put("containerid", datacon.get("containerid"));
							jo.put("contype", datact.name());
						}
					}
				}
			}
		}

		// These declarations are emitted after every parameter is resolved. Any resolution error
		// therefore throws before cb receives partial output from this call.
		cb.append("       var params=[],").append(ls);
		cb.append("           ownconid='").append(conid).append("',").append(ls);
		cb.append("           owncon=Ext.getCmp(ownconid),").append(ls);
		cb.append("           owncontype = '").append(ct.name()).append("';").append(ls);
		cb.append("       params=").append(paramsja.toJSONString()).append(";").append(ls);
		cb.append("       params=owncon.parseParamsValues(params,record);").append(ls);
	}

	/**
	 * 以模板为基础，根据模板与审批流程的关系生成或变动审批流程供模板关联
	 * @param objid：主对象编号
	 * @param approvalid：tb_object_approval的记录编号
	 * @param templateid：tb_approval_template的记录编号
	 * @param execute:是否执行sql
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public String initObjApprovalTemplate(Integer objid,Integer approvalid,Integer templateid,boolean execute)throws Exception{
		// Collects the SQL text produced by the overload below into one string. The result is ""
		// when no step, person type or sub-template produced any statement.
		StringBuilder returnsql=new StringBuilder();
		initObjApprovalTemplate(objid,approvalid,templateid,execute,returnsql);
		return returnsql.toString();
	}

	/**
	 * Synchronises an object's approval setup with an approval template. First it syncs the steps
	 * and person types of the given approval row. Then it walks every sub-template reachable from
	 * the template, makes sure the object has a non-master tb_object_approval row for each, and
	 * syncs that row's steps and person types. Every piece of generated SQL is appended to
	 * returnsql, which may be null.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void initObjApprovalTemplate(Integer objid,Integer approvalid,Integer templateid,boolean execute,StringBuilder returnsql)throws Exception{
		List<String> tempidlst=null;
		String sql=null;
		// The template id is checked before any SQL is generated or run.
		if (templateid==null||templateid<=0){
			throw new Exception("模板编号不能为空或0!");
		}
		StringBuilder sb=new StringBuilder();
		//1、同步步骤
		sql=this.generateApprovalStep(approvalid,templateid,execute);
		if (StringUtils.isNotBlank(sql)&&returnsql!=null){
			returnsql.append(sql);
		}
		//2、同步人员类型
		sql=this.generatePersonType(approvalid,templateid,execute);
		if (StringUtils.isNotBlank(sql)&&returnsql!=null){
			returnsql.append(sql);
		}
		//3、同步绑定流程
		//获取子流程编号
		tempidlst=new ArrayList<String>();
		// The top template is not placed in the list first. The list then holds only the templates
		// reached through sub-template links, except when a link leads back to the top template.
		this.getSubApprovalTempId(String.valueOf(templateid),tempidlst);
		if (tempidlst!=null&&tempidlst.size()>0){
			//删除对象主子流程（如存在）
			sb.delete(0,sb.length());
			sb.append("delete from tb_object_approval").append(ls);
			// The list prints as "[12, 15]", and stripping the brackets gives the in-list "12,
			// 15". This statement is returned to the caller through returnsql and is not executed
			// here, unlike the inserts below.
			sb.append("where objid=").append(objid).append(" and templateid not in(").append(tempidlst.toString().replace("[", "").replace("]", "")).append(") and ismaster=0;").append(ls);
			if (returnsql!=null) {
				returnsql.append(sb.toString());
			}
			//同步子流程记录
			Map<String,Object> entity=null;
			List<Map<String,Object>> temp=null;
			Integer subapprovalid=null;
			for (String subtemplateid:tempidlst){
				//同步子流程记录
				sb.delete(0,sb.length());
				sb.append("insert into tb_object_approval(objid,templateid,ismaster)").append(ls);
				sb.append("select ").append(objid).append(",").append(subtemplateid).append(",0").append(ls);
				sb.append("from dual").append(ls);
				sb.append("where not exists(select 1 from tb_object_approval where objid=").append(objid);
				sb.append(" and templateid=").append(subtemplateid).append(");").append(ls);
				//执行sql并获取生成的返回id
				entity = new HashMap<String,Object>();
				entity.put("sql",sb.toString());
				// The insert runs immediately, whatever the execute flag. If the row already
				// exists, the not-exists guard inserts nothing and no id comes back. The select
				// below then fetches the existing row's id.
				this.insertGenerateId(entity);
				subapprovalid=entity.get("id")==null?null:Integer.valueOf(entity.get("id").toString());
				if (subapprovalid==null) {
					//获取生成的主记录编号
					sb.delete(0, sb.length());
					sb.append("select id from tb_object_approval where objid=").append(objid).append(" and templateid=").append(subtemplateid);
					temp = this.NativeSelect(sb.toString());
					if (temp != null && temp.size() > 0) {
						entity = temp.get(0);
					}
					subapprovalid=entity.get("id")==null?null:Integer.valueOf(entity.get("id").toString());
				}
				// Reached only when neither the insert nor the lookup produced an id. The
				// transaction then rolls back because of the Exception.
				if (subapprovalid==null){
					throw new Exception("对象编号["+objid+"]绑定子流程["+subtemplateid+"]失败！");
				}
				//1、同步步骤
				sql=this.generateApprovalStep(subapprovalid,Integer.valueOf(subtemplateid),execute);
				if (StringUtils.isNotBlank(sql)&&returnsql!=null){
					returnsql.append(sql);
				}
				//2、同步人员类型
				sql=this.generatePersonType(subapprovalid,Integer.valueOf(subtemplateid),execute);
				if (StringUtils.isNotBlank(sql)&&returnsql!=null){
					returnsql.append(sql);
				}
			}
		}
	}

	//同步步骤
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	private String generateApprovalStep(Integer approvalid,Integer templateid,boolean execute) throws Exception{
		// Mirrors a template's steps onto an approval row. The generated script first deletes
		// object steps whose template step is gone, then inserts each template step that the
		// approval does not have yet. It runs only when execute is true and is returned either
		// way. Template steps with ids 7 and 9 give "... tempstepid not in(7,9);" followed by two
		// guarded inserts. A template with no steps returns null and deletes nothing.
		String result=null;
		StringBuilder sb=new StringBuilder();
		//定位审批流程的所有步骤进行同步
		sb.append("select id,orderid,stepname from tb_approval_template_step where templateid=").append(templateid);
		List<Map<String,Object>> steps=wfNativeSQLService.NativeSelect(sb.toString());
		if (steps!=null&&steps.size()>0){
			String stepids;
			sb.delete(0,sb.length());
			for (Map<String,Object> mp:steps){
				if (sb.length()>0){
					sb.append(",");
				}
				sb.append(mp.get("id").toString());
			}
			stepids=sb.toString();
			sb.delete(0,sb.length());
			//删除模板中已不存在的步骤
			sb.append("delete from tb_object_approval_step where approvalid=").append(approvalid).append(" and tempstepid not in(").append(stepids).append(");").append(ls);
			//同步记录
			for (Map<String,Object> mp:steps){
				//同步步骤记录
				sb.append("insert into tb_object_approval_step(approvalid,tempstepid,orderid,stepname) ");
				// orderid and stepname are copied from the template. stepname goes inside single
				// quotes as it is.
				sb.append("select ").append(approvalid).append(",").append(mp.get("id").toString()).append(",").append(mp.get("orderid").toString()).append(",'").append(mp.get("stepname").toString()).append("' ");
				sb.append("from dual ");
				sb.append("where not exists(select 1 from tb_object_approval_step where approvalid=").append(approvalid).append(" and tempstepid=").append(mp.get("id").toString()).append(");").append(ls);
			}
			if (execute){
				this.NativeExecuteSQL(sb.toString());
			}
			result=sb.toString();
		}
		return result;
	}

	//同步人员类型
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	private String generatePersonType(Integer approvalid,Integer templateid,boolean execute) throws Exception{
		// Same pattern as generateApprovalStep, for person types. wfNativeSQLService fills plist
		// with the template's person type ids. The script deletes those the approval no longer
		// needs and inserts the missing ones, for example "not in(3,5)" and two guarded inserts
		// for plist ["3","5"]. With an empty plist it returns null.
		String result=null;
		List<String> plist=new ArrayList<String>();
		wfNativeSQLService.getTemplateAllPersonType(templateid,plist);
		if (plist.size()>0){
			String persontypes;
			StringBuilder sb=new StringBuilder();
			for (String s:plist){
				if (sb.length()==0){
					sb.append(s);
				}else{
					sb.append(",").append(s);
				}
			}
			persontypes=sb.toString();
			sb.delete(0,sb.length());
			//删除模板中已不存在的人员类型
			sb.append("delete from tb_object_approval_person where approvalid=").append(approvalid).append(" and persontype not in(").append(persontypes).append(");").append(ls);
			//同步记录
			for (String s:plist){
				//同步人员类型记录
				sb.append("insert into tb_object_approval_person(approvalid,persontype) ");
				sb.append("select ").append(approvalid).append(",").append(s).append(" ");
				sb.append("from dual ");
				sb.append("where not exists(select 1 from tb_object_approval_person where approvalid=").append(approvalid).append(" and persontype=").append(s).append(");").append(ls);
			}
			if (execute){
				this.NativeExecuteSQL(sb.toString());
			}
			result=sb.toString();
		}
		return result;
	}

	//获取删除对象人员类型的sql
	public String generateDelObjPersonType(JSONObject jo){
		// Builds, without running it, the delete of an object person type that a template is about
		// to stop using. jo names a template step-set row (id), its step (tempstepid) and its
		// persontype. It finds the step's template and counts the template's other step-set rows
		// with the same person type. When the count is "0", it deletes that person type from every
		// object approval bound to the template. For example, if rows 10 and 11 both use type 2,
		// removing row 10 yields null. Otherwise null is returned.
		String result=null;
		Integer id=jo.getInteger("id");
		Integer tempstepid=jo.getInteger("tempstepid");
		Integer persontype=jo.getInteger("persontype");
		StringBuilder sb=new StringBuilder();
		sb.append("select b.id from tb_approval_template_step a inner join tb_approval_template b on a.templateid=b.id where a.id=").append(tempstepid);
		List<Map<String,Object>> lst=wfNativeSQLService.NativeSelect(sb.toString());
		String templateid;
		String cnt;
		if (lst.size()>0&&lst.get(0)!=null){
			templateid=lst.get(0).get("id").toString();
			sb.delete(0,sb.length());
			sb.append("select count(c.id) as cnt ");
			sb.append("from tb_approval_template a inner join ");
			sb.append("     tb_approval_template_step b on b.templateid=a.id inner join ");
			sb.append("     tb_approval_template_step_set c on c.tempstepid=b.id ");
			sb.append("where a.id=").append(templateid);
			sb.append(" and c.id<>").append(id).append(" and c.persontype=").append(persontype);
			lst=wfNativeSQLService.NativeSelect(sb.toString());
			if (lst.size()>0&&lst.get(0)!=null){
				cnt=lst.get(0).get("cnt").toString();
				if (cnt.equals("0")){
					sb.delete(0, sb.length());
					sb.append("delete a ");
					sb.append("from tb_object_approval_person a inner join ");
					sb.append("     tb_object_approval b on a.approvalid=b.id ");
					sb.append("where b.templateid=").append(templateid);
					sb.append(" and a.persontype=").append(persontype).append(";");
					result=sb.toString();
				}
			}
		}
		return result;
	}

	//获取审批按钮控制语句
	public String generateApprovalBtnControls(JSONObject jo){
		// Builds, without running it, an update that gives an approval button the same visible and
		// elementstatus script. The script's result is false when the container value
		// instancepersonid is empty. When the element sits in a grid or tree, that container's
		// name replaces the datacontainer given in jo. With no container name either way, the
		// result is null.
		String result=null;
		String datacontainer=jo.getString("datacontainer");
		Integer elementid=jo.getInteger("elementid");
		StringBuilder sb=new StringBuilder();
		sb.append("select b.containertype,b.containername ").append(ls);
		sb.append("from tb_window_element a inner join tb_window_layout b on a.containerid=b.id").append(ls);
		sb.append("where a.id=").append(elementid).append(" and b.containertype in('grid','tree')").append(ls);
		List<Map<String,Object>> lst=NativeSelect(sb.toString());
		if (lst.size()>0&&lst.get(0)!=null){
			ContainerTypes ct=ContainerTypes.valueOf(lst.get(0).get("containertype").toString());
			if (ct==ContainerTypes.grid||ct==ContainerTypes.tree){
				datacontainer=lst.get(0).get("containername").toString();
			}
		}
		if (StringUtils.isNotBlank(datacontainer)) {
			StringBuilder js = new StringBuilder();
			// The outer single quotes turn the JSON script into one SQL string literal. The same
			// text is used for both columns.
			js.append("'{\"type\":\"js\",\"js\":\"result=true;if (!@instancepersonid){result=false;}\",");
			js.append("\"params\":[{\"name\":\"@instancepersonid\",\"type\":\"container\",\"subject\":\"").append(datacontainer).append("\",\"value\":\"instancepersonid\"}]}'");
			sb.delete(0, sb.length());
			sb.append("update tb_window_element set visible=").append(js.toString()).append(",elementstatus=").append(js.toString()).append(ls);
			sb.append("where id=").append(elementid);
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Propagates changed PC and mobile window bindings of a submit-approval action into the
	 * approval instances. Missing ids count as 0 on both sides. With no stored binding row, both
	 * values count as changed. For example, stored (12, null) and new (12, 30) updates only
	 * wapwindowid to 30. When neither value changed, the method returns before any lookup.
	 */
	public void updateSubmitApprovalWindow(JSONObject jo) throws Exception{
		Integer actionid=jo.getInteger("actionid");
		Integer bindpcwindowid=jo.getInteger("bindpcwindowid");
		Integer bindwapwindowid=jo.getInteger("bindwapwindowid");
		boolean bindpcChg=true;
		boolean bindwapChg=true;
		if (bindpcwindowid==null) {
			bindpcwindowid=0;
		}
		if (bindwapwindowid==null){
			bindwapwindowid=0;
		}
		StringBuilder sb=new StringBuilder();
		sb.append("select bindpcwindowid,bindwapwindowid from tb_window_element_action_approval where actionid=").append(actionid);
		List<Map<String,Object>> lst=NativeSelect(sb.toString());
		if (lst!=null&&lst.size()>0&&lst.get(0)!=null){
			Integer obindpcwindowid=lst.get(0).get("bindpcwindowid")==null?0:Integer.valueOf(lst.get(0).get("bindpcwindowid").toString());
			Integer obindwapwindowid=lst.get(0).get("bindwapwindowid")==null?0:Integer.valueOf(lst.get(0).get("bindwapwindowid").toString());
			if (bindpcwindowid.intValue()==obindpcwindowid.intValue()){
				bindpcChg=false;
			}
			if (bindwapwindowid.intValue()==obindwapwindowid.intValue()){
				bindwapChg=false;
			}
		}
		if (bindpcChg==false&&bindwapChg==false){
			return;
		}
		sb.delete(0,sb.length());
		// Walks from the action through its element, layout container and sub-object to the owning
		// object. The update targets instances by that object's prodid and name.
		sb.append("select f.prodid,f.objname ");
		sb.append("from tb_window_element_action_approval a inner join ");
		sb.append("     tb_window_element_action b on a.actionid=b.id inner join ");
		sb.append("		tb_window_element c on b.elementid=c.id inner join ");
		sb.append("		tb_window_layout d on c.containerid=d.id inner join ");
		sb.append("		tb_object_sub e on d.subobjid=e.id inner join ");
		sb.append("		tb_object f on e.objid=f.id ");
		sb.append("where a.actionid=").append(actionid);
		lst=NativeSelect(sb.toString());
		if (lst!=null&&lst.size()>0&&lst.get(0)!=null){
			String prodid=lst.get(0).get("prodid").toString();
			String objname=lst.get(0).get("objname").toString();
			sb.delete(0,sb.length());
			sb.append("update tb_approval_instance set ");
			if (bindpcChg){
				sb.append("windowid=").append(bindpcwindowid);
			}
			if (bindwapChg){
				// The comma is needed only when both columns are set. At least one of them is set
				// here, because the early return above excludes the case where neither changed.
				if (bindpcChg){
					sb.append(",");
				}
				sb.append("wapwindowid=").append(bindwapwindowid);
			}
			sb.append(" where prodid=").append(prodid).append(" and objtype='").append(objname).append("'");
			wfNativeSQLService.NativeExecuteSQL(sb.toString());
		}
	}

	/**
	 * Returns, in result under "url", a browser URL to the workflow editor for a service's process
	 * model. An existing processdefid on tb_service is reused. Otherwise a model is created over
	 * HTTP and its id is stored as the service's processdefid, so the next call for this service
	 * takes the short path. The service address row must exist and carry requesturl.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Map<String,Object> createWorkFlow(String workflowcookie,Integer tenantid,Integer addrid,Integer serviceid, String servicename, String servicedesc,Integer objid,Map<String,Object> result) throws Exception{
		String url=null;
		StringBuilder sb=new StringBuilder();
		Map<String,Object> mp=getServiceAddr(tenantid,addrid);
		String requesturl=mp.get("requesturl").toString();
		sb.append("select processdefid from tb_service where id=").append(serviceid);
		List<Map<String,Object>> steps=this.NativeSelect(sb.toString());
		// The else branch runs when the lookup yields no row or a null first row.
		if (steps!=null&&steps.size()>0&&steps.get(0)!=null){
			url=requesturl+"/activiti-app/editor/#/editor/"+steps.get(0).get("processdefid").toString()+"?singleEdit=true&tenantid="+tenantid+"&objid="+objid;
		}else {
			String jsonresult = null;
			Map<String, String> headers = new HashMap<String, String>();
			// A cookie passed in is reused as is. Otherwise the method logs in and keeps the first
			// segment of Set-Cookie: "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc". That value
			// is also returned under "workflow_cookie", so a later call can pass it back in.
			if (StringUtils.isNotBlank(workflowcookie)) {
				headers.put("Cookie", workflowcookie);
			}
			else{
				url = requesturl + "/activiti-app/app/authentication";
				Map<String, String> params = new HashMap<String, String>();
				params.put("j_username", "admin");
				params.put("j_password", "YOUR_PASSWORD");
				params.put("_spring_security_remember_me", "true");
				params.put("submit", "Login");
				// The response text is read as JSON whose "headers" object holds Set-Cookie.
				// Without that object no cookie is set, and the model request below goes out
				// without one.
				jsonresult = HttpUtils.postJsonData(url, params, null, "{}");
				JSONObject loginjson = JSON.parseObject(jsonresult);
				loginjson = loginjson.getJSONObject("headers");
				if (loginjson != null) {
					String setcookie = loginjson.getString("Set-Cookie");
					if (StringUtils.isNotBlank(setcookie)) {
						setcookie = setcookie.split(";")[0];
						headers.put("Cookie", setcookie);
						result.put("workflow_cookie", setcookie);
					}
				}
			}
			url = requesturl + "/activiti-app/app/rest/models";
			JSONObject json = new JSONObject();
			json.put("description", servicedesc);
			// The model key joins the service name and id, for example "orderSync_73".
			json.put("key", servicename + "_" + serviceid);
			json.put("modelType", 0);
			json.put("name", servicedesc);
			jsonresult = HttpUtils.postJsonData(url, null, headers, json.toJSONString());
			json = JSON.parseObject(jsonresult);
			String id = json.getString("id");
			url = requesturl + "/activiti-app/editor/#/editor/" + id + "?singleEdit=true&tenantid=" + tenantid+"&objid="+objid;
			sb.delete(0, sb.length());
			sb.append("update tb_service set processdefid='").append(id).append("' where id=").append(serviceid);
			NativeExecuteSQL(sb.toString());
		}
		result.put("url",url);
		return result;
	}

	/**
	 * Emits an initdetail function for a detail container's store. The function finds the master
	 * container and gathers up to three inputs in the browser: subobjfilter (only when this
	 * container is not the master), conSqlParams from the layout's custom filter SQL, and
	 * conFilterParams from the layout filter. It then lets me.iniFilterFromMaster decide whether
	 * to load, and copies searchParams into the store proxy. mastercon must be bound, or nothing
	 * beyond the opening lines is emitted before the exception.
	 */
	public void iniFilterFromMaster(StringBuilder sb,boolean ismaster, Map<String,Object> mastercon,String subobjfilter,String layoutfilter,String layoutfiltersql,Integer containerid,String containername,String conid,ContainerTypes ct,Integer windowid,Integer objid,String subobjname) throws Exception{
		sb.append("    initdetail:function(thisStore) {").append(ls);
		sb.append("       var me=this,record;").append(ls);
		String dataconid=null;
		if (mastercon==null) {
			throw new Exception("主对象还未绑定容器！");
		}
		dataconid=mastercon.get("conid").toString();
		sb.append("       var mastercon = Ext.getCmp('").append(dataconid).append("'),subobjfilter,conSqlParams,conFilterParams;").append(ls);
		// Parsing and reserialising checks that subobjfilter is a JSON array and normalises its
		// text. A parse failure here is not wrapped in a message.
		if (ismaster==false&&StringUtils.isNotBlank(subobjfilter)){
			JSONArray ja=JSON.parseArray(subobjfilter);
			sb.append("            subobjfilter = ").append(ja.toJSONString()).append(";").append(ls);
		}
		if (StringUtils.isNotBlank(layoutfiltersql)){
			JSONObject jo=null;
			String sql=null;
			JSONArray ja=null;
			try {
				jo=JSON.parseObject(layoutfiltersql);
			} catch (JSONException e) {
				throw new Exception("容器("+containername+")自定义过滤SQL格式错误(JSON)：" + ls + layoutfiltersql);
			}
			sql=jo.getString("sql");
			if (StringUtils.isBlank(sql)) {
				throw new Exception("容器("+containername+")自定义过滤SQL格式错误(未设置sql)：" + ls + layoutfiltersql);
			}
			try {
				ja=jo.getJSONArray("params");
				if (ja!=null){
					// mustspecsubject is true, so every container parameter of the custom SQL must
					// name its subject. The container id stands in as the element id in error
					// messages.
					this.parseParamsValues(ja.toJSONString(),ja,windowid,objid,subobjname,ct,conid,containerid,containername,containerid,true,sb);
					sb.append("            conSqlParams=params;").append(ls);
				}
			} catch (JSONException e) {
				throw new Exception("容器("+containername+")自定义过滤SQL格式错误(params参数数组)：" + ls + layoutfiltersql);
			}
			sb.append("            me.getConfig('searchParams')['haslayoutsql']=true;").append(ls);
		}
		if (StringUtils.isNotBlank(layoutfilter)){
			this.parseParamsValues(layoutfilter,JSON.parseArray(layoutfilter),windowid,objid,subobjname,ct,conid,containerid,containername,containerid,true,sb);
			sb.append("            conFilterParams=params;").append(ls);
		}
		// The emitted code returns early when the client-side method reports failure. Otherwise
		// extraParams is reset to {} before searchParams is applied, so keys from an earlier load
		// do not carry over.
		sb.append("   if (!me.iniFilterFromMaster(mastercon,conSqlParams,conFilterParams,subobjfilter)){return;}").append(ls);
        sb.append("           if (thisStore){").append(ls);
        sb.append("              thisStore.proxy.extraParams = {};").append(ls);
        sb.append("\t\t\t     Ext.apply(thisStore.proxy.extraParams, me.getConfig('searchParams'));").append(ls);
        sb.append("           }").append(ls);
        sb.append("    },").append(ls);
	}

	/**
	 * 重复读取子流程编号
	 */
	public void getSubApprovalTempId(String templateid,List<String> tempidlst){
		// Depth-first collection of sub-template ids reachable through step settings. Each call
		// issues one query. The contains check both removes duplicates and stops cycles. Traced
		// with A linking to B and B linking back to A, starting from "A" with an empty list: B is
		// added, B's query finds A, and A is added. A's query finds B already present, so the walk
		// ends with [B, A].
		StringBuilder tmpsb=new StringBuilder();
		List<Map<String,Object>> result;
		tmpsb.append("select DISTINCT b.subtemplateid").append(ls);
		tmpsb.append("from tb_approval_template_step a inner join").append(ls);
		tmpsb.append("     tb_approval_template_step_set b on b.tempstepid=a.id").append(ls);
		tmpsb.append("where a.templateid=").append(templateid).append(" and not b.subtemplateid is null").append(ls);
		result= wfNativeSQLService.NativeSelect(tmpsb.toString());
		if (result!=null&&result.size()>0){
			for (Map<String,Object> mp:result){
				String subtemplateid=mp.get("subtemplateid").toString();
				if (tempidlst.contains(subtemplateid)==false){
					tempidlst.add(subtemplateid);
					//递归
					this.getSubApprovalTempId(subtemplateid,tempidlst);
				}
			}
		}
	}

	/**
	 * Lists the current user's approval-person rows for an object bound to an approval template,
	 * covering the template and all its sub-templates. Rows are labelled and coloured by step
	 * status (O, C, R) and by result (O, Y, N). The query runs only when the grid container
	 * configures at least one of bindflowstatus, bindstepid or bindstepstatus, and the object has
	 * a tb_object_approval row. bindappresult alone does not trigger it. Otherwise null is
	 * returned.
	 */
	public List<Map<String,Object>> getBindApprovalObjids(HttpSession session, JSONObject json,String tenantid, Integer request_prodid,String userincid, Integer containerid, Integer objid, String objname,String searchsql){
		List<Map<String,Object>> result=null;
		Map<String,Object> mp=getGridJoinAppprovalById(containerid);
		if (mp!=null&&(mp.get("bindflowstatus")!=null||mp.get("bindstepid")!=null||mp.get("bindstepstatus")!=null)){
			String templateid = null;
			List<Map<String,Object>> appset=NativeSelect("select templateid from tb_object_approval where objid="+objid);
			if (appset!=null&&appset.size()>0&&appset.get(0)!=null){
				templateid=appset.get(0).get("templateid").toString();
			}
			if (StringUtils.isNotBlank(templateid)) {//该对象是审批流程的主对象
				String bindflowstatus = mp.get("bindflowstatus") == null?null:mp.get("bindflowstatus").toString();
				String bindstepid = mp.get("bindstepid") == null?null:mp.get("bindstepid").toString();
				String bindstepstatus = mp.get("bindstepstatus") == null?null:mp.get("bindstepstatus").toString();
				String bindappresult = mp.get("bindappresult") == null?null:mp.get("bindappresult").toString();
				//获取子流程编号
				List<String> tempidlst = new ArrayList<String>();
				// Unlike initObjApprovalTemplate, the top template is put in the list first, so
				// its own instances match as well.
				tempidlst.add(templateid);
				this.getSubApprovalTempId(templateid, tempidlst);
				StringBuilder tmpsb = new StringBuilder();
				tmpsb.delete(0, tmpsb.length());
				tmpsb.append("select DISTINCT c.templateid,c.templatename,c.templatedesc,c.objid,a.id as instancepersonid,a.persontype,a.appdate,").append(ls);
				tmpsb.append("                d.typename,d.typedesc,c.appstatus as appinstancestatus,b.appstatus,a.appresult,").append(ls);
				tmpsb.append("                b.stepname as appstepname,b.passmustcomments,b.rejectmustcomments,").append(ls);
				tmpsb.append("                case b.appstatus when 'O' then '创建'  when 'C' then '关闭'  when 'R' then '审批中' end as appstatusName,").append(ls);
				tmpsb.append("                case b.appstatus when 'O' then '#52BAF9' when 'C' then '#A0253F' when 'R' then '#B4AF53' end as appstatusColor,").append(ls);
				tmpsb.append("                case a.appresult when 'O' then '未处理'  when 'Y' then '同意'  when 'N' then '拒绝' end as appresultName,").append(ls);
				tmpsb.append("                case a.appresult when 'O' then '#52BAF9' when 'Y' then '#63F363' when 'N' then '#EF1616' end as appresultColor ").append(ls);
				tmpsb.append("from tb_approval_instance_step_person a inner join ").append(ls);
				tmpsb.append("     tb_approval_instance_step b on a.instancestepid=b.id inner join ").append(ls);
				tmpsb.append("     tb_approval_instance c on b.instanceid=c.id inner join ").append(ls);
				tmpsb.append("     tb_approval_person_type d on a.persontype=d.id ").append(ls);
				tmpsb.append("where c.tenantid=").append(tenantid).append(" and ").append("c.prodid = ").append(request_prodid).append(" and ").append("c.objtype = '").append(objname).append("' and ").append("c.templateid in(").append(tempidlst.toString().replace("[", "").replace("]", "")).append(") and ").append("a.userid='").append(userincid).append("' ");
				if (StringUtils.isNotBlank(bindstepid)){
					tmpsb.append(" and b.tempstepid in(").append(bindstepid).append(") ");
				}
				if (StringUtils.isNotBlank(bindstepstatus)){
					tmpsb.append(" and b.appstatus in(").append(StringUtils.parseListString("'",bindstepstatus)).append(") ");
				}
				if (StringUtils.isNotBlank(bindflowstatus)){
					tmpsb.append(" and c.appstatus in(").append(StringUtils.parseListString("'",bindflowstatus)).append(") ");
				}
				if (StringUtils.isNotBlank(bindappresult)){
					tmpsb.append(" and a.appresult in(").append(StringUtils.parseListString("'",bindappresult)).append(") ");
				}
				// searchsql is appended as is, directly after the filters. It must be empty or a
				// fragment that continues the where clause. The finished SQL is passed to the
				// inherited debug helper.
				tmpsb.append(searchsql).append(ls).append("order by c.templateid,b.orderid,a.id desc");
				result=wfNativeSQLService.NativeSelect(tmpsb.toString());
				debug(session,json,tmpsb.toString());
			}
		}
		return result;
	}

	//弹窗权限
	private void getPopWindowAuthElementLst(Integer windowid,String windowtitle,Integer roleid,List<Map<String,Object>> elelst,List<Integer> authWinLst){
		// Adds one popup window's authority tree to elelst, then recurses into the popups that
		// window opens. authWinLst records visited windows, so each window is visited at most once
		// and cycles end. The window node gets id -windowid and parent -1, and its elements are
		// queried with that negative id as their parent: window 25 becomes node -25. The node is
		// added only when the window has elements, but its popups are followed either way.
		if (authWinLst.contains(windowid)==false) {
			Map<String, Object> winNode;
			Integer pid=-windowid;
			authWinLst.add(windowid);
			List<Map<String,Object>> authelelst=this.getWindowAuthElementList(pid,roleid,windowid);
			if(authelelst!=null&&authelelst.size()>0){
				winNode = new HashMap<String, Object>();
				winNode.put("id", pid);
				winNode.put("parentid", -1);
				winNode.put("iconCls", "x-fa fa-windows");
				winNode.put("leaf", false);
				winNode.put("text", windowtitle+"(弹窗)");
				winNode.put("expanded", true);
				winNode.put("checked", false);
				winNode.put("roleid", roleid);
				winNode.put("menuid", 0);
				winNode.put("windowid", windowid);
				winNode.put("containerid", 0);
				winNode.put("eletype", 3);
				winNode.put("eleid", 0);
				elelst.add(winNode);
				elelst.addAll(authelelst);
			}
			List<Map<String,Object>> popwinlst=this.getElementPopWinList(windowid);
			if (popwinlst!=null){
				for (Map<String,Object> mp:popwinlst){
					getPopWindowAuthElementLst(Integer.valueOf(mp.get("popwindowid").toString()),mp.get("windowtitle").toString(),roleid,elelst,authWinLst);
				}
			}
		}
	}

	/**
	 * The main window's elements hang under parent -1. Marking the main window as visited first
	 * stops popups that point back to it from adding it again as a popup node.
	 */
	public List<Map<String,Object>> getWindowElementAuthList(Integer windowid,Integer roleid){
		List<Map<String,Object>> elelst=this.getWindowAuthElementList(-1,roleid,windowid);
		if (elelst==null){
			elelst=new ArrayList<Map<String, Object>>();
		}
		List<Integer> authWinLst=new ArrayList<Integer>();
		authWinLst.add(windowid);
		//弹窗事件所指向的弹窗
		List<Map<String,Object>> popwinlst=this.getElementPopWinList(windowid);
		if (popwinlst!=null){
			for (Map<String,Object> mp:popwinlst){
				getPopWindowAuthElementLst(Integer.valueOf(mp.get("popwindowid").toString()),mp.get("windowtitle").toString(),roleid,elelst,authWinLst);
			}
		}
		return elelst;
	}

	/**
	 * Returns the sub-objects of the named object that have a non-empty table name.
	 */
	public List<Map<String,Object>> getSapSubObjects(String objname){
		StringBuilder sb=new StringBuilder();
		sb.append("select a.subobjname,a.tablen ");
		sb.append("from tb_sap_objects_sub a inner join tb_sap_objects b on a.objid=b.objId ");
		sb.append("where b.objName='").append(objname).append("' and ifnull(a.tablen,'')<>''");
		return this.NativeSelect(sb.toString());
	}

	/**
	 * Adds each company in recordset to tb_tosap_ds for the given id, skipping companies already
	 * present there. Each entry's "dbname" becomes companyname and its "compnyname" becomes
	 * companydesc. The script runs only when execute is true and is returned either way. With no
	 * records, null is returned and nothing runs.
	 */
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public String saveSapCompanys(JSONObject json,boolean execute) throws Exception{
		String result=null;
		String id = json.getString("id");
		String tableName ="tb_tosap_ds";
		JSONArray recordset = json.getJSONArray("recordset");
		if (recordset!=null&&recordset.size()>0) {
			StringBuilder sb=new StringBuilder();
			for (Object o : recordset) {
				JSONObject jo = (JSONObject) JSON.toJSON(o);
				String compnyname = jo.getString("dbname");
				String companydesc = jo.getString("compnyname");
				sb.append("insert into ").append(tableName).append("(tosapid,companyname,companydesc) ");
				sb.append("select ").append(id).append(",'").append(compnyname).append("','").append(companydesc).append("' ");
				sb.append("from dual ");
				sb.append("where not exists(select 1 from ").append(tableName).append(" ");
				sb.append("where tosapid=").append(id).append(" and companyname='").append(compnyname).append("');");
			}
			result=sb.toString();
			if (execute){
				this.NativeExecuteSQL(result);
			}
		}
		return result;
	}

	/**
	 * addrids is a comma-separated id list placed inside in(...). Each address row gains
	 * "DbNameList", the comma-joined names of its checked companies, for example "A,B". Addresses
	 * without checked companies get no such key. The result is {"addrs": rows}, or null when no
	 * address matches.
	 */
	private JSONObject getSapAddrs(String addrids) {
		JSONObject result=null;
		StringBuilder sb = new StringBuilder();
		sb.append("select id,serviceaddr,accesstoken from tb_tosap where id in("+addrids+")").append(ls);
		List<Map<String,Object>> lst=this.NativeSelect(sb.toString());
		if (lst!=null&&lst.size()>0){
			result=new JSONObject();
			for (Map<String,Object> mp:lst){
				sb.delete(0,sb.length());
				sb.append("select companyname from tb_tosap_ds where tosapid=").append(mp.get("id").toString()).append(" and ischeck=1");
				List<Map<String,Object>> comps=this.NativeSelect(sb.toString());
				if (comps!=null&&comps.size()>0){
					sb.delete(0,sb.length());
					for (Map<String,Object> com:comps){
						if (sb.length()>0){
							sb.append(",");
						}
						sb.append(com.get("companyname").toString());
					}
					mp.put("DbNameList",sb.toString());
				}
			}
			result.put("addrs",lst);
		}
		return result;
	}

	/**
	 * Adds a table's field definitions under "fields". It stays null when no address matched, and
	 * in that case the field query is not run.
	 */
	public JSONObject generateTable2SapParams(String addrids,String tableid) {
		JSONObject result=this.getSapAddrs(addrids);
		if (result!=null){
			StringBuilder sb = new StringBuilder();
			sb.append("select fieldname,fielddesc,fieldtype,fieldlength from tb_table_field where tableid=").append(tableid).append(ls);
			List<Map<String,Object>> fields=this.NativeSelect(sb.toString());
			if (fields!=null&&fields.size()>0){
				result.put("fields",fields);
			}
		}
		return result;
	}

	/**
	 * Adds the master sub-object's table under "TableName" and the non-master sub-objects under
	 * "subobjects". Each key is present only when its query returns rows.
	 */
	public JSONObject generateObject2SapParams(String addrids,String objectid){
		JSONObject result=this.getSapAddrs(addrids);
		if (result!=null){
			StringBuilder sb = new StringBuilder();
			sb.append("select tablen from tb_object_sub where objid=").append(objectid).append(" and ismaster=1").append(ls);
			List<Map<String,Object>> subs=this.NativeSelect(sb.toString());
			if (subs!=null&&subs.size()>0&&subs.get(0)!=null){
				result.put("TableName",subs.get(0).get("tablen").toString());
			}
			subs=null;
			sb.delete(0, sb.length());
			sb.append("select subobjname,tablen from tb_object_sub where objid=").append(objectid).append(" and ismaster=0").append(ls);
			subs=this.NativeSelect(sb.toString());
			if (subs!=null&&subs.size()>0){
				result.put("subobjects",subs);
			}
		}
		return result;
	}

	//插入SAP系统自定义对象
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Integer insertSapCstObj(Integer prodid,String objname,String objdesc,ObjTypes objtype,String sourcetype,Boolean issystemobj){
		// Returns the id of the object with this prodid and objname, inserting it first when
		// absent. issystemobj is written as the Java text "true" or "false". The new id is read
		// back from the entity map that insertGenerateId fills.
		Integer objectid=null;
		Map<String,Object> entity=new HashMap<String,Object>();
		StringBuilder sb=new StringBuilder();
		sb.append("select id from tb_object where prodid=").append(prodid).append(" and objname='").append(objname).append("'").append(ls);
		List<Map<String,Object>> lst=this.NativeSelect(sb.toString());
		if (lst!=null&&lst.size()>0&&lst.get(0)!=null){
			objectid=Integer.valueOf(lst.get(0).get("id").toString());
		}
		if (objectid==null) {
			sb.delete(0, sb.length());
			//插入对象
			sb.append("insert into tb_object(prodid,objname,objdesc,objauth,objtype,sourcetype,issystemobj)");
			sb.append("values(").append(prodid).append(",'").append(objname).append("','").append(objdesc).append("','All','").append(objtype.name()).append("','").append(sourcetype).append("',").append(issystemobj).append(")");
			entity.put("sql", sb.toString());
			this.insertGenerateId(entity);
			objectid = Integer.valueOf(entity.get("id").toString());
		}
		return objectid;
	}

	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Integer insertTable(ObjTypes objtype,Integer prodid,int ismaster,String tablen,String tabledesc) throws Exception{
		// Returns the id of the table with this prodid and name, inserting it when absent. The
		// table type follows the object type: none stays none; master becomes master for the
		// master table and masterline otherwise; invoice becomes invoice or invoiceline in the
		// same way.
		Integer tableid=null;
		Map<String,Object> entity=new HashMap<String,Object>();
		StringBuilder sb=new StringBuilder();
		sb.append("select id from tb_table where prodid=").append(prodid).append(" and tablen='").append(tablen).append("'").append(ls);
		List<Map<String,Object>> lst=this.NativeSelect(sb.toString());
		if (lst!=null&&lst.size()>0&&lst.get(0)!=null){
			tableid=Integer.valueOf(lst.get(0).get("id").toString());
		}
		if (tableid==null){
			TableTypes tabtype=null;
			switch (objtype){
				case none:
					tabtype=TableTypes.none;
					break;
				case master:
					tabtype=TableTypes.master;
					if (ismaster!=1){
						tabtype=TableTypes.masterline;
					}
					break;
				case invoice:
					tabtype=TableTypes.invoice;
					if (ismaster!=1){
						tabtype=TableTypes.invoiceline;
					}
					break;
				default:
					break;
			}
			//插入数据表
			sb.delete(0,sb.length());
			sb.append("insert into tb_table(prodid,tablen,tabtype,tabledesc)");
			sb.append("values(").append(prodid).append(",'").append(tablen).append("','").append(tabtype.name()).append("','").append(tabledesc).append("')");
			entity.put("sql",sb.toString());
			this.insertGenerateId(entity);
			tableid=Integer.valueOf(entity.get("id").toString());
		}
		return tableid;
	}

	//插入子对象
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Map<String,Object> insertSapCstSubObj(ObjTypes objtype,Integer prodid,Integer objectid,int ismaster,String subobjname,String subobjdesc,Integer subtableid,String subtablen,String templateId,String serviceId) throws Exception{
		// Finds or creates the sub-object named subobjname under objectid and returns a map
		// holding its "id" and "tableid". The table name is normalised first. The key field is
		// Code for master objects and DocEntry otherwise. A given subtableid is used as is;
		// without one, the table is found or created through insertTable. A blank table name
		// throws before anything is written.
		Integer subobjectid=null;
		Map<String,Object> entity=new HashMap<String,Object>();
		StringBuilder sb=new StringBuilder();
		//查询子对象是否已存在
		sb.append("select id from tb_object_sub where objid=").append(objectid).append(" and subobjname='").append(subobjname).append("'").append(ls);
		List<Map<String,Object>> lst=this.NativeSelect(sb.toString());

		String physicalTableName=null;
		if (StringUtils.isNotBlank(subtablen)){
			// Strips every "@", "[" and "]" and rewraps the name, so "OORD", "@OORD" and "[@OORD]"
			// all become "[@OORD]".
			subtablen = subtablen.replaceAll("[@\\[\\]]", "");
			physicalTableName = "[@" + subtablen + "]";
			String objkeyfld="DocEntry";
			if (objtype==ObjTypes.master){
				objkeyfld="Code";
			}
			String modelkey=objkeyfld;
			if (lst!=null&&lst.size()>0&&lst.get(0)!=null){
				subobjectid=Integer.valueOf(lst.get(0).get("id").toString());
				entity.put("id",subobjectid);
			}
			Integer tableid = subtableid;
			if (tableid == null) {
				//插入物理表
				tableid=this.insertTable(objtype,prodid,ismaster,physicalTableName,subobjdesc);
			}
			// Only a new sub-object gets a datasource. It is an "api" JSON holding a SELECT on the
			// physical table with an @where placeholder, plus the given templateid and serviceid.
			// A detail sub-object also gets modelkey LineId and a filter that matches its key
			// field against the same field of the object.
			if (subobjectid==null){
				//对象表
				sb.delete(0,sb.length());
				sb.append("{\"type\":\"api\",\"sql\":\"SELECT * FROM ").append(physicalTableName).append(" @where\",\"templateid\":").append(templateId).append(",\"serviceid\":").append(serviceId).append("}");
				String datasource=sb.toString();
				String filter="";
				if (ismaster!=1){
					modelkey="LineId";
					filter="[{\"name\":\"" + objkeyfld + "\",\"type\":\"object\",\"op\":\"eq\",\"value\":\"" + objkeyfld + "\"}]";
				}
				sb.delete(0,sb.length());
				sb.append("insert into tb_object_sub(objid,subobjname,subobjdesc,tableid,tablen,datasource,filter,ismaster,modelkey)");
				sb.append("values(").append(objectid).append(",'").append(subobjname).append("','").append(subobjdesc).append("',").append(tableid).append(",'").append(physicalTableName).append("','").append(datasource).append("','").append(filter).append("',").append(ismaster).append(",'").append(modelkey).append("')");
				entity.put("sql", sb.toString());
				this.insertGenerateId(entity);
				subobjectid = Integer.valueOf(entity.get("id").toString());
			}
			entity.put("tableid",tableid);
		}else{
			throw new Exception("未指定表名！");
		}
		return entity;
	}

	/**
	 * Returns, without running it, the script that inserts built-in elements missing from a
	 * sub-object. The key field is always included. A detail sub-object (ismaster 0) adds LineId
	 * with default $autoid. A master sub-object (ismaster 1) adds Canceled, CreateDate and
	 * UpdateDate. It adds Name as well when type is "1", or Status and Remark when type is "3".
	 * Canceled and Status are marked issubmit 0.
	 */
	public String insertSapCstObjBuiltinEles(String type,int ismaster,Integer subobjectid,String objkeyfld,String objkeyflddt){
		StringBuilder insertFieldsSql = new StringBuilder();
		insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid)").append(ls);
		insertFieldsSql.append("select ").append(subobjectid).append(",'").append(objkeyfld).append("','").append(objkeyfld).append("','").append(objkeyflddt).append("','").append(objkeyfld).append("',0").append(ls);
		insertFieldsSql.append("from dual").append(ls);
		insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='").append(objkeyfld).append("');").append(ls);
		if (ismaster==0) {
			insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,defvalue,orderid)").append(ls);
			insertFieldsSql.append("select ").append(subobjectid).append(",'LineId','行号','INT','LineId','$autoid',0").append(ls);
			insertFieldsSql.append("from dual").append(ls);
			insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='LineId');").append(ls);
		}else if (ismaster==1){
			insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid,issubmit)").append(ls);
			insertFieldsSql.append("select ").append(subobjectid).append(",'Canceled','已取消','").append(DataTypes.VARCHAR.name()).append("','Canceled',0,0").append(ls);
			insertFieldsSql.append("from dual").append(ls);
			insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='Canceled');").append(ls);

			insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid)").append(ls);
			insertFieldsSql.append("select ").append(subobjectid).append(",'CreateDate','创建日期','").append(DataTypes.DATETIME.name()).append("','CreateDate',0").append(ls);
			insertFieldsSql.append("from dual").append(ls);
			insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='CreateDate');").append(ls);

			insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid)").append(ls);
			insertFieldsSql.append("select ").append(subobjectid).append(",'UpdateDate','更新日期','").append(DataTypes.DATETIME.name()).append("','UpdateDate',0").append(ls);
			insertFieldsSql.append("from dual").append(ls);
			insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='UpdateDate');").append(ls);
			if ("1".equals(type)){//主数据
				insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid)").append(ls);
				insertFieldsSql.append("select ").append(subobjectid).append(",'Name','名称','").append(DataTypes.VARCHAR.name()).append("','Name',0").append(ls);
				insertFieldsSql.append("from dual").append(ls);
				insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='Name');").append(ls);
			}else if ("3".equals(type)){//单据
				insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid,issubmit)").append(ls);
				insertFieldsSql.append("select ").append(subobjectid).append(",'Status','状态','").append(DataTypes.VARCHAR.name()).append("','Status',0,0").append(ls);
				insertFieldsSql.append("from dual").append(ls);
				insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='Status');").append(ls);

				insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid)").append(ls);
				insertFieldsSql.append("select ").append(subobjectid).append(",'Remark','备注','").append(DataTypes.TEXT.name()).append("','Remark',0").append(ls);
				insertFieldsSql.append("from dual").append(ls);
				insertFieldsSql.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid).append(" and elementname='Remark');").append(ls);
			}

		}
		return insertFieldsSql.toString();
	}

	//生成或更新对象
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public Integer saveObject(JSONObject json) throws Exception{
		// Creates or updates an object with its sub-objects and their elements. type, key field
		// and key type start as "1", Code and VARCHAR and switch to "3", DocEntry and INT for
		// invoice objects. After the object row, each sub-object is created or reused and its
		// element script is executed. Any failure rolls the whole save back.
		Integer objectid=null;
		JSONObject object=json.getJSONObject("object");
		JSONArray subobjects=json.getJSONArray("subobjects");
		//主对象
		Integer prodid=object.getInteger("prodid");
		String objname=object.getString("objname");
		String objdesc=object.getString("objdesc");
		String objtype=object.getString("objtype");
		ObjTypes otype=ObjTypes.valueOf(objtype);
		String sourcetype=object.getString("sourcetype");
		Boolean issystemobj=object.getBoolean("issystemobj");
		Integer tableid=object.getInteger("tableid");
		String tablen=object.getString("tablen");
		String type="1";//1主数据，3单据
		String objkeyfld="Code";
		String objkeyflddt=DataTypes.VARCHAR.name();
		if (otype==ObjTypes.invoice){
			type="3";
			objkeyfld="DocEntry";
			objkeyflddt=DataTypes.INT.name();
		}
		//插入对象
		objectid=this.insertSapCstObj(prodid,objname,objdesc,otype,sourcetype,issystemobj);
		//子对象
		if (subobjects==null){
			subobjects=new JSONArray();
		}
		JSONObject mobj=new JSONObject();
		mobj.put("subobjname",objname);
		mobj.put("subobjdesc",objdesc);
		mobj.put("tableid",tableid);
		mobj.put("tablen",tablen);
		mobj.put("ismaster",true);
		// The master entry is appended after any supplied detail sub-objects, so it is processed
		// last. Any caller-supplied subobjects array is extended in place.
		subobjects.add(mobj);
		for (Object subobjo:subobjects){
			Integer subobjectid=null;
			JSONObject subobj=(JSONObject)JSON.toJSON(subobjo);
			String subobjname=subobj.getString("subobjname");
			String subobjdesc=subobj.getString("subobjdesc");
			Integer subtableid=subobj.getInteger("tableid");
			String subtablen=subobj.getString("tablen");
			// Every supplied sub-object must carry ismaster, because the Boolean is unboxed here.
			int ismaster=subobj.getBoolean("ismaster")?1:0;
			// The same fixed template and service ids go into the datasource of every sub-object
			// created here.
			String templateId="51";//模板编号
			String serviceId="73";//服务编号
			String excludeFlds=null;
			// Columns in these lists are not copied from the table's field definitions. Key,
			// system and built-in columns are covered by insertSapCstObjBuiltinEles or left out.
			switch (otype){
				case none:
					excludeFlds="('Code','Name')";
					break;
				case master:
					if (ismaster==1){
						excludeFlds="('Code','Name','DocEntry','Canceled','Object','LogInst','UserSign','Transfered','CreateDate','CreateTime','UpdateDate','UpdateTime','DataSource')";
					}else{
						excludeFlds="('Code','LineId','Object','LogInst')";
					}
					break;
				case invoice:
					if (ismaster==1){
						excludeFlds="('DocEntry','DocNum','Period','Instance','Series','Handwrtten','Canceled','Object','LogInst','UserSign','Transfered','Status','CreateDate','CreateTime','UpdateDate','UpdateTime','DataSource','RequestStatus','Creator','Remark')";
					}else{
						excludeFlds="('DocEntry','LineId','VisOrder','Object','LogInst')";
					}
					break;
				default:
					break;
			}
			Map<String,Object> result=this.insertSapCstSubObj(otype,prodid,objectid,ismaster,subobjname,subobjdesc,subtableid,subtablen,templateId,serviceId);
			subobjectid=Integer.valueOf(result.get("id").toString());
			StringBuilder sb=new StringBuilder();
			//生成内置字段表
			sb.append(this.insertSapCstObjBuiltinEles(type,ismaster,subobjectid,objkeyfld,objkeyflddt));
			//子对象字段表
			sb.append("insert into tb_object_element(elementname,fieldname,subobjid,elementdesc,fieldtype,builtin,orderid,defvalue,issubmit) ").append(ls);
			// Element and field names get a "U_" prefix unless they already start with it: "Price"
			// becomes "U_Price", while "U_Qty" stays. createtime and updatetime, in any case, are
			// marked issubmit 0.
			sb.append("select CONCAT(case when SUBSTRING(b.fieldname,1,2)!='U_' then 'U_' else '' end, b.fieldname) as elementname,").append(ls);
			sb.append("       CONCAT(case when SUBSTRING(b.fieldname,1,2)!='U_' then 'U_' else '' end, b.fieldname) as fieldname,").append(ls);
			sb.append("       a.id,b.fielddesc,b.fieldtype,b.builtin,b.orderid,b.defvalue,").append(ls);
			sb.append("       case when lower(b.fieldname) in('createtime','updatetime') then 0 else 1 end as issubmit").append(ls);
			sb.append("from tb_object_sub a inner join tb_table_field b on b.tableid=a.tableid").append(ls);
			sb.append("where a.id=").append(subobjectid).append(" and not b.fieldname in(").append(excludeFlds).append(")").append(ls);
			sb.append("and not exists(select 1 from tb_object_element where subobjid=a.id and fieldname=b.fieldname);").append(ls);

			// Both scripts run at once for each sub-object, inside the surrounding transaction.
			this.NativeExecuteSQL(sb.toString());
		}
		return objectid;
	}
}
