/*
 * Turns a Table description into a SQL Server script in which each statement is followed by a GO
 * batch separator. createTableSql writes a CREATE TABLE with an identity Id column, the table's
 * columns and one CREATE INDEX per index. upadateTableSql writes one ALTER TABLE per changed
 * column, dropping and re-adding its named default constraint around it, then one statement per
 * index operation. Like the MySQL builder, createTableSql first inserts fixed code/lineid columns
 * and unique indexes by tab type into the lists the Table returns. Both print the script to
 * standard output before returning it.
 */
package com.galromex.tableedit;

import com.galromex.ds1.entity.object.Table;
import com.galromex.ds1.entity.object.TableField;

import java.util.ArrayList;
import java.util.List;

public class TableEditSqlserver implements TableEdit {
    /**
     * {tableName} and {fields} are filled by replace. Keys go into separate CREATE INDEX
     * statements, not into this template.
     */
    public static String createTableTemp = "CREATE TABLE [dbo].[{tableName}] (" +
                                           "[Id] int NOT NULL IDENTITY(1,1) ," +
                                           "{fields}, " +
                                           "PRIMARY KEY ([Id])" +
                                           ")";
    /**
     * IGNORE_DUP_KEY = ON makes SQL Server discard a row that would duplicate a unique key, with a
     * warning, instead of failing the whole insert.
     */
    public static String createUNIQUEIndexTemp = "CREATE UNIQUE INDEX [{indexName}] ON [dbo].[{tableName}]({fields}) WITH (IGNORE_DUP_KEY = ON)";
    public static String createIndexTemp = "CREATE INDEX [{indexName}] ON [dbo].[{tableName}]({fields})";


