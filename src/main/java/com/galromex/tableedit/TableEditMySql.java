/*
 * Turns a Table description into MySQL DDL text. createTableSql emits one CREATE TABLE statement
 * with an auto-increment id, the table's columns and its keys. upadateTableSql emits a single
 * ALTER TABLE statement made of comma-joined column and index clauses. Both build each column
 * clause from a TableField's name, type, length, precision, nullability, default and description.
 * createTableSql first inserts fixed code (and, for line tables, lineid) columns and unique keys
 * chosen by tab type into the lists the Table returns. Both print the SQL to standard output
 * before returning it.
 */
package com.galromex.tableedit;

import com.galromex.ds1.entity.object.Table;
import com.galromex.ds1.entity.object.TableField;

import java.util.ArrayList;
import java.util.List;

public class TableEditMySql implements TableEdit {
    /**
     * Placeholders {tableName}, {fields} and {uniqueKeys} are filled by String.replace in
     * createTableSql; {uniqueKeys} must start with a comma because it follows the PRIMARY KEY
     * clause directly.
     */
    public static String MysqlCreateTableTemp="CREATE TABLE `{tableName}` ("+
                                              "`id` int(11) NOT NULL AUTO_INCREMENT COMMENT 'ID',"+
                                              "{fields},"+
                                              "PRIMARY KEY (id) {uniqueKeys}"+
                                              ") ENGINE=InnoDB AUTO_INCREMENT=4 DEFAULT CHARSET=utf8;";

    @Override
    public String createTableSql(Table table) {
        StringBuilder fieldsBuilder=new StringBuilder();
        TableField code= new TableField();
        code.setFieldname("code");
        code.setFieldtype("VARCHAR");
        code.setFieldlength(50);
        code.setIsnullable(0);
        TableField lineid= new TableField();
        lineid.setFieldname("lineid");
        lineid.setFieldtype("int");
        lineid.setIsnullable(0);
        // A null index list is replaced with a new one so the fixed key can always be added below;
        // a non-null list is modified in place.
        List<Table.Indexs> indexsList= table.getIndexsList();
        if(indexsList==null)indexsList= new ArrayList<Table.Indexs>();
        Table.Indexs indexMaster=new Table.Indexs();
        indexMaster.setFields("code");
        indexMaster.setUnique(true);
        indexMaster.setName(table.getTablen()+"_code");
        Table.Indexs indexMasterLineId=new Table.Indexs();
        indexMasterLineId.setFields("code,lineid");
        indexMasterLineId.setUnique(true);
        indexMasterLineId.setName(table.getTablen()+"_code_lineid");
        // Inserting lineid at index 0 and then code at index 0 leaves the order code, lineid ahead
        // of the caller's columns. "invoice" appends its code key after the caller's indexes,
        // while every other tab type puts its key first.
        switch (table.getTabtype()){
            case "invoice":
                //code字段，索引追加在末尾
                table.getFields().add(0,code);
                indexsList.add(indexMaster);
                break;
            case "masterline":
             //code字段和lineid字段
                table.getFields().add(0,lineid);
                table.getFields().add(0,code);
                indexsList.add(0,indexMasterLineId);
                break;
            case "invoiceline":
                //code字段和lineid字段
                table.getFields().add(0,lineid);
                table.getFields().add(0,code);
                indexsList.add(0,indexMasterLineId);
                break;
            default:
               //code字段
                table.getFields().add(0,code);
                indexsList.add(0,indexMaster);
        }

        // Every column, including the inserted ones, becomes one clause followed by a comma. A
        // null field type makes toUpperCase throw.
        for(TableField field: table.getFields()){

            String fieldtype=field.getFieldtype().toUpperCase();
            Integer fieldlength=field.getFieldlength();
            StringBuilder sbField=new StringBuilder();
            sbField.append("`").append(field.getFieldname()).append("`")
                    .append(" ")
                    .append(fieldtype);
            // Length is written only when positive. NUMERIC adds the precision, defaulting to 0,
            // e.g. length 10 with no precision gives NUMERIC(10,0).
            if(fieldlength!=null&&fieldlength>0){
                sbField.append("(");
                sbField.append(fieldlength);
                if("NUMERIC".equals(fieldtype)){
                    sbField.append(",").append(field.getFieldprecision()==null?"0":field.getFieldprecision());
                }
                sbField.append(")");
            }
            sbField.append(" ");
            sbField.append(field.getIsnullable()==null?"":"NOT NULL ");
            String defvalue=field.getDefvalue();
            if(defvalue!=null){
                boolean isStr="VARCHAR".equals(fieldtype)||"VARCHAR".equals("DATETIME");
                sbField.append("DEFAULT ").append(isStr?"":"'").append(defvalue).append(isStr?"":"' ");
            }
            String fielddesc=field.getFielddesc();
            if(fielddesc!=null){
                sbField.append("COMMENT ").append("'").append(fielddesc).append("'");
            }
            fieldsBuilder.append(sbField.toString()).append(",");
        }
        // Removes the last comma. The list always holds at least the inserted code column, so
        // there is a comma to remove.
        fieldsBuilder.deleteCharAt(fieldsBuilder.length()-1);

        //处理索引
        StringBuilder uniqueKeysBuilder=new StringBuilder();
        // Always true here, because a fixed key was added above. For an "invoice" table t the
        // result is ",UNIQUE KEY `t_code` (code)".
        if(indexsList!=null&&indexsList.size()>0){
            //UNIQUE KEY `code` (`code`),
            uniqueKeysBuilder.append(",");
            for(Table.Indexs indexs:indexsList){
                if(indexs.isUnique()){
                    uniqueKeysBuilder.append("UNIQUE ");
                }
                uniqueKeysBuilder.append("KEY ");
                uniqueKeysBuilder.append("`").append(indexs.getName()).append("` (").append(indexs.getFields()).append("),");
            }
            // Drops the comma that follows the last KEY clause.
            uniqueKeysBuilder.deleteCharAt(uniqueKeysBuilder.length()-1);
        }
        String sql=MysqlCreateTableTemp.replace("{tableName}",table.getTablen())
                .replace("{fields}",fieldsBuilder.toString())
                .replace("{uniqueKeys}",uniqueKeysBuilder.toString());

        System.out.println(sql);
        return sql;
    }

