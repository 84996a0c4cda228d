/*
 * Generates Ext JS source files for a combo box's data: a model class listing the data source's
 * fields and how records are fetched, and one or two store classes using that model. The data
 * source arrives as a JSON string. Its type chooses an AJAX proxy reading from getdata.action (db,
 * api, sysenum) or an in-memory proxy with the rows written inline (json). Files land under
 * app/model and app/data in product and version folders. The returned class name identifies the
 * main store.
 */
package com.galromex.service.ui.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataSourceTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ComboDataSource extends BaseService {
	private final String ls = System.lineSeparator();
	
	/**
	 * Validation runs before any file is written: missing fields, an unknown type name, a db
	 * source without sql, a sysenum source without enumcode, or a json source without a data array
	 * each throw. staticPach must already end with a separator, since app is concatenated straight
	 * onto it.
	 */
	public String parseDataSource(String staticPach,
			Integer prodid, Integer versionid, Integer windowid, ContainerTypes ct, Integer containerid, Integer elementid,
			String datasource, String valuefld, String displayfld, boolean hasrender)throws Exception{
		JSONObject json=JSON.parseObject(datasource);
		// Starts false but is set to true unconditionally once the type parses, so every generated
		// store auto-loads.
		String autoLoad="false";
		String fields=json.getString("fields");
		if(StringUtils.isBlank(fields)) {
			throw new Exception("数据源未指定字段！");
		}
		// Enum.valueOf throws for any name that is not a DataSourceTypes constant, so a bad or
		// absent type fails here.
		DataSourceTypes type=DataSourceTypes.valueOf(json.getString("type"));
		autoLoad="true";
		// Strips newlines and spaces, then wraps each name in single quotes to form a JavaScript
		// array body; e.g. "id,\n name" becomes 'id','name'.
		fields=fields.replaceAll("\n", "").replace(" ", "");
		String[] flds=fields.split(",");
		fields="";
		for(String s:flds) {
			fields="".equals(fields)?"'"+s+"'":fields+",'"+s+"'";
		}
		//model存储路径
		String modelPath = staticPach
				+ "app" + File.separatorChar + "model" + File.separatorChar + "p" + prodid + File.separatorChar + "v" + versionid + File.separatorChar
				+ "select";
		//data存储路径
		String dataPath = staticPach
				+ "app" + File.separatorChar + "data" + File.separatorChar + "p" + prodid + File.separatorChar + "v" + versionid + File.separatorChar
				+ "select";
		
		// The window, container and element ids keep each combo's file names apart within a
		// product version; the data name also serves as the storeId and alias.
		String modelFileName="m_"+windowid+"_"+containerid+"_"+elementid;
		String dataFileName="d_"+windowid+"_"+containerid+"_"+elementid;
		FileUtils.createDirectory(modelPath);
		FileUtils.createDirectory(dataPath);
		
		String modelClassName="Admin.model.p"+prodid+".v"+versionid+".select."+modelFileName;	
		StringBuilder sb=new StringBuilder();
		// The fields line has no trailing comma, so each branch below opens with one before adding
		// its proxy.
		sb.append("Ext.define('"+modelClassName+"', {"
				).append(ls
				).append("    extend: 'Admin.model.Base',"
				).append(ls
				).append("    fields: ["+fields+"]"
						);
		JSONArray ja=null;
		// db, sysenum and api share one AJAX proxy whose JSON reader expects rows under data and a
		// count under totalCount; each type's own required key is checked first.
		switch (type) {
		case db:
		case sysenum:
		case api:
			if(type==DataSourceTypes.db && StringUtils.isBlank(json.getString("sql"))) {
				throw new Exception("数据源未指定sql脚本！");
			}
			if(type==DataSourceTypes.sysenum && StringUtils.isBlank(json.getString("enumcode"))) {
				throw new Exception("数据源未指定枚举代码enumcode！");
			}
			sb.append(","
					).append(ls
					).append("    proxy: {"
					).append(ls
					).append("        type: 'ajax',"
					).append(ls
					).append("        reader:{"
					).append(ls
					).append("        	type: 'json',"
					).append(ls
					).append("            rootProperty: 'data',"
					).append(ls
					).append("            totalProperty: 'totalCount'"
					).append(ls
					).append("        },"
					).append(ls
					).append("        api: {"
					).append(ls
								);
			// db and api sources read the same endpoint, identified only by product, window and
			// element ids; the sql itself is not written into the client file.
			if(type==DataSourceTypes.db || type==DataSourceTypes.api) {
				sb.append("            read    : 'getdata.action?code=getselect&request_prodid="+prodid+"&request_windowid="+windowid+"&request_elementid="+elementid+"'"
	    				).append(ls
	    				);				
			}else if(type==DataSourceTypes.sysenum) {
				sb.append("            read    : 'getdata.action?code=getsysenums&enumcode="+json.getString("enumcode")+"'"
	    				).append(ls
	    				);				
			}
			sb.append("        },"
					).append(ls
					).append("        actionMethods:{"
					).append(ls
					).append("            read: 'GET'"
					).append(ls
					).append("        },"
					).append(ls
					).append("        listeners: {"
					).append(ls
					).append("            exception: function(proxy, response, operation){"
					).append(ls
					).append("                Ext.MessageBox.show({title: '异常信息',msg: response.responseText,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});"
					).append(ls
					).append("            }"
					).append(ls
					).append("        }"
					).append(ls
					).append("    }"
					).append(ls
					);			
			break;
		// Rows come from the descriptor's data array; ja is kept so the store below can embed
		// them.
		case json:
			ja=json.getJSONArray("data");
			if(ja==null) {
				throw new Exception("数据源未指定JSON数组！");
			}
			sb.append(","
					).append(ls
					).append("    proxy: {"
					).append(ls
					).append("        type: 'memory',"
					).append(ls
					).append("        reader:{"
					).append(ls
					).append("        	type: 'json'"
					).append(ls
					).append("        }"
					).append(ls
					).append("    }"
					).append(ls
					);			
			break;
		// Any other type yields a model with fields but no proxy.
		default:
			break;
		}
		sb.append("});");
		FileUtils.writeToFile(modelPath + File.separatorChar + modelFileName +".js",sb.toString(), false);

		String dataClassName="Admin.data.p"+prodid+".v"+versionid+".select."+dataFileName;	
		List<String> dsfs=new ArrayList<String>();
		dsfs.add(dataFileName);
		// Inside grids and trees, a combo whose value and display fields differ gets a second
		// store with the _render suffix, built on the same model and otherwise identical.
		if(hasrender && !valuefld.equals(displayfld) && (ct==ContainerTypes.grid || ct==ContainerTypes.tree)) {
			//表格和树中的下拉有display时，额外生成一个render用的数据源
			dsfs.add(dataFileName+"_render");
		}
		for(String dsf:dsfs) {
			String dc="Admin.data.p"+prodid+".v"+versionid+".select."+dsf;	
			// The builder is reused, so it must be cleared of the model text or of the previous
			// store.
			sb.delete(0, sb.length());
			sb.append("Ext.define('"+dc+"', {"
					).append(ls
					).append("    extend: 'Ext.data.Store',"
					).append(ls
					).append("    alias: 'store."+dsf+"',"
					).append(ls
					).append("    model: '"+modelClassName+"',"
					).append(ls
					).append("    storeId: '"+dsf+"',"
					).append(ls
					).append("    pageSize: 50,"
					).append(ls
								);
			// Inline json data is sorted locally; proxy-backed stores hand sorting to the server.
			if(type==DataSourceTypes.json) {
				sb.append("    data: "+ja.toJSONString()+","
						).append("    remoteSort: false,"
						).append(ls
								);
			}else {
				sb.append("    remoteSort: true,"
						).append(ls
								);
			}
			// The beforeload handler cancels loading and calls Ext.loginsys when
			// Ext.vglobal.logined is unset or false. The load handler treats a single returned
			// record as a status reply: loginstatus -999 prompts login, and result false with a
			// message shows an error box.
			sb.append("    autoLoad: "+autoLoad+","
					).append(ls
					).append("    listeners: {"
					).append(ls
					).append("       'beforeload': function (store, operation, eOpts ) {"
					).append(ls
					).append("            if (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){"
					).append(ls
					).append("               Ext.loginsys();"
					).append(ls
					).append("               return false;"
					).append(ls
					).append("            }"
					).append(ls
					).append("        },"
					).append(ls
					).append("       'load': function(store, records, successful, operation, eOpts ){"
					).append(ls
					).append("            if (records.length && records.length==1){"
					).append(ls
					).append("               if (records[0].data.loginstatus==-999){"
					).append(ls
					).append("                  Ext.loginsys();"
					).append(ls
					).append("               }else if (records[0].data.result===false && records[0].data.message){"
					).append(ls
					).append("                  Ext.MessageBox.show({title: '异常信息',msg: records[0].data.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});"
					).append(ls
					).append("               }"
					).append(ls
					).append("            }"
					).append(ls
					).append("        }"
					).append(ls
					).append("    }"
					).append(ls
					).append("});"
					); 
			FileUtils.writeToFile(dataPath + File.separatorChar + dsf +".js",sb.toString(), false);
		}
		// Returns the class name of the main store, never the _render one.
		return dataClassName;
	}
}
