/*
 * Keeps a physical database table in line with a table definition held in configuration tables,
 * for MySQL and SQL Server targets. One reader loads the live table's columns, defaults, comments,
 * indexes, default-constraint names and identity flags into a Table. The other reader loads the
 * configured definition and adds the fields and indexes implied by its table type and tree flag.
 * getSynchronizationSql then emits either a CREATE script, when no live columns were found, or
 * ALTER statements built from the difference computed by compareTable. SQL Server scripts join
 * several statements with the GO marker, and synchronization splits on that marker and runs the
 * pieces in order through a SqlExecuter.
 */
package com.galromex.tableedit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.object.Table;
import com.galromex.ds1.entity.object.Table.Indexs;
import com.galromex.ds1.entity.object.TableField;
import com.galromex.enums.DataTypes;
import com.galromex.enums.DbTypes;
import com.galromex.enums.TableTypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TableInfoUtils {
	/**
	 * Separator placed between generated statements; synchronization splits the script on it, so
	 * it must never occur inside the text of a statement.
	 */
	private static final String GO = "xx<GO>xx";
	/**
	 * Every template below is filled by plain String.replace of its {placeholder} tokens, so the
	 * table name is pasted directly into the SQL text.
	 */
	private static String mysqlColumnsInfoSql = "SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, IS_NULLABLE,COLUMN_DEFAULT, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION, NUMERIC_SCALE, EXTRA,COLUMN_COMMENT FROM information_schema.`COLUMNS` WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '{tablename}';";
	private static String mysqlIndexInfoSql = "SELECT INDEX_NAME ,SEQ_IN_INDEX,COLUMN_NAME,NON_UNIQUE FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = '{tablename}';";
	/**
	 * Each created MySQL table gets id, createtime and updatetime from this template, which is why
	 * both readers and deleteDefaultField leave those three names out of the field maps.
	 */
	private static String mysqlCreateTableTemp = "CREATE TABLE `{tableName}` (`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'ID',{fields},  `createtime` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建日期',  `updatetime` datetime COMMENT '更新日期',PRIMARY KEY (id) {uniqueKeys}) ENGINE=InnoDB AUTO_INCREMENT=4 DEFAULT CHARSET=utf8;";

	/**
	 * Queries against the configuration tables, keyed by the numeric table id.
	 */
	private static String getConfigDBTableSql = "SELECT * FROM tb_table WHERE id = {tableid};";
	private static String getConfigDBFieldSql = "SELECT tf.* FROM tb_table_field tf WHERE tf.tableid = {tableid};";
	private static String getConfigDBIndexSql = "SELECT ti.* FROM tb_table_index ti WHERE ti.tableid = {tableid};";

	/**
	 * Reads SQL Server column metadata without comments; comments come from the
	 * extended-properties query below and are merged by column name.
	 */
	private static String sqlServerColumnsInfoSql = "SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, IS_NULLABLE,COLUMN_DEFAULT, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION, NUMERIC_SCALE FROM [information_schema].[COLUMNS] WHERE TABLE_NAME = '{tablename}';";
	private static String sqlServerColumnsCommenInfoSql = "SELECT a.[name] AS COLUMN_NAME, cast(g.[value] as varchar) AS COLUMN_COMMENT FROM sys.[columns] a left join sys.extended_properties g on (a.object_id = g.major_id AND g.minor_id = a.column_id) WHERE object_id = object_id('{tablename}');";
	/**
	 * Lists the table's indexes of types 1, 2, 5, 6 and 7, with flags for primary key, uniqueness,
	 * columnstore and hash; only name, index_id, is_primary_key and is_unique are read below.
	 */
	private static String sqlServerIndexInfoSql = "select i.index_id,\n" + "i.data_space_id,\n" + "i.name,\n"
			+ "i.ignore_dup_key,\n" + " i.is_unique,\n" + " i.is_hypothetical,\n" + " i.is_primary_key,\n"
			+ " i.is_unique_constraint,\n"
			+ "'is_columnstore' = case when (type = 5 or type = 6) then 1 else 0 end,\n"
			+ "'auto_created' = case when (type = 5 or type = 6) then 0 else s.auto_created end,\n"
			+ "'no_recompute' = case when (type = 5 or type = 6) then 0 else s.no_recompute end,\n"
			+ "'hash_index' = case when (type = 7) then 1 else 0 end\n"
			+ "\t\tfrom sys.indexes i left join sys.stats s\n"
			+ "\t\t\ton i.object_id = s.object_id and i.index_id = s.stats_id\n"
			+ "\t\twhere i.object_id = object_id(N'{tablename}') and type in (1, 2, 5, 6, 7);";

	/**
	 * Returns the name of the key column at a 1-based position of the given index, or NULL past
	 * the last key column; the reader calls it with rising positions.
	 */
	private static String sqlServerIndexColumnInfoSql = "select 'column_name'=index_col(N'{tablename}',{indexindex},{columnindex});";

	/**
	 * SQL Server counterpart of the MySQL create template, with the same three built-in columns.
	 */
	public static String createTableTemp = "CREATE TABLE [dbo].[{tableName}] ([id] int NOT NULL IDENTITY(1,1) ,{fields}, [createtime] datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ,  [updatetime] datetime, PRIMARY KEY ([Id]))";
	/**
	 * Unique indexes are created with IGNORE_DUP_KEY = ON, so inserts with duplicate keys discard
	 * the duplicate rows with a warning rather than failing the whole statement.
	 */
	public static String createUNIQUEIndexTemp = "CREATE UNIQUE INDEX [{indexName}] ON [dbo].[{tableName}]({fields}) WITH (IGNORE_DUP_KEY = ON)";
	public static String createIndexTemp = "CREATE INDEX [{indexName}] ON [dbo].[{tableName}]({fields})";
	/**
	 * Maps each default constraint name to the column it belongs to, so the constraint can be
	 * dropped and re-created around column changes.
	 */
	public static String sqlserverDefaultConstant = "SELECT a.name as dfKey, b.name as fieldName  FROM sysobjects a LEFT JOIN syscolumns b ON a.id=b.cdefault WHERE b.id=object_id(N'{tablename}');";
	public static String sqlserverIsIdentity = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.columns WHERE TABLE_NAME='{tableName}' AND  COLUMNPROPERTY(  OBJECT_ID('{tableName}'),COLUMN_NAME,'IsIdentity')=1";

	/**
	 * ALTER templates used by upadateTableSqlSqlServer; {field} receives a full column definition
	 * such as "[qty] INT NOT NULL ".
	 */
	private static String ALTERDrop = "ALTER TABLE [dbo].[{tableName}] DROP COLUMN [{fieldName}]";
	private static String ALTERUpdate = "ALTER TABLE [dbo].[{tableName}] ALTER COLUMN {field} ";
	private static String ALTERaddDefaultValueTemp = "ALTER TABLE [dbo].[{tableName}] ADD {constraint} DEFAULT {defaultValue} FOR [{fieldName}]";
	private static String ALTERAdd = "ALTER TABLE [dbo].[{tableName}] ADD {field} ";
	private static String dropDefaultTemp = "ALTER TABLE [dbo].[{tableName}] DROP {constraint} ";
	/**
	 * DROP_EXISTING = ON rebuilds an existing index of the same name in place; OFF requires that
	 * no index of that name exists yet.
	 */
	private static String updateIndexTemp = "CREATE INDEX [{indexName}] ON [dbo].[{tableName}] ({fields}) WITH (DROP_EXISTING = {DROP_EXISTING})";
	private static String updateUNIQUEIndexTemp = "CREATE UNIQUE INDEX [{indexName}] ON [dbo].[{tableName}] ({fields}) WITH (IGNORE_DUP_KEY = ON, DROP_EXISTING = {DROP_EXISTING})";
	private static String dropIndexTemp = "DROP INDEX [{indexName}] ON [dbo].[{tableName}]";

	/**
	 * Picks the reader by the executor's dialect; sqlserver and mssql share one path, and any
	 * other type returns null, which later code treats as "no live table".
	 */
	public static Table getTableInfoFromDBByName(String tableName, SqlExecuter excuter, boolean isOnlyCreate)
			throws Exception {
		DbTypes dataSourceType = excuter.getDataSourceType();
		Table table = null;
		switch (dataSourceType) {
		case mysql:
			table = getTableInfoFromDBByNamemysql(tableName, excuter, isOnlyCreate);
			break;
		case sqlserver:
		case mssql:
			table = getTableInfoFromDBByNamesqlserver(tableName, excuter, isOnlyCreate);
			break;
		default:
			break;
		}
		return table;
	}

	/**
	 * Builds a Table from information_schema: one TableField per column keyed by name, then the
	 * non-primary indexes with their columns in key order. Returns null for an empty name or a
	 * table with no columns.
	 */
	private static Table getTableInfoFromDBByNamemysql(String tableName, SqlExecuter excuter, boolean isOnlyCreate)
			throws Exception {
		if (StringUtils.isEmpty(tableName)) {
			return null;
		}
		JSONArray columnArray = excuter.executeQuery(mysqlColumnsInfoSql.replace("{tablename}", tableName));
		if (columnArray == null || columnArray.size() < 1) {
			return null;
		}
		// With isOnlyCreate the caller only needs to know the table exists, so an empty Table is
		// returned without reading indexes.
		if (isOnlyCreate)
			return new Table();
		JSONArray indexArray = excuter.executeQuery(mysqlIndexInfoSql.replace("{tablename}", tableName));

		Table table = new Table();
		table.setTablen(tableName);
		for (int i = 0; i < columnArray.size(); i++) {
			JSONObject columnSet = columnArray.getJSONObject(i);
			TableField field = new TableField();
			String name = columnSet.getString("COLUMN_NAME");
			field.setFieldname(name);
			field.setOrderid(columnSet.getIntValue("ORDINAL_POSITION"));
			field.setIsnullable(columnSet.getString("IS_NULLABLE").equalsIgnoreCase("yes"));
			field.setFieldtype(columnSet.getString("DATA_TYPE"));
			String defv = columnSet.getString("COLUMN_DEFAULT");
			// MariaDB以表达式给出默认值（NULL、带引号的字符串、current_timestamp()），改为MySQL的取值
			if ("NULL".equals(defv)) {
				defv = null;
			} else if (defv != null && defv.length() > 1 && defv.startsWith("'") && defv.endsWith("'")) {
				// Strips the outer quotes and undoes doubled quotes, e.g. 'it''s' becomes it's, so
				// MariaDB output matches MySQL's bare value.
				defv = defv.substring(1, defv.length() - 1).replace("''", "'");
			}
			// 对bit做特殊处理
			if (field.getFieldtype_().equals(DataTypes.BIT)) {
				// 默认值为b'1'或b'0'时,改为1或0
				if ("b'1'".equals(defv)) {
					defv = "1";
				} else if ("b'0'".equals(defv)) {
					defv = "0";
				}
			}
			// datetime类型的默认值CURRENT_TIMESTAMP统一改为$now
			else if (field.getFieldtype_().equals(DataTypes.DATETIME)) {
				if ("CURRENT_TIMESTAMP".equals(defv) || "current_timestamp()".equals(defv)) {
					defv = "$now";
				}
			}
			field.setDefvalue(defv);
			field.setFielddesc(columnSet.getString("COLUMN_COMMENT"));
			// Numeric types take precision and scale as length and decimal places, e.g.
			// DECIMAL(18,2) gives length 18 and precision 2; other types take the character
			// length, and a missing value reads as 0.
			field.setFieldlength(columnSet
					.getIntValue(field.isNumberFieldType() ? "NUMERIC_PRECISION" : "CHARACTER_MAXIMUM_LENGTH"));
			field.setFieldprecision(field.isNumberFieldType() ? columnSet.getIntValue("NUMERIC_SCALE") : null);
			field.setEXTRA(columnSet.getString("EXTRA"));

			table.getFieldMap().put(field.getFieldname(), field);
		}
		// PRIMARY is skipped because the id primary key comes from the create template and is not
		// part of the configured definition.
		if (indexArray != null && indexArray.size() > 0) {
			for (int i = 0; i < indexArray.size(); i++) {
				JSONObject indexSet = indexArray.getJSONObject(i);
				String INDEX_NAME = indexSet.getString("INDEX_NAME");
				if ("PRIMARY".equals(INDEX_NAME)) {
					continue;
				}
				String COLUMN_NAME = indexSet.getString("COLUMN_NAME");
				int SEQ_IN_INDEX = indexSet.getIntValue("SEQ_IN_INDEX");
				int NON_UNIQUE = indexSet.getIntValue("NON_UNIQUE");
				Table.Indexs index = table.getIndexMap().get(INDEX_NAME);
				if (index == null) {
					index = new Table.Indexs();
					table.getIndexMap().put(INDEX_NAME, index);
				}
				index.setName(INDEX_NAME);
				index.setUnique(NON_UNIQUE == 0);
				// Rows of one index arrive one per column; inserting at SEQ_IN_INDEX - 1 puts each
				// column at its 1-based key position, grouping rows by index name.
				index.getFieldsList().add(SEQ_IN_INDEX - 1, table.getFieldMap().get(COLUMN_NAME));
			}
		}
		return table;
	}

	/**
	 * Same result shape as the MySQL reader, built from several queries: columns, comments,
	 * indexes, the column list of each index, default-constraint names and identity columns.
	 */
	private static Table getTableInfoFromDBByNamesqlserver(String tableName, SqlExecuter excuter, boolean isOnlyCreate)
			throws Exception {
		if (StringUtils.isEmpty(tableName)) {
			return null;
		}
		JSONArray columnArray = excuter.executeQuery(sqlServerColumnsInfoSql.replace("{tablename}", tableName));
		if (columnArray == null || columnArray.size() < 1) {
			return null;
		}
		// Existence check only, as in the MySQL reader.
		if (isOnlyCreate)
			return new Table();
		JSONArray columnCommenArray = excuter
				.executeQuery(sqlServerColumnsCommenInfoSql.replace("{tablename}", tableName));
		JSONArray indexArray = excuter.executeQuery(sqlServerIndexInfoSql.replace("{tablename}", tableName));

		Table table = new Table();
		table.setTablen(tableName);
		for (int i = 0; i < columnArray.size(); i++) {
			JSONObject columnSet = columnArray.getJSONObject(i);
			TableField field = new TableField();
			String name = columnSet.getString("COLUMN_NAME");
			field.setFieldname(name);
			field.setOrderid(columnSet.getIntValue("ORDINAL_POSITION"));
			field.setIsnullable(columnSet.getString("IS_NULLABLE").equalsIgnoreCase("yes"));
			String defaultvalue = columnSet.getString("COLUMN_DEFAULT");
			// SQL Server wraps defaults in parentheses, which are peeled layer by layer: "((0))"
			// loses two characters at each end and becomes 0, while "('abc')" loses one layer and
			// then its quotes and becomes abc.
			if (defaultvalue != null) {
				// 特殊处理int型
				if (defaultvalue.startsWith("((") && defaultvalue.endsWith("))")) {
					char[] ar = defaultvalue.toCharArray();
					defaultvalue = new String(Arrays.copyOfRange(ar, 2, ar.length - 2));
				} // VARCHAR型
				if (defaultvalue.startsWith("(") && defaultvalue.endsWith(")")) {
					char[] ar = defaultvalue.toCharArray();
					defaultvalue = new String(Arrays.copyOfRange(ar, 1, ar.length - 1));
				}
				// 'A  A'
				if (defaultvalue.startsWith("'") && defaultvalue.endsWith("'")) {
					char[] ar = defaultvalue.toCharArray();
					defaultvalue = new String(Arrays.copyOfRange(ar, 1, ar.length - 1));
				}
			} else {
				// datetime类型的默认值getdate()统一改为$now
				if ("(getdate())".equals(defaultvalue)) {
					defaultvalue = "$now";
				}
			}
			field.setDefvalue(defaultvalue);
			// A column whose type setFieldtype cannot parse is logged and left out of the field
			// map, so later lookups by its name find nothing.
			try {
				field.setFieldtype(columnSet.getString("DATA_TYPE"));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("字段类型无法识别 跳过");
				continue;
			}
			field.setFieldlength(columnSet
					.getIntValue(field.isNumberFieldType() ? "NUMERIC_PRECISION" : "CHARACTER_MAXIMUM_LENGTH"));
			field.setFieldprecision(field.isNumberFieldType() ? columnSet.getIntValue("NUMERIC_SCALE") : null);
			table.getFieldMap().put(field.getFieldname(), field);
		}
		// Comments are attached by column name; empty comments and columns not in the map are
		// skipped.
		for (int i = 0; i < columnCommenArray.size(); i++) {
			JSONObject columnCommenSet = columnCommenArray.getJSONObject(i);
			String name = columnCommenSet.getString("COLUMN_NAME");
			String commen = columnCommenSet.getString("COLUMN_COMMENT");
			if (StringUtils.isEmpty(commen)) {
				continue;
			}
			TableField tableField = table.getFieldMap().get(name);
			if (tableField == null) {
				continue;
			}
			tableField.setFielddesc(commen);
		}
		// Primary keys are skipped for the same reason as in the MySQL reader; other indexes are
		// keyed by name.
		if (indexArray != null && indexArray.size() > 0) {
			for (int i = 0; i < indexArray.size(); i++) {
				JSONObject indexSet = indexArray.getJSONObject(i);
				String INDEX_NAME = indexSet.getString("name");
				int index_id = indexSet.getIntValue("index_id");
				if (indexSet.getBooleanValue("is_primary_key")) {
					continue;
				}
				Table.Indexs index = table.getIndexMap().get(INDEX_NAME);
				if (index == null) {
					index = new Table.Indexs();
					table.getIndexMap().put(INDEX_NAME, index);
				}
				index.setName(INDEX_NAME);
				index.setUnique(indexSet.getBooleanValue("is_unique"));
				String columnname = null;
				int columnindex = 1;
				// Asks index_col for positions 1, 2, 3 and so on until a position yields no column
				// name, placing each name at its position minus one.
				do {
					columnname = null;
					JSONArray columnnameArr = excuter
							.executeQuery(sqlServerIndexColumnInfoSql.replace("{tablename}", tableName)
									.replace("{indexindex}", index_id + "").replace("{columnindex}", columnindex + ""));
					if (columnnameArr != null && columnnameArr.size() > 0) {
						JSONObject jsonObject = columnnameArr.getJSONObject(0);
						if (jsonObject == null) {
							break;
						}
						columnname = jsonObject.getString("column_name");
						// In a do-while, continue jumps to the loop condition, which is false for
						// an empty name, so this ends the column scan for this index.
						if (StringUtils.isEmpty(columnname)) {
							continue;
						}
						index.getFieldsList().add(columnindex - 1, table.getFieldMap().get(columnname));
					}
					columnindex++;
				} while (!StringUtils.isEmpty(columnname));
			}
		}

		// 查询默认值约束名称
		JSONArray defKeyArray = excuter.executeQuery(sqlserverDefaultConstant.replace("{tablename}", tableName));
		// Stores each column's default-constraint name on its field so that
		// upadateTableSqlSqlServer can drop and re-add it; createtime and updatetime are skipped
		// because they are not kept in the field map.
		if (defKeyArray != null) {
			for (int i = 0; i < defKeyArray.size(); i++) {
				JSONObject defKeyJ = defKeyArray.getJSONObject(i);
				String defKey = defKeyJ.getString("dfKey");
				String fieldName = defKeyJ.getString("fieldName");
				if (fieldName.equalsIgnoreCase("createtime") || fieldName.equalsIgnoreCase("updatetime")) {
					continue;
				}
				TableField tableField = table.getFieldMap().get(fieldName);
				tableField.setCONSTRAINT(defKey);
			}
		}

		// 查询是否自增字段
		JSONArray IsIdentity = excuter.executeQuery(sqlserverIsIdentity.replace("{tableName}", tableName));
		// Marks identity columns; names not in the field map are ignored.
		if (IsIdentity != null) {
			for (int i = 0; i < IsIdentity.size(); i++) {
				JSONObject ii = IsIdentity.getJSONObject(i);
				String fieldName = ii.getString("COLUMN_NAME");
				TableField tableField = table.getFieldMap().get(fieldName);
				if (tableField != null) {
					tableField.setIdentity(true);
				}
			}
		}

		return table;
	}

	/**
	 * Builds the desired Table from the configuration tables: its type and tree flag, the
	 * configured fields and indexes, a unique index over the key fields, and extra fields and
	 * indexes chosen by table type. The tableName argument only names the result. Returns null
	 * when no table row exists for the id.
	 */
	public static Table getTableInfoFromConfigDBByName(String tableName, Integer tableid, SqlExecuter excuter) throws Exception {
		String replace = getConfigDBTableSql.replace("{tableid}", String.valueOf(tableid));
		System.out.println(replace);
		JSONArray tableArray = excuter.executeQuery(replace);
		if (tableArray == null || tableArray.size() <= 0) {
			return null;
		}
		JSONObject tableSet = tableArray.getJSONObject(0);

		Table table = new Table();
		table.setTablen(tableName);
		table.setTabtype(tableSet.getString("tabtype"));
		table.setTreetab(tableSet.getBooleanValue("treetab"));

		JSONArray fieldArray = excuter.executeQuery(getConfigDBFieldSql.replace("{tableid}", String.valueOf(tableid)));
		HashMap<String, TableField> fields = new HashMap<>();
		for (int i = 0; i < fieldArray.size(); i++) {
			JSONObject fieldSet = fieldArray.getJSONObject(i);
			TableField field = new TableField();
			String fieldname = fieldSet.getString("fieldname");
			// These three columns are supplied by the create templates, so they are left out of
			// the definition.
			if (fieldname.equals("id") || fieldname.equals("createtime") || (fieldname.equals("updatetime"))) {
				continue;
			}
			field.setFieldname(fieldname);
			field.setIspk(fieldSet.getIntValue("ispk"));
			field.setFieldlength(fieldSet.getIntValue("fieldlength"));
			field.setOrderid(fieldSet.getIntValue("orderid"));
			field.setFieldprecision(fieldSet.getIntValue("fieldprecision"));
			field.setFieldtype(fieldSet.getString("fieldtype"));
			field.setIsnullable(fieldSet.getBooleanValue("isnullable"));
			String defv = fieldSet.getString("defvalue");
			// Defaults starting with "@" or "$" are dropped here, so such values never reach the
			// generated DDL; other values, including null, pass through.
			field.setDefvalue((defv == null || (!defv.startsWith("@") && !defv.startsWith("$"))) ? defv : null);
			fields.put(fieldname, field);
		}
		table.setFieldMap(fields);

		JSONArray indexArray = excuter.executeQuery(getConfigDBIndexSql.replace("{tableid}", String.valueOf(tableid)));
		// The index's columns are stored as a comma-separated list of field names, each looked up
		// in the field map already built; rows with no columns are ignored.
		if (indexArray != null && indexArray.size() > 0) {
			for (int j = 0; j < indexArray.size(); j++) {
				JSONObject indexSet = indexArray.getJSONObject(j);
				String indexname = indexSet.getString("indexname");
				String columns = indexSet.getString("columns");
				boolean isunique = indexSet.getBooleanValue("isunique");
				if (StringUtils.isEmpty(columns)) {
					continue;
				}
				Table.Indexs index = new Table.Indexs();
				index.setName(indexname);
				index.setUnique(isunique);
				String[] split = columns.split(",");
				for (int i = 0; i < split.length; i++) {
					index.getFieldsList().add(table.getFieldMap().get(split[i]));
				}
				table.getIndexMap().put(indexname, index);
			}
		}

		// 生成虚拟索引IndexNameFakerPk
		Table.Indexs fakerpk = new Table.Indexs();
		fakerpk.setUnique(true);
		fakerpk.setName(table.getIndexNameFakerPk());
		boolean hasFakerpk = false;
		// Collects every field with ispk > 0 into a unique index; the sort below orders its
		// columns by ispk, so fields with ispk 2 and 1 produce the key (ispk 1 field, ispk 2
		// field).
		for (Entry<String, TableField> fieldP : table.getFieldListSortedByORDINAL_POSITION()) {
			TableField field = fieldP.getValue();
			if (field.getIspk() > 0) {
				hasFakerpk = true;
				fakerpk.getFieldsList().add(field);
			}
		}
		// The comparator subtracts ispk values, which suits the small positive numbers used here.
		Collections.sort(fakerpk.getFieldsList(), new Comparator<TableField>() {

			@Override
			public int compare(TableField o1, TableField o2) {
				return o1.getIspk() - o2.getIspk();
			}
		});

		// 添加虚拟主键索引到索引中
		if (hasFakerpk) {
			table.getIndexMap().put(fakerpk.getName(), fakerpk);
		}

		// with code lineid
		TableField code = new TableField();
		// Built-in fields for document-style tables: a non-null VARCHAR(50) code and a non-null
		// int lineid.
		code.setFieldname("code");
		code.setFieldtype("VARCHAR");
		code.setFieldlength(50);
		code.setIsnullable(false);
		TableField lineid = new TableField();
		lineid.setFieldname("lineid");
		lineid.setFieldtype("int");
		lineid.setIsnullable(false);

		Table.Indexs indexMaster = new Table.Indexs();
		indexMaster.getFieldsList().add(code);
		indexMaster.setUnique(true);
		indexMaster.setName(table.getIndexNameCode());

		Table.Indexs indexMasterLineId = new Table.Indexs();
		indexMasterLineId.getFieldsList().add(code);
		indexMasterLineId.getFieldsList().add(lineid);
		indexMasterLineId.setUnique(true);
		indexMasterLineId.setName(table.getIndexNameLine());

		// master and invoice tables get code with a unique index on it; masterline and invoiceline
		// tables get code plus lineid with a unique index on the pair; other types get neither.
		switch (table.getTabtype()) {
		case master:
			table.getFieldMap().put("code", code);
			table.getIndexMap().put(indexMaster.getName(), indexMaster);
			break;
		case masterline:
			table.getFieldMap().put("code", code);
			table.getFieldMap().put("lineid", lineid);
			table.getIndexMap().put(indexMasterLineId.getName(), indexMasterLineId);
			break;
		case invoice:
			table.getFieldMap().put("code", code);
			table.getIndexMap().put(indexMaster.getName(), indexMaster);
			break;
		case invoiceline:
			table.getFieldMap().put("code", code);
			table.getFieldMap().put("lineid", lineid);
			table.getIndexMap().put(indexMasterLineId.getName(), indexMasterLineId);
			break;
		default:
			break;
		}

		// Tree tables get parentid defaulting to -1, leaf and expanded defaulting to 0, and a
		// nullable iconcls VARCHAR(20).
		if (table.getTreetab()) {
			TableField parentid = new TableField();
			parentid.setFieldname("parentid");
			parentid.setFieldtype("int");
			parentid.setIsnullable(false);
			parentid.setDefvalue("-1");
			TableField leaf = new TableField();
			leaf.setFieldname("leaf");
			leaf.setFieldtype("int");
			leaf.setIsnullable(false);
			leaf.setDefvalue("0");
			TableField expanded = new TableField();
			expanded.setFieldname("expanded");
			expanded.setFieldtype("int");
			expanded.setIsnullable(false);
			expanded.setDefvalue("0");
			TableField iconcls = new TableField();
			iconcls.setFieldname("iconcls");
			iconcls.setFieldtype("varchar");
			iconcls.setFieldlength(20);
			iconcls.setIsnullable(true);
			table.getFieldMap().put("parentid", parentid);
			table.getFieldMap().put("leaf", leaf);
			table.getFieldMap().put("expanded", expanded);
			table.getFieldMap().put("iconcls", iconcls);
		}
		return table;
	}

	/**
	 * Returns the DDL that turns the live table into the configured one, or null when nothing
	 * differs or the dialect is unknown. newTableName, when given, replaces the configured name in
	 * CREATE statements.
	 */
	public static String getSynchronizationSql(Table configTable, Table table, DbTypes dataSourceType,
			String newTableName, boolean isOnlyCreate) throws Exception {
		String tablen = StringUtils.isEmpty(newTableName) ? configTable.getTablen() : newTableName;
		switch (dataSourceType) {
		case mysql:
			// CREATE is chosen when there is no live Table, when only creation was asked for, or
			// when the live table has no columns.
			if (table == null || isOnlyCreate || table.getFieldMap() == null || table.getFieldMap().size() == 0) {
				StringBuilder fieldsBuilder = new StringBuilder();
				// 获得排序好的字段列表
				List<Entry<String, TableField>> fieldListSortedByORDINAL_POSITION = configTable
						.getFieldListSortedByORDINAL_POSITION();
				for (Entry<String, TableField> fieldP : fieldListSortedByORDINAL_POSITION) {
					TableField field = fieldP.getValue();
					fieldToSqlPieceCreate(fieldsBuilder, field);
				}
				// Removes the trailing comma left by the last field piece; this assumes at least
				// one field, since with none deleteCharAt(-1) throws.
				fieldsBuilder.deleteCharAt(fieldsBuilder.length() - 1);

				StringBuilder uniqueKeysBuilder = new StringBuilder();
				Map<String, Indexs> indexMap = configTable.getIndexMap();
				if (indexMap != null && indexMap.size() > 0) {
					// The leading comma follows "PRIMARY KEY (id)" in the template; each index
					// piece ends with a comma, and the last one is trimmed below.
					uniqueKeysBuilder.append(",");
					for (Entry<String, Indexs> indexP : indexMap.entrySet()) {
						Indexs indexs = indexP.getValue();
						indexToSqlPieceCreate(uniqueKeysBuilder, indexs);
					}
					uniqueKeysBuilder.deleteCharAt(uniqueKeysBuilder.length() - 1);
				}
				String sql = mysqlCreateTableTemp.replace("{tableName}", tablen)
						.replace("{fields}", fieldsBuilder.toString())
						.replace("{uniqueKeys}", uniqueKeysBuilder.toString());

				System.out.println(sql);
				return sql;
			}
			if (isOnlyCreate) {
				return null;
			}
			// For an existing table, ALTER statements are built only from the fields and indexes
			// that differ.
			Table deffer = compareTable(configTable, table);
			if (deffer == null || (deffer.getFieldMap().size() <= 0 && deffer.getIndexMap().size() <= 0)) {
				return null;
			}
			String upadateTableSqlMySql = upadateTableSqlMySql(deffer);
			return upadateTableSqlMySql;

		case sqlserver:
		case mssql:

			// Builds each column definition inline, then appends one CREATE INDEX per configured
			// index, each followed by GO.
			if (table == null || isOnlyCreate || table.getFieldMap() == null || table.getFieldMap().size() == 0) {
				StringBuilder fieldsBuilder = new StringBuilder();
				for (Entry<String, TableField> fieldE : configTable.getFieldListSortedByORDINAL_POSITION()) {
					TableField field = fieldE.getValue();
					String fieldtype = field.getFieldtype_().name();
					Integer fieldlength = field.getFieldlength();

					StringBuilder sbField = new StringBuilder();
					sbField.append("[").append(field.getFieldname()).append("]").append(" ").append(fieldtype);

					// INT never takes a length; NUMERIC adds the scale, using 0 when unset, so
					// length 18 with precision 2 gives NUMERIC(18,2).
					if (!"INT".equals(fieldtype) && (fieldlength != null && fieldlength > 0)) {
						sbField.append("(");
						sbField.append(fieldlength);
						if ("NUMERIC".equals(fieldtype)) {
							sbField.append(",").append(field.getFieldprecision() == null ? "0" : field.getFieldprecision());
						}
						sbField.append(")");
					}
					sbField.append(" ");
					sbField.append(field.getIsnullable() ? "" : "NOT NULL ");
					String defvalue = field.getDefvalue();
					if (defvalue != null) {
						// Only VARCHAR and DATETIME defaults are quoted, e.g. DEFAULT 'abc' versus
						// DEFAULT 0.
						boolean isStr = "VARCHAR".equals(fieldtype) || "DATETIME".equals(fieldtype);
						sbField.append("DEFAULT ").append(isStr ? "'" : "").append(defvalue).append(isStr ? "' " : " ");
					}
					fieldsBuilder.append(sbField.toString()).append(",");
				}
				fieldsBuilder.deleteCharAt(fieldsBuilder.length() - 1);

				String sqlCreate = createTableTemp.replace("{tableName}", tablen).replace("{fields}",
						fieldsBuilder.toString());
				StringBuilder sb = new StringBuilder();
				// The CREATE TABLE must run before the index statements, so it is first in the
				// script and followed by GO.
				sb.append(sqlCreate).append(GO);
				Map<String, Indexs> indexMap = configTable.getIndexMap();
				if (indexMap != null && indexMap.size() > 0) {
					for (Entry<String, Indexs> indexP : indexMap.entrySet()) {
						Indexs indexs = indexP.getValue();
						// Turns the comma list into ascending key columns, e.g. "a,b" becomes "[a]
						// ASC, [b] ASC".
						StringBuilder fields = new StringBuilder().append("[")
								.append(indexs.getFields().replaceAll(",", "] ASC, [")).append("] ASC");
						sb.append((indexs.isUnique() ? createUNIQUEIndexTemp : createIndexTemp)
								.replace("{indexName}", indexs.getName()).replace("{tableName}", tablen)
								.replace("{fields}", fields));
						sb.append(System.lineSeparator()).append(GO);
					}
				}
				String sql = sb.toString();
				System.out.println(sql);
				return sql;
			}
			if (isOnlyCreate) {
				return null;
			}
			Table deffer2 = compareTable(configTable, table);
			if (deffer2 == null || (deffer2.getFieldMap().size() <= 0 && deffer2.getIndexMap().size() <= 0)) {
				return null;
			}
			String upadateTableSqlMySql2 = upadateTableSqlSqlServer(deffer2);
			return upadateTableSqlMySql2;
		default:
			break;
		}
		return null;
	}

	/**
	 * Reads the live table, under newTableName when given, and the configured table, then builds
	 * the script and runs each GO-separated piece in order on the target executor. When nothing
	 * differs it returns without running anything.
	 */
	public static void synchronization(String tableName, Integer tableid, String newTableName, SqlExecuter ConfigExcuter,
			SqlExecuter excuter, boolean isOnlyCreate) throws Exception {
		Table table = getTableInfoFromDBByName(StringUtils.isEmpty(newTableName) ? tableName : newTableName, excuter, isOnlyCreate);
		Table configTable = getTableInfoFromConfigDBByName(tableName, tableid, ConfigExcuter);
		// The built-in columns are removed from the live table so the comparison does not mark
		// them to be dropped.
		deleteDefaultField(table);
		String sql = getSynchronizationSql(configTable, table, excuter.getDataSourceType(), newTableName,
				isOnlyCreate);
		if (StringUtils.isEmpty(sql))
			return;
		System.out.println(sql);

		// String.split takes a regex; the marker's characters carry no regex meaning, so it splits
		// on the literal text, and trailing empty pieces are discarded.
		String[] split = sql.split(GO);
		for (int i = 0; i < split.length; i++) {
			excuter.execute(split[i]);
		}
	}

	/**
	 * Null-tolerant; changes the given Table's field map in place.
	 */
	private static void deleteDefaultField(Table table) {
		if (table == null || table.getFieldMap() == null) {
			return;
		}
		table.getFieldMap().remove("id");
		table.getFieldMap().remove("createtime");
		table.getFieldMap().remove("updatetime");
	}

	/**
	 * Returns the difference without building or running SQL; the live table is read in full, not
	 * as an existence check.
	 */
	public static Table compareTable(String tableName, Integer tableid, SqlExecuter ConfigExcuter, SqlExecuter excuter)
			throws Exception {
		Table table = getTableInfoFromDBByName(tableName, excuter, false);
		deleteDefaultField(table);
		Table configTable = getTableInfoFromConfigDBByName(tableName, tableid, ConfigExcuter);
		return compareTable(configTable, table);
	}

	/**
	 * 比较 configTable 相对于 table 有何不同
	 */
	private static Table compareTable(Table configTable, Table table) {
		// Without a live table, the whole configured table is the difference; otherwise fields and
		// indexes are compared into a new Table named after the live table.
		if (table == null) {
			return configTable;
		}
		Table deffer = new Table();
		deffer.setTablen(table.getTablen());
		compareField(configTable, table, deffer);
		compareIndex(configTable, table, deffer);
		return deffer;
	}

	/**
	 * Tags configured indexes missing from the live table as add, changed ones as alter, and
	 * live-only indexes as drop. The tagged objects themselves are placed in the difference, not
	 * copies.
	 */
	private static void compareIndex(Table configTable, Table table, Table deffer) {
		Map<String, Indexs> configIndexMap = configTable.getIndexMap();
		Map<String, Indexs> IndexMap = table.getIndexMap();

		String indexNameCode = configTable.getIndexNameCode();
		String indexNameCodeLine = configTable.getIndexNameLine();

		for (Entry<String, Indexs> configIndexP : configIndexMap.entrySet()) {
			String indexName = configIndexP.getKey();
			// The code and code-plus-lineid indexes are driven by the table type and are left out
			// of the comparison on both sides.
			if (indexName.equals(indexNameCode) || indexName.equals(indexNameCodeLine)) {
				continue;
			}
			Indexs configIndex = configIndexP.getValue();
			Indexs index = IndexMap.get(indexName);
			if (index == null) {
				configIndex.setOperationType("add");
				deffer.getIndexMap().put(indexName, configIndex);
				continue;
			}
			// Change detection depends entirely on Indexs.equals.
			if (!configIndex.equals(index)) {
				configIndex.setOperationType("alter");
				deffer.getIndexMap().put(indexName, configIndex);
			}
		}
		for (Entry<String, Indexs> indexP : IndexMap.entrySet()) {
			String indexName = indexP.getKey();
			if (indexName.equals(indexNameCode) || indexName.equals(indexNameCodeLine)) {
				continue;
			}
			Indexs Index = indexP.getValue();
			Indexs configIndex = configIndexMap.get(indexName);
			if (configIndex == null) {
				Index.setOperationType("drop");
				deffer.getIndexMap().put(indexName, Index);
				continue;
			}
		}
	}

	/**
	 * Same add, alter and drop tagging for fields, but the difference holds clones, so the
	 * configured and live fields keep no operation type.
	 */
	private static void compareField(Table configTable, Table table, Table deffer) {
		Map<String, TableField> configFieldMap = configTable.getFieldMap();
		Map<String, TableField> FieldMap = table.getFieldMap();

		for (Entry<String, TableField> configFieldP : configFieldMap.entrySet()) {
			String fieldName = configFieldP.getKey();
			TableField configField = configFieldP.getValue();
			TableField field = FieldMap.get(fieldName);
			if (field == null) {
				TableField addField = configField.clone();
				addField.setUpdateOperationType("add");
				deffer.getFieldMap().put(fieldName, addField);
				continue;
			}
			// Any difference reported by TableField.equals makes the whole column be redefined.
			if (!configField.equals(field)) {
				TableField updateField = configField.clone();
				updateField.setUpdateOperationType("alter");
				deffer.getFieldMap().put(fieldName, updateField);
			}
		}
		for (Entry<String, TableField> fieldP : FieldMap.entrySet()) {
			String fieldName = fieldP.getKey();
			TableField field = fieldP.getValue();
			TableField configField = configFieldMap.get(fieldName);
			if (configField == null) {
				TableField dropField = field.clone();
				dropField.setUpdateOperationType("drop");
				deffer.getFieldMap().put(fieldName, dropField);
			} else {
				// For columns present on both sides, the configured field takes the live
				// default-constraint name.
				configField.setCONSTRAINT(field.getCONSTRAINT());
			}
		}
	}

	/**
	 * Appends a MySQL inline key clause such as "UNIQUE KEY `ix` (a,b)," with a trailing comma for
	 * the caller to trim.
	 */
	private static void indexToSqlPieceCreate(StringBuilder uniqueKeysBuilder, Indexs indexs) {
		if (indexs.isUnique()) {
			uniqueKeysBuilder.append("UNIQUE ");
		}
		uniqueKeysBuilder.append("KEY ");
		uniqueKeysBuilder.append("`").append(indexs.getName()).append("` (").append(indexs.getFields()).append("),");
	}

	/**
	 * Appends one MySQL column definition followed by a comma, e.g. "`amt` NUMERIC(18,2) NOT NULL
	 * DEFAULT 0 ,". Throws when a NUMERIC or VARCHAR field has no positive length, or when a
	 * NUMERIC field has no positive number of decimals.
	 */
	private static void fieldToSqlPieceCreate(StringBuilder fieldsBuilder, TableField field) throws Exception {
		DataTypes fieldtype = field.getFieldtype_();
		Integer fieldlength = field.getFieldlength();

		StringBuilder sbField = new StringBuilder();
		sbField.append("`").append(field.getFieldname()).append("`").append(" ").append(fieldtype.name());

		// Only NUMERIC and VARCHAR get a length suffix; other types are written by name alone.
		if (fieldtype.equals(DataTypes.NUMERIC) || fieldtype.equals(DataTypes.VARCHAR)) {
			if (fieldlength == null || fieldlength <= 0) {
				throw new Exception(field.getFieldname() + " 未设置长度");
			}
			sbField.append("(");
			sbField.append(fieldlength);
			if (fieldtype.equals(DataTypes.NUMERIC)) {
				Integer fieldprecision = field.getFieldprecision();
				if (fieldprecision == null || fieldprecision <= 0) {
					throw new Exception(field.getFieldname() + " 未设置小数位");
				}
				sbField.append(",").append(fieldprecision);
			}
			sbField.append(")");
		}
		sbField.append(" ");
		sbField.append(field.getIsnullable() ? "" : "NOT NULL ");
		String defvalue = field.getDefvalue();
		// TEXT columns never receive a DEFAULT clause.
		if (!fieldtype.equals(DataTypes.TEXT) && defvalue != null) {
			boolean isStr = fieldtype.equals(DataTypes.VARCHAR) || fieldtype.equals(DataTypes.DATETIME);
			sbField.append("DEFAULT ").append(isStr ? "'" : "").append(defvalue).append(isStr ? "' " : " ");
		}
		String fielddesc = field.getFielddesc();
		if (fielddesc != null) {
			sbField.append("COMMENT ").append("'").append(fielddesc).append("'");
		}
		fieldsBuilder.append(sbField.toString()).append(",");
	}

	/**
	 * 修改表列 索引 ALTER TABLE table_name MODIFY column_name datatype; ALTER TABLE table_name ADD
	 * column_name datatype
	 */
	private static String upadateTableSqlMySql(Table table) throws Exception {
		// Builds one ALTER TABLE statement with comma-separated clauses, e.g. "ALTER TABLE `t` ADD
		// COLUMN `a` INT NOT NULL ,DROP COLUMN `b`;". Each clause ends with a comma, and the last
		// one is replaced by a semicolon below.
		StringBuilder updateBuilder = new StringBuilder();
		updateBuilder.append("ALTER TABLE ").append("`").append(table.getTablen()).append("` ");

		Map<String, TableField> fieldMap = table.getFieldMap();
		for (Entry<String, TableField> entry : fieldMap.entrySet()) {
			TableField field = entry.getValue();
			StringBuilder sbField = new StringBuilder();
			String updateOperationType = field.getUpdateOperationType();

			String op = updateOperationType;
			// Switches on the hash of the operation and re-checks with equals, so another string
			// with the same hash is skipped; a null operation throws NullPointerException.
			switch (op.hashCode()) {
			case 96417:// add
				if (!op.equals("add")) {
					continue;
				}
				sbField.append("ADD ");
				break;
			case 3092207:// drop
				if (!op.equals("drop")) {
					continue;
				}
				sbField.append("DROP ");
				break;
			case 92913686:// alter
				if (!op.equals("alter")) {
					continue;
				}
				sbField.append("MODIFY ");
				break;
			default:
				continue;
			}
			sbField.append("COLUMN ");
			// A drop needs only the column name; add and alter reuse the full create definition,
			// which already ends with a comma.
			if ("drop".equals(updateOperationType)) {
				sbField.append("`").append(field.getFieldname()).append("`");
				updateBuilder.append(sbField.toString()).append(",");
				continue;
			}
			fieldToSqlPieceCreate(sbField, field);
			updateBuilder.append(sbField.toString());
		}
		Map<String, Indexs> indexMap = table.getIndexMap();
		if (indexMap.size() > 0) {
			for (Entry<String, Indexs> entry : indexMap.entrySet()) {
				Indexs indexs = entry.getValue();
				String operationType = indexs.getOperationType();
				String op = operationType;
				switch (op.hashCode()) {
				case 96417:// add
					if (!op.equals("add")) {
						continue;
					}
					updateBuilder.append("ADD ").append(indexs.isUnique() ? "UNIQUE INDEX `" : "INDEX `")
							.append(indexs.getName()).append("` (").append(indexs.getFields()).append(") ,");
					break;
				case 3092207:// drop
					if (!op.equals("drop")) {
						continue;
					}
					updateBuilder.append("DROP INDEX `").append(indexs.getName()).append("`,");
					break;
				case 92913686:// alter
					if (!op.equals("alter")) {
						continue;
					}
					// MySQL has no clause to change an index in place, so a changed index is
					// dropped and re-added under the same name within the same statement.
					updateBuilder.append("DROP INDEX `").append(indexs.getName()).append("`,");
					updateBuilder.append("ADD ").append(indexs.isUnique() ? "UNIQUE INDEX `" : "INDEX `")
							.append(indexs.getName()).append("` (").append(indexs.getFields()).append(") ,");
					break;
				default:
					continue;
				}
			}
		}
		// If neither fields nor indexes produced a clause, this removes the space after the table
		// name.
		String sql = updateBuilder.deleteCharAt(updateBuilder.length() - 1).append(";").toString();
		System.out.println(sql);
		return sql;
	}

	/**
	 * Builds separate SQL Server statements grouped into buckets and joined in a fixed order. Each
	 * field is written as an ADD, ALTER COLUMN or DROP COLUMN, with its default constraint dropped
	 * first and re-added afterwards; indexes are dropped, created or rebuilt. Every statement ends
	 * with the GO marker.
	 */
	public static String upadateTableSqlSqlServer(Table table) {
		StringBuilder updateSqlBuilder = new StringBuilder();
		StringBuilder cadd = new StringBuilder();
		StringBuilder calter = new StringBuilder();
		StringBuilder cdrop = new StringBuilder();
		StringBuilder dfdrop = new StringBuilder();
		StringBuilder dfadd = new StringBuilder();
		StringBuilder iaddalter = new StringBuilder();
		StringBuilder idrop = new StringBuilder();
		Map<String, TableField> fieldMap = table.getFieldMap();
		for (Entry<String, TableField> entry : fieldMap.entrySet()) {
			TableField field = entry.getValue();
			String sqlTemp = "";
			String updateOperationType = field.getUpdateOperationType();
			String op = updateOperationType;
			switch (op.hashCode()) {
			case 96417:// add
				if (!op.equals("add")) {
					continue;
				}
				sqlTemp = ALTERAdd;
				break;
			case 3092207:// drop
				if (!op.equals("drop")) {
					continue;
				}
				sqlTemp = ALTERDrop;
				break;
			case 92913686:// alter
				if (!op.equals("alter")) {
					continue;
				}
				sqlTemp = ALTERUpdate;
				break;
			default:
				continue;
			}
			// A column bound to a default constraint cannot be altered or dropped while the
			// constraint exists, so the known constraint is dropped first, whatever the operation.
			String constraint = field.getCONSTRAINT();
			if (constraint != null) {
				String dropDefault = dropDefaultTemp.replace("{tableName}", table.getTablen())
						.replace("{constraint}", "CONSTRAINT " + constraint);
				dfdrop.append(dropDefault).append(GO);
			}

			String fieldtype = field.getFieldtype_().name();
			Integer fieldlength = field.getFieldlength();
			String defvalue = field.getDefvalue();

			StringBuilder sbField = new StringBuilder();
			sbField.append("[").append(field.getFieldname()).append("]").append(" ").append(fieldtype);

			// The same type, length and scale rules as the SQL Server create path; defaults are
			// not inlined here but added as separate constraints.
			if (!"INT".equals(fieldtype) && (fieldlength != null && fieldlength > 0)) {
				sbField.append("(");
				sbField.append(fieldlength);
				if ("NUMERIC".equals(fieldtype)) {
					sbField.append(",").append(field.getFieldprecision() == null ? "0" : field.getFieldprecision());
				}
				sbField.append(")");
			}
			sbField.append(" ");
			sbField.append(field.getIsnullable() ? "" : "NOT NULL ");

			String sqlField = sqlTemp.replace("{tableName}", table.getTablen())
					.replace("{fieldName}", field.getFieldname()).replace("{field}", sbField.toString());

			String opCopy = updateOperationType;
			switch (opCopy.hashCode()) {
			case 96417:// add
				if (!opCopy.equals("add")) {
					break;
				}
				cadd.append(sqlField).append(GO);
				break;
			case 3092207:// drop
				if (!opCopy.equals("drop")) {
					break;
				}
				cdrop.append(sqlField).append(GO);
				break;
			case 92913686:// alter
				if (!opCopy.equals("alter")) {
					break;
				}
				calter.append(sqlField).append(GO);
				break;
			default:
				break;
			}

			// 重新添加默认值约束
			if (!"drop".equals(updateOperationType) && defvalue != null) {
				// The default is re-attached after the column change, quoted for VARCHAR and
				// DATETIME; dropped columns get none.
				boolean isStr = "VARCHAR".equals(fieldtype) || "DATETIME".equals(fieldtype);
				defvalue = (isStr ? "'" : "") + defvalue + (isStr ? "' " : " ");

				// Reuses the old constraint name when known; otherwise {constraint} becomes empty
				// and the DEFAULT constraint is created without a name.
				String addDefault = ALTERaddDefaultValueTemp.replace("{tableName}", table.getTablen())
						.replace("{constraint}", constraint == null ? "" : "CONSTRAINT " + constraint)
						.replace("{fieldName}", field.getFieldname()).replace("{defaultValue}", defvalue);
				dfadd.append(addDefault).append(GO);
			}
		}

		Map<String, Indexs> indexMap = table.getIndexMap();
		if (indexMap.size() > 0) {
			for (Entry<String, Indexs> entry : indexMap.entrySet()) {
				Indexs indexs = entry.getValue();
				String operationType = indexs.getOperationType();
				// Index columns become "[a] ASC, [b] ASC", as in the create path.
				StringBuilder fields = new StringBuilder().append("[")
						.append(indexs.getFields().replaceAll(",", "] ASC, [")).append("] ASC");
				String op = operationType;
				switch (op.hashCode()) {
				case 96417:// add
					if (!op.equals("add")) {
						break;
					}
					// New indexes use DROP_EXISTING = OFF and changed ones use ON, so an alter
					// rebuilds the index in place instead of dropping it first.
					iaddalter.append((indexs.isUnique() ? updateUNIQUEIndexTemp : updateIndexTemp)
							.replace("{DROP_EXISTING}", "alter".equals(operationType) ? "ON" : "OFF")
							.replace("{indexName}", indexs.getName()).replace("{tableName}", table.getTablen())
							.replace("{fields}", fields)).append(GO);
					break;
				case 3092207:// drop
					if (!op.equals("drop")) {
						break;
					}
					idrop.append(dropIndexTemp.replace("{indexName}", indexs.getName()).replace("{tableName}",
							table.getTablen())).append(GO);
					break;
				case 92913686:// alter
					if (!op.equals("alter")) {
						break;
					}
					iaddalter.append((indexs.isUnique() ? updateUNIQUEIndexTemp : updateIndexTemp)
							.replace("{DROP_EXISTING}", "alter".equals(operationType) ? "ON" : "OFF")
							.replace("{indexName}", indexs.getName()).replace("{tableName}", table.getTablen())
							.replace("{fields}", fields)).append(GO);
					break;
				default:
					break;
				}
			}
		}
		// Order of the buckets: constraints dropped, columns added, columns altered, defaults
		// re-added, indexes dropped, columns dropped, indexes created or rebuilt. Indexes go
		// before the columns they cover, and new indexes come last so their columns already exist.
		updateSqlBuilder.append(dfdrop).append(cadd).append(calter).append(dfadd).append(idrop).append(cdrop)
				.append(iaddalter);
		String sql = updateSqlBuilder.toString();
		System.out.println(sql);
		return sql;
	}

	public static void main(String[] args) throws Exception {
		String defaultvalue = "(((sb))))";
		char[] ar = defaultvalue.toCharArray();
		defaultvalue = new String(Arrays.copyOfRange(ar, 2, ar.length - 2));
		System.out.println(defaultvalue);
	}


	private static void testCreateTable() throws Exception {
		MySqlExcuter excuter = new MySqlExcuter();

		SqlServerExcuter excuter2 = new SqlServerExcuter();
		Table tabInfo = TableInfoUtils.getTableInfoFromDBByNamesqlserver("Ap_acc_templet", excuter2, false);
		String synchronizationSql = getSynchronizationSql(tabInfo, null, excuter2.getDataSourceType(), null, false);
		System.out.println(synchronizationSql);

		System.out.println(JSON.toJSONString(tabInfo));

		excuter.close();
	}

	/**
	 * 将结果集转换为json数组
	 */
	public static JSONArray resultSetToJsonArry(ResultSet rs) throws Exception, JSONException {
		// Converts every row into a JSONObject keyed by column label, reading each value with
		// getString, so numbers arrive as strings and are parsed later by getIntValue or
		// getBooleanValue.
		JSONArray array = new JSONArray();
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		while (rs.next()) {
			JSONObject jsonObj = new JSONObject();
			for (int i = 1; i <= columnCount; i++) {
				// 列label
				String columnName = metaData.getColumnLabel(i);
				String value = rs.getString(columnName);
				jsonObj.put(columnName, value);
			}
			array.add(jsonObj);
		}
		return array;
	}

	/**
	 * Abstraction over one database connection: executeQuery returns rows as produced by
	 * resultSetToJsonArry, execute runs a single statement, and getDataSourceType picks the SQL
	 * dialect used by the readers and generators.
	 */
	public interface SqlExecuter {
		JSONArray executeQuery(String sql) throws Exception;

		boolean execute(String sql) throws Exception;

		int insertOne(String sql) throws Exception;

		public DbTypes getDataSourceType();
	}

	/**
	 * Opens one JDBC connection in the constructor and keeps it until close; every call creates a
	 * new Statement on that connection.
	 */
	public static class SqlServerExcuter implements SqlExecuter {
		private Connection con = null;

		public SqlServerExcuter() throws Exception {
			String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			String dbURL = "jdbc:sqlserver://192.168.1.9:1433;" +

					"databaseName=BillingOutput";
			String userName = "sa";
			String userPwd = "<db-password>";
			// 注册连接器
			Class.forName(driverName);
			// 获得连接对象
			con = DriverManager.getConnection(dbURL, userName, userPwd);
		}

		/**
		 * Rows are fully read into JSON before returning, so callers never handle the ResultSet.
		 */
		public JSONArray executeQuery(String sql) throws Exception {
			Statement st = con.createStatement();
			ResultSet executeQuery = st.executeQuery(sql);
			return TableInfoUtils.resultSetToJsonArry(executeQuery);
		}

		@Override
		public DbTypes getDataSourceType() {
			return DbTypes.sqlserver;
		}

		/**
		 * Errors while closing are printed and swallowed.
		 */
		public void close() {
			try {
				con.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean execute(String sql) throws Exception {
			Statement st = con.createStatement();
			return st.execute(sql);
		}

		@Override
		public int insertOne(String sql) throws Exception {
			return 0;
		}
	}

	/**
	 * MySQL counterpart of the SQL Server executor; the URL enables allowMultiQueries, so one
	 * execute call may carry several semicolon-separated statements.
	 */
	public static class MySqlExcuter implements SqlExecuter {
		private Connection con = null;

		public MySqlExcuter() throws Exception {
			String driverName = "com.mysql.jdbc.Driver";
			String dbURL = "jdbc:mysql://192.168.1.190:3306/extjs?"
					+ "useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true"
					+ "&autoReconnect=true&failOverReadOnly=false";
			String userName = "root";
			String userPwd = "<db-password>";
			// 注册连接器
			Class.forName(driverName);
			// 获得连接对象
			con = DriverManager.getConnection(dbURL, userName, userPwd);
		}

		/**
		 * Same conversion as the SQL Server executor; the dialect reported by getDataSourceType is
		 * mysql.
		 */
		public JSONArray executeQuery(String sql) throws Exception {
			Statement st = con.createStatement();
			ResultSet executeQuery = st.executeQuery(sql);
			return TableInfoUtils.resultSetToJsonArry(executeQuery);
		}

		@Override
		public DbTypes getDataSourceType() {
			return DbTypes.mysql;
		}

		public void close() {
			try {
				con.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean execute(String sql) throws Exception {
			Statement st = con.createStatement();
			return st.execute(sql);
		}

		@Override
		public int insertOne(String sql) throws Exception {
			return 0;
		}
	}

}
