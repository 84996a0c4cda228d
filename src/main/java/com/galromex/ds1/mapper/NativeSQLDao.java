/*
 * MyBatis mapper that runs caller-supplied SQL and reads configuration rows as generic maps
 * instead of typed entities. Multi-row queries return a list of LinkedHashMap, one per row, and a
 * LinkedHashMap keeps its keys in insertion order. Single-row lookups return one map or one
 * scalar. Each @Param string is the name the mapped SQL uses for that argument, so renaming the
 * Java parameter is harmless but changing the string breaks the binding.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.NativeQryObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * The CRUD contract is typed to plain key-value maps, so callers pass and receive column values
 * instead of entity objects.
 */
public interface NativeSQLDao extends CrudDao<Map<String,Object>> {
    public List<LinkedHashMap<String,Object>> NativeSelect(String sql);
    public List<LinkedHashMap<String, Object>> NativeExecuteSQL(String sql);


    /**
     * Takes the query description from the properties of the NativeQryObject rather than from
     * named parameters.
     */
    public List<LinkedHashMap<String,Object>> findList(NativeQryObject q);

    /**
     * The map supplies the column values, and for insert and update mappings MyBatis returns the
     * affected-row count as this int.
     */
    int insertGenerateId(Map<String,Object> q) ;
    int insert(Map<String,Object> q) ;
    int update(Map<String,Object> q) ;


     /**
      * For an insert, update or delete mapping the int is the affected-row count; if the mapping
      * is a select that yields no row, the primitive return makes MyBatis throw.
      */
     int tabfield2objelement(@Param("subobjid")Integer subobjid);
     int updateWinLayOutLeaf();
     int updateMenuLeaf();


     /**
      * List-returning lookups give an empty list, not null, when no row matches.
      */
     List<Map<String,Object>> getSystemConfig();
     List<Map<String,Object>> getTenantConfig(@Param("tenantid") Integer tenantid);



     /**
      * For a single-map result MyBatis returns null on no match and throws TooManyResultsException
      * on several matches, so tenant and name must select at most one row.
      */
     LinkedHashMap<String,Object> getDatasource(@Param("tenantid") Integer tenantid,@Param("dsname") String dsname);
     List<LinkedHashMap<String,Object>> getDatasourceByTenantidAndProdId(@Param("tenantid") Integer tenantid,@Param("prodid") Integer prodid);
     List<LinkedHashMap<String,Object>> getTableDatasource(@Param("tenantid") Integer tenantid,@Param("tableid") Integer tableid);
     /**
      * Each String lookup maps one column of at most one row and returns null when nothing
      * matches.
      */
     String getWindowDatasource(@Param("windowid") Integer windowid);
     String getSubobjListenerDatasource(@Param("listenerid") Integer listenerid);
     String getSelectFieldsDatasource(@Param("elementid") Integer elementid);
     String getElementActionDatasource(@Param("tenantid") Integer tenantid,@Param("actionid") Integer actionid);
     String getElementExeSqlActionDatasource(@Param("exesqlid") Integer exesqlid);
     String getFormatSearchDatasource(@Param("elementid") Integer elementid);

