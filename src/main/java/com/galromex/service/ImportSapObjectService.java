/*
 * Imports object definitions given as JSON into the metadata tables by building SQL text and
 * passing it to NativeSQLService. Each import method walks a JSON array of objects. It finds or
 * inserts a parent row, then finds or inserts one sub-object row per child and adds element rows
 * for its fields. Lookups use NativeSelect; inserts that need a new key use insertGenerateId,
 * whose key is read back from the map's "id" entry; batches of element inserts use
 * NativeExecuteSQL. Element inserts are INSERT ... SELECT ... WHERE NOT EXISTS, so re-running an
 * import adds only missing elements. importSapObjects reads the tb_sap_objects_sub and
 * tb_sap_objects_element rows that importSapObjectsTemp writes.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ObjSourceTypes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class default is a read-only transaction on mysqltransactionManager. Each import method
 * overrides it with a writable one, so all statements of one call commit together or roll back
 * when an Exception escapes.
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class ImportSapObjectService extends BaseService {
	
	/**
	 * Placed between the lines of generated SQL; it only changes the layout of the statement text.
	 */
	final private String ls = System.lineSeparator();
	@Autowired
	private NativeSQLService nativeSQLService;
	
	/**
	 * 导入sap自定义对象
	 * @param templateId
	 * @param serviceId
	 * @param prodid
	 * @param objects
	 * @throws Exception
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapCustObjects(String templateId, String serviceId, Integer prodid, JSONArray objects)throws Exception {
		// For each object the key field depends on "type": "1" gives Code as VARCHAR, anything
		// else gives DocEntry as INT. Every other entry of the object is a sub-object holding
		// ismaster, objdesc, tablename and fields. Example:
		// {"master":"X","type":"1","H":{"ismaster":1,...}} yields tb_object row X and
		// tb_object_sub row H with key element Code.
		List<LinkedHashMap<String,Object>> lst = null;
		// Reused for every insertGenerateId call: its "sql" entry is replaced before each call and
		// its "id" entry is read right after.
		Map<String,Object> entity = new HashMap<String,Object>(); 
		JSONObject sjo = null;
		// Shared across iterations; each sub-object entry overwrites ismaster and sjo before they
		// are used.
		int ismaster = 0; //默认为明细
		Integer objectid = null;
		Integer subobjectid = null;
		StringBuilder sb = new StringBuilder();
		for(Object o : objects) {
			JSONObject jo = (JSONObject)o;
			String master = jo.getString("master");
			String mastername = jo.getString("mastername");
			String type = jo.getString("type");
			String objkeyfld = "DocEntry";
			String objkeyflddt = DataTypes.INT.name();
			if("1".equals(type)) {//主数据
				objkeyfld = "Code";
				objkeyflddt = DataTypes.VARCHAR.name();
			}
			//1,tb_object
			objectid = null;
			sb.delete(0,sb.length());
			sb.append("select id from tb_object where prodid=").append(prodid).append(" and objname='").append(master).append("'");
			lst = nativeSQLService.NativeSelect(sb.toString());
			// An empty result leaves objectid null, which sends control to the insert below; only
			// the first row's id is used.
			if(lst!=null && lst.size() > 0 && lst.get(0)!=null)
				objectid = Integer.valueOf(lst.get(0).get("id").toString());
			if(objectid == null) {
				sb.delete(0,sb.length());
				// New objects get objauth 'ALL', objtype 'none' and the SBOCUSTOM source type,
				// with mastername as description.
				sb.append("insert into tb_object(prodid,objname,objdesc,objauth,objtype,sourcetype)values(")
				.append(prodid).append(",'").append(master).append("','").append(mastername).append("','ALL','none','")
				.append(ObjSourceTypes.SBOCUSTOM.name()).append("')");
				entity.put("sql", sb.toString());
				nativeSQLService.insertGenerateId(entity);
				objectid = Integer.valueOf(entity.get("id").toString());
			}
			//2,tb_object_sub,tb_object_element
			for(Map.Entry<String, Object> e : jo.entrySet()) {
				String key = e.getKey();
				String datasource = "";
				String filter = "";
				String modelkey = objkeyfld;
				String subobjdesc = "";
				JSONArray fields = null;
				// Skips the three header keys; any other value is cast to JSONObject, so a
				// non-object value throws ClassCastException.
				if(!key.equals("master") && !key.equals("mastername") && !key.equals("type")) {
					sjo = (JSONObject)e.getValue();
					ismaster = sjo.getIntValue("ismaster");
					subobjdesc = sjo.getString("objdesc");
					fields = sjo.getJSONArray("fields");
					StringBuilder insertFieldsSql = new StringBuilder();
					//tb_object_sub
					sb.delete(0,sb.length());
					// The datasource is JSON text for an api query over the bracketed table name,
					// with an @where placeholder and the caller's templateId and serviceId;
					// tablename T1 gives SELECT * FROM [T1] @where.
					sb.append("{\"type\":\"api\",\"sql\":\"SELECT * FROM [").append(sjo.getString("tablename"))
					.append("] @where\",\"templateid\":").append(templateId).append(",\"serviceid\":").append(serviceId).append("}");
					datasource = sb.toString();
					// Any ismaster other than 1 counts as a detail table. Its model key becomes
					// LineId and its filter binds the header key, e.g. for DocEntry
					// [{"name":"DocEntry","type":"object","op":"eq","value":"DocEntry"}].
					if(ismaster != 1) {
						modelkey = "LineId";
						filter = new StringBuilder("[{\"name\":\"").append(objkeyfld).append("\",\"type\":\"object\",\"op\":\"eq\",\"value\":\"")
						.append(objkeyfld).append("\"}]").toString();
					}
					
					subobjectid = null;
					lst = null;
					sb.delete(0,sb.length());
					// Sub-objects are matched by parent id and entry key, so an existing one keeps
					// its stored datasource and filter and only gains missing elements.
					sb.append("select id from tb_object_sub where objid=").append(objectid).append(" and subobjname='").append(key).append("'");
					lst = nativeSQLService.NativeSelect(sb.toString());
					if(lst!=null && lst.size() > 0 && lst.get(0)!=null)
						subobjectid = Integer.valueOf(lst.get(0).get("id").toString());
					if(subobjectid == null) {
						sb.delete(0,sb.length());
						sb.append("insert into tb_object_sub(objid,subobjname,subobjdesc,datasource,filter,ismaster,modelkey)")
						.append("values(").append(objectid).append(",'")
						.append(key).append("','")
						.append(subobjdesc).append("','")
						.append(datasource).append("','")
						.append(filter).append("',")
						.append(ismaster).append(",'")
						.append(modelkey).append("')");
						entity.put("sql", sb.toString());
						nativeSQLService.insertGenerateId(entity);
						subobjectid = Integer.valueOf(entity.get("id").toString());
					}
					
					//tb_object_element
					insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid)").append(ls)
					.append("select ").append(subobjectid).append(",'").append(objkeyfld).append("','").append(objkeyfld).append("','")
					.append(objkeyflddt).append("',0")
					.append(ls).append("from dual").append(ls)
					.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
					.append(" and elementname='").append(objkeyfld).append("');").append(ls);
					
					// Exactly 0 adds a LineId element with default $autoid; exactly 1 adds
					// Canceled, CreateDate and UpdateDate; any other ismaster adds neither set.
					if(ismaster == 0) { //create lineid
						insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,defvalue,orderid)").append(ls)
						.append("select ").append(subobjectid).append(",'LineId','行号','INT','$autoid',0").append(ls)
						.append("from dual").append(ls)
						.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname='LineId');").append(ls);
					}else if(ismaster == 1) {
						insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid)").append(ls)
						.append("select ").append(subobjectid).append(",'Canceled','Canceled','").append(DataTypes.VARCHAR.name()).append("',0").append(ls)
						.append("from dual").append(ls)
						.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname='Canceled');").append(ls);
						insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid)").append(ls)
						.append("select ").append(subobjectid).append(",'CreateDate','CreateDate','").append(DataTypes.DATETIME.name()).append("',0").append(ls)
						.append("from dual").append(ls)
						.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname='CreateDate');").append(ls);
						insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid)").append(ls)
						.append("select ").append(subobjectid).append(",'UpdateDate','UpdateDate','").append(DataTypes.DATETIME.name()).append("',0").append(ls)
						.append("from dual").append(ls)
						.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname='UpdateDate');").append(ls);
						//主数据create name
						if("1".equals(type)) {
							// Only header sub-objects of type "1" objects get the Name element.
							insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid)").append(ls)
							.append("select ").append(subobjectid).append(",'Name','Name','").append(DataTypes.VARCHAR.name()).append("',0").append(ls)
							.append("from dual").append(ls)
							.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
							.append(" and elementname='Name');").append(ls);
						}
					}
					
					// A sub-object without a fields array makes this loop throw
					// NullPointerException.
					for(Object eo : fields) {
						JSONObject fo = (JSONObject)eo;
						Integer FieldID = fo.getInteger("FieldID");
						String AliasID = fo.getString("AliasID");
						String Descr = fo.getString("Descr");
						String TypeID = fo.getString("TypeID");
						String RTable = fo.getString("RTable");
						String dt = DataTypes.VARCHAR.name();//default
						String submitformat = null;
						// A non-blank RTable is replaced by a quoted JSON literal selecting Code
						// and Name from [@RTable] with fixed templateid and serviceid, e.g. T
						// becomes '{..."select Code,Name from [@T]"...}'. A null RTable is
						// appended as the text null, which SQL reads as NULL.
						if(StringUtils.isNotBlank(RTable)) {
							//构造数据源 '{"type":"api",
							//"sql":"select Code,Name from [@BW_HOST_INFO]","fields":"Code,Name","templateid":51,"serviceid":41,"valuefld":"Code","displayfld":"Name"}'
							sb.delete(0,sb.length());
							sb.append("'{\"type\":\"api\",\"sql\":\"select Code,Name from [@").append(RTable).append("]\",")
							  .append("\"fields\":\"Code,Name\",\"templateid\":51,\"serviceid\":41,")
							  .append("\"valuefld\":\"Code\",\"displayfld\":\"Name\"}'");
							RTable = sb.toString();
							
						}
						// Switching on a null TypeID throws NullPointerException; codes other than
						// A, B, N, D and M keep the VARCHAR default.
						switch(TypeID) {
						case "A":
							//字符
							dt = DataTypes.VARCHAR.name();
							break;
						case "B":
							//金额
							dt = "NUMERIC";
							break;
						case "N":
							//数字
							dt = DataTypes.INT.name();
							break;
						case "D":
							//日期
							dt = DataTypes.DATETIME.name();
							// Only dates get a submitformat, already quoted; for other types the
							// null is appended as SQL NULL.
							submitformat = "'Y-m-d H:i:s'";
							break;
						case "M":
							//文本
							dt = "TEXT";
							break;
						}
						// Custom fields are stored with a U_ prefix and FieldID as orderid:
						// AliasID Ref with FieldID 3 becomes U_Ref at order 3. The NOT EXISTS
						// guard keeps a re-import from duplicating it.
						insertFieldsSql.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,orderid,submitformat,rtable)").append(ls)
						.append("select ").append(subobjectid).append(",'U_").append(AliasID).append("','")
						.append(Descr).append("','").append(dt).append("',")
						.append(FieldID).append(",").append(submitformat).append(",").append(RTable).append(ls)
						.append("from dual").append(ls)
						.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname='U_").append(AliasID).append("');").append(ls);
					}
					// All element inserts for one sub-object, separated by semicolons, go out in
					// one call after the sub-object row exists.
					nativeSQLService.NativeExecuteSQL(insertFieldsSql.toString());
				}
			}
		}
	}
	
	/**
	 * 导入sap接口返回的对象信息，并生成到临时对象列表中
	 * @param objects json数组
	 * @throws Exception
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapObjectsTemp(JSONArray objects)throws Exception {
		// The parent must already exist in tb_sap_objects; this method only adds sub-objects and
		// elements. An unknown objname throws, so the transaction rolls back what the call has
		// written.
		Map<String,Object> entity = new HashMap<String,Object>();
		for(Object o : objects) {
			JSONObject jo = (JSONObject)o;
			String objname = jo.getString("objname");
			String master = jo.getString("master");
			String keyColName = jo.getString("keyColName");
			// data maps each sub-object name to its fields: a JSON array of {name,type} items for
			// a detail table, or one such object for the header named by master.
			JSONObject subobjs = jo.getJSONObject("data");
			int ismaster = 0; //默认为明细
			Integer objectid = null;
			Integer subobjectid = null;
			StringBuilder sb = new StringBuilder();
			List<LinkedHashMap<String,Object>> lst = null;
			//1,tb_sap_objects
			sb.append("select objId as id from tb_sap_objects where objName='").append(objname).append("'");
			lst = nativeSQLService.NativeSelect(sb.toString());
			if(lst!=null && lst.size() > 0 && lst.get(0)!=null)
				objectid = Integer.valueOf(lst.get(0).get("id").toString());
			if(objectid == null) {
				throw new Exception(new StringBuilder("对象").append(objname).append("不存在！").toString());
			}
			//2,tb_sap_objects_sub,tb_sap_objects_element
			for(Map.Entry<String, Object> e : subobjs.entrySet()) {
				String key = e.getKey();
				String subobjdesc = key;
				String modelkey = null;
				// Reset per entry, so only the entry whose key equals master is marked as header.
				ismaster = 0;
				// A plain string or number in data fails this cast with ClassCastException.
				JSON sjo = (JSON)e.getValue(); //子表主表是json对象，明细表是json数组
				if(key.equals(master)) { 
					ismaster = 1; 
					//主表，keyColName为单个列名时作为modelkey
					if(StringUtils.isNotBlank(keyColName)&& !keyColName.contains(",")) {
						// A single column name becomes a quoted model key, e.g. DocEntry gives
						// 'DocEntry'. A comma-separated list or a blank value leaves modelkey
						// null, appended as SQL NULL.
						modelkey = new StringBuilder("'").append(keyColName).append("'").toString();
					}
				}
				subobjectid = null;
				lst = null;
				sb.delete(0,sb.length());
				sb.append("select id from tb_sap_objects_sub where objid=").append(objectid).append(" and subobjname='").append(key).append("'");
				lst = nativeSQLService.NativeSelect(sb.toString());
				if(lst!=null && lst.size() > 0 && lst.get(0)!=null)
					subobjectid = Integer.valueOf(lst.get(0).get("id").toString());
				if(subobjectid == null) {
					sb.delete(0,sb.length());
					// subobjdesc is the entry key itself; the row is inserted only when the parent
					// has no sub-object of this name.
					sb.append("insert into tb_sap_objects_sub(objid,subobjname,subobjdesc,ismaster,modelkey)")
					.append("values(").append(objectid).append(",'")
					.append(key).append("','")
					.append(subobjdesc).append("',")
					.append(ismaster).append(",")
					.append(modelkey).append(")");
					entity.put("sql", sb.toString());
					nativeSQLService.insertGenerateId(entity);
					subobjectid = Integer.valueOf(entity.get("id").toString());
				}
				//tb_sap_objects_element
				JSONArray eles = null;
				// A header's single object is wrapped in a one-item array so both cases share the
				// element loop.
				if(sjo instanceof JSONArray) {//明细
					eles = (JSONArray)sjo;
				}else {//主表
					eles = new JSONArray();
					eles.add(sjo);
				}
				sb.delete(0,sb.length());
				// orderid counts from 1 in field order, so the third field gets 3.
				int orderid = 0;
				for(Object eo : eles) {
					orderid++;
					JSONObject fo = (JSONObject)eo;
					String dt = DataTypes.VARCHAR.name();//default
					String submitformat = null;
					String ename = fo.getString("name");
					String etype = fo.getString("type");
					// A null etype throws NullPointerException; string, double and long map to
					// VARCHAR, NUMERIC and INT, and any other type keeps VARCHAR.
					switch(etype) {
					case "string":
						//字符
						dt = DataTypes.VARCHAR.name();
						break;
					case "double":
						//数字
						dt = "NUMERIC";
						break;
					case "long":
						//数字
						dt = DataTypes.INT.name();
						break;
					}
					// The field name fills both elementname and elementdesc, and submitformat is
					// always appended as NULL here.
					sb.append("insert into tb_sap_objects_element(subobjid,elementname,elementdesc,fieldtype,orderid,submitformat)").append(ls)
					.append("select ").append(subobjectid).append(",'").append(ename).append("','").append(ename).append("','")
					.append(dt).append("',").append(orderid)
					.append(",").append(submitformat).append(ls)
					.append("from dual").append(ls)
					.append("where not exists(select 1 from tb_sap_objects_element where subobjid=").append(subobjectid)
					.append(" and elementname='").append(ename).append("');").append(ls);
				}
				nativeSQLService.NativeExecuteSQL(sb.toString());
			}
		}
	}
	
	/**
	 * 导入sap对象到对象表中
	 * @param objects json数组
	 * @throws Exception
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapObjects(Integer prodid,JSONArray objects)throws Exception {
		Map<String,Object> entity = new HashMap<String,Object>();
		// Fixed values used only in datasources built below, whereas importSapCustObjects takes
		// them from its caller.
		String templateId = "51";
		String serviceId = "73";
		for(Object o : objects) {
			JSONObject jo = (JSONObject)o;
			// objId picks the tb_sap_objects row to copy from; objName is what tb_object is
			// matched on for this product.
			Integer objId = jo.getInteger("objId");
			String objName = jo.getString("objName");
			Integer objectid = null;
			Integer subobjectid = null;
			String tablen = null;
			String datasource = null;
			String filter = null;
			boolean ismaster = false; //默认为明细
			boolean isnewsubobj = false;
			StringBuilder sb = new StringBuilder();
			List<LinkedHashMap<String,Object>> lst1 = null;
			List<LinkedHashMap<String,Object>> lst2 = null;
			//1,tb_object
			sb.append("select id from tb_object where prodid=").append(prodid).append(" and objname='").append(objName).append("'");
			lst1 = nativeSQLService.NativeSelect(sb.toString());
			if(lst1!=null && lst1.size() > 0 && lst1.get(0)!=null)
				objectid = Integer.valueOf(lst1.get(0).get("id").toString());
			if(objectid == null) {
				sb.delete(0,sb.length());
				// A missing object is created by copying objName, helpMsg, authList and objtype
				// from the tb_sap_objects row, with source type SBOBUILTIN.
				sb.append("insert into tb_object(prodid,objname,objdesc,objauth,objtype,sourcetype)").append(ls)
				  .append("select ").append(prodid).append(",objName,helpMsg,authList,objtype,'").append(ObjSourceTypes.SBOBUILTIN.name()).append("'").append(ls)
				  .append("from tb_sap_objects").append(ls)
				  .append("where objId=").append(objId);
				entity.put("sql", sb.toString());
				nativeSQLService.insertGenerateId(entity);
				objectid = Integer.valueOf(entity.get("id").toString());
			}
			//2,tb_object_sub,tb_object_element
			sb.delete(0,sb.length());
			// Each template sub-object of this object is copied into tb_object_sub under the
			// matched or new object.
			sb.append("select * from tb_sap_objects_sub where objid=").append(objId);
			lst1 = null;
			lst1 = nativeSQLService.NativeSelect(sb.toString());
			for(LinkedHashMap<String,Object> mp : lst1) {
				subobjectid = null;
				tablen = mp.get("tablen")==null ? null : mp.get("tablen").toString();
				datasource = mp.get("datasource")==null ? null : mp.get("datasource").toString();
				filter = mp.get("filter")==null ? null : mp.get("filter").toString();
				// Boolean.valueOf yields true only for the text "true" in any case; other text
				// such as "1" gives false.
				ismaster =Boolean.valueOf(mp.get("ismaster").toString());
				isnewsubobj = false;
				lst2 = null;
				sb.delete(0,sb.length());
				sb.append("select id,tablen,datasource,filter,ismaster from tb_object_sub where objid=").append(objectid).append(" and subobjname='").append(mp.get("subobjname").toString()).append("'");
				lst2 = nativeSQLService.NativeSelect(sb.toString());
				// If the product's object already has this sub-object, that row's tablen,
				// datasource, filter and ismaster replace the template values for the steps below.
				if(lst2!=null && lst2.size() > 0 && lst2.get(0)!=null) {
					//已经存在则使用已有的子对象信息
					subobjectid = Integer.valueOf(lst2.get(0).get("id").toString());
					tablen = lst2.get(0).get("tablen")==null ? null : lst2.get(0).get("tablen").toString();
					datasource = lst2.get(0).get("datasource")==null ? null : lst2.get(0).get("datasource").toString();
					filter = lst2.get(0).get("filter")==null ? null : lst2.get(0).get("filter").toString();
					ismaster = Boolean.valueOf(lst2.get(0).get("ismaster").toString());
				}
				if(subobjectid == null) {
					isnewsubobj = true;
					sb.delete(0,sb.length());
					// A new sub-object copies subobjname, subobjdesc, ismaster, modelkey, filter
					// and datasource from the template row; tablen keeps the template value read
					// above.
					sb.append("insert into tb_object_sub(objid,subobjname,subobjdesc,ismaster,modelkey,filter,datasource)").append(ls)
					  .append("select ").append(objectid).append(",subobjname,subobjdesc,ismaster,modelkey,filter,datasource").append(ls)
					  .append("from tb_sap_objects_sub").append(ls)
					  .append("where id=").append(mp.get("id").toString());
					entity.put("sql", sb.toString());
					nativeSQLService.insertGenerateId(entity);
					subobjectid = Integer.valueOf(entity.get("id").toString());
				}
				//tb_object_element
				sb.delete(0,sb.length());
				// Copies only template elements whose elementname is not yet present under this
				// sub-object, so existing elements stay as they are.
				sb.append("insert into tb_object_element(subobjid,elementname,elementdesc,fieldname,fieldtype,defvalue,tabalias,orderid,submitformat,xlsheadtitle)").append(ls)
				  .append("select ").append(subobjectid).append(",a.elementname,a.elementdesc,a.fieldname,a.fieldtype,a.defvalue,a.tabalias,a.orderid,a.submitformat,a.xlsheadtitle").append(ls)
				  .append("from tb_sap_objects_element a").append(ls)
				  .append("where a.subobjid=").append(mp.get("id").toString())
				  .append(" and not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
				  .append(" and elementname=a.elementname)");
				nativeSQLService.NativeExecuteSQL(sb.toString());
				//update
				//datasource=='{"type":"api","sql":"SELECT BatNum,Quantity,RackCode,SysNumber FROM OIBT @where","templateid":51,"serviceid":73}'
				if(StringUtils.isBlank(datasource)) {
					sb.delete(0,sb.length());
					sb.append("select elementname,fieldname from tb_sap_objects_element where subobjid=").append(mp.get("id").toString())
					  .append(" and IFNULL(fieldname,'')<>''");
					lst2 = null;
					lst2 = nativeSQLService.NativeSelect(sb.toString());
					if(lst2!=null && lst2.size() > 0) {
						StringBuilder selectColumns = new StringBuilder();
						for(LinkedHashMap<String,Object> ele : lst2) {
							if(selectColumns.length() > 0)
								selectColumns.append(",");
							selectColumns.append(ele.get("fieldname").toString()).append(" as ").append(ele.get("elementname").toString());
						}
						// The JSON text is wrapped in single quotes because it is spliced into the
						// update as a SQL string literal.
						selectColumns.insert(0, "'{\"type\":\"api\",\"sql\":\"SELECT ");
						selectColumns.append(" FROM ").append(tablen).append(" @where\",\"templateid\":").append(templateId).append(",\"serviceid\":").append(serviceId).append("}'");
						sb.delete(0,sb.length());
						sb.append("update tb_object_sub set datasource=").append(selectColumns.toString()).append(" where id=").append(subobjectid);
						nativeSQLService.NativeExecuteSQL(sb.toString());
					}
				}
				
				// For an existing detail sub-object with a non-blank filter, writes back the
				// filter read from that row; new sub-objects and headers are skipped.
				if(ismaster==false && isnewsubobj==false && StringUtils.isNotBlank(filter)){
					sb.delete(0,sb.length());
					sb.append("update tb_object_sub set filter='").append(filter).append("' where id=").append(subobjectid);
					nativeSQLService.NativeExecuteSQL(sb.toString());
				}
			}
		}
	}
	
}
