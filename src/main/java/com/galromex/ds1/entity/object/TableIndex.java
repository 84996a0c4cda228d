/*
 * Holds one stored index row: the id of its table, the index name, its columns as a single string,
 * and whether it is unique. Unlike Table.Indexs, it keeps column names as text, not TableField
 * objects, and does no equality or parsing of its own.
 */
package com.galromex.ds1.entity.object;

import com.galromex.common.persistence.DataEntity;

public class TableIndex extends DataEntity<TableIndex> implements Cloneable{

	private static final long serialVersionUID = 1L;
	
	private Integer tableid;
	
	private String indexname;
	
	private String columns;
	
	private boolean isunique;

	public Integer getTableid() {
		return tableid;
	}

	public void setTableid(Integer tableid) {
		this.tableid = tableid;
	}

	public String getIndexname() {
		return indexname;
	}

	public void setIndexname(String indexname) {
		this.indexname = indexname;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public boolean isIsunique() {
		return isunique;
	}

	public void setIsunique(boolean isunique) {
		this.isunique = isunique;
	}
	

}
