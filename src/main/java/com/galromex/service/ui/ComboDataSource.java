/*
 * Turns a JSON data-source description for a select element into two generated Ext JS class files
 * and returns the store class name. The field list is quoted into a JavaScript array, and the
 * source type picks the proxy added to a model extending Admin.model.Base, written under
 * app/model/select in the static path. The same StringBuilder is then cleared and reused for an
 * Ext.data.Store bound to that model, written under app/data/select. The window, container and
 * element ids name both files, so each element gets its own pair.
 */
package com.galromex.service.ui;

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
	 * Throws when fields is blank, when type is missing or unknown, or when a property the chosen
	 * type needs is absent; staticPach is joined to "app" with no separator, so it must already
	 * end with one.
	 */
	public String parseDataSource(String staticPach, Integer windowid, ContainerTypes ct, Integer containerid, Integer elementid, String datasource, 
			String valuefld, String displayfld, boolean hasrender) throws Exception {
		JSONObject json = JSON.parseObject(datasource);
		// For example, a form container gets true even with params, and a grid gets true when
		// params is absent.
		String autoLoad = "false";
		String fields = json.getString("fields");
		if (StringUtils.isBlank(fields))
			throw new Exception("数据源未指定字段！");		
		// Enum.valueOf is case-sensitive, so the type string must match a DataSourceTypes constant
		// name exactly.
		DataSourceTypes type = DataSourceTypes.valueOf(json.getString("type"));
		JSONArray params = json.getJSONArray("params");
		// grid/tree containers with params are loaded on demand
		if((ct!=ContainerTypes.grid && ct!=ContainerTypes.tree)
				|| params==null)
			autoLoad = "true";
		
		// Quotes each name, e.g. "code,name" becomes 'code','name'; names are not trimmed, so a
		// space after a comma stays inside the quotes.
		String[] flds = fields.split(",");
		fields = "";
		for(String s : flds)
			fields = "".equals(fields)?"'"+s+"'":fields+",'"+s+"'";			
						
		//生成Model定义文件
		String modelPath = staticPach + "app" + File.separatorChar + "model" 
				+ File.separatorChar + "select";
		String dataPath = staticPach + "app" + File.separatorChar + "data" 
				+ File.separatorChar + "select";
		// With windowid 3, containerid 5 and elementid 7 this gives m_3_5_7 and d_3_5_7, and the
		// model class Admin.model.select.m_3_5_7.
		String modelFileName = "m_" + windowid + "_" + containerid + "_" + elementid;
		String dataFileName = "d_" + windowid + "_" + containerid + "_" + elementid;
		FileUtils.createDirectory(modelPath);
		FileUtils.createDirectory(dataPath);
		String modelClassName = "Admin.model.select." + modelFileName;
				
		StringBuilder sb = new StringBuilder();
		// The fields array is closed with no trailing comma; each proxy branch below adds the
		// leading comma itself.
		sb.append("Ext.define('").append(modelClassName).append("', {").append(ls).append("    extend: 'Admin.model.Base',").append(ls)
			.append("    fields: [").append(fields)
			.append("]");
		JSONArray ja=null;
		// db and sysenum share one branch: an ajax GET proxy reading data and totalCount,
		// differing only in the property checked and the read URL, which carries elementid or
		// enumcode.
		switch(type){
		case db:				
		case sysenum:			
			if (type==DataSourceTypes.db && StringUtils.isBlank(json.getString("sql")))
				throw new Exception("数据源未指定sql脚本！");			
			if (type==DataSourceTypes.sysenum && StringUtils.isBlank(json.getString("enumcode")))
				throw new Exception("数据源未指定枚举代码enumcode！");
			sb.append(",").append(ls).append("    proxy: {").append(ls)
					.append("        type: 'ajax',").append(ls)
					.append("        reader:{").append(ls)
					.append("        \ttype: 'json',").append(ls)
					.append("            rootProperty: 'data',").append(ls)
					.append("            totalProperty: 'totalCount'").append(ls)
					.append("        },").append(ls)
					.append("        api: {").append(ls);
			if (type==DataSourceTypes.db)
				sb.append("            read    : '").append("getdata.action?code=getselect&elementid=").append(elementid).append("'").append(ls);
			else if (type==DataSourceTypes.sysenum){
				sb.append("            read    : '").append("getdata.action?code=getsysenums&enumcode=").append(json.getString("enumcode")).append("'").append(ls);
			}
			sb.append("        },").append(ls)
					.append("        actionMethods:{").append(ls)
					.append("            read: 'GET'").append(ls) 			
					.append("        },").append(ls)	
					.append("        listeners: {").append(ls)
					.append("            exception: function(proxy, response, operation){").append(ls)
					.append("                Ext.MessageBox.show({title: '异常信息',msg: response.responseText,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
					.append("            }").append(ls)
					.append("        }").append(ls)
					.append("    }").append(ls);
								
			break;
		// ja is kept because the store, not the model, receives the array as inline data; the
		// model gets only a memory proxy.
		case json:
			ja = json.getJSONArray("data");
			if (ja==null)
				throw new Exception("数据源未指定JSON数组！");
			sb.append(",").append(ls).append("    proxy: {").append(ls)
			.append("        type: 'memory',").append(ls)
			.append("        reader:{").append(ls)
			.append("        \ttype: 'json'").append(ls) 
			.append("        }").append(ls)									
			.append("    }").append(ls);
			break;
		case api:
			String method = json.getString("method"); //GET/POST
			String url = json.getString("url");
			String format = json.getString("format");//json/xml
			String root = json.getString("root");
			// A null method becomes an empty string so the check below rejects it; the match is
			// case-sensitive, so "get" fails.
			method = (method==null?"":method);
			if (!"GET".equals(method) && !"POST".equals(method))
				throw new Exception("api接口数据源接口method不正确！");
			if (StringUtils.isBlank(url))
				throw new Exception("api接口数据源未指定接口url！");
			if (StringUtils.isBlank(format))
				throw new Exception("api接口数据源未指定数据格式(xml/json)！");
			if (StringUtils.isBlank(root))
				throw new Exception("api接口数据源未指定数据节点名称！");				
			sb.append(",").append(ls).append("    proxy: {").append(ls)
			.append("        type: 'jsonp',").append(ls)
			.append("        url: '").append(url).append("',")
			.append("        reader:{").append(ls)
			.append("        \ttype: '").append(format).append("',").append(ls) 
			.append("            rootProperty: '").append(root).append("'").append(ls)
			.append("        },").append(ls)
			.append("        actionMethods:{").append(ls)
			.append("            read: '").append(method).append("'").append(ls) 
			.append("        },").append(ls)
			.append("        listeners: {").append(ls)
			.append("            exception: function(proxy, response, operation){").append(ls)
			.append("                Ext.MessageBox.show({title: '异常信息',msg: response.responseText,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
			.append("            }").append(ls)
			.append("        }").append(ls)
			.append("    }").append(ls);
			break;
		}
		
		
		sb.append("});");
		FileUtils.writeToFile(modelPath + File.separatorChar + modelFileName	+ ".js", sb.toString(), false);
		
		//创建数据对象	
		String dataClassName = "Admin.data.select."+dataFileName;
		// The list holds one name, so the loop writes one store file.
		List<String> dsfs = new ArrayList<String>();
		dsfs.add(dataFileName);
		for(String dsf:dsfs){
			String dc = "Admin.data.select."+dsf;			
			// Clears the model text before the builder is reused for the store.
			sb.delete(0, sb.length());
			
			sb.append("Ext.define('").append(dc).append("', {").append(ls)
			  .append("    extend: 'Ext.data.Store',").append(ls)
			  .append("    alias: 'store.").append(dsf).append("',").append(ls)
			  .append("    model: '").append(modelClassName).append("',").append(ls)
			  .append("    storeId: '").append(dsf).append("',").append(ls)
			  .append("    pageSize: 50,").append(ls); 
  				    
			// json stores hold the array inline and sort locally; the other types sort remotely.
			if (type==DataSourceTypes.json)
				sb.append("    data: ").append(ja.toJSONString()).append(",")
				.append("    remoteSort: false,").append(ls);
		    else
		  	    sb.append("    remoteSort: true,").append(ls);

			// beforeload cancels loading and calls Ext.loginsys when Ext.vglobal.logined is unset
			// or falsy; load calls it when the response is a single record with loginstatus -999.
			sb.append("    autoLoad: ").append(autoLoad).append(",").append(ls) 
			  .append("    listeners: {").append(ls)
			  .append("       'beforeload': function (store, operation, eOpts ) {").append(ls)
			  .append("            if (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){").append(ls)
			  .append("               Ext.loginsys();").append(ls)
			  .append("               return false;").append(ls)
			  .append("            }").append(ls)	
			  .append("        },").append(ls)
			  .append("       'load': function(store, records, successful, operation, eOpts ){").append(ls)
			  .append("            if (records.length==1 && records[0].data.loginstatus==-999){").append(ls)
			  .append("               Ext.loginsys();").append(ls)
			  .append("            }").append(ls)	
			  .append("        }").append(ls)
			  .append("    }").append(ls)
			  .append("});"); 
			
			FileUtils.writeToFile(dataPath + File.separatorChar + dsf + ".js",	sb.toString(), false);	
		}
				
		// Returns the store class name, e.g. Admin.data.select.d_3_5_7, matching the class defined
		// in the written store file.
		return dataClassName;
	}
}
