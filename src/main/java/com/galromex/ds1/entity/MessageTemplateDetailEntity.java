/*
 * Holds one parameter row of a message template: its owning template id, its nesting level and
 * path, its name, description and data type, and a sample value with a flag for whether that
 * sample may be used. All state sits in plain fields behind getters and setters, on top of what
 * DataEntity supplies.
 */
package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

/**
 * 消息模板明细
 *
 */
public class MessageTemplateDetailEntity extends DataEntity<MessageTemplateDetailEntity>{

	private static final long serialVersionUID = 5877729383452752882L;
	
	/**
	 * Integer wrappers here and below stay null until set, so callers must check for null before
	 * unboxing.
	 */
	private Integer templateid; //模板ID
	private Integer paramlevel; //字段级别
	private String parampath; //字段路径
	private String paramname; //字段名称
	private String paramdesc; //字段说明
	private String paramdatatype; //字段类型
	private String samplevalue; //示例值
	/**
	 * Boxed Boolean, so it has three states: true, false, or null when never set.
	 */
	private Boolean usesamplevalue; //是否允许使用示例值
	/**
	 * Primitive, unlike usesamplevalue, so an unset value reads as false and can't be told apart
	 * from an explicit false.
	 */
	private boolean nullable;
	
	public String getParampath() {
		return parampath;
	}
	public void setParampath(String parampath) {
		this.parampath = parampath;
	}
	public String getParamname() {
		return paramname;
	}
	public void setParamname(String paramname) {
		this.paramname = paramname;
	}
	public String getParamdesc() {
		return paramdesc;
	}
	public void setParamdesc(String paramdesc) {
		this.paramdesc = paramdesc;
	}
	public String getParamdatatype() {
		return paramdatatype;
	}
	public void setParamdatatype(String paramdatatype) {
		this.paramdatatype = paramdatatype;
	}
	public String getSamplevalue() {
		return samplevalue;
	}
	public void setSamplevalue(String samplevalue) {
		this.samplevalue = samplevalue;
	}
	public Boolean getUsesamplevalue() {
		return usesamplevalue;
	}
	public void setUsesamplevalue(Boolean usesamplevalue) {
		this.usesamplevalue = usesamplevalue;
	}
	public Integer getParamlevel() {
		return paramlevel;
	}
	public void setParamlevel(Integer paramlevel) {
		this.paramlevel = paramlevel;
	}
	public Integer getTemplateid() {
		return templateid;
	}
	public void setTemplateid(Integer templateid) {
		this.templateid = templateid;
	}
	public boolean isNullable() {
		return nullable;
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
