package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.config.PublicConfig;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.HttpUtils;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.XLSXCovertCSVReader;
import com.galromex.common.utils.Xml2Json;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.CurdTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ObjSourceTypes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Service
public class ImportFromExcelService extends BaseService{

	@Autowired
	private NativeSQLService nativeSQLService;
	@Autowired
	private DynamicDataSourceContextHolder dsholder;
	@Autowired
	private DynamicSQLService dynamicSQLService;
	
	private String getQuoByFieldBype(String fieldtype){
		DataTypes datatype=null;
		String quo="";
		if (StringUtils.isNotBlank(fieldtype)){
			 datatype=DataTypes.valueOf(fieldtype);
			 if (datatype!=null){
				 switch (datatype){
					 case DATETIME:	
					 case TIME:
					 case VARCHAR:
					 case TEXT:
						 quo="'";
						 break;
					 default:
						 break;
				 }
			 }
		 }
		return quo;
	}

	 private List<Map<String,Object>> executeSqlInNativeOrService(AbstractInvoke invoker,ObjSourceTypes sourcetype,String tenantid,Integer prodid,String serviceid,String dsname,JSONObject reqjson) throws Exception{
		 String templateId="51";
		 List<Map<String,Object>> retdatas=null;
		 Map<String,Object> result;
		 switch (sourcetype){
		 	case DEFAULT:
		 		dsholder.setDB(Integer.valueOf(tenantid),prodid, dsname);
		 		retdatas=dynamicSQLService.NativeExecuteSQL(reqjson.getString("sql"));
		 		break;
		 	case SBOCUSTOM:
		 	case SBOBUILTIN:
		 	case THIRDPARTY:
		 		if (serviceid==null)	throw new Exception("未指定服务编号！");
		 		result=JSON.parseObject(invoker.gateWayInvoke(templateId, serviceid, tenantid,null, reqjson));
		 		if (result.get("result")!=null && !Boolean.valueOf(result.get("result").toString())){
		 			if (result.get("message")!=null)    throw new Exception(result.get("message").toString());
		 		}else{
		 			retdatas=(List<Map<String,Object>>)result.get("data");
		 		}
		 		break;
		 }
		 return retdatas;
	}
	 
