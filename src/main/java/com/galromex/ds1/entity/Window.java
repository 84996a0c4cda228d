package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class Window extends DataEntity<Window> {
	private static final long serialVersionUID = 1L;
	private Integer prodid;
	private String windowname;
	private Integer objid;
	private String filter;
	private String windowtitle;
	private String windowtype;

	public void setProdid(Integer prodid) {
		this.prodid = prodid;
	}

	public void setWindowname(String windowname) {
		this.windowname = windowname;
	}

	public void setObjid(Integer objid) {
		this.objid = objid;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setWindowtitle(String windowtitle) {
		this.windowtitle = windowtitle;
	}

	public void setWindowtype(String windowtype) {
		this.windowtype = windowtype;
	}
}
