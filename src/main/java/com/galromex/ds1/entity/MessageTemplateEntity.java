/*
 * Holds one message template record: tenant and product ids, a name and description, the parameter
 * type and format, the template content, and where result values, codes, messages and data are
 * stored. Each field is reached only through its own getter and setter, and DataEntity supplies
 * the rest. A template can point to another template through requesttemplateid.
 */
package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

/**
 * 消息模板
 *
 */
public class MessageTemplateEntity extends DataEntity<MessageTemplateEntity> {
	/**
	 * Fixed at 1L, so serialized forms stay compatible only while the field layout stays
	 * compatible with that version.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed like the other ids, so a template built without a tenant has null here, not zero.
	 */
	private Integer tenantid;
	private Integer prodid; //产品ID
	private String templatename; //模板名
	private String templatedesc; //模板说明
	private Integer paramtype; //参数类型
	private String paramformat; //参数格式
	private String tempcontent; //模板内容
	private String resultnode; //返回保存位置
	/**
	 * resultnode, resultcode, resultmessage and resultdata are all stored as plain strings, so no
	 * check is done on their content here.
	 */
	private String resultcode; //错误码保存位置
	private String resultmessage;
	private String resultdata;
	/**
	 * Holds the id of another template rather than an object reference, so a caller must load that
	 * template separately.
	 */
	private Integer requesttemplateid; //请求模板ID
	
	public Integer getTenantid() {
		return tenantid;
	}
	public void setTenantid(Integer tenantid) {
		this.tenantid = tenantid;
	}
	public String getTemplatedesc() {
		return templatedesc;
	}
	public void setTemplatedesc(String templatedesc) {
		this.templatedesc = templatedesc;
	}
	public Integer getProdid() {
		return prodid;
	}
	public void setProdid(Integer prodid) {
		this.prodid = prodid;
	}
	public String getTemplatename() {
		return templatename;
	}
	public void setTemplatename(String templatename) {
		this.templatename = templatename;
	}
	public Integer getParamtype() {
		return paramtype;
	}
	public void setParamtype(Integer paramtype) {
		this.paramtype = paramtype;
	}
	public String getParamformat() {
		return paramformat;
	}
	public void setParamformat(String paramformat) {
		this.paramformat = paramformat;
	}
	
	public String getTempcontent() {
		return tempcontent;
	}
	public void setTempcontent(String tempcontent) {
		this.tempcontent = tempcontent;
	}
	public String getResultnode() {
		return resultnode;
	}
	public void setResultnode(String resultnode) {
		this.resultnode = resultnode;
	}
	public String getResultcode() {
		return resultcode;
	}
	public void setResultcode(String resultcode) {
		this.resultcode = resultcode;
	}
	public String getResultmessage() {
		return resultmessage;
	}
	public void setResultmessage(String resultmessage) {
		this.resultmessage = resultmessage;
	}
	public String getResultdata() {
		return resultdata;
	}
	public void setResultdata(String resultdata) {
		this.resultdata = resultdata;
	}
	public Integer getRequesttemplateid() {
		return requesttemplateid;
	}
	public void setRequesttemplateid(Integer requesttemplateid) {
		this.requesttemplateid = requesttemplateid;
	}
	
}
