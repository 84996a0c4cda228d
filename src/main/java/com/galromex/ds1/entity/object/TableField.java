/*
 * Describes one table column and maps its type name onto the DataTypes enum through an alias
 * table. For example, NVARCHAR and CHAR both become VARCHAR, and TINYINT becomes INT. equals
 * compares definitions, not names: type, nullability, and, depending on the type, length,
 * precision and default value. So two differently named columns with the same definition are
 * equal. isIdentity counts a column as identity if its flag is set or if its EXTRA text says
 * auto_increment.
 */
package com.galromex.ds1.entity.object;

import com.alibaba.fastjson.annotation.JSONType;
import com.galromex.common.persistence.DataEntity;
import com.galromex.common.persistence.Page;
import com.galromex.enums.DataTypes;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Only the listed names are serialized by fastjson, so orderid, EXTRA, updatedb, builtin,
 * defaultsort and the identity flag are not written to JSON.
 */
@JSONType(includes ={"id","tableid","fieldname","ispk","CONSTRAINT","fielddesc","fieldlength",
		"fieldprecision","fieldtype","isnullable","defvalue","updateOperationType"})
public class TableField extends DataEntity<TableField> implements Cloneable{
	
	// Maps upper-case dialect type names to the base DataTypes names. Names not in the map are
	// passed through unchanged.
	private static HashMap<String, String> dataTypeMap;
	private static final long serialVersionUID = 1L;
	private String tableid;

	String fieldname;

	private int orderid;
	private String EXTRA;
	
	// The setter's parameter is named pkIndex, so this int may hold a position in the key and not
	// only a 0/1 flag.
	int ispk;
	
	String fielddesc;
	Integer fieldlength;
	Integer fieldprecision;
	private DataTypes fieldtype;
	
	boolean isnullable;
	
	private boolean updatedb;
	
	private boolean builtin;
	
	String defvalue;
	
	private String defaultsort;
	
	private String CONSTRAINT;
	
	private String updateOperationType;
	
	private boolean isIdentity;
	
	static{
		if(dataTypeMap == null){
			dataTypeMap = new HashMap<>();
			dataTypeMap.put("NVARCHAR","VARCHAR");
			dataTypeMap.put("CHAR","VARCHAR");
			dataTypeMap.put("NCHAR","VARCHAR");
			dataTypeMap.put("NVARCHAR(MAX)","VARCHAR");
			dataTypeMap.put("VARCHAR(MAX)","VARCHAR");
			dataTypeMap.put("UNIQUEIDENTIFIER","VARCHAR");
			dataTypeMap.put("XML","VARCHAR");
			dataTypeMap.put("DECIMAL","NUMERIC");
			dataTypeMap.put("FLOAT","NUMERIC");
			dataTypeMap.put("MONEY","NUMERIC");
			dataTypeMap.put("SMALLMONEY","NUMERIC");
			dataTypeMap.put("REAL","NUMERIC");
			dataTypeMap.put("TINYINT","INT");
			dataTypeMap.put("SMALLINT","INT");
			dataTypeMap.put("MEDIUMINT","INT");
			dataTypeMap.put("INTEGER","INT");
			dataTypeMap.put("TINYTEXT","TEXT");
			dataTypeMap.put("MEDIUMTEXT","TEXT");
			dataTypeMap.put("LONGTEXT","TEXT");
			dataTypeMap.put("NTEXT","TEXT");
			dataTypeMap.put("DATE","DATETIME");
			dataTypeMap.put("TIMESTAMP","DATETIME");
			dataTypeMap.put("SMALLDATE","DATETIME");
			dataTypeMap.put("SMALLDATETIME","DATETIME");
			dataTypeMap.put("DATETIME2","DATETIME");
		}
	}

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public int getIspk() {
		return ispk;
	}

	public void setIspk(int pkIndex) {
		this.ispk = pkIndex;
	}

	public String getFielddesc() {
		return fielddesc;
	}

	public void setFielddesc(String fielddesc) {
		this.fielddesc = fielddesc;
	}

	public Integer getFieldlength() {
		return fieldlength;
	}

	public void setFieldlength(Integer fieldlength) {
		this.fieldlength = fieldlength;
	}

	public Integer getFieldprecision() {
		return fieldprecision;
	}

	public void setFieldprecision(Integer fieldprecision) {
		this.fieldprecision = fieldprecision;
	}


	public boolean getIsnullable() {
		return isnullable;
	}
	
	// Always returns null, as in Table, so a column carries no paging state.
	@Override
	public Page<TableField> getPage() {
		return null;
	}

	public void setIsnullable(boolean isnullable) {
		this.isnullable = isnullable;
	}

	public String getDefvalue() {
		return defvalue;
	}

	public void setDefvalue(String defvalue) {
		this.defvalue = defvalue;
	}