    @Override
    public String createTableSql(Table table) {
        StringBuilder fieldsBuilder = new StringBuilder();
        TableField code = new TableField();
        code.setFieldname("code");
        code.setFieldtype("VARCHAR");
        code.setFieldlength(50);
        code.setIsnullable(0);
        TableField lineid = new TableField();
        lineid.setFieldname("lineid");
        lineid.setFieldtype("int");
        lineid.setIsnullable(0);
        List<Table.Indexs> indexsList = table.getIndexsList();
        if (indexsList == null) indexsList = new ArrayList<Table.Indexs>();
        Table.Indexs indexMaster = new Table.Indexs();
        indexMaster.setFields("code");
        indexMaster.setUnique(true);
        indexMaster.setName(table.getTablen() + "_code");
        Table.Indexs indexMasterLineId = new Table.Indexs();
        indexMasterLineId.setFields("code,lineid");
        indexMasterLineId.setUnique(true);
        indexMasterLineId.setName(table.getTablen() + "_code_lineid");
        // Same layout as the MySQL builder: code then lineid come first for line tables. "invoice"
        // appends its code index, and the other tab types put theirs first.
        switch (table.getTabtype()) {
            case "invoice":
                //code字段，索引追加在末尾
                table.getFields().add(0, code);
                indexsList.add(indexMaster);
                break;
            case "masterline":
                //code字段和lineid字段
                table.getFields().add(0, lineid);
                table.getFields().add(0, code);
                indexsList.add(0, indexMasterLineId);
                break;
            case "invoiceline":
                //code字段和lineid字段
                table.getFields().add(0, lineid);
                table.getFields().add(0, code);
                indexsList.add(0, indexMasterLineId);
                break;
            default:
                //code字段
                table.getFields().add(0, code);
                indexsList.add(0, indexMaster);
        }

        for (TableField field : table.getFields()) {

            String fieldtype = field.getFieldtype().toUpperCase();
            Integer fieldlength = field.getFieldlength();
            StringBuilder sbField = new StringBuilder();
            sbField.append("[").append(field.getFieldname()).append("]")
                    .append(" ")
                    .append(fieldtype);
            // INT never takes a length, so lineid becomes "[lineid] INT". For other types a
            // positive length is written, and NUMERIC adds a precision that defaults to 0.
            if (!"INT".equals(fieldtype) && fieldlength != null && fieldlength > 0) {
                sbField.append("(");
                sbField.append(fieldlength);
                if ("NUMERIC".equals(fieldtype)) {
                    sbField.append(",").append(field.getFieldprecision() == null ? "0" : field.getFieldprecision());
                }
                sbField.append(")");
            }
            sbField.append(" ");
            // Only a null isnullable or a value of 1 leaves the column nullable. The inserted code
            // column, with value 0, becomes "[code] VARCHAR(50) NOT NULL ".
            sbField.append(field.getIsnullable() == null || field.getIsnullable() == 1 ? "" : "NOT NULL ");
            String defvalue = field.getDefvalue();
            if (defvalue != null) {
                // VARCHAR and DATETIME defaults are quoted and others are written bare: a VARCHAR
                // default abc gives "DEFAULT 'abc' " and an INT default 0 gives "DEFAULT 0 ".
                // Descriptions are not written on this path.
                boolean isStr = "VARCHAR".equals(fieldtype) || "DATETIME".equals(fieldtype);
                sbField.append("DEFAULT ").append(isStr ? "'" : "").append(defvalue).append(isStr ? "' " : " ");
            }

            fieldsBuilder.append(sbField.toString()).append(",");
        }
        // Drops the trailing comma. The inserted code column guarantees there is at least one.
        fieldsBuilder.deleteCharAt(fieldsBuilder.length() - 1);
        //处理表
        String sqlCreate = createTableTemp.replace("{tableName}", table.getTablen())
                .replace("{fields}", fieldsBuilder.toString());
        StringBuilder sb = new StringBuilder();
        // GO is read by SQL Server client tools as a batch separator, not by the server itself, so
        // the returned text is meant to run as a script.
        sb.append(sqlCreate).append("\nGO\n");

        //处理索引
        if (indexsList != null && indexsList.size() > 0) {
            for (Table.Indexs indexs : indexsList) {
                // Brackets each comma-separated index field and orders it ascending, e.g.
                // "code,lineid" becomes "[code] ASC, [lineid] ASC".
                StringBuilder fields = new StringBuilder().append("[").append(indexs.getFields().replaceAll(",", "] ASC, [")).append("] ASC");
                sb.append((indexs.isUnique() ? createUNIQUEIndexTemp : createIndexTemp)
                        .replace("{indexName}", indexs.getName())
                        .replace("{tableName}", table.getTablen())
                        .replace("{fields}", fields))
                        .append("\nGO\n");
            }

        }
        String sql = sb.toString();
        System.out.println(sql);
        return sql;
    }

    /**
     * Per-column templates: drop needs only {fieldName}, while add and alter take the whole column
     * clause in {field}.
     */
    String ALTERDrop = "ALTER TABLE [dbo].[{tableName}] DROP COLUMN [{fieldName}]";
    String ALTERUpdate = "ALTER TABLE [dbo].[{tableName}] ALTER COLUMN {field} ";
    /**
     * When the field has no constraint name, {constraint} is replaced with an empty string and SQL
     * Server generates a name for the default.
     */
    String ALTERaddDefaultValueTemp = "ALTER TABLE [dbo].[{tableName}] ADD {constraint} DEFAULT {defaultValue} FOR [{fieldName}]";
    String ALTERAdd = "ALTER TABLE [dbo].[{tableName}] ADD {field} ";
    //删除约束
    String dropDefaultTemp = "ALTER TABLE [dbo].[{tableName}] DROP {constraint} ";
    //更新索引
    String updateIndexTemp = "CREATE INDEX [{indexName}] ON [dbo].[{tableName}] ({fields}) WITH (DROP_EXISTING = ON)";
    String updateUNIQUEIndexTemp = "CREATE UNIQUE INDEX [{indexName}] ON [dbo].[{tableName}] ({fields}) WITH (IGNORE_DUP_KEY = ON, DROP_EXISTING = ON)";
    String dropIndexTemp = "DROP INDEX [{indexName}] ON [dbo].[{tableName}]";

