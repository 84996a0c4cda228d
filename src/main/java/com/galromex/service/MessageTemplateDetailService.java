/*
 * Extracts the parameters of a message template from its JSON sample and stores one detail row per
 * key path. generateMsgTempDetail starts a recursive walk over the JSON object. For each key, the
 * walk looks up an existing row by template id and dotted path. Existing rows are updated at once
 * through the DAO. New rows are collected into a list that is batch-inserted after the whole walk
 * ends. Each row records the key name, its nesting level, a detected data type and a sample value.
 */
package com.galromex.service;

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
@Transactional(readOnly = true,value="mysqltransactionManager")
public class MessageTemplateDetailService extends CrudService<MessageTemplateDetailDao, MessageTemplateDetailEntity> {
	/**
	 * Both patterns are tried on every string value; any successful parse marks the value as DATE.
	 * The instances are shared by the singleton service.
	 */
	private final SimpleDateFormat[] dateFormats = 
			new SimpleDateFormat[] { 
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
					new SimpleDateFormat("yyyy-MM-dd")
			};
	
	/**
	 * 递归解析JSON，已存在的参数直接更新，新参数加入结果列表
	 */
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	private List<MessageTemplateDetailEntity> getJsonParamTypes(
			List<MessageTemplateDetailEntity> result, Integer templateid,
			JSONObject jsonObj, String parentPath, int level) {
		// Increments the level on entry, so keys of the object passed in sit one level below the
		// caller's level; the root call passes -1 so top-level keys get 0.
		level++;
		if (result == null) {
			result = new ArrayList<MessageTemplateDetailEntity>();
		}
		Set<Map.Entry<String, Object>> entrySet = jsonObj.entrySet();
		for (java.util.Map.Entry<java.lang.String, java.lang.Object> entry : entrySet) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Builds the path by joining the parent path and the key with a dot; the root has no
			// parent path, so top-level paths are bare keys.
			String path = parentPath == null ? key : parentPath + "." + key;
			boolean isnew = false;
			
			// The template id plus path is the identity of a row; finding one decides whether it
			// is inserted later or updated now.
			MessageTemplateDetailEntity jsonParamTypeBean = getByTemplateIdAndPath(templateid,path);
			if(jsonParamTypeBean == null) {
				isnew = true;
				jsonParamTypeBean = new MessageTemplateDetailEntity();
				jsonParamTypeBean.setTemplateid(templateid);
				jsonParamTypeBean.setParampath(path);
				// New rows start with usesamplevalue false; existing rows keep their stored flag.
				jsonParamTypeBean.setUsesamplevalue(false);
			}else {
				jsonParamTypeBean.setUpdatetime(new Date());
			}
			jsonParamTypeBean.setParamname(key);
			jsonParamTypeBean.setParamlevel(level);
			if (value instanceof Integer || value instanceof Long) {
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.INT.name());
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				if(isnew) {
					result.add(jsonParamTypeBean);
				}else {
					dao.update(jsonParamTypeBean);
				}
			} else if (value instanceof String) {
				Date date = null;
				String type = JsonDataTypes.STRING.name();
				// The date stays null only if every pattern fails. A failed parse is ignored, so a
				// later failure does not clear an earlier success.
				for (int i = 0; i < dateFormats.length; i++) {
					try {
						date = dateFormats[i].parse(value.toString());
					} catch (ParseException e) {
					}
				}

				if (date != null) {
					type = JsonDataTypes.DATE.name();
				}
				jsonParamTypeBean.setParamdatatype(type);
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				if(isnew) {
					result.add(jsonParamTypeBean);
				}else {
					dao.update(jsonParamTypeBean);
				}
			} else if (value instanceof Boolean) {
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.BOOL.name());
				jsonParamTypeBean.setSamplevalue(String.valueOf(value));
				if(isnew) {
					result.add(jsonParamTypeBean);
				}else {
					dao.update(jsonParamTypeBean);
				}
			}else if (value instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray)value;
				// An empty array produces no row at all, not even one for the array key itself.
				if(jsonArray.size() > 0) {
					jsonParamTypeBean.setParamdatatype(JsonDataTypes.LIST.name());
					// Only the first element is inspected. Object elements are recursed into under
					// the array's path, so their fields appear as path.field. Any other element
					// becomes the sample value.
					if(jsonArray.get(0) instanceof JSONObject) {
						// Recursion happens before this array's own row is added, so a new array
						// row follows its child rows in the list.
						result = getJsonParamTypes(result, templateid, (JSONObject) jsonArray.get(0), jsonParamTypeBean.getParampath(), level);
					}else {
						jsonParamTypeBean.setSamplevalue(String.valueOf(jsonArray.get(0)));
					}
					if(isnew) {
						result.add(jsonParamTypeBean);
					}else {
						dao.update(jsonParamTypeBean);
					}
				}
			} else if (value instanceof JSONObject) {
				// A nested object's row gets no sample value and is added or updated before its
				// children are walked.
				jsonParamTypeBean.setParamdatatype(JsonDataTypes.JSON.name());
				if(isnew) {
					result.add(jsonParamTypeBean);
				}else {
					dao.update(jsonParamTypeBean);
				}
				result = getJsonParamTypes(result, templateid, (JSONObject) value, jsonParamTypeBean.getParampath(), level);
			} else {
				// Any other value type falls here. A value whose text parses as a BigDecimal, such
				// as 3.14, becomes NUM with that sample. A null value makes toString throw, which
				// is caught, so it stays UNKNOWN with no sample.
				String paramType = JsonDataTypes.UNKNOWN.name();
				//判断是否数字
                try {
                	java.math.BigDecimal bigDecimal = new BigDecimal(value.toString());
                	if (bigDecimal != null) {
						paramType = JsonDataTypes.NUM.name();
						jsonParamTypeBean.setSamplevalue(String.valueOf(value));
					}
                }catch(Exception e) {
                }
				jsonParamTypeBean.setParamdatatype(paramType);
				if(isnew) {
					result.add(jsonParamTypeBean);
				}else {
					dao.update(jsonParamTypeBean);
				}
			}
		}
		return result;
	}
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public int deleteByTempId(Integer templateid) throws Exception{
		return dao.deleteByTempId(templateid); 
	}
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public int insertBatch(List<MessageTemplateDetailEntity> list) throws Exception {
		return dao.insertBatch(list);
	}
	
	public MessageTemplateDetailEntity getByTemplateIdAndPath(Integer templateid, String parampath) {
		return dao.getByTemplateIdAndPath(templateid, parampath);
	}
	
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public List<MessageTemplateDetailEntity> generateMsgTempDetail(Integer templateid,JSONObject msgTempJsonObj) throws Exception{
		List<MessageTemplateDetailEntity> result = null;
		String parentPath = null;
		int level = -1;
		result = this.getJsonParamTypes(result, templateid,msgTempJsonObj, parentPath, level);
		// The batch insert is skipped when every key already had a row or the object was empty.
		if(result.size() > 0) {
			insertBatch(result);
		}
		return result;
	}
	
}
