/*
 * Fills a JSON template from a source JSON object, driven by a list of detail rows. Each row
 * matches one template key by its name and dotted path, and says where the value comes from and
 * what type it must have. transJsonByTemplate walks the template's keys and takes each value
 * either from the source through getJsonValue or from a map of global values. It checks the
 * value's type and writes it into the template in place. Nested objects and arrays recurse with
 * the extended path, and the first element of each template array is the pattern copied once per
 * source array element.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.Xml2Json;
import com.galromex.enums.JsonDataTypes;
import com.galromex.enums.ParamsTypes;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ParamTransService extends BaseService {
	//日期格式集合
	private final SimpleDateFormat[] dfs = {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),new SimpleDateFormat("yyyy-MM-dd")};
	
	/**
	 * 获取Json指定路径下的值
	 * @param srcJson
	 * @param path
	 * @return
	 */
	private Object getJsonValue(JSONObject srcJson,String path){
		Object result = null;
		JSONObject jo = srcJson;
		// Each dot-separated segment is looked up in the current object, and the lookup only
		// descends when the hit is a JSONObject; otherwise the next segment is read from the same
		// object, so the result is whatever the last segment yielded. Inside an array element,
		// "qqmsgmain.creates.msgContent" misses qqmsgmain and creates and returns the element's
		// own msgContent.
		for(String s :path.split("\\.")){
			result = jo.get(s);
			if((result!=null) && result instanceof JSONObject){
				jo = (JSONObject)result;
			}			
		}
		return result;
	}

	/**
	 * 转换数据
	 * @param srcJson 源数据
	 * @param jsonTemplate 模板
	 * @param parentPath 父路径信息
	 * @param templateDetail 模板
	 * @param global 全局参数
	 * @return
	 * @throws Exception
	 */
	public boolean transJsonByTemplate(JSONObject srcJson,JSONObject jsonTemplate,String parentPath,List<Map<String,String>> templateDetail,Map<String,Object> global) throws Exception{
		boolean result = true;
		for (Map.Entry<String,Object> e : jsonTemplate.entrySet()){
			String tempparamkey = e.getKey();
			Object tempparamValue = e.getValue();

			// Builds the key's full dotted path for comparison with each row's parampath; key
			// msgContent under parent qqmsgmain gives qqmsgmain.msgContent.
			String temppath = StringUtils.isBlank(parentPath) ? tempparamkey : parentPath + "." +tempparamkey;
			for(Map<String,String> mp : templateDetail){
				// Every detail row must carry all six keys, or toString fails on the missing one;
				// the type and valuetype texts must match enum constant names exactly, or valueOf
				// throws.
				String paramname = mp.get("paramname").toString();
				String parampath = mp.get("parampath").toString();
				JsonDataTypes paramdatatype = JsonDataTypes.valueOf(mp.get("paramdatatype").toString());
				ParamsTypes valuetype = ParamsTypes.valueOf(mp.get("valuetype").toString());
				String paramvalue = mp.get("paramvalue").toString();
				boolean nullable = Boolean.valueOf(mp.get("nullable").toString());

				Object value = null;
				// Only the first row whose name and path both match is used, since the break at
				// the end of this loop ends the search; a matched row of any other valuetype, such
				// as constant, leaves the template's own value as it is.
				if(!((paramname.equals(tempparamkey))&&(parampath.equals(temppath))))
					continue;
				//对象和全局参数类型
				if(valuetype==ParamsTypes.object){
					value = getJsonValue(srcJson,paramvalue);
					
					// A null source value passes only when the row is nullable.
					if((value==null)&&(!nullable))
						throw new Exception("参数" + paramvalue + "不能为空！");
							
					//判断数据类型
					switch(paramdatatype){
						//JSON对象
						case JSON:
							if(value instanceof JSONObject){
								if(tempparamValue instanceof JSONObject){
									return transJsonByTemplate((JSONObject)value, (JSONObject)tempparamValue, temppath, templateDetail,global);
								}else
									throw new Exception("模板参数" + paramname + "不是一个JSON对象！");
							}else
								throw new Exception("参数" + paramvalue + "不是一个JSON对象！");
						//JSON数组
						case LIST:
							if(value instanceof JSONArray){
								if(tempparamValue instanceof JSONArray){
									// The first template element is saved as the pattern before
									// the array is cleared and refilled with one filled copy per
									// source element. So the template array must hold at least one
									// JSON object, and each source element must be a JSONObject.
									Object jo0 = ((JSONArray)tempparamValue).get(0);
									((JSONArray)tempparamValue).clear();
									for (Object o : (JSONArray)value) {
										JSONObject jo = (JSONObject)o;
										JSONObject njo = new JSONObject();
										Xml2Json.copyJson((JSONObject)jo0, njo);
										// The source element becomes the new source and the same
										// path stays the parent, so child rows are addressed as
										// parent.key, e.g. qqmsgdetail.qq.
										if(!transJsonByTemplate(jo, njo, temppath, templateDetail,global)){
											return false;
										}
										((JSONArray)tempparamValue).add(njo);
									}	
								}else
									throw new Exception("模板参数" + paramname + "不是一个JSON数组对象！");
							}else
								throw new Exception("参数" + paramvalue + "不是一个JSON数组对象！");
							break;
						//字符串
						case STRING :
							if(value instanceof String){
								jsonTemplate.put(tempparamkey, value);
							}else
								throw new Exception("参数" + paramvalue + "不是一个字符串！");
							break;
						//布尔值
						case BOOL :
							if(value instanceof Boolean){
								jsonTemplate.put(tempparamkey, value);
							}else
								throw new Exception("参数" +  paramvalue + "不是一个布尔值！");
							break;
						//整型
						case INT :
							if((value instanceof Integer)||(value instanceof Long)){
								jsonTemplate.put(tempparamkey, value);
							}else
								throw new Exception("参数" + paramvalue + "不是一个整型值！");
							break;
						//数值
						case NUM :
							BigDecimal bigDecimal = null;
							try{
								// Any value whose text BigDecimal can parse is accepted; the
								// original value, not the BigDecimal, is written back.
								bigDecimal = new BigDecimal(value.toString());
							}catch(Exception e1){
								
							}
							if(bigDecimal!=null){
								jsonTemplate.put(tempparamkey, value);
							}else
								throw new Exception("参数" + paramvalue + "不是一个数值！");
							break;
						//日期
						case DATE :
							Date date = null;
							// Every format is tried without stopping, and date keeps the last
							// successful parse; the original text is stored unchanged. Because
							// parse reads only a leading match, "2018-01-30 23:59:59" is accepted
							// by both formats.
							for(SimpleDateFormat df : dfs){
								try{
									date = df.parse(value.toString());
								}catch(Exception e1){
									
								}
							}
							if(date!=null){
								jsonTemplate.put(tempparamkey, value);
							}else
								throw new Exception("参数" + paramname + "不是一个日期值！");
							break;
						default :
							break;
					}
					
				}else if(valuetype==ParamsTypes.global){
					// A leading @ is dropped, so @userid reads global key userid (888 in the
					// demo). The value is written as found, which is null when the key is absent.
					if(paramvalue.startsWith("@"))
						paramvalue = paramvalue.substring(1, paramvalue.length());
					jsonTemplate.put(paramname, global.get(paramvalue));
				}
				//只处理第一个匹配的明细
				break;
			}
		}
		// Failures are reported by exceptions; a walk that completes returns true.
		return result;

	}
	
	/**
	 * 测试程序
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		ParamTransService paramTransService = new ParamTransService();
		// With these rows, dis and object keep their constant template values. qqmsgmain becomes
		// one object holding msgContent, msgTitle, date copied from createTime, and userid 888.
		// qqmsgdetail becomes two objects, each with qq and categroyFlagStr.
		String src = "{\"code\":\"commit\",\"objname\":\"oqqmsg\",\"qqmsgmain\":{\"creates\":[{\"msgContent\":\"测试消息\",\"createTime\":\"2018-01-30 23:59:59\",\"msgTitle\":\"标题\",\"isnew\":\"false\",\"id\":\"1\"}]},\"qqmsgdetail\":{\"deletes\":[],\"creates\":[{\"qq\":\"张三、李四、王五、赵六\",\"categroyFlagStr\":\"讨论组\",\"isnew\":true,\"id\":\"1\",\"sendGrade\":0,\"mainId\":1},{\"qq\":\"CRM功能讨论群\",\"categroyFlagStr\":\"群组\",\"isnew\":true,\"id\":\"2\",\"sendGrade\":0,\"mainId\":1}],\"updates\":[]}}";
		JSONObject srcJson = JSON.parseObject(src);
		String template = "{\"dis\":\"commit\",\"object\":\"oqqmsg\",\"qqmsgmain\":[{\"msgContent\":\"11111\",\"msgTitle\":\"1111\",\"date\":\"1900-01-01\",\"userid\":999}],\"qqmsgdetail\":[{\"qq\":\"1111\",\"categroyFlagStr\":\"1111\"}]}";
		JSONObject jsonTemplate = JSON.parseObject(template);
		String parentPath = "";
		List<Map<String,String>> templateDetail = new ArrayList<Map<String,String>>();
		Map<String,Object> global = new HashMap<String,Object>();
		global.put("userid", 888);
		Map<String,String> mp = new HashMap<String,String>();
		mp.put("paramname", "dis");
		mp.put("parampath", "dis");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "constant");
		mp.put("paramvalue", "commit");
		mp.put("nullable", "false");
		templateDetail.add(mp);
		mp = new HashMap<String,String>();
		mp.put("paramname", "object");
		mp.put("parampath", "object");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "constant");
		mp.put("paramvalue", "oqqmsg");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "qqmsgmain");
		mp.put("parampath", "qqmsgmain");
		mp.put("paramdatatype", "LIST");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgmain.creates");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "msgContent");
		mp.put("parampath", "qqmsgmain.msgContent");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgmain.creates.msgContent");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "msgTitle");
		mp.put("parampath", "qqmsgmain.msgTitle");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgmain.creates.msgTitle");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "date");
		mp.put("parampath", "qqmsgmain.date");
		mp.put("paramdatatype", "DATE");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgmain.creates.createTime");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "userid");
		mp.put("parampath", "qqmsgmain.userid");
		mp.put("paramdatatype", "INT");
		mp.put("valuetype", "global");
		mp.put("paramvalue", "@userid");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "qqmsgdetail");
		mp.put("parampath", "qqmsgdetail");
		mp.put("paramdatatype", "LIST");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgdetail.creates");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "qq");
		mp.put("parampath", "qqmsgdetail.qq");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgdetail.creates.qq");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		mp = new HashMap<String,String>();
		mp.put("paramname", "categroyFlagStr");
		mp.put("parampath", "qqmsgdetail.categroyFlagStr");
		mp.put("paramdatatype", "STRING");
		mp.put("valuetype", "object");
		mp.put("paramvalue", "qqmsgdetail.creates.categroyFlagStr");
		mp.put("nullable", "false");
		templateDetail.add(mp);

		paramTransService.transJsonByTemplate(srcJson, jsonTemplate, parentPath, templateDetail,global);
		System.out.println(jsonTemplate.toJSONString());
	}
}
