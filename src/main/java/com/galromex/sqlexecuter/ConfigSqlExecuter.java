/*
 * Runs raw SQL against the MySQL data source by handing it to NativeSQLService, and reports
 * results in fastjson types. Queries copy each row map into a JSONObject. Statements and inserts
 * run inside a "mysqltransactionManager" transaction that rolls back on any Exception. Inserts
 * pass the SQL inside a map and read the generated key back from that map.
 */
package com.galromex.sqlexecuter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.enums.DbTypes;
import com.galromex.tableedit.SqlExecuter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigSqlExecuter implements SqlExecuter {


    @Autowired
    private NativeSQLService nativeSQLService;


    @Override
    public JSONArray executeQuery(String sql) throws Exception {
        JSONArray result = null;
        List<Map<String, Object>> selectlst = nativeSQLService.NativeSelect(sql);
        // An empty or null row list yields null rather than an empty JSONArray, so callers must
        // check for null.
        if (selectlst != null && selectlst.size() > 0) {
            result = new JSONArray();
            for (Map<String, Object> mp : selectlst) {
                JSONObject json = new JSONObject();
                json.putAll(mp);
                result.add(json);
            }
            return result;
        }
        return result;
    }

    @Override
    @Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
    public boolean execute(String sql) throws Exception {
        nativeSQLService.NativeExecuteSQL(sql);
        // The result is always true, because failures surface only as exceptions that also roll
        // the transaction back.
        return true;
    }

    @Override
    public DbTypes getDataSourceType() {
        return DbTypes.mysql;
    }

    @Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
    @Override
    public int insertOne(String sql) throws Exception {
        Map<String, Object> entity = new HashMap<>();
        entity.put("sql", sql);
        // the generated key is written back into the map under "id"
        nativeSQLService.insertGenerateId(entity);
        // If no "id" entry was written, toString throws NullPointerException, which also triggers
        // rollback.
        return Integer.valueOf(entity.get("id").toString());
    }


}
