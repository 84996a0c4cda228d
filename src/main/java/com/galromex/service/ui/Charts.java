/*
 * Builds the text of an Ext JS chart definition for one layout container and appends it to the
 * caller's StringBuilder. generateCharts first checks the chart type and loads the container's
 * series rows through NativeSQLService. It then writes, in order, the chart class, the id, any
 * plugins, a config block with the filters, captions, legend, store, axes and series. Last, it
 * hands the same builder to NativeSQLService and RefreshWindowOthCon so they can append
 * master-filter and refresh settings after the series.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.galromex.common.service.BaseService;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.enums.ChartsTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.WindowTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no per-call fields; each call writes only into the StringBuilder passed
 * in.
 */
@Service
public class Charts extends BaseService{
	/**
	 * Ends every emitted line so the generated script keeps one property per line.
	 */
	private final String ls = System.lineSeparator();
	
	@Autowired private NativeSQLService nativeSQLService;
	@Autowired private RefreshWindowOthCon refreshWindowOthCon;

	/**
	 * Appends a chart definition to sb, starting with the quoted chart class name followed by a
	 * comma. Throws if no chart type is given or the container has no series rows. JSON errors in
	 * objfilter or windowfilter propagate as JSONException, while layoutfilter errors are rethrown
	 * with the container name.
	 */
	public void generateCharts(
			DeviceTypes dt, Integer prodid, Boolean ismaster, WindowTypes wt,Integer windowid,ContainerTypes ct,Integer containerid,String conid, String containername, String containerdesc,String controlName, //Baseinfo
			Integer objid,String objname,
			Integer subobjid,String subobjname,			
			String storeId, String storeAlais,
			ChartsTypes ctype,String ctitle, String csubtitle, String cbottomtxt,String catagoryfld, 
			String catagoryfldtitle,String ylabel, //ylabel: title of the value axis
			String layoutfilter,String layoutfiltersql,String objfilter,String windowfilter,Map<String,Object> mastercon,  //JSON Filters
			StringBuilder sb //Output 
			
	) throws Exception{	
		if(ctype == null){
			throw new Exception("容器["+containername+"]未指定图表类型！");
		}
		
		// Each row describes one series: numbericfld and numbericfldtitle are read for every
		// series, and an optional ctype overrides the chart type for that series.
		List<Map<String, Object>>  charts = nativeSQLService.getLayOutCharts(containerid);
		if(charts.size() == 0){
			throw new Exception("容器["+containername+"]未指定图表序列！");			
		}
		// Line, area and both bar types share the Cartesian class and pie3d and radar the polar
		// class; bar3dv also sets flipXY.
		switch (ctype) {
		case line:
		case area:
		case bar3dh:
		case bar3dv:
			sb.append("'Ext.chart.CartesianChart',").append(ls);		
			if(ctype==ChartsTypes.bar3dv)
				sb.append("    flipXY:true,").append(ls);		
			break;
		case pie3d:	
		case radar:
			sb.append("'Ext.chart.PolarChart',").append(ls);		
			break;
		}
		sb.append("    id: '").append(conid).append("',").append(ls);	
		// Non-PC devices get plugins: {othdcfunplugin:true}, written after the id.
		if(dt != DeviceTypes.PC) {   //for non-PC devices
			List<String> plugins =new ArrayList<String>();			
			plugins.add("othdcfunplugin:true");		
			if(plugins.size() > 0){
				sb.append("plugins: {");
				for(String s:plugins)
					sb.append(s).append(",");
				// Removes the comma left after the last plugin entry.
				sb.delete(sb.length()-1,sb.length());
				sb.append("},").append(ls);								
			}
		}				
		sb.append("    config:{").append(ls);
		sb.append("      containertype:'").append(ct.name()).append("',").append(ls);	
		sb.append("      ismaster:").append(ismaster).append(",").append(ls);
		sb.append("      ").append("dataSourceFieldName").append(":null,").append(ls);
		sb.append("      ").append("tableNameFieldName").append(":null,").append(ls);
		sb.append("      isrendered:false,").append(ls);		
		sb.append("      forbitautoloadonrender:false,").append(ls);	
		sb.append("      autoloadonrender:false,").append(ls);	
		sb.append("      oninidata:false,").append(ls);	
		sb.append("      datasource:null,").append(ls);	
		sb.append("      istransinds:false,").append(ls);	
		sb.append("      tablename:null,").append(ls);
		sb.append("    \t objname:'").append(objname).append("',").append(ls);
		sb.append("    \t storeId:'").append(storeId).append("',").append(ls);	
		sb.append("      masterisnew:false,").append(ls);
		sb.append("      masterkeys:{},").append(ls);	
		sb.append("      localvars:{},").append(ls);
		// searchParams is opened here and closed after the four filter entries.
		sb.append("    \t searchParams:{");
		sb.append("'containerid':").append(containerid).append(",");	
		String layfilter,subfilter,winfilter,othfilter;
		// Every filter defaults to the quoted empty array '[]', so both places below always get a
		// valid value.
		layfilter = "'[]'";		
		subfilter = "'[]'";		
		winfilter= "'[]'";				
		othfilter = "'[]'";			
					
		if(StringUtils.isNotBlank(layoutfilter)){
			JSONArray ja;
			try{	
				// Parsing and re-serialising checks the input and writes it compactly. The result
				// is wrapped in single quotes so the client receives a JSON string, not an array.
				ja = JSON.parseArray(layoutfilter);
			}catch(JSONException e) {
				throw new Exception("容器"+containerdesc+"["+containername+"]过滤条件JSON数组格式错误："+ls+layoutfilter);
			}	
			layfilter = "'" + ja.toJSONString() + "'";		
		}	
		if(StringUtils.isNotBlank(objfilter)){
			JSONArray ja = JSON.parseArray(objfilter);
			subfilter = "'" + ja.toJSONString() + "'";	
		}
		// The window filter applies only to master containers; otherwise it stays '[]'.
		if(ismaster && StringUtils.isNotBlank(windowfilter)){
			JSONArray ja = JSON.parseArray(windowfilter);			
			winfilter = "'" + ja.toJSONString() + "'";	
		}
		// The four filter strings are written twice: inside searchParams and as top-level config
		// properties.
		sb.append("'layoutfilter':").append(layfilter).append(","); 
		sb.append("'subobjfilter':").append(subfilter).append(",");  
		sb.append("'windowfilter':").append(winfilter).append(","); 
		sb.append("'otherfilter':").append(othfilter); 
		
		sb.append("},").append(ls);
		
		sb.append("    \t containerid:").append(containerid).append(",").append(ls);
		sb.append("    \t layoutfilter:").append(layfilter).append(",").append(ls);
		sb.append("    \t subobjfilter:").append(subfilter).append(",").append(ls);
		sb.append("    \t windowfilter:").append(winfilter).append(",").append(ls);
		sb.append("    \t otherfilter:").append(othfilter).append(ls);
		sb.append("    },").append(ls);						
		
		// Builds a comma-separated list of only the non-blank captions, e.g. title "Sales" plus
		// bottom text "Q1" gives title:'Sales',credits:'Q1'. The captions block is omitted if all
		// are blank.
		String caption  = "";
		if(StringUtils.isNotBlank(ctitle)) caption = "title:'"+ctitle + "'";
		if(StringUtils.isNotBlank(csubtitle)){
			if(StringUtils.isNotBlank(caption)) caption+= ",";
			caption += "subtitle:'" + csubtitle + "'";
		}	
		if(StringUtils.isNotBlank(cbottomtxt)){
			if(StringUtils.isNotBlank(caption)) caption+= ",";
			caption += "credits:'" + cbottomtxt + "'";
		}	
		if(StringUtils.isNotBlank(caption)) sb.append("    captions: {").append(ls).append(caption).append(ls).append("    },").append(ls);
		
		// A legend docked at the bottom is added only when more than one series row exists.
		if(charts.size() > 1)
			sb.append("    legend: {docked: 'bottom'},").append(ls);
			
		sb.append("    store: {type:'").append(storeAlais).append("'},").append(ls);
		
		List<String> yfields = new ArrayList<String>();
		switch (ctype) {
		case line:
		case area:
		case bar3dh:
		case bar3dv:
			sb.append("    axes: [{").append(ls);
			// Bar chart types use the 3D axis variants; line and area use plain numeric and
			// category axes.
			sb.append("            type: '").append((ctype==ChartsTypes.bar3dh || ctype==ChartsTypes.bar3dv) ?"numeric3d" : "numeric").append("',").append(ls);
			sb.append("            position: 'left',").append(ls);
			sb.append("            grid: {").append(ls);
			sb.append("                    odd: {fillStyle: 'rgba(255, 255, 255, 0.06)'},").append(ls);
			sb.append("                    even:{fillStyle: 'rgba(0, 0, 0, 0.03)'}").append(ls);
			sb.append("            },").append(ls);			
			sb.append("            title:{").append(ls);
			sb.append("                    text:'").append(ylabel).append("',").append(ls);
			sb.append("                    fontSize: 15").append(ls);
			sb.append("            },").append(ls);
			sb.append("            fields: ");
			// The value axis lists the numbericfld of every row, whatever its own type.
			// ArrayList.toString gives the array text, e.g. ['sales', 'cost'].
			for(Map<String, Object>  mp : charts){
				yfields.add("'"+mp.get("numbericfld").toString() + "'");				
			}			
			sb.append(yfields.toString()).append(",").append(ls);					
			sb.append("           },{").append(ls);			
			sb.append("            type: '").append((ctype==ChartsTypes.bar3dh || ctype==ChartsTypes.bar3dv) ?"category3d" : "category").append("',").append(ls);	
			sb.append("            position: 'bottom',").append(ls);
			sb.append("            title: {").append(ls);
			sb.append("                     text: '").append(catagoryfldtitle).append("',").append(ls);	
			sb.append("                     fontSize: 15").append(ls);
			sb.append("            },").append(ls);
			sb.append("            fields: '").append(catagoryfld).append("',").append(ls);
			sb.append("            grid:true,").append(ls);
			sb.append("            label: {").append(ls);
			sb.append("                  rotate: {").append(ls);
			sb.append("                     degrees: -45").append(ls);
			sb.append("                }").append(ls);
			sb.append("            }").append(ls);
			sb.append("          }],").append(ls);
			break;	
		// Radar uses a radial value axis and an angular category axis. pie3d writes no axes at
		// all.
		case radar:
			sb.append("    axes: [{").append(ls);
			sb.append("             type: 'numeric',").append(ls);
			sb.append("             position: 'radial',").append(ls);
			sb.append("             grid: true,").append(ls);
			sb.append("             majorTickSteps: 4").append(ls);
			sb.append("           },").append(ls);
			sb.append("           {").append(ls);
			sb.append("             type: 'category',").append(ls);
			sb.append("             position: 'angular',").append(ls);
			sb.append("             grid: true").append(ls);
			sb.append("           }],").append(ls);
			break;				
		}
		
		sb.append("    series: [").append(ls);
		
		// all bar3d series are merged into a single bar3d series
		int cnt = 0;
		// Reuses the list from the axes step, so it must be cleared before the bar fields are
		// collected.
		yfields.clear();	
		List<String> seriestitles = new ArrayList<String>();	
		for(Map<String, Object>  mp : charts){
			// A row without ctype takes the chart type. A non-null value must exactly match a
			// ChartsTypes constant, or valueOf throws IllegalArgumentException.
			ChartsTypes seriesctype = mp.get("ctype")==null ? ctype : ChartsTypes.valueOf(mp.get("ctype").toString());	
			if(!(seriesctype==ChartsTypes.bar3dh || seriesctype==ChartsTypes.bar3dv)) continue;
			// A bar series is allowed only when the chart itself is bar3dh or bar3dv.
			if(!(ctype==ChartsTypes.bar3dh || ctype==ChartsTypes.bar3dv)){
				throw new Exception("序列为柱形图时，图表类型必须为柱形图！");		
			}		
			yfields.add("'"+mp.get("numbericfld").toString() + "'");
			seriestitles.add("'"+mp.get("numbericfldtitle").toString() + "'");
		}
		// All bar rows become one bar3d series with array-valued title, yField and label field.
		// Two rows sales/cost give yField ['sales', 'cost'].
		if(seriestitles.size() > 0){
			sb.append("    {").append(ls);
			sb.append("       type: 'bar3d',").append(ls);
			sb.append("       stacked: false,").append(ls);
			sb.append("       title:").append(seriestitles.toString()).append(",").append(ls);
			sb.append("       xField: '").append(catagoryfld).append("',").append(ls);
			sb.append("       yField: ").append(yfields.toString()).append(",").append(ls);
			sb.append("       label: {").append(ls);
			sb.append("          field: ").append(yfields).append(",").append(ls);
			sb.append("          display: 'insideEnd'").append(ls);
			sb.append("       },").append(ls);
			sb.append("       highlight: true").append(ls);
			sb.append("    }").append(ls); 	
			cnt++;
		}
	
		
		// This second pass writes the non-bar series in row order after the merged bar series. For
		// example, one bar series followed by a line row makes cnt 1, so a comma goes before the
		// line.
		for(Map<String, Object>  mp : charts){
			ChartsTypes seriesctype = mp.get("ctype")==null ? ctype : ChartsTypes.valueOf(mp.get("ctype").toString());
			// Bar rows were already merged above and are skipped here.
			if(seriesctype==ChartsTypes.bar3dh || seriesctype==ChartsTypes.bar3dv) continue;
			if(cnt > 0) sb.append(",").append(ls);		
			switch (seriesctype) {
			case line:
				sb.append("{").append(ls);
				sb.append("  type: 'line',").append(ls);
				sb.append("  xField: '").append(catagoryfld).append("',").append(ls);
				sb.append("  yField: '").append(mp.get("numbericfld").toString()).append("',").append(ls);
				sb.append("  title:'").append(mp.get("numbericfldtitle").toString()).append("',").append(ls);
				sb.append("  marker: {").append(ls);
				sb.append("     radius: 4,").append(ls);
				sb.append("     lineWidth: 2").append(ls);
				sb.append("  },").append(ls);
				sb.append("  label: {").append(ls);
				sb.append("     field: '").append(mp.get("numbericfld").toString()).append("',").append(ls);
				sb.append("     display: 'over'").append(ls);
				sb.append("  }").append(ls);
				sb.append("}").append(ls);	
				break;
			case area:
				sb.append("{").append(ls);
				sb.append("  type: 'area',").append(ls);
				sb.append("  xField: '").append(catagoryfld).append("',").append(ls);
				sb.append("  yField: '").append(mp.get("numbericfld").toString()).append("',").append(ls);
				sb.append("  title:'").append(mp.get("numbericfldtitle").toString()).append("'").append(ls);
				sb.append("}").append(ls);	
				break;
			case bar3dh:
			case bar3dv:
				break;
			// pie3d takes the angle from the value field and its labels from the category field.
			case pie3d:
				sb.append("{").append(ls);
				sb.append("  type: 'pie3d',").append(ls);
				sb.append("  angleField: '").append(mp.get("numbericfld").toString()).append("',").append(ls);
				sb.append("  donut: 30,").append(ls);
				sb.append("  distortion: 0.6,").append(ls);
				sb.append("  highlight: {margin: 40},").append(ls);
				sb.append("  label: {field: '").append(catagoryfld).append("'}").append("}").append(ls);
				break;				
			case radar:
				sb.append("{").append(ls);
				sb.append("  type: 'radar',").append(ls);
				sb.append("  title: '").append(mp.get("numbericfldtitle").toString()).append("',").append(ls);
				sb.append("  angleField: '").append(catagoryfld).append("',").append(ls);
				sb.append("  radiusField: '").append(mp.get("numbericfld").toString()).append("',").append(ls);
				sb.append("  style: {opacity: 0.40}").append(ls);
				sb.append("}").append(ls);
				break;				
			}		
			// Counted after every emitted series so each following one is comma-separated.
			cnt++;
		}
		sb.append("    ],").append(ls);	
		// Appended after the series array closes; this call writes further properties into the
		// same builder.
		nativeSQLService.iniFilterFromMaster(sb, ismaster, mastercon, objfilter, layoutfilter, layoutfiltersql, containerid, containername, conid, ct, windowid, objid, subobjname);
		// Window refresh settings come last, after the master-filter output.
		refreshWindowOthCon.generateRefreshDetail(windowid, conid, ismaster, sb);	
	}
}