    @Override
    public String upadateTableSql(Table table) {

        // Collects one GO-terminated statement per step; the result is empty when no field or
        // index yields one.
        StringBuilder updateSqlBuilder = new StringBuilder();
        //修改字段sql
        for (TableField field : table.getFields()) {
            String sqlTemp = "";
            // A null operation type throws here. Any value other than add, alter or drop skips the
            // field, so no constraint is dropped for it either.
            switch (field.getUpdateOperationType()) {
                case "add":
                    sqlTemp = ALTERAdd;
                    break;
                case "alter":
                    sqlTemp = ALTERUpdate;
                    break;
                case "drop":
                    sqlTemp = ALTERDrop;
                    break;
                default:
                    continue;
            }

            String constraint = field.getCONSTRAINT();
            //先删除约束
            if (constraint != null) {
                String dropDefault = dropDefaultTemp.replace("{tableName}", table.getTablen()).replace("{constraint}", "CONSTRAINT " + constraint);
                updateSqlBuilder.append(dropDefault).append("\nGO\n");
            }
            String fieldtype = field.getFieldtype().toUpperCase();
            Integer fieldlength = field.getFieldlength();
            String defvalue = field.getDefvalue();
            StringBuilder sbField = new StringBuilder();
            sbField.append("[").append(field.getFieldname()).append("]").append(" ").append(fieldtype);
            if (!"INT".equals(fieldtype) && fieldlength != null && fieldlength > 0) {
                sbField.append("(");
                sbField.append(fieldlength);
                if ("NUMERIC".equals(fieldtype)) {
                    sbField.append(",").append(field.getFieldprecision() == null ? "0" : field.getFieldprecision());
                }
                sbField.append(")");
            }
            sbField.append(" ");
            // Unlike createTableSql, any non-null isnullable value, including 1, produces NOT NULL
            // here.
            sbField.append(field.getIsnullable() == null ? "" : "NOT NULL ");
            // Both placeholders are replaced for every template. Each template contains only the
            // one it uses, so the other replace has no effect.
            String sqlField = sqlTemp.replace("{tableName}", table.getTablen())
                    .replace("{fieldName}", field.getFieldname())
                    .replace("{field}", sbField.toString());
            updateSqlBuilder.append(sqlField).append("\nGO\n");
            //再增加约束
            if ("drop".equals(field.getUpdateOperationType()) == false && defvalue != null) {
                boolean isStr = "VARCHAR".equals(fieldtype) || "DATETIME".equals(fieldtype);
                defvalue = (isStr ? "'" : "") + defvalue + (isStr ? "' " : " ");
                String addDefault = ALTERaddDefaultValueTemp.replace("{tableName}", table.getTablen())
                        .replace("{constraint}", constraint == null ? "" : "CONSTRAINT " + constraint)
                        .replace("{fieldName}", field.getFieldname())
                        .replace("{defaultValue}", defvalue);
                updateSqlBuilder.append(addDefault).append("\nGO\n");

            }
        }

        //处理索引修改
        List<Table.Indexs> indexsList = table.getIndexsList();
        if (indexsList != null && indexsList.size() > 0) {
            for (Table.Indexs indexs : indexsList) {
                String operationType = indexs.getOperationType();
                // Field list formatting matches createTableSql. A null field list throws even for
                // a drop, because it is built before the switch.
                StringBuilder fields = new StringBuilder().append("[").append(indexs.getFields().replaceAll(",", "] ASC, [")).append("] ASC");
                // Operation types other than add, alter and drop emit nothing.
                switch (operationType) {
                    case "add":
                    case "alter":
                        updateSqlBuilder.append((indexs.isUnique() ? updateUNIQUEIndexTemp : updateIndexTemp)
                                .replace("{indexName}", indexs.getName())
                                .replace("{tableName}", table.getTablen())
                                .replace("{fields}", fields))
                                .append("\nGO\n");
                        break;
                    case "drop":
                        updateSqlBuilder.append(dropIndexTemp
                                .replace("{indexName}", indexs.getName())
                                .replace("{tableName}", table.getTablen()))
                                .append("\nGO\n");
                        break;
                }
            }
        }
        // No trailing separator needs removing, because every statement already ends with its own
        // GO line.
        String sql = updateSqlBuilder.toString();
        System.out.println(sql);
        return sql;
    }


}
