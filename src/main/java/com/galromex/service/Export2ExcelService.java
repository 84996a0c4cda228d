/*
 * Builds an .xlsx export of a sub-object's rows and returns its download URL in the result map.
 * The columns come from the sub-object's elements that have an export title. Then either an
 * external ETL service is asked for the file bytes (etlexport set and data not from a form), or
 * rows are fetched page by page through FetchDataService. In that second path each value is
 * converted by field type, lookup keys are replaced by display text, and the rows are written with
 * ExportExcel. Files are stored under extfilepath/export/tenant/window/obj/subobj/user, and the
 * path is checked to stay inside the export folder. After-listeners run once per row and once more
 * with the first row.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.ExportExcel;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.HttpUtils;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.listener.Listener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Row;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 导出Excel文件服务
 */
@Service
public class Export2ExcelService extends BaseService{
	@Autowired
	private NativeSQLService nativeSQLService;	
	@Autowired
	private FetchDataService fetchDataService;
	@Autowired
	private DynamicSQLService dynamicSQLService;
	/**
	 * 对查询后的数据进行导出到Excel文件
	 * @param invoker 调用对象
	 * @param listeners 监听器
	 * @param json 传入参数
	 * @param session Servlet Session对象
	 * @param result 传入预返回json对象
	 * @param extfilepath 配置的外部上传下载文件目录
	 * @return 返回json对象
	 * @throws Exception
	 */
	public Map<String, Object> exportFromExcel(AbstractInvoke invoker,Map<String, List<Listener>> listeners,JSONObject json,HttpSession session,String extfilepath,Map<String,Object> result) throws Exception{
		// tenantid may be missing and is then null, which appears as "null" in the path and URL;
		// userincid must be present, or toString throws NullPointerException.
		Integer tenantid=session.getAttribute("tenantid")==null?null:Integer.valueOf(session.getAttribute("tenantid").toString());
		String userid=session.getAttribute("userincid").toString();
		String request_windowid=json.getString("request_windowid");
		String request_dsname=null;
		String objid=json.getString("objid");
		String objname=json.getString("objname");
		String subobjid=json.getString("subobjid");
		String subobjname=json.getString("subobjname");
		Integer tableid=json.getInteger("tableid");//对象表对应tableid
		// These flags are true whenever the key is present, whatever its value, so even a JSON
		// false turns them on.
		Boolean etlexport=json.get("etlexport")!=null;
		Boolean filerandomfactor=json.get("filerandomfactor")!=null;
		Boolean isformdata=json.get("isformdata")!=null;//是否是传入的formdata数据
		JSONArray lookupflds =json.get("lookupflds")==null?null:json.getJSONArray("lookupflds");
		JSONObject localvars=json.get("localvars")==null?null:json.getJSONObject("localvars");//客户端提交的本地变量
		List<Map<String, Object>> elelst = nativeSQLService.getSubObjectElement(Integer.valueOf(subobjid),tableid);//取子对象列信息及字段信息
		// reqsubobjdesc must be present, or trim throws NullPointerException; it becomes the file
		// name.
		String reqsubobjdesc=json.getString("reqsubobjdesc").trim();
		List<String> xlscolumns=new ArrayList<String>();//Excel导出列标题
		List<String> elecolumns=new ArrayList<String>();//列名称
		List<String> fldcolumns=new ArrayList<String>();//对应数据库字段名
		List<String> fieldtypes=new ArrayList<String>();//对应数据库字段类型
		// The four lists are filled in step, so index i describes one exported column; elements
		// with a blank export title are left out of all four.
		for(Map<String, Object> mp:elelst){
			String elementname = mp.get("elementname").toString();//列名
			String xlsouttitle = mp.get("xlsouttitle")==null?null: mp.get("xlsouttitle").toString();//导出标题
			String fieldname=mp.get("fieldname")==null?"":mp.get("fieldname").toString();
            String fieldtype=mp.get("fieldtype")==null?null:mp.get("fieldtype").toString();
			if(StringUtils.isNotBlank(xlsouttitle)){
				xlscolumns.add(xlsouttitle);
				elecolumns.add(elementname);
				fldcolumns.add(fieldname);
				fieldtypes.add(fieldtype);
			}
		}
		if(xlscolumns.size()==0) throw new Exception("当前子对象元素未设置EXCEL导出标题！");
		String localFilePath=extfilepath;
		if(!localFilePath.endsWith(File.separator)){
			localFilePath+=File.separator;
		}
		String exportBasePath=localFilePath+"export";
		// Example: extfilepath "/data" with tenant 3, window w, obj o, subobj s and user u gives
		// "/data/export/3/w/o/s/u/".
		localFilePath+="export"+File.separator+tenantid+File.separator+request_windowid+File.separator+objid+File.separator+subobjid+File.separator+userid+File.separator;//下载文件路径
		String filename=reqsubobjdesc;
		if(filerandomfactor)
           filename+=IdGen.dateid();
		String excelFilePath=localFilePath+filename+".xlsx";
		// Both paths are checked before any directory is created, so ids or a description that
		// climb out of exportBasePath are rejected.
		checkInsideFolder(exportBasePath, localFilePath);
		checkInsideFolder(exportBasePath, excelFilePath);
		FileUtils.createDirectory(localFilePath);
		// firstjo stays null in the ETL path or when no rows arrive, and the unconditional
		// listener then receives null.
		JSONObject firstjo=null;//第一条记录，用于触发子对象的无条件后置监听器
		// The final boolean picks which listener is loaded: false for the one run once after
		// export, true for the one run per row.
		Map<String,Object> objafterlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.ExportToXls.name(), ListenerTimeTypes.after.name(),false);//子对象的后置监听器,为无条件触发
		Map<String,Object> afterlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.ExportToXls.name(),ListenerTimeTypes.after.name(),true);//子对象的后置监听器,为循环触发
		if(etlexport&&(!isformdata)){//采用ETL服务导出
			Integer request_prodid=json.getInteger("request_prodid");
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<xlscolumns.size();i++){
				// The ETL path needs every exported column bound to a database field; all unbound
				// titles are gathered into one exception message.
				if(StringUtils.isBlank(fldcolumns.get(i))){
					sb.append("元素:").append(xlscolumns.get(i)).append("未绑定字段!").append(System.lineSeparator());
				}
			}
			if(sb.length()>0) throw new Exception(sb.toString());
			// Here getlist is used only for its sql, wheresql, request_dsname and tenantid
			// outputs, which feed the ETL request.
			json.put("onlygetsql", true);//只获取sql
			result=fetchDataService.getlist(invoker, listeners,json, session, result);
			request_dsname=(result.get("request_dsname")==null?request_dsname:result.get("request_dsname").toString());
			tenantid=(result.get("tenantid")==null?tenantid:Integer.valueOf(result.get("tenantid").toString()));
			if(result.get("wheresql")!=null){//有条件
				json.put("wheresql", result.get("wheresql").toString());
			}
			JSONObject etlreqjson = new JSONObject();
			Map<String, Object> ds=nativeSQLService.getDatasource(tenantid, request_prodid,request_dsname);
			etlreqjson.put("code","export");
			etlreqjson.put("tenantid", tenantid);
			etlreqjson.put("prodid", request_prodid);
			etlreqjson.put("windowid", request_windowid);	
			etlreqjson.put("objid", objid);
			etlreqjson.put("subobjid", subobjid);
			etlreqjson.put("subobjdesc", reqsubobjdesc);
			etlreqjson.put("datasource", ds);
			etlreqjson.put("sql", result.get("sql"));
			// Lists are sent in their toString form, e.g. "[Name, Age]".
			etlreqjson.put("xlscolumns", xlscolumns.toString());
			etlreqjson.put("elecolumns", elecolumns.toString());
			etlreqjson.put("fldcolumns", fldcolumns.toString());
			etlreqjson.put("fieldtypes", fieldtypes.toString());
			String etl_server_url=nativeSQLService.getTenantConfigValue(tenantid, "etl_server_url");
			String etl_server_token=nativeSQLService.getTenantConfigValue(tenantid, "etl_server_token");
			if (StringUtils.isBlank(etl_server_url) || StringUtils.isBlank(etl_server_token)) {
				throw new Exception("未配置数据抽取服务地址或签名KEY！");
			}
			// Each request is signed with the tenant's own etl_server_token, not the filter's
			// server token.
			Map<String,Object> mp=StringUtils.getFsSignature(etl_server_token);
			etlreqjson.put("timestamp", mp.get("timestamp"));
			etlreqjson.put("nonce", mp.get("nonce"));
			etlreqjson.put("signature", mp.get("signature"));
			JSONObject postResult = JSON.parseObject(HttpUtils.postJsonData(etl_server_url+"/jsonreq.action", null, null, etlreqjson.toJSONString()));
			// On failure the service message is copied into result; on success the returned bytes
			// are saved under the same name the local branch would write.
			if(!postResult.getBoolean("result")){//发生错误
				result.put("result", false);
				result.put("message", postResult.getString("message"));
			}else{
				byte[] filedata=postResult.getBytes("filedata");
                FileUtils.saveBytesToLocal(localFilePath, filename+".xlsx", filedata);
			}
		}else{
			ExportExcel ee = new ExportExcel("",xlscolumns);
			Integer currentPage=json.getInteger("currentPage");//当前页
			Integer pageSize=json.getInteger("pageSize");//大小
			if(currentPage==null) currentPage=1;
			// A pageSize of -1 asks getlist for all rows in one page.
			if(pageSize==null) pageSize=-1;//取所有数据
			int expCnt=0;
			json.put("pageSize",pageSize);
			JSONObject jsonresult=null;
			JSONArray datalist=null;
			Row row=null;
			JSONObject jo=null;
			String elementname=null;
			String fieldtype=null;
			DataTypes datatype = null;
			boolean isend=false;
			Integer pageCount=null;
			Object value=null;
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			while(!isend){
				// For form data the getlist call only refreshes request_dsname and wheresql; the
				// rows then come from json's "data" object.
				if(isformdata){
					json.put("onlygetsql", true);//只获取sql
					result=fetchDataService.getlist(invoker, listeners,json, session, result);
					request_dsname=(result.get("request_dsname")==null?request_dsname:result.get("request_dsname").toString());
					if(result.get("wheresql")!=null){//有条件
						json.put("wheresql", result.get("wheresql").toString());
					}
					result=json.getJSONObject("data");
				}else{
					result=fetchDataService.getlist(invoker, listeners,json, session, result);
					request_dsname=(result.get("request_dsname")==null?request_dsname:result.get("request_dsname").toString());
					if(result.get("wheresql")!=null){//有条件
						json.put("wheresql", result.get("wheresql").toString());
					}
				}	
				// pageCount is read once, from the first response, and defaults to 1 when absent.
				if(pageCount==null){
					pageCount=result.get("pageCount")==null?1:Integer.valueOf(result.get("pageCount").toString());
				}
				// With pageCount 3, pages 1 to 3 are fetched; isend is set on page 3, but that
				// page is still written before the loop stops.
				if(currentPage>=pageCount){
					isend=true;
				}
				jsonresult  =JSON.parseObject(result.toString());
				datalist=jsonresult.getJSONArray("data");
		    	// An empty page ends the loop at once; if it is the first page, expCnt stays 0 and
		    	// the no-data message is returned.
		    	if(datalist==null||datalist.size()==0) break;
		    	firstjo=datalist.getJSONObject(0);
		        // Lookup maps are rebuilt for every page; the colidx and selectlist put on lookup
		        // entries are read back from lookupflds in the validation pass after the loop.
		        Map<String, Object> lkflds=new HashMap<String, Object>();//查找值内容
				if(lookupflds!=null){
					for(Object lo:lookupflds){//遍历查找数据源
						JSONObject lkobj=(JSONObject) JSON.toJSON(lo);
						String dataIndex=lkobj.getString("dataIndex");//数据索引
				        //以下对需进行数据替换的列设计数据验证
						for(int j=0;j<elecolumns.size();j++){
						    elementname=elecolumns.get(j);//对应字段
						    if(dataIndex.equals(elementname)){//找到需要查找的列
						    	Map<String, Object> lkfld=new HashMap<String, Object>();
						    	List<String> valuelist=new ArrayList<String>();
						    	List<String> displaylist=new ArrayList<String>();
						    	String type=lkobj.getString("type");
						    	// A lookup without a type is treated as a combobox.
						    	if(StringUtils.isBlank(type)) type="combobox";
						    	String valueField=lkobj.getString("valueField");
						    	String displayField=lkobj.getString("displayField");
						    	JSONArray lkdatas=lkobj.getJSONArray("data");
						    	String selectlist="";
						    	for(Object datao:lkdatas){
						    	   JSONObject lkdatao=(JSONObject) JSON.toJSON(datao);
						    	   String keyvalue=lkdatao.getString(valueField);
							       String displayvalue=lkdatao.getString(displayField);
							       valuelist.add(keyvalue);
							       displaylist.add(displayvalue);
							       // Combobox display values are comma-joined for the drop-down
							       // list, e.g. "Open,Closed"; null display values are skipped
							       // there but still kept in displaylist.
							       if(type.equals("combobox")&&(displayvalue!=null)){//下拉类型拼接下拉列表
								       if(selectlist.equals("")){
								       	  selectlist=displayvalue;
								       }else{
								       	  selectlist+=","+displayvalue;
								       }								       
							       }
						    	}
						    	if(type.equals("combobox")){//如果下拉，则需要创建一个数据验证
						    		lkobj.put("colidx", j);//当前列序号
						    		lkobj.put("selectlist", selectlist);//下拉列表
						    	}
						    	lkfld.put("type", type);
						    	lkfld.put("valuelist", valuelist);
						    	lkfld.put("displaylist", displaylist);
						    	lkflds.put(elementname, lkfld);
						    }
					     }
				     }
                }
                for(int i=0;i<datalist.size();i++){
                	jo=(JSONObject) JSON.toJSON(datalist.get(i));//JSON对象
                	row=ee.addRow();//添加行
                	for(int j=0;j<elecolumns.size();j++){
                		elementname=elecolumns.get(j);//对应字段
                		fieldtype=fieldtypes.get(j);
                		// Columns without a field type are read as VARCHAR; an unknown type name
                		// makes DataTypes.valueOf throw IllegalArgumentException.
                		datatype=DataTypes.VARCHAR;
                        if(StringUtils.isNotBlank(fieldtype)){
                        	datatype=DataTypes.valueOf(fieldtype);
                        }
                        switch(datatype){
    					    case INT:
    					    case BIGINT:
    					    	// Integer columns are kept as strings, which lets them match the
    					    	// string keys in lookup value lists.
    					    	value=jo.getString(elementname);
    					    	break;
    					    case BIT:
    					    	value=jo.getBoolean(elementname);
    					    	break;
    					    case NUMERIC:
    					    	value=jo.get(elementname)==null?null:jo.getDouble(elementname);
    					    	break;
    					    case DATETIME:
    					    	// Dates are parsed by fastjson first; on failure "T" becomes a
    					    	// space and df is tried; if that also fails, the raw string is
    					    	// written.
    					    	String datestr=jo.getString(elementname);
    					    	if(StringUtils.isNotBlank(datestr)){
    					    		try {
    					    		   value=jo.getDate(elementname);
    					    		} catch (Exception e) {
    					    			datestr=datestr.replace("T", " ");
    					    			try {
	    					    			value=df.parse(datestr);
	    								} catch (Exception e1) {
	    									value=datestr;
	    								}	
    								}
    					    	}else{
    					    		value=null;
    					    	}
    					    	break;
    					    case TIME:
    					    	value=jo.getTimestamp(elementname); 
    					    	break;	
    					    case VARCHAR:
    					    case TEXT:
    					    	value=jo.getString(elementname);                                          
    					    	break;
    					}
                        Object mp=lkflds.get(elementname);//需要查找
                        Map<String, Object> lkfld=null;
                        if(mp!=null){//需要查找
                        	lkfld= (Map<String, Object>) mp;
                        }
                        // Lookup replacement applies only to non-null values of columns that
                        // matched a lookup dataIndex.
                        if((lkfld!=null)&&(value!=null)){//需要查找数据进行替换，将值替换为显示值
                        	String type=lkfld.get("type").toString();
                        	@SuppressWarnings("unchecked")
							List<String> valuelist=(List<String>)lkfld.get("valuelist");
                        	@SuppressWarnings("unchecked")
							List<String> displaylist=(List<String>) lkfld.get("displaylist");
                        	String tagvalue="";
                        	String[] values=null;
                        	int valueidx=-1;
                        	// Tag values are comma-separated keys mapped one by one, and unmatched
                        	// keys are dropped: "1,3" with keys [1,2] and displays [A,B] gives
                        	// "A". If none match, the raw value is kept.
                        	if(type.equals("tagfield")){//标记类型
                        		values=value.toString().split(",");
                        		for(String v:values){
                        			valueidx=valuelist.indexOf(v);
                        			if(valueidx!=-1){
                        				if(tagvalue.equals("")){
                        					tagvalue=displaylist.get(valueidx);
                        				}else{
                        					tagvalue+=","+displaylist.get(valueidx);
                        				}
                        			}
                        		}
                        		if(StringUtils.isNotBlank(tagvalue)){
                        		   value=tagvalue;
                        		}
                        	}else{//单选型
                        		// indexOf uses equals against String keys, so only string-typed
                        		// values, such as those read with getString, can be replaced.
                        		valueidx=valuelist.indexOf(value);
                        		if(valueidx!=-1){
                				   value=displaylist.get(valueidx);
                        		}
                        	}
                        }
                		ee.addCell(row, j, value);
                	}
                	// The per-row listener receives the row itself and, in servicedata, the row
                	// keyed by the sub-object name.
                	if(afterlistener!=null){//循环触发后置脚本
                		JSONObject servicedata=new JSONObject();
			    		servicedata.put(subobjname, jo);
			    		dynamicSQLService.exelistener(request_dsname,invoker,objname, subobjname, null, ListenerTimeTypes.after, session, afterlistener, jo, json, localvars, tenantid, servicedata, null);
                	}
                }
                // Counting and advancing the page happen only for non-empty pages, since an empty
                // page breaks out of the loop first.
                expCnt+=datalist.size();
                currentPage+=1;//下一页
                json.put("currentPage",currentPage);
             }
		     // With no rows the workbook is disposed and no file is written, so no fileurl is
		     // returned.
		     if(expCnt==0){
		    	//数据为空则返回提示信息
		    	ee.dispose();
		    	result.put("result",false);
		    	result.put("message","未查询到可导出的数据！");
			    return result;
		     }
		     // This removes the fetched rows from the map that is returned to the caller.
		     if((datalist!=null)&&(datalist.size()>0)){
		        result.remove("data");
		     }
		     if(lookupflds!=null){
			 	// Each combobox lookup gets its own running index from 1, and colidx is given as
			 	// both the first and last column.
			 	int lkidx=0;
			 	for(Object lo:lookupflds){//遍历查找数据源
			 		JSONObject lkobj=(JSONObject) JSON.toJSON(lo);
			 		if((lkobj.get("selectlist")!=null)&&(lkobj.get("colidx")!=null)){//单选
			 			lkidx+=1;
			 			ee.createDataValidation(lkobj.getString("selectlist").split(","), 1, lkobj.getIntValue("colidx"), lkobj.getIntValue("colidx"),lkidx);
			 		}
			 	}
		     }
		     ee.writeFile(excelFilePath);
		     ee.dispose();
		 }
         // This runs after either branch with the first row of the last page fetched.
         if(objafterlistener!=null){//无条件触发脚本
     		JSONObject servicedata=new JSONObject();
    		servicedata.put(subobjname, firstjo);
    		dynamicSQLService.exelistener(request_dsname,invoker, objname, subobjname,  null, ListenerTimeTypes.after, session, objafterlistener, firstjo, json, localvars, tenantid, servicedata,null);
     	}
		 // The URL uses the same segments as the folder path and the file name without ".xlsx".
		 result.put("fileurl","/download/"+tenantid+"/"+request_windowid+"/"+objid+"/"+subobjid+"/"+userid+"/"+filename);
		 return result;
	}

	/**
	 * 校验路径位于指定目录之内
	 */
	private static void checkInsideFolder(String baseDir, String path) throws Exception {
		// Canonical paths resolve ".." and links. The prefix must include a trailing separator, so
		// "/data/export2/x" fails against base "/data/export", and so does the base folder itself.
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base + File.separator)) {
			throw new Exception("导出文件路径无效！");
		}
	}
}