     /**
      * Each iniSubscribe method takes the same subscribing tenant and product pair, so one pair
      * can be passed to every call that sets up a subscription.
      */
     int iniTenantAdminAuth(@Param("subprodid") Integer subprodid,@Param("roleid") Integer roleid);
     int iniSubscribeDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);
     int iniSubscribeObjectDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);
     int iniSubscribeWinDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);
     int iniSubscribeSelectDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);
     int iniSubscribeFormatSearchDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);
     int iniSubscribeActionDs(@Param("subtenantid") Integer subtenantid,@Param("subprodid") Integer subprodid);

     List<LinkedHashMap<String,Object>> getUserMenu(@Param("tenantid") Integer tenantid,@Param("userid") Integer userid,@Param("devicetype") Integer devicetype);
     List<LinkedHashMap<String,Object>> getUserNoAuthElements(@Param("userid") Integer userid,@Param("tenantid") Integer tenantid);
     String getUserRoles(@Param("userid") Integer userid);

     /**
      * Returns a single map, so more than one row for the user makes MyBatis throw
      * TooManyResultsException.
      */
     LinkedHashMap<String, Object>  getUserRoleNames(@Param("userid") Integer userid);

     List<LinkedHashMap<String,Object>> getRoleAuthority(@Param("roleid") Integer roleid,@Param("tenantid") Integer tenantid);

     List<LinkedHashMap<String,Object>> getSubObject(@Param("prodid") Integer prodid,@Param("objname") String objname);
     List<LinkedHashMap<String,Object>> getWinContainerSubObject(@Param("windowid") Integer windowid);
     LinkedHashMap<String,Object> getSubObjectBySubObjName(@Param("prodid") Integer prodid,@Param("objname") String objname,@Param("subobjname") String subobjname);

     List<LinkedHashMap<String,Object>> getSubObjectElement(@Param("subobjid") Integer subobjid,@Param("tableid") Integer tableid);
     LinkedHashMap<String,Object> getSubObjectElementByName(@Param("subobjid") Integer subobjid,@Param("elementname") String elementname);
     /**
      * Boolean is a wrapper, so a query that returns no row yields null rather than false, and
      * unboxing it directly would throw NullPointerException.
      */
     Boolean checkSubObjectElementExisted(@Param("subobjid") Integer subobjid,@Param("elementname") String elementname);

     LinkedHashMap<String,Object> getSelectDataSource(@Param("elementid") Integer elementid);
     LinkedHashMap<String,Object> getWinElementAction(@Param("actionid") Integer actionid);

     LinkedHashMap<String,Object> getWinElementActionService(@Param("id") Integer id);
     LinkedHashMap<String,Object> getWinElementActionWindow(@Param("actionid") Integer actionid);
     String getWinElementFormatScript(@Param("elementid") Integer elementid);

     /**
      * Returns null when the product has no window of that name.
      */
     LinkedHashMap<String,Object> getWindow(@Param("prodid") Integer prodid, @Param("windowname")String windowname);
     LinkedHashMap<String,Object> getWindowById(@Param("windowid")Integer windowid);
     /**
      * The void return means the affected-row count is not reported to the caller.
      */
     void deleteWindow(@Param("windowid")Integer windowid);
     List<LinkedHashMap<String,Object>> getWindowLayOut(@Param("windowid") Integer windowid,@Param("parentid") Integer parentid);
     LinkedHashMap<String,Object> getWindowLayOutByName(@Param("windowid") Integer windowid,@Param("containername") String containername);
     LinkedHashMap<String,Object> getWindowLayOutBySubobjid(@Param("windowid") Integer windowid,@Param("subobjid") Integer subobjid);
     LinkedHashMap<String,Object> getWindowLayOutBySubobjname(@Param("windowid") Integer windowid,@Param("objid") Integer objid,@Param("subobjname") String subobjname);
     List<LinkedHashMap<String,Object>> getMasterWindowLayOut(@Param("windowid") Integer windowid);
     List<LinkedHashMap<String,Object>> getWindowGridRelateForm(@Param("windowid") Integer windowid,@Param("subobjid") Integer subobjid);
     List<LinkedHashMap<String,Object>> getWindowSubLayOut(@Param("windowid") Integer windowid);
     List<LinkedHashMap<String,Object>> getWindowSubObject(@Param("windowid") Integer windowid);
     List<LinkedHashMap<String, Object>> getElements(@Param("containerid") Integer containerid);
     /**
      * The Java parameter is spelled elemntid but binds under the name elementid, which is the
      * name the mapping sees; the next three cascade methods do the same.
      */
     List<LinkedHashMap<String, Object>> getCascadeElements(@Param("windowid") Integer windowid,@Param("elementid") Integer elemntid);
     List<LinkedHashMap<String, Object>> getCascadeFormatSearchElements(@Param("windowid") Integer windowid,@Param("elementid") Integer elemntid);

     List<LinkedHashMap<String, Object>> getCascadeExecuteSqlElements(@Param("windowid") Integer windowid,@Param("elementid") Integer elemntid);

     List<LinkedHashMap<String, Object>> getCascadeVisibleStatusElements(@Param("windowid") Integer windowid,@Param("elementid") Integer elemntid);
     List<LinkedHashMap<String,Object>> getElementActions(@Param("containerid") Integer containerid);
     List<LinkedHashMap<String,Object>> getElementActionsByElementid(@Param("elementid") Integer elementid);
     LinkedHashMap<String,Object> getElementActionSave(@Param("actionid") Integer actionid);
     LinkedHashMap<String,Object> getElementActionAddOrUpdateObj(@Param("actionid") Integer actionid);
     List<LinkedHashMap<String,Object>> getElementActionPopWin(@Param("actionid") Integer actionid);
     String getElementActionPopWinScript(@Param("id") Integer id);
     List<LinkedHashMap<String,Object>> getElementActionExeSql(@Param("actionid") Integer actionid);
     LinkedHashMap<String,Object> getElementActionExeSqlById(@Param("id") Integer id);
     LinkedHashMap<String,Object> getElementActionExeJs(@Param("actionid") Integer actionid);
     LinkedHashMap<String,Object> getElementActionImport(@Param("actionid") Integer actionid);
     List<LinkedHashMap<String,Object>> getElementActionService(@Param("actionid") Integer actionid);
     /**
      * All three ids are bound by name, so a caller can pass null for any of them and it reaches
      * the statement as null.
      */
     List<LinkedHashMap<String,Object>> getElementActionServiceExcludes(@Param("tableid") Integer tableid,@Param("actionserviceid") Integer actionserviceid,@Param("subobjid") Integer subobjid);
     String getElementActionServiceSql(@Param("id") Integer id);
     LinkedHashMap<String,Object> getElementActionUpDownLoad(@Param("actionid") Integer actionid);
     LinkedHashMap<String,Object> getElementActionSearch(@Param("actionid") Integer actionid);

     LinkedHashMap<String, Object> getTemplateTrans(@Param("messagetransid") Integer messagetransid);
     LinkedHashMap<String, Object> getTemplateTransBySrcAndDest(@Param("tenantid") Integer tenantid, @Param("srctemplateid") Integer srctemplateid, @Param("desttemplateid") Integer desttemplateid);

     LinkedHashMap<String, Object> getObjectTransTemplate(@Param("objtransid") Integer objtransid);
     /**
      * Integer is a wrapper, so the result can be null when the query yields no row; unboxing it
      * without a check would throw.
      */
     Integer getObjectTransTemplateDetailCount(@Param("templateid") Integer templateid);
     List<LinkedHashMap<String,Object>> getObjectTransTemplateDetailSubObject(@Param("templateid") Integer templateid,@Param("destsubobjid") Integer destsubobjid);
     List<LinkedHashMap<String,Object>> getObjectTransTemplateDetail(@Param("templateid") Integer templateid,@Param("srcsubobjid") Integer srcsubobjid,@Param("destsubobjid") Integer destsubobjid);

     /**
      * Because executerow is a Boolean wrapper, null reaches the statement as null, not as false.
      */
     LinkedHashMap<String,Object> getObjectListener(@Param("subobjid") Integer subobjid,@Param("actiontype") String actiontype,@Param("listentime") String listentime,@Param("executerow") Boolean executerow);

     LinkedHashMap<String,Object> getMessageTemplate(@Param("templateid") Integer templateid);
     LinkedHashMap<String,Object> getServiceAddr(@Param("addrid") Integer addrid);
     LinkedHashMap<String,Object> getService(@Param("serviceid") Integer serviceid);

     /**
      * Matches on element, event type, bind event and listen time together; returns null when no
      * listener matches and throws when several do.
      */
     LinkedHashMap<String,Object> getElementListener( @Param("elementid") Integer elementid,@Param("eventtype") String eventtype,@Param("bindevent") String bindevent,@Param("listentime") String listentime);
     List<LinkedHashMap<String, Object>> getElementListenerByActionId(@Param("actionid") Integer actionid);
     LinkedHashMap<String, Object> getElementListenerById(@Param("id") Integer id);

}
