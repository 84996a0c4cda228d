/*
 * Spring service that forwards each call to the mapper. Before any tenant-scoped query or write,
 * it turns a tenant code into a numeric tenant id through the user service. Methods run in a
 * read-only transaction on the back2Oss transaction manager unless they redeclare readOnly =
 * false, as each insert, update and execute method does. Because of rollbackForClassName, any
 * Exception rolls the transaction back, checked exceptions included.
 */
package com.galromex.ds4.service;

import com.galromex.common.inf.NativeSqlInf;
import com.galromex.common.persistence.NativeQryObject;
import com.galromex.common.persistence.Page;
import com.galromex.common.service.BaseService;
import com.galromex.ds3.service.UserNativeSQLService;
import com.galromex.ds4.mapper.Back2OssNativeSQLDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
@Service
public class Back2OssNativeSQLService extends BaseService implements NativeSqlInf{
    @Autowired
    private Back2OssNativeSQLDao nativeSQLDao;

    @Autowired
    private UserNativeSQLService userNativeSQLService;

    public List<Map<String, Object>> NativeSelect(String value) {
        return nativeSQLDao.NativeSelect(value);
    }

    /**
     * Needs a writable transaction; an Exception thrown here also rolls back any changes.
     */
    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public List<Map<String, Object>> NativeExecuteSQL(String value) throws Exception {
        return nativeSQLDao.NativeExecuteSQL(value);
    }

    public List<Map<String, Object>> findList(NativeQryObject entity) {
        return nativeSQLDao.findList(entity);
    }

    public Page<Map<String, Object>> findPage(Page<Map<String, Object>> page, NativeQryObject entity) {
        // The page goes onto the query object before findList runs, so the query call receives it.
        // The same page instance is then filled with the result list and returned.
        entity.setPage(page);
        page.setList(findList(entity));
        return page;
    }

    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public int insertGenerateId(Map<String, Object> entity) {
        return nativeSQLDao.insertGenerateId(entity);
    }

    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public int insert(Map<String, Object> entity) {
        return nativeSQLDao.insert(entity);
    }

    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public int update(Map<String, Object> entity) {
        return nativeSQLDao.update(entity);
    }

    public Map<String,Object> getNodeConfig(String tenantcode,String nodecode){
        // The resolved id goes to the mapper without a null check; the result for an unknown code
        // depends on getTenantIdByCode.
        Integer tenantid = userNativeSQLService.getTenantIdByCode(tenantcode);
        return nativeSQLDao.getNodeConfig(tenantid,nodecode);
    }

    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public void updateNodeConfigIP(String ip,String tenantcode,String nodecode){
        Integer tenantid = userNativeSQLService.getTenantIdByCode(tenantcode);
        nativeSQLDao.updateNodeConfigIP(ip,tenantid,nodecode);
    }

    public List<Map<String, Object>> selectDirByNodeId(Integer nodeid) {
        return nativeSQLDao.selectDirByNodeId(nodeid);
    }

    public List<Map<String, Object>> getDirFileUpload(Integer dirId) {
        return nativeSQLDao.getDirFileUpload(dirId);
    }

    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public int insertUploadFileRecord(Map<String, Object> fileupload) {
        // tenantcode is required: if the key is missing, toString throws NullPointerException
        // before any database work. The caller's map is changed in place. It gains tenantid here
        // and the generated id after the insert.
        String tenantcode = fileupload.get("tenantcode").toString();
        Integer tenantid = userNativeSQLService.getTenantIdByCode(tenantcode);
        fileupload.put("tenantid",tenantid);
        return nativeSQLDao.insertUploadFileRecord(fileupload);
    }

    public List<Map<String, Object>> getUploadFileByLastTime(String tenantcode, String nodecode, Integer validHour) {
        Integer tenantid = userNativeSQLService.getTenantIdByCode(tenantcode);
        return nativeSQLDao.getUploadFileByLastTime(tenantid,nodecode,validHour);
    }


    @Transactional(readOnly = false,value = "back2OssTransactionManager",rollbackForClassName = "java.lang.Exception")
    public void updateFileUrl(Integer id, String url) {
        nativeSQLDao.updateFileUrl(id,url);
    }
}
