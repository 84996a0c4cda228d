package com.galromex.common.persistence;

import java.util.Date;

/**
 * 数据实体基类：incid为表的自增主键，id为其字符串形式（为空表示新记录）
 */
public abstract class DataEntity<T> extends BaseEntity<T> {
	private static final long serialVersionUID = 1L;

	protected Long incid;
	protected Date createtime;
	protected Date updatetime;

	public Long getIncid() {
		return incid;
	}

	public void setIncid(Long incid) {
		this.incid = incid;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}
}
