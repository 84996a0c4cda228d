/*
 * Turns a JSON data-source description into a list of rows, one LinkedHashMap per row. Rows come
 * from inline JSON data, from a SQL query run through NativeSQLService with constant parameters
 * substituted into its text, or from system enum values returned by GetEnumValues. For the JSON
 * and enum sources, each row's entries are copied in the iteration order of the source JSON
 * object.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.GetEnumValues;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.NativeSQLService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetDataSourceData extends BaseService{

    @Autowired
	private NativeSQLService nativeSQLService;

	@SuppressWarnings({ "static-access", "unchecked" })
	public List<LinkedHashMap<String,Object>> getDatas(String datasource) throws Exception{
		List<LinkedHashMap<String,Object>> datas = null;
		JSONArray ja = null;
		LinkedHashMap<String, Object> mp;
		JSONObject jo = JSON.parseObject(datasource);
		DataSourceTypes dt = DataSourceTypes.valueOf(jo.get("type").toString());
		switch(dt){
			case json:
				ja = jo.getJSONArray("data");
				datas = new ArrayList<LinkedHashMap<String,Object>>();
				for (Object o:ja){
					// jo is reused for each row, since the outer description is no longer needed
					// in this branch.
					jo = (JSONObject)o;
					mp = new LinkedHashMap<String, Object>();
					Set<Entry<String, Object>> es = jo.entrySet();
					for (Map.Entry<String, Object> e:es){
						mp.put(e.getKey(),e.getValue());
					}
					datas.add(mp);
				}
				break;
			case db:
				String sql = jo.getString("sql");
				ja = jo.getJSONArray("params");
				// params is optional; without it the SQL runs as written.
				if (ja!=null){
					for (Object o:ja){
						String paramName = ((JSONObject)o).getString("name");
						String paramType = ((JSONObject)o).getString("type");
						String value = ((JSONObject)o).getString("value");
						ParamsTypes pt = ParamsTypes.valueOf(paramType);
						switch (pt){
							case constant:
								// Plain text replacement of every occurrence of the name, e.g.
								// name ":st" and value "1" turn "where s=:st" into "where s=1".
								sql = sql.replace(paramName, value);
								break;
							case container:
							case global:
							case local:
							case object:
								// Every non-constant parameter type stops the query before it
								// runs.
								throw new Exception("单/多选按钮组数据源参数类型只能为constant！");
						}
					}
				}
			    datas = nativeSQLService.NativeSelect(sql);
			    break;
		    case sysenum:
		    	String enumcode = jo.getString("enumcode");
		    	datas = new ArrayList<LinkedHashMap<String,Object>>();
				// Enum rows are copied into new maps, just as inline JSON rows are.
				ja = GetEnumValues.getEnumValues(enumcode);
				for (Object o:ja){
					jo = (JSONObject)o;
					mp = new LinkedHashMap<String, Object>();
					Set<Entry<String, Object>> es = jo.entrySet();
				    for (Map.Entry<String, Object> e:es){
				    	mp.put(e.getKey(),e.getValue());
					}
					datas.add(mp);
				}
				break;
		}
		return datas;
	}
}