	public void importFromExcel(AbstractInvoke invoker,HttpServletRequest request,HttpServletResponse response,String extfilepath) throws Exception{

		MultipartFile file = ((MultipartHttpServletRequest) request).getFile("excelfile");
		JSONObject result=new JSONObject();
		result.put("success",true);
		result.put("msg","导入成功!");
		
		HttpSession session = request.getSession();
		session.setAttribute("gateway-uuid",IdGen.uuid());
		 Integer tenantid=session.getAttribute("tenantid")==null? null:Integer.valueOf(session.getAttribute("tenantid").toString());
		String masterdata=request.getParameter("masterdata");
		JSONArray lookupflds = request.getParameter("lookupflds")==null? null:JSON.parseArray(request.getParameter("lookupflds"));
		JSONObject localvars=request.getParameter("localvars")==null ? null:JSON.parseObject(request.getParameter("localvars"));
        String request_prodid=request.getParameter("request_prodid");
        String request_windowid=request.getParameter("request_windowid");
        String request_slavename=request.getParameter("request_slavename");
        Boolean istransinds=request.getParameter("istransinds")==null ? false:Boolean.valueOf(request.getParameter("istransinds"));
        String request_tablename=request.getParameter("request_tablename");
        String request_slaveset=request.getParameter("request_slaveset");
        String objid=request.getParameter("objid");
        String subobjid=request.getParameter("subobjid");
        String tableid=request.getParameter("tableid");
        Integer tabid= tableid==null || tableid.equals("null") ? null:Integer.valueOf(tableid);
         Boolean bigdata=request.getParameter("bigdata")==null?false : true;
         Boolean etlimport=request.getParameter("etlimport")==null?false : true;
        Boolean ismaster=request.getParameter("ismaster")==null ? false : Boolean.valueOf(request.getParameter("ismaster"));
		String masterkeyvalue=request.getParameter("masterkeyvalue")==null? null:request.getParameter("masterkeyvalue");
		String relatekey=request.getParameter("relatekey")==null ? null : request.getParameter("relatekey");
		String relatefld=null;
        String ukfields=request.getParameter("ukfields")==null ? "" : request.getParameter("ukfields");
        boolean hasukcheck=StringUtils.isNotBlank(ukfields);
        boolean executeafterlistener=true;
        String localFilePath = extfilepath;
    	if (!localFilePath.endsWith(File.separator)) localFilePath +=File.separator;
    	localFilePath +="import"+File.separator+tenantid+File.separator+request_windowid+File.separator+objid+File.separator+subobjid+File.separator;
    	FileUtils.createDirectory(localFilePath);
    	String fileid = IdGen.dateid();
    	localFilePath +=fileid+".xlsx";
    	
    	BufferedInputStream  bis  = null;  
	    BufferedOutputStream  out  = null; 
	    File targetFile=new File(localFilePath);
	    try {
     	    bis  = new BufferedInputStream(file.getInputStream());  
     	    out  = new BufferedOutputStream(new FileOutputStream(targetFile));
     	    int len = 2048;
 			byte[] buffer = new byte[len];
 		    while ((len = bis.read(buffer)) != -1) {
 		    	out.write(buffer, 0, len);  
 		    }
 		    out.flush();
 			bis.close(); 
 			List<String> xlscolumns=new ArrayList<>();
 			List<String> csvcolumns=new ArrayList<>();
 			List<String> fldcolumns=new ArrayList<>();
 			List<String> fieldtypes=new ArrayList<>();
 			List<String> ukelementlst=new ArrayList<>();
 			List<String> ukfieldlst=new ArrayList<>();
 			List<String> ukfieldtypes=new ArrayList<>();
 			List<String> hasdeflst=new ArrayList<>();
 			List<String> deflst=new ArrayList<>();
 			List<String> deffieldtypes=new ArrayList<>();
 			if (StringUtils.isNotBlank(ukfields)){
 				String[] ss=ukfields.split(",");
 				for (String ukField:ss){
 					ukelementlst.add(ukField);
 				}
 				ukfieldlst.addAll(ukelementlst);
 			}
 			if (!ismaster && StringUtils.isNotBlank(relatekey) && StringUtils.isNotBlank(masterkeyvalue) && ukelementlst.indexOf(relatekey)==-1){
 				ukelementlst.add(relatekey);
 				ukfieldlst.add(relatekey);
 			}
 			ukfieldtypes.addAll(ukelementlst);
 			List<Map<String,Object>> elelst=nativeSQLService.getSubObjectElement(Integer.valueOf(subobjid),tabid);

 			for (Map<String,Object> mp:elelst){
 				String elementname=mp.get("elementname").toString();
 				String fieldname=mp.get("fieldname")==null? "" : mp.get("fieldname").toString();
 				String fieldtype=mp.get("fieldtype")==null? null: mp.get("fieldtype").toString();
 				String defvalue=mp.get("defvalue")==null? null : mp.get("defvalue").toString();
 				Integer ispk=mp.get("ispk")==null? null : Integer.valueOf(mp.get("ispk").toString());
 				if (mp.get("xlsheadtitle")!=null){
 					if (ispk!=null && ispk!=0){
 						if (!hasukcheck) ukfields=ukfields.equals("")? elementname:ukfields+","+elementname;
 						
 						int idx=ukelementlst.indexOf(elementname);
 						if (idx==-1){
 							ukelementlst.add(elementname);
 							ukfieldlst.add(fieldname);
 							ukfieldtypes.add(elementname);
 						}else{
 							ukelementlst.set(idx, elementname);
 							ukfieldlst.set(idx, fieldname);
 							ukfieldtypes.set(idx, fieldtype);
 						}
 					}
 					xlscolumns.add(mp.get("xlsheadtitle").toString());
 					csvcolumns.add(mp.get("elementname").toString());
 					fldcolumns.add(fieldname);
 					fieldtypes.add(fieldtype);
 				}
 				int idx=ukelementlst.indexOf(elementname);
 				if (idx!=-1)  ukfieldtypes.set(idx, fieldtype);
				if (StringUtils.isNotBlank(relatekey) && elementname.equals(relatekey)) relatefld=fieldname;
 				if (StringUtils.isNotBlank(defvalue) ){
 					boolean validedefval=true;
 					if ("\"\"".equals(defvalue)){
						defvalue="";
					}else if ("$now".equals(defvalue)){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						defvalue= sdf.format(System.currentTimeMillis());
					}else if (defvalue.startsWith("@")){
						defvalue=defvalue.replace("@", "");
						Object gobj=session.getAttribute(defvalue);
						if (gobj!=null){
							defvalue=gobj.toString();
						}else{
							defvalue=null; 
							validedefval=false;
						}
					}else if (defvalue.equals("$guid") || defvalue.equals("$uuid") ||defvalue.equals("$autoid")){
						// placeholders are resolved per row when the statements are built
					}else{
						validedefval=false;
					}
					if (validedefval){
						hasdeflst.add(fieldname);
	 					deflst.add(defvalue);
	 					deffieldtypes.add(fieldtype);
					}
 				}
 			}
 			if (xlscolumns.size()==0)
 				throw new Exception("当前子对象元素未设置EXCEL导入标题！");
 			String importxlsjson=XLSXCovertCSVReader.transExcelToJson(localFilePath,-1,xlscolumns,csvcolumns);
 			JSONArray ja = JSON.parseArray(importxlsjson);
 			if (ja==null || ja.size()==0){
 				throw new Exception("未解析到任何数据，请检查子对象EXCEL导入标题与EXCEL文件标题是否匹配！");
 			}
 			if (!bigdata){
				result.put("ukfields", ukfields);
				result.put("data",ja);
 			}else{
 				String request_dsname=null;
 		        String objname=null;
 		        String subobjname=null;
 		        String segmentset=null;
 		        String tablen=null;
 		        StringBuilder sb=new StringBuilder();
				for (int i=0;i<xlscolumns.size();i++){
					if (StringUtils.isBlank(fldcolumns.get(i))){
						sb.append("元素:").append(xlscolumns.get(i)).append("未绑定字段!").append(System.lineSeparator());
					}
				}
				if (sb.length()>0){
					throw new Exception(sb.toString());
				}
				if (StringUtils.isNotBlank(request_slavename)){
					if (StringUtils.isNotBlank( request_slaveset)){
						request_dsname=request_slaveset.replace("@DBVAR",request_slavename);
					}else if (!istransinds){
						request_dsname=request_slavename;
					}
				}
				if (StringUtils.isBlank(request_dsname)){
					request_dsname=nativeSQLService.getWindowDatasource(Integer.valueOf(request_windowid));
				}
				if (StringUtils.isBlank(request_dsname)){
					throw new Exception("当前窗口未指定数据源！");
				}
				sb.delete(0, sb.length());
				sb.append("select a.sourcetype,a.objname,b.subobjname,ifnull(c.tablen,b.tablen) as tablen,c.segmentset,b.datasource,b.filter,b.modelkey ")
					.append("from tb_object a inner join ")
					.append("     tb_object_sub b on b.objid=a.id left outer join ")
					.append("     tb_table c on b.tableid = c.id ")
					.append("where a.id=").append(objid)
					.append(" and b.id=").append(subobjid).append("");
				List<Map<String,Object>> subobjs=nativeSQLService.NativeSelect(sb.toString());
				if (subobjs!=null && subobjs.size()>0){
					sb.delete(0, sb.length());
					Map<String,Object> dsmp=null;
					Map<String,Object> subobj=subobjs.get(0);
					ObjSourceTypes sourcetype=subobj.get("sourcetype")==null? ObjSourceTypes.DEFAULT: ObjSourceTypes.valueOf(subobj.get("sourcetype").toString());
			 		objname=subobj.get("objname").toString();
			 		subobjname=subobj.get("subobjname").toString();
			 		segmentset=subobj.get("segmentset")==null? null:subobj.get("segmentset").toString();
	             	tablen=subobj.get("tablen")==null? null:subobj.get("tablen").toString();
	             	String serviceid=null;
	             	JSONObject reqjson=new JSONObject();
	             	if (StringUtils.isNotBlank(request_tablename) && StringUtils.isNotBlank(segmentset)){
	             		tablen=segmentset.replace("@TABLEVAR", request_tablename);
	             	}
	             	if (StringUtils.isBlank(tablen)){
	             		throw new Exception("子对象："+subobjname+"未绑定表，无法启用直接导入数据库功能！");
	             	}
			 		switch (sourcetype){
			 			case DEFAULT:
			 				tenantid=PublicConfig.choiceIsSysDs(request_dsname,tenantid);
			 				dsholder.setDB(tenantid, Integer.valueOf(request_prodid),request_dsname);
			 				break;
			 			case SBOCUSTOM:
			 			case SBOBUILTIN:
			 			case THIRDPARTY:
			 				dsmp=nativeSQLService.getDatasource(tenantid, Integer.valueOf(request_prodid), request_dsname);
			 				if (dsmp!=null) request_dsname=dsmp.get("dbname")==null? request_dsname:dsmp.get("dbname").toString();
			 				if (sourcetype==ObjSourceTypes.SBOCUSTOM){
			 					serviceid="41";
			 				}else if (sourcetype==ObjSourceTypes.SBOBUILTIN){
			 					serviceid="73";
			 				}else{
			 					JSONObject ds=subobj.get("datasource")==null? null : JSON.parseObject(subobj.get("datasource").toString());
			 					if(ds!=null) serviceid=ds.getString("serviceid");
			 				}
			 				if (dsmp!=null && dsmp.get("queryserviceid")!=null) serviceid=dsmp.get("queryserviceid").toString();
			 				if (serviceid==null)  throw new Exception("其它第三方接口方式数据源未指定服务编号！");
			 				Map<String,Object> service=nativeSQLService.getService(Integer.valueOf(serviceid));
			 				reqjson=JSON.parseObject(sb.toString());
			 				if (reqjson==null) reqjson=new JSONObject();
			 				nativeSQLService.setRequestHeadersAndParams(service, reqjson, null, session, serviceid); 
			 				break;
			 		}
			 		reqjson.put("global", nativeSQLService.createGlobal(session, request_dsname));
			 		sb.delete(0, sb.length());
			 		StringBuilder insertflds=new StringBuilder(); 
			 		StringBuilder insertvals=new StringBuilder();
			 		StringBuilder updatevals=new StringBuilder();
			 		StringBuilder ukvals=new StringBuilder();
			 		String quo;
			 		String elementname,fieldname,fieldtype,value;
			 		for (int i=0;i<fldcolumns.size();i++){
			 			fieldname=fldcolumns.get(i);
			 			if (insertflds.length()==0) 
			 				insertflds.append(fieldname); 
 				 			else 
 					 		insertflds.append(",").append(fieldname);
			 		}
			 		for (int i=0;i<hasdeflst.size();i++){
			 			fieldname=hasdeflst.get(i);
			 			if (fldcolumns.indexOf(fieldname)==-1){
			 				insertflds.append(",").append(fieldname);
			 			}
			 		}
			 		if (!ismaster && StringUtils.isNotBlank(relatekey) && StringUtils.isNotBlank(masterkeyvalue) && StringUtils.isNotBlank(relatefld)){
			 			if (fldcolumns.indexOf(relatefld)==-1){
			 				insertflds.append(",").append(relatefld);
			 			}
			 		}
			 		Map<String,Object> beforeaddlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.AddObject.name(), ListenerTimeTypes.before.name(),true);
					Map<String,Object> beforeuptlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.UpdateObject.name(), ListenerTimeTypes.before.name(),true);
					JSONObject json=null,firstjo=null;
					if (beforeaddlistener!=null || beforeuptlistener!=null){
						for (int i=0;i<ja.size();i++){
							JSONObject jo=ja.getJSONObject(i);
							dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.C, ListenerTimeTypes.before, session, beforeaddlistener, jo, json, localvars, tenantid,json, request_tablename);
							dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.U, ListenerTimeTypes.before, session, beforeuptlistener, jo, json, localvars, tenantid,json, request_tablename);
						}
					}
					Map<String,Object> objbeforeaddlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.AddObject.name(), ListenerTimeTypes.before.name(),false);
					Map<String,Object> objbeforeuptlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.UpdateObject.name(), ListenerTimeTypes.before.name(),false);
					Map<String,Object> objafteraddlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.AddObject.name(), ListenerTimeTypes.after.name(),false);
					Map<String,Object> objafteruptlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.UpdateObject.name(), ListenerTimeTypes.after.name(),false);

					if (ja.size()>0){
						if (StringUtils.isNotBlank(masterdata)){
							json=JSON.parseObject(masterdata);
						}
						if (json==null) json=new JSONObject();
						firstjo=ja.getJSONObject(0);
						if (!ismaster && StringUtils.isNotBlank(masterkeyvalue)){
							firstjo.put("masterid", masterkeyvalue);
							if (StringUtils.isNotBlank(relatekey)) firstjo.put(relatekey, masterkeyvalue);
						}
						json.put(subobjname, firstjo);
						dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.C, ListenerTimeTypes.before, session, objbeforeaddlistener, firstjo, json, localvars, tenantid,json, request_tablename);
						dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.U, ListenerTimeTypes.before, session, objbeforeuptlistener, firstjo, json, localvars, tenantid,json, request_tablename);
					}
			 		if (!etlimport){
			 			int maxid;
				 		List<Map<String,Object>> datas;
				 		JSONObject autoidjson=new JSONObject();
				 		ukvals.delete(0, ukvals.length());
				 		for (int j=0;j<ukfieldlst.size();j++){
				 			fieldname=ukfieldlst.get(j);
				 			elementname=ukelementlst.get(j);
				 			fieldtype=ukfieldtypes.get(j);
				 			quo=getQuoByFieldBype(fieldtype); 
				 			
				 			if (!ismaster && StringUtils.isNotBlank(relatekey) && StringUtils.isNotBlank(masterkeyvalue)){
						 		if (elementname.equals(relatekey)){
						 			ukvals.append("and ").append(fieldname).append("=").append(quo).append(masterkeyvalue).append(quo);
						 			ukvals.append(" ");
						 		}
					 		}
				 		}
				 		// seed auto ids from the current maximum in the table
				 		for (int i=0;i<hasdeflst.size();i++){
				 			fieldname=hasdeflst.get(i);
			 				if (fldcolumns.indexOf(fieldname)==-1){
			 					String defvalue=deflst.get(i);
			 					if ("$autoid".equals(defvalue)){
			 						maxid=0;
			 						reqjson.put("sql", "select max("+fieldname+")+1 as maxid from "+ tablen +" where 1=1 "+ukvals.toString());
			 						datas=executeSqlInNativeOrService(invoker,sourcetype, String.valueOf(tenantid), Integer.valueOf(request_prodid),serviceid, request_dsname, reqjson);
			 						if (datas!=null &&datas.get(0)!=null) maxid=Integer.valueOf(datas.get(0).get("maxid").toString()); 
			 						autoidjson.put(fieldname, maxid);
			 					}
			 				}
	 					}
				 		Map<String, Object> lkflds=new HashMap<>(); 
				 		if (lookupflds!=null){
				 			Map<String,Object> lkfld;
				 			JSONObject lkobj,lkdatao;
					 		for (Object lo:lookupflds){
					 			lkobj=(JSONObject)JSON.toJSON(lo);
					 			String dataIndex=lkobj.getString("dataIndex");
					 			lkfld=new HashMap<>(); 
					 			List<String> valuelist=new ArrayList<>(); 
					 			List<String> displaylist=new ArrayList<>(); 
					 			String type=lkobj.getString("type");
					 			if (StringUtils.isBlank(type)) type="combobox";
					 			String valueField=lkobj.getString("valueField");
					 			String displayField=lkobj.getString("displayField");
					 			JSONArray lkdatas=lkobj.getJSONArray("data");
					 			for (Object datao:lkdatas){
					 				lkdatao=(JSONObject) JSON.toJSON(datao);
					 				String keyvalue=lkdatao.getString(valueField);
					 				String displayvalue=lkdatao.getString(displayField);
					 				valuelist.add(keyvalue);
					 				displaylist.add(displayvalue);
					 			}
					 			lkfld.put("type", type);
					 			lkfld.put("valuelist",valuelist);
					 			lkfld.put("displaylist",displaylist);
					 			lkflds.put(dataIndex, lkfld);
					 		}
				 		}
				 		Object mp;
				 		Map<String,Object> lkfld;
			 			JSONObject jo;
				 		for (int i=0;i<ja.size();i++){
				 			jo=ja.getJSONObject(i);
				 			insertvals.delete(0, insertvals.length());
				 			updatevals.delete(0, updatevals.length());
				 			for (int j=0;j<fldcolumns.size();j++){
				 				elementname=csvcolumns.get(j);
				 				fieldname=fldcolumns.get(j);
				 				fieldtype=fieldtypes.get(j);
				 				quo=getQuoByFieldBype(fieldtype);
				 				if (jo.get(elementname)==null) quo="";
				 				value=jo.getString(elementname);
				 				mp=lkflds.get(elementname);

				 				lkfld=null;
				 				if (mp!=null) lkfld=(Map<String,Object>)mp;
				 				if (lkfld!=null && StringUtils.isNotBlank(value)){
				 					String type=lkfld.get("type").toString();
				 					List<String> valuelist=(List<String>)lkfld.get("valuelist"); 
					 				List<String> displaylist=(List<String>)lkfld.get("displaylist"); 
					 				String tagvalue="",values[]=null;
					 				int valueidx=-1;
					 				if (type.equals("tagfield")){
					 					values=value.toString().split("，|,");
					 					for (String v:values){
					 						valueidx=displaylist.indexOf(v);
					 						if (valueidx!=-1) {
					 							if (tagvalue.equals("")){
					 								tagvalue=valuelist.get(valueidx);
					 							}else{
					 								tagvalue=tagvalue+","+valuelist.get(valueidx);
					 							}
					 						}
					 					}
					 					if (StringUtils.isNotBlank(tagvalue)){
					 						value=tagvalue;
					 						jo.put(elementname, value);
					 					}
					 				}else{
					 					valueidx=displaylist.indexOf(value);
					 					if (valueidx!=-1) {
							 				value=valuelist.get(valueidx);
							 				jo.put(elementname, value);
					 					}
					 				}
				 					
				 				}
				 				if (insertvals.length()==0){
				 					insertvals.append(quo).append(value).append(quo).append(" as ").append(fieldname);
				 					updatevals.append(fieldname).append("=").append(quo).append(value).append(quo);
				 				}else{
				 					insertvals.append(",").append(quo).append(value).append(quo).append(" as ").append(fieldname);
				 					updatevals.append(",").append(fieldname).append("=").append(quo).append(value).append(quo);
				 				}
				 			}
				 			ukvals.delete(0, ukvals.length());
			 				ukvals.append(" where 1=1 ");
			 				for (int j=0;j<ukfieldlst.size();j++){
			 					fieldname=ukfieldlst.get(j);
			 					elementname=ukelementlst.get(j);
			 					fieldtype=ukfieldtypes.get(j);
				 				value=jo.getString(elementname);
				 				quo=getQuoByFieldBype(fieldtype);
				 				if (jo.get(elementname)==null){
				 					int idx=hasdeflst.indexOf(fieldname);
				 					if (idx!=-1) {
				 						value=deflst.get(idx);
				 					}
				 				}
		 						if (!ismaster && StringUtils.isNotBlank(relatekey) && StringUtils.isNotBlank(masterkeyvalue)){
							 		if (elementname.equals(relatekey)){
							 			ukvals.append("and ").append(fieldname).append("=").append(quo).append(masterkeyvalue).append(quo);
							 			ukvals.append(" ");
							 			continue;
							 		}
						 		}
			 					ukvals.append("and ").append(fieldname).append("=").append(quo).append(value).append(quo);
			 					ukvals.append(" ");
			 				}
			 				for (int j=0;j<hasdeflst.size();j++){
			 					fieldname=hasdeflst.get(j);
			 					if (fldcolumns.indexOf(fieldname)==-1){
			 						String defvalue=deflst.get(j);
			 						fieldtype=deffieldtypes.get(j);
			 						quo=getQuoByFieldBype(fieldtype);
			 						if (defvalue==null){
			 							insertvals.append(",null as ").append(fieldname);
			 						}else{
			 							if ("$guid".equals(defvalue)){
			 								defvalue=IdGen.guid();
			 							}else if ("$uuid".equals(defvalue)){
			 								defvalue=IdGen.uuid();
			 							}else if ("$autoid".equals(defvalue)){
			 								quo="";
			 								defvalue="1";
			 								if (autoidjson.get(fieldname)!=null){
			 									maxid=autoidjson.getIntValue(fieldname)+1;
			 									defvalue=String.valueOf(maxid);
			 									autoidjson.put(fieldname, maxid);
			 								}
			 							}
			 							insertvals.append(",").append(quo).append(defvalue).append(quo).append(" as ").append(fieldname);
			 						}
			 					}
			 				}
			 				if (!ismaster && StringUtils.isNotBlank(relatekey) && StringUtils.isNotBlank(masterkeyvalue) && StringUtils.isNotBlank(relatefld)){
			 					if (fldcolumns.indexOf(relatefld)==-1){
			 						insertvals.append(",'").append(masterkeyvalue).append("' as ").append(relatefld);
			 					}
			 				}
			 				if (ukfieldlst.size()>0){
			 					sb.append("update ").append(tablen).append(" set ").append(updatevals.toString()).append(ukvals.toString()).append(";").append(System.lineSeparator());
			 				}
				 			sb.append("insert into ").append(tablen).append("(").append(insertflds.toString()).append(")");
				 			sb.append("select * from (select ").append(insertvals.toString()).append(") a ");
				 			if (ukfieldlst.size()>0){
				 				sb.append("where not exists(select 1 from ")
				 					.append(tablen)
				 					.append(ukvals.toString())
				 					.append(")");
				 			}
				 			sb.append(";").append(System.lineSeparator());
				 			if ((i + 1) % 1000 == 0){
				 				reqjson.put("sql", sb.toString());
				 				executeSqlInNativeOrService(invoker,sourcetype, String.valueOf(tenantid), Integer.valueOf(request_prodid),serviceid, request_dsname, reqjson);
				 				sb.delete(0, sb.length());
				 			}
				 		}
				 		if (sb.length()>0){
				 			reqjson.put("sql", sb.toString());
			 				executeSqlInNativeOrService(invoker,sourcetype, String.valueOf(tenantid), Integer.valueOf(request_prodid),serviceid, request_dsname, reqjson);
				 		}
			 		}else{
			 			JSONObject etlreqjson=new JSONObject();
			 			Map<String, Object> ds=nativeSQLService.getDatasource(tenantid, Integer.valueOf(request_prodid), request_dsname);
			 			etlreqjson.put("code", "import");
			 			etlreqjson.put("tenantid", tenantid);
				 		etlreqjson.put("prodid", request_prodid);
				 		etlreqjson.put("windowid", request_windowid);
				 		etlreqjson.put("objid", objid);
				 		etlreqjson.put("subobjid", subobjid);
				 		etlreqjson.put("ismaster", ismaster);
				 		etlreqjson.put("datasource", ds);
				 		etlreqjson.put("tablename", tablen);
				 		etlreqjson.put("xlscolumns", xlscolumns.toString());
				 		etlreqjson.put("fldcolumns", fldcolumns.toString());
				 		etlreqjson.put("fieldtypes", fieldtypes.toString());
				 		etlreqjson.put("ukfieldlst", ukfieldlst.toString());	
					 	if (!ismaster && StringUtils.isNotBlank(masterkeyvalue)){
				 			etlreqjson.put("masterid", masterkeyvalue);
				 			etlreqjson.put("relatekey", relatekey);
					 	}
				 		byte[] filedata = file.getBytes();
				 		etlreqjson.put("filedata", filedata);
				 		String etl_server_url=nativeSQLService.getTenantConfigValue(tenantid, "etl_server_url");
				 		String etl_server_token=nativeSQLService.getTenantConfigValue(tenantid, "etl_server_token");
				 		if (StringUtils.isBlank(etl_server_url) || StringUtils.isBlank(etl_server_token)){
				 			throw new Exception("未配置数据抽取服务地址或签名KEY！");
				 		}
				 		if (objafteraddlistener!=null || objafteruptlistener!=null){
				 			String afterlistenersql="",verifysql=null;
				 			Object verifyObj;
				 			if (objafteraddlistener!=null){
				 				verifysql=objafteraddlistener.get("verifysql").toString();
								verifyObj=dynamicSQLService.exesql(tenantid, Integer.valueOf(request_prodid), request_dsname, invoker, session, verifysql, null,firstjo, null,false,false,json,json,true);
				 				if (verifyObj!=null){
				 					afterlistenersql=verifyObj.toString();
				 				}		
				 			}
				 			if (objafteruptlistener!=null){
				 				verifysql=objafteruptlistener.get("verifysql").toString();
								verifyObj=dynamicSQLService.exesql(tenantid, Integer.valueOf(request_prodid), request_dsname, invoker, session, verifysql, null,firstjo, null,false,false,json,json,true);
				 				if (verifyObj!=null){
				 					afterlistenersql+=System.lineSeparator()+verifyObj.toString();		
				 				}
				 			}
				 			if (StringUtils.isNotBlank(afterlistenersql)){
				 				etlreqjson.put("afterlistenersql", afterlistenersql);
				 				executeafterlistener=false;
				 			}
				 		}
				 		Map<String,Object> mp=StringUtils.getFsSignature(etl_server_token);
				 		etlreqjson.put("timestamp", mp.get("timestamp"));
				 		etlreqjson.put("nonce", mp.get("nonce"));
				 		etlreqjson.put("signature", mp.get("signature"));
				 		debug(session,json,"etlserver execute start:"+Xml2Json.cloneJsonObject(etlreqjson,"filedata").toJSONString());
				 		JSONObject postResult=JSON.parseObject(HttpUtils.postJsonData(etl_server_url+"/jsonreq.action", null, null, etlreqjson.toJSONString()));
				 		debug(session,json,"etlserver execute end:"+postResult.toJSONString());
				 		if (!postResult.getBoolean("result")){
				 			result.put("success",false);
				 			result.put("msg", postResult.getString("message"));
				 		}
			 		}
			 		  
					Map<String,Object> afteraddlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.AddObject.name(), ListenerTimeTypes.after.name(),true);
					Map<String,Object> afteruptlistener=nativeSQLService.getObjectListener(Integer.valueOf(subobjid), ActionTypes.UpdateObject.name(), ListenerTimeTypes.after.name(),true);
					if (afteraddlistener!=null || afteruptlistener!=null){
						for (int i=0;i<ja.size();i++){
							JSONObject jo=ja.getJSONObject(i);
							dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.C, ListenerTimeTypes.after, session, afteraddlistener, jo, json, localvars, tenantid,json, request_tablename);
							dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.U, ListenerTimeTypes.after, session, afteruptlistener, jo, json, localvars, tenantid,json, request_tablename);
						}
					}
					if (ja.size()>0 && executeafterlistener){
						dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.C, ListenerTimeTypes.after, session, objafteraddlistener, firstjo, json, localvars, tenantid,json, request_tablename);
						dynamicSQLService.exelistener(request_dsname, invoker, objname, subobjname, CurdTypes.U, ListenerTimeTypes.after, session, objafteruptlistener, firstjo, json, localvars, tenantid,json, request_tablename);
					}
				}
 			}

 		} catch (Exception e) {  
 			e.printStackTrace();
 			error(session, null, e);
 			result.put("success",false);
 			result.put("msg", e.getMessage());
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (out != null)
					out.close();
				FileUtils.deleteFile(localFilePath);
			} catch (IOException e) {
				e.printStackTrace();
				error(session, null, e);
			}
		}
	    response.reset();
		response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(result.toJSONString());
 	}

 }
