package com.galromex.common.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页对象：pageNo从1开始，pageSize为-1时不分页
 */
public class Page<T> {

	private int pageNo = 1;
	private int pageSize = -1;
	private long count;
	private String orderBy = "";
	private List<T> list = new ArrayList<T>();

	public Page(int pageNo, int pageSize) {
		this.pageNo = pageNo < 1 ? 1 : pageNo;
		this.pageSize = pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public List<T> getList() {
		return list;
	}

	public Page<T> setList(List<T> list) {
		this.list = list;
		return this;
	}

	/** 总页数，无记录时为1 */
	public int getTotalPage() {
		if (pageSize <= 0) {
			return 1;
		}
		int total = (int) (count / pageSize);
		if (count % pageSize != 0 || total == 0) {
			total++;
		}
		return total;
	}

	public int getFirstResult() {
		return (pageNo - 1) * pageSize;
	}

	public int getMaxResults() {
		return pageSize;
	}
}
