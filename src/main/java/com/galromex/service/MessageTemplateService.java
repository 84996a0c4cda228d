/*
 * Loads a message template by id, parses its stored content as JSON and hands it to the detail
 * service to create or refresh the template's parameter rows. It also offers a lookup of a
 * template by tenant and name.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.MessageTemplateEntity;
import com.galromex.ds1.mapper.MessageTemplateDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true,value="mysqltransactionManager")
public class MessageTemplateService extends CrudService<MessageTemplateDao, MessageTemplateEntity> {
	
	@Autowired
	private MessageTemplateDetailService messageTemplateDetailService;
	
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public void generateMsgTempDetail(Integer templateid) throws Exception{
		// The id is passed to the inherited get as a string. When no template is found, nothing is
		// done.
		MessageTemplateEntity template = get(String.valueOf(templateid));
		if(template != null) {
			// The template content must be a JSON object string; parsing failures propagate and
			// roll back the transaction.
			JSONObject jsonObj = JSON.parseObject(template.getTempcontent());
			messageTemplateDetailService.generateMsgTempDetail(templateid, jsonObj);
		}
	}

	public MessageTemplateEntity getByTemplateName(Integer tenantid, String templatename) {
		return dao.getByTemplateName(tenantid, templatename);
	}
	
}
