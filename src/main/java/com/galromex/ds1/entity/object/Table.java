/*
 * Describes a database table: product id, name, type, key strategy, description, and a map of
 * columns and a map of indexes, each keyed by name. Both maps are created on first access, so
 * callers can add to them at once. The column list can be read ordered by each column's orderid.
 * The nested Indexs class treats two indexes as equal when they share uniqueness and the same
 * column names in any order. Helper methods build index names from the table name.
 */
package com.galromex.ds1.entity.object;

import com.alibaba.fastjson.annotation.JSONType;
import com.galromex.common.persistence.DataEntity;
import com.galromex.common.persistence.Page;
import com.galromex.enums.TableTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * fastjson serializes only the listed property names, so treetab and code are left out of the JSON
 * output.
 */
@JSONType(includes ={"id","prodid","tablen","tabtype","keystrategy","tabledesc",
	   		"issystemtab","indexs","indexsList","fields","indexMap","fieldMap"})
public class Table extends DataEntity<Table> {
	private static final long serialVersionUID = 1L;

	private Integer prodid;
	private String tablen;
	private TableTypes tabtype;
	private boolean treetab;
	private String keystrategy;
	private String tabledesc;
	private Byte issystemtab;
	private String indexs;
	private String code;
	
	private Map<String,Indexs> indexMap;
	private Map<String,TableField> fieldMap;

	public Integer getProdid() {
		return prodid;
	}

	public void setProdid(Integer prodid) {
		this.prodid = prodid;
	}

	public String getTablen() {
		return tablen;
	}

	public void setTablen(String tablen) {
		this.tablen = tablen;
	}

	public TableTypes getTabtype() {
		return tabtype;
	}

	public void setTabtype(TableTypes tabtype) {
		this.tabtype = tabtype;
	}
	
	// Lowercases the text before TableTypes.valueOf, so "MAIN" and "main" resolve to the same
	// constant if that lowercase constant exists. Input matching no constant throws
	// IllegalArgumentException, and null throws NullPointerException.
	public void setTabtype(String tabtype) {
		this.tabtype = TableTypes.valueOf(tabtype.toLowerCase());
	}

	public boolean getTreetab() {
		return treetab;
	}

	public void setTreetab(boolean treetab) {
		this.treetab = treetab;
	}

	public String getKeystrategy() {
		return keystrategy;
	}

	@Override
	public Page<Table> getPage() {
		return null;
	}

	public void setKeystrategy(String keystrategy) {
		this.keystrategy = keystrategy;
	}

	public String getTabledesc() {
		return tabledesc;
	}

	public void setTabledesc(String tabledesc) {
		this.tabledesc = tabledesc;
	}

	public Byte getIssystemtab() {
		return issystemtab;
	}

	public void setIssystemtab(Byte issystemtab) {
		this.issystemtab = issystemtab;
	}

	public String getIndexs() {
		return indexs;
	}

	public void setIndexs(String indexs) {
		this.indexs = indexs;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	// Creates the map on first call, so the result is never null. A null passed to setIndexMap
	// makes the next call build a fresh empty map.
	public Map<String, Indexs> getIndexMap() {
		if(indexMap == null){
			indexMap = new HashMap<String, Indexs>();
		}
		return indexMap;
	}

	public void setIndexMap(Map<String, Indexs> indexMap) {
		this.indexMap = indexMap;
	}

	public Map<String, TableField> getFieldMap() {
		if(fieldMap == null){
			fieldMap = new HashMap<String,TableField>();
		}
		return fieldMap;
	}
	
	// Copies the entries into a new list, so sorting never reorders fieldMap itself. Entries are
	// ordered by ascending orderid, so orderids 3, 1, 2 come out as 1, 2, 3. Collections.sort is
	// stable, so equal orderids keep the map's iteration order.
	public List<Map.Entry<String, TableField>> getFieldListSortedByORDINAL_POSITION(){
		List<Map.Entry<String, TableField>> list = new ArrayList<Map.Entry<String, TableField>>(getFieldMap().entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, TableField>>() {

			@Override
			public int compare(Map.Entry<String, TableField> o1, Map.Entry<String, TableField> o2) {
				return o1.getValue().getOrderid() - o2.getValue().getOrderid();
			}
		});
		return list;
	}

	public void setFieldMap(Map<String, TableField> fieldMap) {
		this.fieldMap = fieldMap;
	}
	
	
	/**
	 * 索引对象
	 */
	public static class Indexs{
		private String name;
		private ArrayList<TableField> fieldsList = new ArrayList<>();
		
		private boolean unique;
		private String operationType;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * Joins the names of the non-null columns with commas and strips the final comma, so
		 * columns a and b give "a,b" and an empty list gives "".
		 */
		public String getFields() {
			StringBuilder sb = new StringBuilder();
			for(TableField field : fieldsList){
				if(field != null){
					sb.append(field.getFieldname()).append(",");
				}
			}
			if(sb.length() > 0){
				sb.deleteCharAt(sb.length() -1);
			}
			return sb.toString();
		}
		
		public boolean isUnique() {
			return unique;
		}
		public void setUnique(boolean unique) {
			this.unique = unique;
		}
		public String getOperationType() {
			return operationType;
		}
		public void setOperationType(String operationType) {
			this.operationType = operationType;
		}

		public ArrayList<TableField> getFieldsList() {
			return fieldsList;
		}

		public void setFieldsList(ArrayList<TableField> fieldsList) {
			this.fieldsList = fieldsList;
		}
		
		
		@Override
		public boolean equals(Object obj) {
			boolean eq = super.equals(obj);
			if(!eq && obj != null){
				Indexs f = (Indexs) obj;
				if(f != null){
					boolean isUniqueEQ = !(this.isUnique() ^ f.isUnique());
					eq = isUniqueEQ && this.getFieldsList().size() == f.getFieldsList().size();
					if(eq){
						String[] fields1 = this.getFields().split(",");
						String[] fields2 = f.getFields().split(",");
						Arrays.sort(fields1);Arrays.sort(fields2);
						eq = eq & Arrays.equals(fields1, fields2);
					}
				}
			}
			return eq;
		}
		
	}
	
	/**
	 * @return 获取逻辑唯一的索引名称,用于数据库索引与配置索引相互转换
	 */
	public String getIndexNameFakerPk(){
		return getTablen() + "_faker_pk";
	}
	
	/**
	 * @return 获取逻辑唯一的索引名称,用于数据库索引与配置索引相互转换
	 */
	public String getIndexNameCode(){
		return getTablen() + "_code";
	}
	
	/**
	 * @return 获取逻辑唯一的索引名称,用于数据库索引与配置索引相互转换
	 */
	public String getIndexNameLine(){
		return getTablen() + "_code_line";
	}
	
}
