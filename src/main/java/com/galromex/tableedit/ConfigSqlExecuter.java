/*
 * Runs raw SQL for a MySQL source by handing it to NativeSQLService. Query rows come back as a
 * JSONArray of JSON objects. Updates and single-row inserts run in a transaction on
 * "mysqltransactionManager" that rolls back on any Exception.
 */
package com.galromex.tableedit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.enums.DbTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigSqlExecuter implements TableInfoUtils.SqlExecuter {

    @Autowired
    private NativeSQLService nativeSQLService;

    @Override
    public JSONArray executeQuery(String sql) throws Exception {
        // The method returns null, not an empty array, when the select yields null or no rows, so
        // callers must check for null.
        JSONArray result = null;
        List<LinkedHashMap<String, Object>> selectlst = nativeSQLService.NativeSelect(sql);
        if(selectlst!=null && selectlst.size()>0){
            result = new JSONArray();
            for (LinkedHashMap<String, Object> mp : selectlst) {
                JSONObject json = new JSONObject();
                json.putAll(mp);
                result.add(json);
            }
            return result;
        }else{
            return result;
        }

    }

    @Override
    @Transactional(value = "mysqltransactionManager", readOnly = false,
            rollbackForClassName = {"java.lang.Exception"})
    public boolean execute(String sql) throws Exception {
        nativeSQLService.NativeExecuteSQL(sql);
        // The method always returns true, so a failure shows up only as a thrown exception.
        return true;
    }

    @Override
    public DbTypes getDataSourceType() {
        return DbTypes.mysql;
    }

    @Override
    @Transactional(value = "mysqltransactionManager", readOnly = false,
            rollbackForClassName = {"java.lang.Exception"})
    /***添加后返回id主键*/
    public int insertOne(String sql) throws Exception {
        // The map passes the SQL in and gets the generated key back under "id"; if that key is
        // absent, toString throws a NullPointerException.
        LinkedHashMap<String, Object> entity = new LinkedHashMap<String, Object>();
        entity.put("sql", sql);
        nativeSQLService.insertGenerateId(entity);
        return Integer.valueOf(entity.get("id").toString());
    }
}
