/*
 * Builds the JavaScript source of an Ext step-bar component and appends it to the caller's
 * StringBuilder. The single method writes the id and config block, turns the three JSON filter
 * strings into quoted array literals, and passes the builder to
 * NativeSQLService.iniFilterFromMaster. It then appends an initParams function that loads a steps
 * URL into an iframe in the browser. The builder is the only shared state, so the appends must
 * keep this order for the text to stay a valid object fragment.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.galromex.common.service.BaseService;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.LayOutTypes;
import com.galromex.enums.WindowTypes;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StepBar extends BaseService {
	
	/**
	 * The generated script uses the platform line separator, so its line endings differ between
	 * Windows and Unix hosts.
	 */
	private final String ls = System.lineSeparator();
	
	@Autowired
	private NativeSQLService nativeSQLService;
	
	/**
	 * dt and ismaster must be non-null: dt.ordinal() and the unboxing in the window-filter test
	 * would throw NullPointerException.
	 */
	public void generateStepBar(DeviceTypes dt, Integer prodid, Boolean ismaster, WindowTypes wt,Integer windowid, 
			ContainerTypes ct, Integer containerid, String conid, String containername, String containerdesc,String controlName,
			Integer objid, String objname,
			Integer subobjid, String subobjname,
			String storeId, String storeAlais, String layoutfilter, String layoutfiltersql,
			String objfilter, String windowfilter,Map<String,Object> mastercon,
			StringBuilder sb, List<Map<String, Object>> sublays, Integer pagesize,
			String layouttype) throws Exception{
		sb.append("'Ext.Component',").append(ls);
		sb.append("    id: '").append(conid).append("',").append(ls)
			.append("    config:{").append(ls)
			.append("      ").append("dataSourceFieldName").append(":null,").append(ls)
			.append("      ").append("tableNameFieldName").append(":null,").append(ls)
			.append("      isrendered:false,").append(ls)
			.append("      forbitautoloadonrender:false,").append(ls)
			.append("      autoloadonrender:false,").append(ls)
			.append("      oninidata:false,").append(ls)
			.append("      datasource:null,").append(ls)
			.append("      istransinds:false,").append(ls)
			.append("      tablename:null,").append(ls)
			.append("    \t objname:'").append(objname).append("',").append(ls)
			.append("    \t storeId:'").append(storeId).append("',").append(ls)
			.append("      masterisnew:false,").append(ls)
			.append("      masterkeys:{},").append(ls)
			.append("      defvalues:{},").append(ls)
			.append("      localvars:{},").append(ls);

		// The searchParams brace stays open here and is closed after the filters are computed.
		sb.append("    \t searchParams:{'containerid':").append(containerid).append(",");
		// Each filter defaults to the JavaScript string '[]', an empty JSON array; othfilter is
		// never reassigned, so otherfilter is always '[]'.
		String layfilter = "'[]'", subfilter = "'[]'", winfilter = "'[]'", othfilter = "'[]'";
		if(StringUtils.isNotBlank(layoutfilter)){
			JSONArray ja = null;
			// Only the layout filter's parse error is rethrown with the container's description
			// and name; errors in objfilter and windowfilter propagate as a raw JSONException.
			try{
				ja = JSON.parseArray(layoutfilter);
			}catch(JSONException e){
				throw new Exception(new StringBuilder("容器").append(containerdesc)
						.append("[").append(containername)
						.append("]过滤条件JSON数组格式错误：").append(ls).append(layoutfilter).toString());
			}
			// Re-serializing gives compact JSON in single quotes, so "[ {\"a\":1} ]" becomes
			// '[{"a":1}]'.
			layfilter = new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
		}
						
		if(StringUtils.isNotBlank(objfilter)){
			JSONArray ja = JSON.parseArray(objfilter);
			subfilter = new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
		}
				
		// Only master containers use the window filter; a detail container keeps '[]'.
		if(ismaster && StringUtils.isNotBlank(windowfilter)){
			JSONArray ja = JSON.parseArray(windowfilter);
			winfilter = new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
		}
		
		// The same filter values go both into searchParams, which later become URL parameters, and
		// into separate config entries.
		sb.append("'layoutfilter':").append(layfilter).append(",")
			.append("'subobjfilter':").append(subfilter).append(",")
			.append("'windowfilter':").append(winfilter).append(",")
			.append("'otherfilter':").append(othfilter).append("},").append(ls)
			.append("    \t containerid:").append(containerid).append(",").append(ls)
			.append("    \t layoutfilter:").append(layfilter).append(",").append(ls)
			.append("    \t subobjfilter:").append(subfilter).append(",").append(ls)
			.append("    \t windowfilter:").append(winfilter).append(",").append(ls)
			.append("    \t otherfilter:").append(othfilter).append(ls)
			.append("    },").append(ls);
		
		// Runs after the config block is closed and receives the original filter strings, not the
		// normalized ones.
		this.nativeSQLService.iniFilterFromMaster(sb, ismaster, mastercon, objfilter, layoutfilter, 
				layoutfiltersql, containerid, containername, conid, ct, windowid,objid,subobjname);
		
		String direction = "horizontal";
		// Any other value, including null or blank, stays horizontal.
		if (StringUtils.isNotBlank(layouttype) &&  layouttype.equals(LayOutTypes.vbox.name())) {
			direction = "vertical";
		}
			
		// With windowid 5, containerid 12 and a vbox layout, the generated path is
		// /steps/w_5_c_12/vertical. limit=-1 is sent, and devicetype is the enum ordinal, so
		// reordering DeviceTypes changes the number sent. Only the searchParams values are
		// URI-encoded. The iframe loads only when masterisnew is false.
		sb.append("\t   initParams: function(){").append(ls)
			.append("     if (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){").append(ls)
			.append("       Ext.loginsys();").append(ls)
			.append("       return;").append(ls)
			.append("     }").append(ls)
			.append("\t\tvar me = this;").append(ls)
			.append("     me.setConfig('oninidata',true);").append(ls)
			.append("     me.initdetail(null);").append(ls)
			.append("\t\tif (!me.getConfig('masterisnew')){").append(ls)
			.append("       var searchParams=me.getConfig('searchParams'),").append(ls)
			.append("           url = '/steps/w_").append(windowid).append("_c_").append(containerid).append("/").append(direction).append("?code=getlist")
												.append("&page=1&start=0&limit=-1")
												.append("&request_prodid=").append(prodid)
												.append("&request_windowid=").append(windowid)
												.append("&request_containerid=").append(containerid)
												.append("&objname=").append(objname)
												.append("&subobjname=").append(subobjname)
												.append("&devicetype=").append(dt.ordinal()).append("';").append(ls)
			.append("       for (var key in searchParams){").append(ls)
			.append("          url = url+'&'+key+'='+encodeURIComponent(searchParams[key]);").append(ls)
			.append("       }").append(ls)
			.append("       me.setHtml('<iframe scrolling=\"auto\" frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"' + url + '\"></iframe>');").append(ls)
			.append("     }").append(ls)
			.append("     me.setConfig('oninidata',false);").append(ls)
			.append("\t   },").append(ls).append(ls);
	}

}
