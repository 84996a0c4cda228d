/*
 * Declares the two SQL builders for a database: one creates a table and one alters its columns and
 * indexes.
 */
package com.galromex.tableedit;

import com.galromex.ds1.entity.object.Table;

public interface TableEdit {
    public String createTableSql(Table table);//创建表
    public String upadateTableSql(Table table);//修改表结构
}