	public DataTypes getFieldtype_() {
		return fieldtype;
	}
	
	// Returns the enum constant's name, and throws NullPointerException if no type has been set.
	public String getFieldtype() {
		return fieldtype.name();
	}

	public void setFieldtype(DataTypes fieldtype) {
		this.fieldtype = fieldtype;
	}

	// Uppercases first, then swaps in any alias. For example, "nvarchar" becomes "NVARCHAR" and
	// then VARCHAR. "int" becomes "INT", which is not in the map, so DataTypes.valueOf("INT") is
	// used. A name matching no constant throws IllegalArgumentException.
	public void setFieldtype(String fieldtype) {
		fieldtype = fieldtype.toUpperCase();
		String change = dataTypeMap.get(fieldtype);
		this.fieldtype = DataTypes.valueOf(change != null ? change : fieldtype);
	}

	public String getTableid() {
		return tableid;
	}

	public void setTableid(String tableid) {
		this.tableid = tableid;
	}

	public String getUpdateOperationType() {
		return updateOperationType;
	}
	
	public void setUpdateOperationType(String updateOperationType) {
		this.updateOperationType = updateOperationType;
	}

	public String getCONSTRAINT() {
		return CONSTRAINT;
	}

	public void setCONSTRAINT(String cONSTRAINT) {
		CONSTRAINT = cONSTRAINT;
	}

	public int getOrderid() {
		return orderid;
	}
	
	public void setOrderid(int oRDINAL_POSITION) {
		orderid = oRDINAL_POSITION;
	}

	// Because aliases are resolved on set, TINYINT, SMALLINT, DECIMAL, MONEY and the like also
	// count as numeric here.
	public boolean isNumberFieldType(){
		if(this.getFieldtype_().equals(DataTypes.NUMERIC) || this.getFieldtype_().equals(DataTypes.INT)){
			return true;
		}else{
			return false;
		}
	}

	public String getEXTRA() {
		return EXTRA;
	}

	public void setEXTRA(String eXTRA) {
		EXTRA = eXTRA;
	}
	
	@Override
	public TableField clone(){
		try {
			return (TableField) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			//如果不支持Clone操作，返回空
			return null;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean eq = super.equals(obj);
		if(!eq && obj != null){
			TableField f = (TableField) obj;
			if(f != null){
				boolean FieldtypeEQ = this.getFieldtype_().equals(f.getFieldtype_());
				boolean IsnullableEQ = !(this.getIsnullable() ^ f.getIsnullable());
				boolean lengthEQ = true;
				boolean precisionEQ = true;
				boolean defaultValueEQ = true;
				if(getFieldtype_().equals(DataTypes.VARCHAR) || getFieldtype_().equals(DataTypes.NUMERIC)){
					Integer fieldlength2 = f.getFieldlength();
					Integer fieldlength3 = this.getFieldlength();
					lengthEQ = (fieldlength2 == null && fieldlength3 == null) 
							|| (fieldlength2 != null && fieldlength3 != null && fieldlength3.equals(fieldlength2));
					if(getFieldtype_().equals(DataTypes.NUMERIC)){
						precisionEQ = this.getFieldprecision().equals(f.getFieldprecision());
					}
				}
				if(getFieldtype_().equals(DataTypes.NUMERIC)){
					defaultValueEQ = (this.getDefvalue() == null && f.getDefvalue() == null)
							|| (this.getDefvalue() != null && f.getDefvalue() != null && (Math.abs(new BigDecimal(this.getDefvalue()).floatValue() - new BigDecimal(f.getDefvalue()).floatValue()) < 0.00000001));
				}else{
					defaultValueEQ = getFieldtype_().equals(DataTypes.TEXT) || (this.getDefvalue() == null && f.getDefvalue() == null)
							|| (this.getDefvalue() != null && this.getDefvalue().equals(f.getDefvalue()));
				}
				
				eq = FieldtypeEQ && IsnullableEQ && lengthEQ && precisionEQ && defaultValueEQ;
			}
		}
		return eq;
	}

	public boolean isUpdatedb() {
		return updatedb;
	}

	public void setUpdatedb(boolean updatedb) {
		this.updatedb = updatedb;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	public String getDefaultsort() {
		return defaultsort;
	}

	public void setDefaultsort(String defaultsort) {
		this.defaultsort = defaultsort;
	}

	public boolean isIdentity() {
		// "auto_increment" is the text MySQL reports in a column's EXTRA metadata, so a column
		// read from MySQL metadata is detected even when the flag is false.
		return isIdentity || (getEXTRA() != null && getEXTRA().contains("auto_increment") );
	}

	public void setIdentity(boolean isIdentity) {
		this.isIdentity = isIdentity;
	}
	
}
