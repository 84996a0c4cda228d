/*
 * Maps a database type name, ignoring case, to a new TableEdit. Only "mysql" and "sqlserver"
 * match; any other name returns null, and a null name throws.
 */
package com.galromex.tableedit;

public class TableEditFactory {
    public static TableEdit getTableEdite(String databaseType){
       TableEdit tableEdite=null;
        switch (databaseType.toLowerCase()){
            case "mysql":
                tableEdite=new TableEditMySql();
                break;
            case "sqlserver":
                tableEdite=new TableEditSqlserver();
                break;
        }
        return  tableEdite;
    }
}
