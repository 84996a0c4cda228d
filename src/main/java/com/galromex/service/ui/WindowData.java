package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.enums.SortTypes;
import com.galromex.service.NativeSQLService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 生成窗口业务数据model,store
 * </p>
 *
 */
@Service
public class WindowData extends BaseService {

	/**
	 * Platform line separator appended after each generated script line, so the written .js files
	 * use the host's line endings.
	 */
	private final String ls = System.lineSeparator();
	/**
	 * Injected by Spring; supplies the sub-object rows and, per sub-object, the element rows that
	 * drive all generation below.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;

	public WindowData() {
		super();
	}

	/**
	 * 为对象的各子对象生成model、store及viewmodel脚本文件
	 */
	public void generateDataModel(String staticPach, Integer prodid, String windowname, String objname) throws Exception {
		// The three output directories share the layout staticPach +
		// app/<model|data|view>/windowname/objname; staticPach is appended as is, so it must
		// already end with a separator, e.g. "/web/" with w1 and order gives
		// /web/app/model/w1/order on Unix.
		String modelPath = new StringBuilder(String.valueOf(staticPach)).append("app").append(File.separatorChar).append("model")
				.append(File.separatorChar).append(windowname).append(File.separatorChar).append(objname).toString();
		String dataPath = new StringBuilder(String.valueOf(staticPach)).append("app").append(File.separatorChar).append("data")
				.append(File.separatorChar).append(windowname).append(File.separatorChar).append(objname).toString();
		String vmPath = new StringBuilder(String.valueOf(staticPach)).append("app").append(File.separatorChar).append("view")
				.append(File.separatorChar).append(windowname).append(File.separatorChar).append(objname).toString();
		// Directories are created before any query or validation, so they exist even when the
		// object has no sub-objects or a check below throws.
		FileUtils.createDirectory(modelPath);
		FileUtils.createDirectory(dataPath);
		FileUtils.createDirectory(vmPath);

		// Each row describes one sub-object; keys read below are ismaster, objtype, datasource,
		// treetab, subobjname, subobjid and tableid.
		List<LinkedHashMap<String, Object>> sublst = nativeSQLService.getSubObject(prodid, objname);
		String subobjname = null;
		Integer subobjid = null;
		Integer tableid = null;
		String elementname = null;
		String fieldtype = null;
		Boolean isnullable = null;
		String modelClassName = null;
		String storeClassName = null;
		String vmClassName = null;
		Boolean ismaster = null;
		String storeId = null;
		String storeAlais = null;
		ObjTypes objtype = null;
		String datasource = null;
		Boolean treetab = null;
		// sorts accumulates the sorters block for the current sub-object and is reset before each
		// sub-object's element loop.
		String sorts = "";
		String defaultsort = "";
		int mastercnt = 0;

		// An empty sub-object list generates nothing and raises no exception.
		if (sublst.size() > 0) {
			// 验证主对象及唯一性
			for (LinkedHashMap<String, Object> mp : sublst) {
				// ismaster is read through toString, so a missing key raises NullPointerException;
				// Boolean.valueOf gives true only for "true", ignoring case.
				ismaster = Boolean.valueOf(mp.get("ismaster").toString());
				if (ismaster)
					mastercnt++;
			}

			// This whole pass runs before generation, so zero or several master rows stop the call
			// before any script is written.
			if (mastercnt == 0 || mastercnt > 1) {
				throw new Exception("对象必须有且只能有一个主对象！");
			}

			// Second pass: each sub-object is checked, then gets three scripts (model, store,
			// viewmodel) named subobjname.js; an exception on a later row leaves files already
			// written for earlier rows.
			for (LinkedHashMap<String, Object> mp : sublst) {
				// 检测无绑定表子对象强制性
				objtype = ObjTypes.valueOf(mp.get("objtype").toString());
				// datasource and treetab are optional; a missing treetab means a flat model and
				// store.
				datasource = mp.get("datasource") == null ? null : mp.get("datasource").toString();
				treetab = mp.get("treetab") == null ? false : Boolean.valueOf(mp.get("treetab").toString());
				// A sub-object of type none has no bound table, so it must name a data source or
				// generation stops here.
				if (objtype == ObjTypes.none && StringUtils.isBlank(datasource)) {
					throw new Exception("无绑定表子对象必须定义数据源！");
				}
				subobjname = mp.get("subobjname").toString();
				subobjid = Integer.valueOf(mp.get("subobjid").toString());
				// A missing tableid becomes -999 before being passed with subobjid to the element
				// query.
				tableid = mp.get("tableid") == null ? -999 : Integer.valueOf(mp.get("tableid").toString());
				// Class names follow Admin.<model|data|view>.windowname.objname.subobjname,
				// mirroring the directory layout.
				modelClassName = new StringBuilder("Admin.model.").append(windowname).append(".").append(objname)
						.append(".").append(subobjname).toString();
				storeClassName = new StringBuilder("Admin.data.").append(windowname).append(".").append(objname)
						.append(".").append(subobjname).toString();
				// E.g. windowname w1, objname order and subobjname lines give w1_order_lines, used
				// as both the store alias suffix and the storeId.
				storeAlais = new StringBuilder(String.valueOf(windowname)).append("_").append(objname).append("_").append(subobjname)
						.toString();
				storeId = storeAlais;
				vmClassName = new StringBuilder("Admin.view.").append(windowname).append(".").append(objname)
						.append(".").append(subobjname).toString();
				// One builder holds each of the three scripts in turn and is cleared between them.
				StringBuilder sb = new StringBuilder();
				sb.append("Ext.define('").append(modelClassName).append("', {").append(ls);
				// Tree sub-objects extend Admin.model.BaseTree and get no explicit id field;
				// others extend Admin.model.Base and declare id as int.
				if (treetab)
					sb.append("    extend: 'Admin.model.BaseTree',").append(ls);
				else
					sb.append("    extend: 'Admin.model.Base',").append(ls);
				sb.append("    idProperty: 'id',").append(ls);
				sb.append("    fields: [").append(ls);

				if (!treetab)
					sb.append("        {name: 'id', type: 'int'},").append(ls);
				// Fields every model carries regardless of its elements; isnew defaults to false.
				sb.append("        {name: 'createtime'},").append(ls);
				sb.append("        {name: 'updatetime'},").append(ls);
				sb.append("        {name: 'isnew', type: 'boolean', defaultValue: false},").append(ls);
				List<LinkedHashMap<String, Object>> elelst = nativeSQLService.getSubObjectElement(subobjid, tableid);
				int cnt = 0;
				sorts = "";
				// cnt tracks position so a comma follows every element field but the last; with no
				// elements the fixed isnew field keeps its trailing comma.
				for (LinkedHashMap<String, Object> emp : elelst) {
					cnt++;
					elementname = emp.get("elementname").toString();
					fieldtype = emp.get("fieldtype") == null ? null : emp.get("fieldtype").toString();
					defaultsort = emp.get("defaultsort") == null ? "" : emp.get("defaultsort").toString();
					isnullable = emp.get("isnullable") == null ? null : Boolean.valueOf(emp.get("isnullable").toString());
					sb.append("        {name:'").append(elementname).append("'");
					// INT and BIGINT map to int, BIT to boolean, VARCHAR and TEXT to string,
					// NUMERIC to number, each with a null default; any other DataTypes value or a
					// blank fieldtype leaves the field untyped, and a name outside DataTypes makes
					// valueOf throw.
					if (StringUtils.isNotBlank(fieldtype)) {
						DataTypes datatype = DataTypes.valueOf(fieldtype);
						switch (datatype) {
						case INT:
						case BIGINT:
							sb.append(",type:'int',defaultValue:null");
							break;
						case BIT:
							sb.append(",type:'boolean',defaultValue:null");
							break;
						case VARCHAR:
						case TEXT:
							sb.append(",type:'string',defaultValue:null");
							break;
						case NUMERIC:
							sb.append(",type:'number',defaultValue:null");
							break;
						default:
							break;
						}
					}
					// allowNull is written only when isnullable is present and true.
					if (isnullable != null && isnullable)
						sb.append(",allowNull:true");
					sb.append("}");
					if (cnt < elelst.size())
						sb.append(",");
					sb.append(ls);

					// defaultsort must name a SortTypes constant (valueOf throws otherwise) and is
					// written back as the direction; two sorted elements a and b yield
					// sorters:[{property:'a',...},{property:'b',...}] in element order.
					if (StringUtils.isNotBlank(defaultsort)) {
						defaultsort = new StringBuilder("{property:'").append(elementname).append("',direction: '")
								.append(SortTypes.valueOf(defaultsort).name()).append("'}").toString();
						sorts = sorts.equals("") ? new StringBuilder("    sorters:[").append(defaultsort).toString()
								: new StringBuilder(sorts).append(",").append(defaultsort).toString();
					}
				}
				// The block is closed only if at least one sorter was added; otherwise sorts stays
				// empty and the store gets no sorters line.
				if (!sorts.equals("")) {
					sorts = new StringBuilder(sorts).append("],").append(ls).toString();
				}
				sb.append("    ],").append(ls);
				// The proxy reads JSON rows under data with the count in totalCount, and writes
				// every field as a plain JSON body under data.
				sb.append("    proxy: {").append(ls);
				sb.append("        type: 'ajax',").append(ls);
				sb.append("        reader:{").append(ls);
				sb.append("            type: 'json',").append(ls);
				sb.append("            rootProperty: 'data',").append(ls);
				sb.append("            totalProperty: 'totalCount'").append(ls);
				sb.append("        },").append(ls);
				sb.append("        writer: {").append(ls);
				sb.append("            type: 'json',").append(ls);
				sb.append("            writeAllFields: true,").append(ls);
				sb.append("            encode: false,").append(ls);
				sb.append("            rootProperty: 'data'").append(ls);
				sb.append("        },").append(ls);
				sb.append("        api: {").append(ls);
				// Create, update and destroy all target the same commit URL, distinguished only by
				// objname and subobjname in the query string.
				sb.append("            create  : 'jsonreq.action?code=commit&objname=").append(objname)
						.append("&subobjname=").append(subobjname).append("',").append(ls);
				// Tree sub-objects read from gettreelist.action, others from getdata.action.
				if (treetab)
					sb.append("            read    : 'gettreelist.action?code=getlist&objname=").append(objname)
							.append("&subobjname=").append(subobjname).append("',").append(ls);
				else
					sb.append("            read    : 'getdata.action?code=getlist&objname=").append(objname)
							.append("&subobjname=").append(subobjname).append("',").append(ls);
				sb.append("            update  : 'jsonreq.action?code=commit&objname=").append(objname)
						.append("&subobjname=").append(subobjname).append("',").append(ls);
				sb.append("            destroy : 'jsonreq.action?code=commit&objname=").append(objname)
						.append("&subobjname=").append(subobjname).append("',").append(ls);
				sb.append("        },").append(ls);
				sb.append("        actionMethods:{").append(ls);
				sb.append("        \t   create: 'POST',").append(ls);
				sb.append("            read: 'GET',").append(ls);
				sb.append("            update: 'POST',").append(ls);
				sb.append("            destroy: 'POST'").append(ls);
				sb.append("        },").append(ls);
				sb.append("        listeners: {").append(ls);
				// Any proxy exception shows the raw response text in an error box.
				sb.append("            exception: function(proxy, response, operation){").append(ls);
				sb.append(
						"                Ext.MessageBox.show({title: '异常信息',msg: response.responseText,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});")
						.append(ls)
						.append("            }").append(ls);
				sb.append("        }").append(ls);
				sb.append("    }").append(ls);
				sb.append("});");
				// Model script goes to modelPath/subobjname.js; the store and viewmodel below
				// follow the same naming in their directories.
				FileUtils.writeToFile(new StringBuilder(modelPath).append(File.separatorChar).append(subobjname)
						.append(".js").toString(), sb.toString(), false);
				// 据以创建store
				sb.delete(0, sb.length());
				sb.append("Ext.define('").append(storeClassName).append("', {").append(ls);
				// Tree sub-objects get a TreeStore, others a plain Store, both bound to the model
				// just written.
				if (treetab)
					sb.append("    extend: 'Ext.data.TreeStore',").append(ls);
				else
					sb.append("    extend: 'Ext.data.Store',").append(ls);
				sb.append("    alias: 'store.").append(storeAlais).append("',").append(ls);
				sb.append("    model: '").append(modelClassName).append("',").append(ls);
				sb.append("    storeId: '").append(storeId).append("',").append(ls);
				// Pages of 50 with remote sorting leave ordering to the server; the sorters block
				// built from the elements is inserted after these settings.
				sb.append("    pageSize: 50,").append(ls);
				sb.append("    remoteSort: true,").append(ls);
				sb.append("    autoLoad: false,").append(ls);
				sb.append(sorts);
				sb.append("    listeners: {").append(ls);
				// beforeload cancels the load and calls Ext.loginsys when Ext.vglobal.logined is
				// undefined or false.
				sb.append("       'beforeload': function (store, operation, eOpts ) {").append(ls);
				sb.append("            if (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){").append(ls);
				sb.append("               Ext.loginsys();").append(ls);
				sb.append("               return false;").append(ls);
				sb.append("            }").append(ls);
				sb.append("        },").append(ls);
				sb.append("       'load': function(store, records, successful, operation, eOpts ){").append(ls);
				// After loading, Ext.loginsys is called when exactly one record comes back with
				// loginstatus -999.
				sb.append("            if (records.length==1 && records[0].data.loginstatus==-999){").append(ls);
				sb.append("               Ext.loginsys();").append(ls);
				sb.append("            }").append(ls);
				sb.append("        }").append(ls);
				sb.append("    }").append(ls);
				sb.append("});");
				FileUtils.writeToFile(new StringBuilder(dataPath).append(File.separatorChar).append(subobjname)
						.append(".js").toString(), sb.toString(), false);

				sb.delete(0, sb.length());
				// The viewmodel alias uses subobjname alone, unlike the store alias, and declares
				// one inline store of the same name on the same model.
				sb.append("Ext.define('").append(vmClassName).append("', {").append(ls);
				sb.append("    extend: 'Ext.app.ViewModel',").append(ls);
				sb.append("    alias: 'viewmodel.").append(subobjname).append("',").append(ls);
				sb.append("    stores: {").append(ls);
				sb.append("          ").append(subobjname).append(":{").append(ls);
				sb.append("             autoLoad: false,").append(ls);
				sb.append("             model: '").append(modelClassName).append("'").append(ls);
				sb.append("          }").append(ls);
				sb.append("    }").append(ls);
				sb.append("});");
				FileUtils.writeToFile(new StringBuilder(vmPath).append(File.separatorChar).append(subobjname)
						.append(".js").toString(), sb.toString(), false);

			}
		}
	}
}
