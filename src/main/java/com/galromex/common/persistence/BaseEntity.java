package com.galromex.common.persistence;

import java.io.Serializable;

/**
 * 实体基类：编号（字符串形式）及分页对象
 */
public abstract class BaseEntity<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;

	protected Page<T> page;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Page<T> getPage() {
		return page;
	}

	public void setPage(Page<T> page) {
		this.page = page;
	}
}
