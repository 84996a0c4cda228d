/*
 * Imports object definitions into metadata tables by building multi-statement SQL scripts as text
 * and running them through NativeSQLService. importSapObjectsTemp records each object's subobjects
 * and elements in the tb_sap_objects_sub and tb_sap_objects_element staging tables, and
 * importSapObjects copies those staged rows into tb_object, tb_object_sub, tb_object_element and
 * tb_table_field for one product. importSapCustObjects instead builds objects straight from the
 * JSON it receives. The class-level transaction is read-only; each import method overrides it to
 * be writable and to roll back on any Exception.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ObjSourceTypes;
import com.galromex.enums.ObjTypes;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(value = "mysqltransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class ImportSapObjectService extends BaseService {
	/**
	 * Separates statements inside a script; each statement also ends with a semicolon, so a whole
	 * builder can run in one NativeExecuteSQL call.
	 */
	private final String ls = System.lineSeparator();

	/**
	 * Prepares text for a single-quoted SQL literal by doubling backslashes and single quotes,
	 * e.g. O'Brien becomes O''Brien. A null comes back null, and StringBuilder then appends the
	 * four letters null.
	 */
	private static String esc(String v) {
		return v == null ? null : v.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Leaves null, true or false in any case, and anything BigDecimal parses after trimming as
	 * bare SQL; anything else becomes an escaped quoted string. E.g. 254 stays 254, tYES becomes
	 * 'tYES', and null is appended as the SQL keyword null. For numbers the untrimmed input is
	 * returned.
	 */
	private static String numLiteral(String v) {
		if (v == null || "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v))
			return v;
		try {
			new BigDecimal(v.trim());
			return v;
		} catch (NumberFormatException e) {
			return "'" + esc(v) + "'";
		}
	}
	@Autowired
	private NativeSQLService nativeSQLService;

	/**
	 * Each array element carries master, mastername and type, and every other key names a
	 * subobject holding ismaster, objdesc, tablename and a fields array. Type 1 makes a master
	 * object keyed on a VARCHAR Code column; any other type makes an invoice object keyed on an
	 * INT DocEntry column.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapCustObjects(String templateId, String serviceId, Integer prodid, JSONArray objects)
			throws Exception {
		JSONObject jo, sjo, fo;
		String master, mastername, type;
		int ismaster = 0;
		Integer objectid = null, subobjectid = null;
		ObjTypes objtype = null;
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			jo = (JSONObject) JSON.toJSON(o);
			master = jo.getString("master");
			mastername = jo.getString("mastername");
			type = jo.getString("type");
			objtype = ObjTypes.invoice;
			String objkeyfld = "DocEntry";
			String objkeyflddt = DataTypes.INT.name();
			if ("1".equals(type)) {
				objtype = ObjTypes.master;
				objkeyfld = "Code";
				objkeyflddt = DataTypes.VARCHAR.name();
			}
			// The object row is created first because its id parents every subobject inserted
			// below.
			objectid = nativeSQLService.insertSapCstObj(prodid, master, mastername, objtype,
					ObjSourceTypes.SBOCUSTOM.name(), false);
			for (Map.Entry<String, Object> e : jo.entrySet()) {
				String key = e.getKey();
				String subobjdesc = "";
				JSONArray fields = null;
				// These header keys describe the object itself, so skipping them leaves only
				// subobject entries.
				if (key.equals("master") || key.equals("mastername") || key.equals("type"))
					continue;
				sjo = (JSONObject) JSON.toJSON(e.getValue());
				ismaster = sjo.getIntValue("ismaster");
				subobjdesc = sjo.getString("objdesc");
				fields = sjo.getJSONArray("fields");
				StringBuilder insertFieldsSql = new StringBuilder();
				// The returned map must hold the new subobject id and its table id; both feed the
				// SQL built below.
				Map<String, Object> result = nativeSQLService.insertSapCstSubObj(objtype, prodid, objectid, ismaster, key,
						subobjdesc, null, sjo.getString("tablename"), templateId, serviceId);
				subobjectid = Integer.valueOf(result.get("id").toString());
				Integer tabid = Integer.valueOf(result.get("tableid").toString());
				// The built-in element statements open the script, so the field copy at its end
				// also picks them up.
				insertFieldsSql.append(nativeSQLService.insertSapCstObjBuiltinEles(type, ismaster, subobjectid,
						objkeyfld, objkeyflddt));
				for (Object eo : fields) {
					fo = (JSONObject) JSON.toJSON(eo);
					Integer FieldID = fo.getInteger("FieldID");
					String AliasID = fo.getString("AliasID");
					String Descr = fo.getString("Descr");
					String TypeID = fo.getString("TypeID");
					String RTable = fo.getString("RTable");
					String dt = "VARCHAR";
					String submitformat = null;
					// A linked table becomes a quoted JSON lookup definition selecting Code and
					// Name from [@RTable]; e.g. COLORS yields select Code,Name from [@COLORS]. sb
					// is shared across fields and cleared first. A null RTable is later appended
					// as the SQL keyword null.
					if (StringUtils.isNotBlank(RTable)) {
						sb.delete(0, sb.length());
						sb.append("'{\"type\":\"api\",\"sql\":\"select Code,Name from [@").append(esc(RTable))
								.append("]\",\"fields\":\"Code,Name\",\"templateid\":").append(51).append(",\"serviceid\":")
								.append(41).append(",\"valuefld\":\"Code\",\"displayfld\":\"Name\"}'");
						RTable = sb.toString();
					}
					// TypeID must not be null, since a switch on a null String throws
					// NullPointerException. Unlisted codes keep VARCHAR, and only dates get a
					// submit format.
					switch (TypeID) {
					case "D":
						dt = "DATETIME";
						submitformat = "'Y-m-d H:i:s'";
						break;
					case "A":
						dt = "VARCHAR";
						break;
					case "B":
						dt = "NUMERIC";
						break;
					case "N":
						dt = "INT";
						break;
					case "M":
						dt = "TEXT";
						break;
					default:
					}
					// Element name and field name are both U_ plus AliasID, and FieldID becomes
					// orderid; e.g. AliasID Color, FieldID 3, TypeID A gives U_Color as VARCHAR at
					// order 3. The not-exists guard skips an element name already on this
					// subobject.
					insertFieldsSql.append(
							"insert into tb_object_element(subobjid,elementname,elementdesc,fieldtype,fieldname,orderid,submitformat,rtable)")
							.append(ls).append("select ").append(subobjectid).append(",'U_").append(esc(AliasID)).append("','")
							.append(esc(Descr)).append("','").append(dt).append("','").append("U_").append(esc(AliasID)).append("',")
							.append(FieldID).append(",").append(submitformat).append(",").append(RTable).append(ls)
							.append("from dual").append(ls)
							.append("where not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
							.append(" and elementname='U_").append(esc(AliasID)).append("');").append(ls);
				}
				// Must come after all element statements in the same script because it reads them
				// back, copying every element of the subobject into the table's fields unless that
				// field name already exists.
				insertFieldsSql.append("insert into tb_table_field(tableid,orderid,fieldname,fielddesc,fieldtype)")
						.append(ls).append("select ").append(tabid)
						.append(",orderid,elementname,elementdesc,fieldtype").append(ls)
						.append("from tb_object_element a").append(ls).append("where subobjid=").append(subobjectid)
						.append(" and not exists(select 1 from tb_table_field where tableid=").append(tabid)
						.append(" and fieldname=a.elementname);").append(ls);
				// One call per subobject runs its whole script.
				nativeSQLService.NativeExecuteSQL(insertFieldsSql.toString());
			}
		}
	}

	/**
	 * Each array element names an existing tb_sap_objects row in objname, gives the master
	 * subobject name and keyColName, maps subobject names to element definitions under data, and
	 * may add field metadata under subtabs.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapObjectsTemp(JSONArray objects) throws Exception {
		Map<String, Object> entity = new HashMap<>();
		for (Object o : objects) {
			JSONObject jo = (JSONObject) JSON.toJSON(o);
			String objname = jo.getString("objname");
			String master = jo.getString("master");
			String keyColName = jo.getString("keyColName");
			JSONObject subobjs = jo.getJSONObject("data");
			JSONArray subtabs = jo.getJSONArray("subtabs");
			int ismaster = 0;
			Integer objectid = null;
			Integer subobjectid = null;
			StringBuilder sb = new StringBuilder();
			List<Map<String, Object>> lst = null;
			sb.append("select objId as id from tb_sap_objects where objName='").append(esc(objname)).append("'");
			lst = nativeSQLService.NativeSelect(sb.toString());
			if (lst != null && lst.size() > 0 && lst.get(0) != null) {
				objectid = Integer.valueOf(lst.get(0).get("id").toString());
			}
			// An unregistered object stops the import, and the transaction rolls back earlier
			// work.
			if (objectid == null) {
				throw new Exception(new StringBuilder("对象").append(objname).append("不存在！").toString());
			}
			for (Map.Entry<String, Object> e : subobjs.entrySet()) {
				String subobjname = e.getKey();
				String subobjdesc = subobjname;
				String modelkey = null;
				ismaster = 0;
				JSON sjo = (JSON) e.getValue();
				// Only the master subobject can get a model key, and only when keyColName names
				// one column; e.g. DocEntry becomes 'DocEntry', while DocEntry,LineNum leaves
				// modelkey null, written as SQL null.
				if (subobjname.equals(master)) {
					ismaster = 1;
					if (StringUtils.isNotBlank(keyColName) && !keyColName.contains(",")) {
						modelkey = new StringBuilder("'").append(esc(keyColName)).append("'").toString();
					}
				}
				subobjectid = null;
				lst = null;
				sb.delete(0, sb.length());
				sb.append("select id from tb_sap_objects_sub where objid=").append(objectid)
						.append(" and subobjname='").append(esc(subobjname)).append("'");
				lst = nativeSQLService.NativeSelect(sb.toString());
				if (lst != null && lst.size() > 0 && lst.get(0) != null) {
					subobjectid = Integer.valueOf(lst.get(0).get("id").toString());
				}
				// An existing subobject is reused; otherwise insertGenerateId runs the insert and
				// leaves the new id in entity, whose sql entry is overwritten on each use.
				if (subobjectid == null) {
					sb.delete(0, sb.length());
					sb.append("insert into tb_sap_objects_sub(objid,subobjname,subobjdesc,ismaster,modelkey)")
							.append("values(").append(objectid).append(",'").append(esc(subobjname)).append("','")
							.append(esc(subobjdesc)).append("',").append(ismaster).append(",").append(modelkey)
							.append(")");
					entity.put("sql", sb.toString());
					nativeSQLService.insertGenerateId(entity);
					subobjectid = Integer.valueOf(entity.get("id").toString());
				}
				JSONArray eles = null;
				// A subobject's data may be one element object or an array of them, so both are
				// handled as an array.
				if (sjo instanceof JSONArray) {
					eles = (JSONArray) sjo;
				} else {
					eles = new JSONArray();
					eles.add(sjo);
				}
				sb.delete(0, sb.length());
				// orderid restarts for each subobject and counts only elements actually written.
				int orderid = 0;
				for (Object eo : eles) {
					JSONObject fo = (JSONObject) JSON.toJSON(eo);
					String dt = "VARCHAR";
					String submitformat = null;
					String ename = fo.getString("name");
					String etype = fo.getString("type");
					// A missing type stops the import with an error naming the object, subobject
					// and element.
					if (StringUtils.isBlank(etype)) {
						throw new Exception(new StringBuilder("对象[").append(objname).append("]子对象[").append(subobjname)
								.append("]元素[").append(ename).append("]未指定数据类型！").toString());
					}
					// long, string and double map to INT, VARCHAR and NUMERIC, and other types
					// stay VARCHAR. The continue under ERROR skips the element in the enclosing
					// for loop before orderid grows, so types long, ERROR, string get orders 1 and
					// 2.
					switch (etype) {
					case "long":
						dt = "INT";
						break;
					case "string":
						dt = "VARCHAR";
						break;
					case "double":
						dt = "NUMERIC";
						break;
					case "ERROR":
						continue;
					}
					orderid++;
					sb.append(
							"insert into tb_sap_objects_element(subobjid,elementname,elementdesc,fieldtype,orderid,submitformat)")
							.append(ls).append("select ").append(subobjectid).append(",'").append(esc(ename)).append("','")
							.append(esc(ename)).append("','").append(dt).append("',").append(orderid).append(",")
							.append(submitformat).append(ls).append("from dual").append(ls)
							.append("where not exists(select 1 from tb_sap_objects_element where subobjid=")
							.append(subobjectid).append(" and elementname='").append(esc(ename)).append("');")
							.append(ls);
				}
				if (subtabs != null && subtabs.size() > 0) {
					for (Object so : subtabs) {
						JSONObject subo = (JSONObject) JSON.toJSON(so);
						if (subo.getString("subobjname").equals(subobjname)) {
							JSONArray fields = subo.getJSONArray("fields");
							for (Object fo : fields) {
								JSONObject fldo = (JSONObject) JSON.toJSON(fo);
								// Matching subtabs entries update elements by field name;
								// numLiteral lets numeric and boolean values go in bare and quotes
								// the rest.
								sb.append("update tb_sap_objects_element set elementdesc='")
										.append(esc(fldo.getString("FieldDesc"))).append("',").append("IsValidValues=")
										.append(numLiteral(fldo.getString("IsValidValues"))).append(",").append("IsNullable=")
										.append(numLiteral(fldo.getString("IsNullable"))).append(",").append("FieldLength=")
										.append(numLiteral(fldo.getString("FieldLength"))).append(",").append("LinkedTo='")
										.append(esc(fldo.getString("LinkedTo"))).append("' ").append("where subobjid=")
										.append(subobjectid).append(" and fieldname='")
										.append(esc(fldo.getString("FieldName"))).append("';").append(ls);
							}
						}
					}
				}
				// The inserts and updates for one subobject run together as one script.
				nativeSQLService.NativeExecuteSQL(sb.toString());
			}
		}
	}

	/**
	 * Reads staged objects by objId and creates or reuses the product object named by objName;
	 * templateId and serviceId are written into the generated JSON data sources.
	 */
	@Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
	public void importSapObjects(Integer prodid,  JSONArray objects) throws Exception {
		Map<String, Object> entity = new HashMap<>();
		String templateId="51";
		String serviceId="73";
		for (Object o : objects) {
			JSONObject jo = (JSONObject) JSON.toJSON(o);
			Integer objId = jo.getInteger("objId");
			String objName = jo.getString("objName");
			ObjTypes objtype = null;
			String objdesc = null;
			String objauth = null;
			Integer objectid = null;
			String mastermodelkey = null;
			StringBuilder sb = new StringBuilder();
			List<Map<String, Object>> lst1 = null;
			List<Map<String, Object>> lst2 = null;
			sb.append("select id,objtype from tb_object where prodid=").append(prodid).append(" and objname='")
					.append(esc(objName)).append("'");
			lst1 = nativeSQLService.NativeSelect(sb.toString());
			if (lst1 != null && lst1.size() > 0 && lst1.get(0) != null) {
				objectid = Integer.valueOf(lst1.get(0).get("id").toString());
				objtype = ObjTypes.valueOf(lst1.get(0).get("objtype").toString());
			}
			// For a new object, type, description and authorization come from the staged row,
			// defaulting to an empty description and ALL; that row must exist, since objtype would
			// otherwise be null when its name is taken.
			if (objectid == null) {
				sb.delete(0, sb.length());
				sb.append("select helpMsg,authList,objtype from tb_sap_objects where objId=")
						.append(objId);
				lst1 = nativeSQLService.NativeSelect(sb.toString());
				if (lst1 != null && lst1.size() > 0 && lst1.get(0) != null) {
					Map<String, Object> mp = lst1.get(0);
					objtype = ObjTypes.valueOf(mp.get("objtype").toString());
					objdesc = mp.get("helpMsg") == null ? "" : mp.get("helpMsg").toString();
					objauth = mp.get("authList") == null ? "ALL" : mp.get("authList").toString();
				}
				sb.delete(0, sb.length());
				sb.append("insert into tb_object(prodid,objname,objdesc,objauth,objtype,sourcetype)")
						.append("values(").append(prodid).append(",'").append(esc(objName)).append("','").append(esc(objdesc))
						.append("','").append(esc(objauth)).append("','").append(objtype.name()).append("','")
						.append(ObjSourceTypes.SBOBUILTIN.name()).append("');").append(ls);
				entity.put("sql", sb.toString());
				nativeSQLService.insertGenerateId(entity);
				objectid = Integer.valueOf(entity.get("id").toString());

			}
			sb.delete(0, sb.length());
			// Ordering by ismaster descending handles the master subobject first, so
			// mastermodelkey is set before the detail subobjects that build their filter from it.
			sb.append("select * from tb_sap_objects_sub where objid=").append(objId)
					.append(" order by ismaster desc");
			lst1 = null;
			lst1 = nativeSQLService.NativeSelect(sb.toString());
			for (Map<String, Object> mp : lst1) {
				Integer subobjectid = null;
				subobjectid = null;
				lst2 = null;
				String subobjname = mp.get("subobjname").toString();
				String subobjdesc = mp.get("subobjdesc") == null ? subobjname : mp.get("subobjdesc").toString();
				String tablen = mp.get("tablen") == null ? "" : mp.get("tablen").toString();
				// A staged subobject without a model key defaults to id.
				String modelkey = mp.get("modelkey") == null ? "id" : mp.get("modelkey").toString();
				String datasource = mp.get("datasource") == null ? "" : mp.get("datasource").toString();
				String filter = mp.get("filter") == null ? "" : mp.get("filter").toString();
				// Boolean.valueOf is true only for the text true in any case, so the column's
				// string form decides.
				boolean ismaster = Boolean.valueOf(mp.get("ismaster").toString());
				if (ismaster) {
					mastermodelkey = modelkey;// 与子对象关联
				}
				// This table id serves both a new tb_object_sub row and the field copy below.
				Integer tableid = nativeSQLService.insertTable(objtype, prodid, ismaster ? 1 : 0, tablen, subobjdesc);
				sb.delete(0, sb.length());
				sb.append("select id,tablen,datasource,filter,ismaster ").append("from tb_object_sub ")
						.append("where objid=").append(objectid).append(" and subobjname='").append(esc(subobjname))
						.append("'");
				lst2 = nativeSQLService.NativeSelect(sb.toString());
				// For an existing product subobject, its stored tablen, datasource, filter and
				// ismaster replace the staged values, so the datasource and filter steps below
				// leave configured values alone.
				if (lst2 != null && lst2.size() > 0 && lst2.get(0) != null) {
					Map<String, Object> smp = lst2.get(0);
					subobjectid = Integer.valueOf(smp.get("id").toString());
					tablen = smp.get("tablen") == null ? "" : smp.get("tablen").toString();
					datasource = smp.get("datasource") == null ? "" : smp.get("datasource").toString();
					filter = smp.get("filter") == null ? "" : smp.get("filter").toString();
					ismaster = Boolean.valueOf(smp.get("ismaster").toString());
				}
				if (subobjectid == null) {
					sb.delete(0, sb.length());
					sb.append(
							"insert into tb_object_sub(objid,subobjname,subobjdesc,ismaster,modelkey,filter,datasource,tableid,tablen)")
							.append(ls).append("values(").append(objectid).append(",'").append(esc(subobjname))
							.append("','").append(esc(subobjdesc)).append("',").append(ismaster).append(",'")
							.append(esc(modelkey)).append("','").append(esc(filter)).append("','").append(esc(datasource))
							.append("',").append(tableid).append(",'").append(esc(tablen)).append("');").append(ls);
					entity.put("sql", sb.toString());
					nativeSQLService.insertGenerateId(entity);
					subobjectid = Integer.valueOf(entity.get("id").toString());
				}
				sb.delete(0, sb.length());
				// Copies staged elements not yet present by name; an element with IsValidValues=1
				// gets an rtable lookup, e.g. table T1 and field F1 give
				// {"type":"api","IsValidValues":true,"serviceid":73,"fields":"Value,Description","displayfld":"Description","valuefld":"Value","tablename":"T1","fieldname":"F1"},
				// and others get null.
				sb.append(
						"insert into tb_object_element(subobjid,elementname,elementdesc,fieldname,fieldtype,defvalue,tabalias,orderid,submitformat,xlsheadtitle,rtable)")
						.append(ls).append("select ").append(subobjectid)
						.append(",a.elementname,a.elementdesc,a.fieldname,a.fieldtype,a.defvalue,a.tabalias,a.orderid,a.submitformat,a.xlsheadtitle,")
						.append(ls).append("case when IsValidValues=1 then").append(ls)
						.append("CONCAT('{\"type\":\"api\",\"IsValidValues\":true,\"serviceid\":").append(serviceId).append(",")// 73
						.append("\"fields\":\"Value,Description\",\"displayfld\":\"Description\",")
						.append("\"valuefld\":\"Value\",\"tablename\":\"','").append(esc(tablen)).append("','\",")
						.append("\"fieldname\":\"',a.fieldname,'\"}')").append(ls).append("else null").append(ls)
						.append("end").append(ls).append("from tb_sap_objects_element a").append(ls)
						.append("where a.subobjid=").append(mp.get("id").toString())
						.append(" and not exists(select 1 from tb_object_element where subobjid=").append(subobjectid)
						.append(" and elementname=a.elementname);").append(ls);
				// Only staged elements with a non-empty field name become table fields, and names
				// already on the table are skipped.
				sb.append("insert into tb_table_field(tableid,orderid,fieldname,fielddesc,fieldlength,fieldtype)")
						.append(ls).append("select ").append(tableid)
						.append(",a.orderid,a.fieldname,a.elementdesc,a.FieldLength,a.fieldtype").append(ls)
						.append("from tb_sap_objects_element a").append(ls).append("where a.subobjid=")
						.append(mp.get("id").toString())
						.append(" and IFNULL(a.fieldname,'')<>'' and not exists(select 1 from tb_table_field where tableid=")
						.append(tableid).append(" and fieldname=a.fieldname);");
				nativeSQLService.NativeExecuteSQL(sb.toString());
				// Without a datasource, one is generated from the staged elements that have field
				// names; nothing is written when none do.
				if (StringUtils.isBlank(datasource)) {
					sb.delete(0, sb.length());
					sb.append("select elementname,fieldname from tb_sap_objects_element where subobjid=")
							.append(mp.get("id").toString()).append(" and IFNULL(fieldname,'')<>''");
					lst2 = null;
					lst2 = nativeSQLService.NativeSelect(sb.toString());
					if (lst2 != null && lst2.size() > 0) {
						StringBuilder selectColumns = new StringBuilder();
						for (Map<String, Object> ele : lst2) {
							if (selectColumns.length() > 0)
								selectColumns.append(",");
							selectColumns.append(esc(ele.get("fieldname").toString())).append(" as ")
									.append(esc(ele.get("elementname").toString()));
						}
						// Wraps the column list into a quoted JSON literal, e.g. fields F1 and F2
						// for elements E1 and E2 on table T1 give {"type":"api","sql":"SELECT F1
						// as E1,F2 as E2 FROM T1 @where","templateid":51,"serviceid":73}; @where
						// stays in the text as written.
						selectColumns.insert(0, "'{\"type\":\"api\",\"sql\":\"SELECT ");
						selectColumns.append(" FROM ").append(esc(tablen)).append(" @where\",\"templateid\":")
								.append(templateId).append(",\"serviceid\":").append(serviceId)
								.append("}'");
						sb.delete(0, sb.length());
						sb.append("update tb_object_sub set datasource=").append(selectColumns.toString())
								.append(" where id=").append(subobjectid);
						nativeSQLService.NativeExecuteSQL(sb.toString());
					}
				}
				// A detail subobject without its own filter is tied to the master by an equality
				// filter whose name and value are both the master model key, e.g. DocEntry gives
				// [{"name":"DocEntry","type":"object","op":"eq","value":"DocEntry"}].
				if (!ismaster && StringUtils.isNotBlank(mastermodelkey) && StringUtils.isBlank(filter)) {
					sb.delete(0, sb.length());
					sb.append("update tb_object_sub set filter='").append("[{\"name\":\"").append(esc(mastermodelkey))
							.append("\",\"type\":\"object\",\"op\":\"eq\",\"value\":\"").append(esc(mastermodelkey))
							.append("\"}]").append("' where id=").append(subobjectid);
					nativeSQLService.NativeExecuteSQL(sb.toString());
				}
			}
		}
	}

}
