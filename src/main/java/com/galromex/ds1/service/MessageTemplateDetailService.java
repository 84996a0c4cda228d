/*
 * Derives one parameter-description row for each key of a sample JSON message of a template, and
 * stores those rows. generateMsgTempDetail starts a recursive walk at level -1 with no parent
 * path. Each visit raises the level, builds dotted paths, looks up an existing row by template id
 * and path, and classifies the value. Existing rows are updated in place during the walk. New rows
 * are collected and inserted together by insertBatch at the end, inside one writable transaction
 * that rolls back on any Exception.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.MessageTemplateDetailEntity;
import com.galromex.ds1.mapper.MessageTemplateDetailDao;
import com.galromex.enums.JsonDataTypes;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(
		value="mysqltransactionManager",
		readOnly=true
)
public class MessageTemplateDetailService extends CrudService<MessageTemplateDetailDao, MessageTemplateDetailEntity> {
	/**
	 * The patterns are tried in this order for each string value. The date variable keeps the last
	 * successful parse, and a string counts as DATE if either pattern parses its start, so a full
	 * timestamp string matches both patterns.
	 */
	private final SimpleDateFormat[] dateFormats = { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd") };
	
	@Transactional(
			value="mysqltransactionManager",
			readOnly=false,
			rollbackForClassName="java.lang.Exception"
	)
	private List<MessageTemplateDetailEntity> getJsonParamTypes(List<MessageTemplateDetailEntity> result,Integer templateid,JSONObject jsonObj,String parentPath,int level){
		level++;
		if(result==null)result=new ArrayList<>();
		Set<Map.Entry<String, Object>> entrySet=jsonObj.entrySet();
		String key;
		Object value;
		String path;
		MessageTemplateDetailEntity jsonParamTypeBean;
		String type;
		String paramType;
		boolean isnew = false;
		for(Map.Entry<String, Object> entry:entrySet) {
			key = entry.getKey();
			value=entry.getValue();
			path = parentPath==null?key:new StringBuilder(parentPath).append(".").append(key).toString();

			// A row found here keeps its id and sample-value flag and gets a fresh update time. A
			// new row is bound to the template and path, with usesamplevalue false.
			isnew = false;
			jsonParamTypeBean=getByTemplateIdAndPath(templateid, path);
			if(jsonParamTypeBean==null){
				isnew = true;
				jsonParamTypeBean=new MessageTemplateDetailEntity();
				jsonParamTypeBean.setTemplateid(templateid);
				jsonParamTypeBean.setParampath(path);
				jsonParamTypeBean.setUsesamplevalue(false);
			}else{
				jsonParamTypeBean.setUpdatetime(new Date());
			}
			jsonParamTypeBean.setParamname(key);
			jsonParamTypeBean.setParamlevel(level);
			if(value instanceof Integer || value instanceof Long) {
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.INT.name());
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				// New rows go to result for the later batch insert, while existing rows are
				// written at once with dao.update; every branch ends with this same choice.
				if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
			}
			else if(value instanceof String) {
				Date date = null;
				type= JsonDataTypes.STRING.name();
				for(int i=0;i<dateFormats.length;i++) {
					try {date = dateFormats[i].parse(value.toString());}catch (ParseException e) {}
				}
				if(date!=null)type= JsonDataTypes.DATE.name();
				jsonParamTypeBean.setParamdatatype(type);
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
			}
			else if(value instanceof Boolean) {
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.BOOL.name());
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
			}else if(value instanceof JSONArray){
				JSONArray jsonArray = (JSONArray)value;
				// An empty array produces no row at all. Only the first element is inspected: an
				// object element is walked with the array's path as parent, so its fields become
				// children of the list row and are added to result before the list row itself. Any
				// other element becomes the sample value.
				if(jsonArray.size()>0){
					jsonParamTypeBean.setParamdatatype(JsonDataTypes.LIST.name());
					if(jsonArray.get(0) instanceof JSONObject){
						result =  getJsonParamTypes(result, templateid, (JSONObject) JSON.toJSON(jsonArray.get(0)), jsonParamTypeBean.getParampath(), level);
					}else{
						jsonParamTypeBean.setSamplevalue(String.valueOf(jsonArray.get(0)));
					}
					if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
				}
			}else if(value instanceof JSONObject){
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.JSON.name());
				if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
				// The object row is added before its children, the reverse of the list case, and
				// the children use this row's path as their prefix.
				result = getJsonParamTypes(result, templateid, (JSONObject) JSON.toJSON(value), jsonParamTypeBean.getParampath(), level);
			}else {
				// Covers values such as BigDecimal or Double, which become NUM with a sample
				// value. A null value makes toString throw; the exception is caught and the row is
				// stored as UNKNOWN without a sample.
				paramType = JsonDataTypes.UNKNOWN.name();
				try {
					BigDecimal bigDecimal = new BigDecimal(value.toString());
					if(bigDecimal!=null) {
						paramType = JsonDataTypes.NUM.name();
						jsonParamTypeBean.setSamplevalue(String.valueOf(value));
					}
				}catch(Exception e) {}
				jsonParamTypeBean.setParamdatatype(paramType);
				if(isnew)result.add(jsonParamTypeBean);else dao.update(jsonParamTypeBean);
			}
		}
		return result;
	}
	
	@Transactional(
			value="mysqltransactionManager",
			readOnly=false,
			rollbackForClassName="java.lang.Exception"
	)
	public int deleteByTempId(Integer templateid) throws Exception{
		return dao.deleteByTempId(templateid);
	}
	
	@Transactional(
			value="mysqltransactionManager",
			readOnly=false,
			rollbackForClassName="java.lang.Exception"
	)
	public int insertBatch(List<MessageTemplateDetailEntity> list) throws Exception{
		return dao.insertBatch(list);
	}
	
	public MessageTemplateDetailEntity getByTemplateIdAndPath(Integer templateid,String parampath) {
		return dao.getByTemplateIdAndPath(templateid, parampath);
	}
	
	@Transactional(
			value="mysqltransactionManager",
			readOnly=false,
			rollbackForClassName="java.lang.Exception"
	)
	public List<MessageTemplateDetailEntity> generateMsgTempDetail(Integer templateid,JSONObject jsonObj) throws Exception {
		List<MessageTemplateDetailEntity> result=null;
		String parentPath=null;
		int level = -1;
		result = getJsonParamTypes(result, templateid, jsonObj, parentPath, level);
		// getJsonParamTypes never returns null, so an empty object just skips the insert and
		// returns an empty list. Updated rows are not in the returned list.
		if(result.size()>0) {
			insertBatch(result);
		}
		return result;
	}

}