    @Override
    public String upadateTableSql(Table table) {

        StringBuilder updateBuilder=new StringBuilder();
        // All column and index changes go into this one ALTER TABLE statement, each clause
        // followed by a comma.
        updateBuilder.append("ALTER TABLE ").append("`").append(table.getTablen()).append("` ");
        List<TableField> fields=table.getFields();
        for(int i=0;i<fields.size();i++) {
            TableField field=fields.get(i);
            String fieldtype=field.getFieldtype().toUpperCase();
            Integer fieldlength=field.getFieldlength();
            StringBuilder sbField=new StringBuilder();
            // A null operation type makes this String switch throw NullPointerException. Any value
            // other than add, alter or drop skips the field entirely.
            switch (field.getUpdateOperationType()){
                case "add":
                    sbField.append("ADD ");
                    break;
                case "alter":
                    sbField.append("ALTER ");
                    break;
                case "drop":
                    sbField.append("DROP ");
                    break;
                default:
                    continue;
            }

            sbField.append("COLUMN ");
            sbField.append("`").append(field.getFieldname()).append("`");
            // A dropped column needs only its name, so the type, length, nullability, default and
            // comment are written only for add and alter.
            if(!"drop".equals(field.getUpdateOperationType())){
                sbField .append(" ");
                sbField .append(fieldtype);
                if(fieldlength!=null&&fieldlength>0){
                    sbField.append("(");
                    sbField.append(fieldlength);
                    if("NUMERIC".equals(fieldtype)){
                        sbField.append(",").append(field.getFieldprecision()==null?"0":field.getFieldprecision());
                    }
                    sbField.append(")");
                }
                sbField.append(" ");
                sbField.append(field.getIsnullable()==null?"":"NOT NULL ");
                String defvalue=field.getDefvalue();
                if(defvalue!=null){
                    boolean isStr="VARCHAR".equals(fieldtype)||"VARCHAR".equals("DATETIME");
                    sbField.append("DEFAULT ").append(isStr?"":"'").append(defvalue).append(isStr?"":"' ");
                }
                String fielddesc=field.getFielddesc();
                if(fielddesc!=null){
                    sbField.append("COMMENT ").append("'").append(fielddesc).append("'");
                }
            }

            updateBuilder.append(sbField.toString()).append(",");
        }

        //处理索引
        List<Table.Indexs> indexsList= table.getIndexsList();
        if(indexsList!=null&&indexsList.size()>0) {
            for (Table.Indexs indexs : indexsList) {
                String operationType=indexs.getOperationType();
                // Index operations outside add, drop and alter emit nothing. "alter" is written as
                // a DROP INDEX followed by an ADD with the same name, fields and uniqueness.
                switch (operationType){
                    case "add":
                    updateBuilder.append("ADD ").append(indexs.isUnique() ?"UNIQUE INDEX `":"INDEX `").append(indexs.getName()).append("` (").append(indexs.getFields()).append(") ,");
                        break;
                    case "drop":
                        updateBuilder.append("DROP INDEX `").append(indexs.getName()).append("`,");
                        break;
                    case "alter":
                        updateBuilder.append("DROP INDEX `").append(indexs.getName()).append("`,");
                        updateBuilder.append("ADD ").append(indexs.isUnique() ?"UNIQUE INDEX `":"INDEX `").append(indexs.getName()).append("` (").append(indexs.getFields()).append(") ,");
                        break;
                }

            }

        }
        // Swaps the final comma for ";". For example, an added INT column x and a dropped index i
        // on table t give "ALTER TABLE `t` ADD COLUMN `x` INT ,DROP INDEX `i`;".
        String sql=updateBuilder.deleteCharAt(updateBuilder.length()-1).append(";").toString();
        System.out.println(sql);
        return sql;
    }


}
