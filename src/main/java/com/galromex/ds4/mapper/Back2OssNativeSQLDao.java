/*
 * Declares MyBatis mapper operations that pass rows as maps keyed by column or property name. The
 * annotated queries read and write node configuration, per-node directory lists and file upload
 * records. The node-config and upload-age queries select by a numeric tenantid plus node_code, so
 * callers must turn a tenant code into its id first.
 */
package com.galromex.ds4.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.common.persistence.NativeQryObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface Back2OssNativeSQLDao extends CrudDao<Map<String,Object>>{
    List<Map<String,Object>> NativeSelect(@Param("value")String value);

    List<Map<String,Object>> NativeExecuteSQL(@Param("value")String value);

    List<Map<String,Object>> findList(NativeQryObject entity);

    int insertGenerateId(Map<String,Object> entity);

    @Override
    int insert(Map<String,Object> entity);

    @Override
    int update(Map<String,Object> entity);

    @Select("select * from tb_config_node where tenantid = #{tenantid} and node_code = #{nodecode}")
    Map<String,Object> getNodeConfig(@Param("tenantid") Integer tenantid, @Param("nodecode") String nodecode);
    
    @Update("update tb_config_node set node_ip= #{ip}, updatetime= now() where tenantid = #{tenantid} and node_code = #{nodecode}")
    void updateNodeConfigIP(@Param("ip") String ip,@Param("tenantid") Integer tenantid, @Param("nodecode") String nodecode);

    @Select("select id,file_path from tb_node_dir_list where node_id = #{nodeid}")
    List<Map<String, Object>> selectDirByNodeId(@Param("nodeid") Integer nodeid);

    @Select("select file_name from tb_file_upload where dir_id = #{dirId}")
    List<Map<String, Object>> getDirFileUpload(@Param("dirId") Integer dirId);

    /**
     * Map keys must match the placeholders exactly: camelCase nodeId, dirId, fileName and so on,
     * but lowercase tenantid. Because useGeneratedKeys is set, the new row's key is written back
     * into the same map under id.
     */
    @Insert("insert into tb_file_upload(tenantid,node_id,node_code,dir_id,file_name,oss_file_name,upload_begin_time,upload_end_time,oss_file_url,last_get_url_time)"+
            "values(#{tenantid},#{nodeId},#{nodeCode},#{dirId},#{fileName},#{ossFileName},#{uploadBeginTime},#{uploadEndTime},#{ossFileUrl},#{lastGetUrlTime})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insertUploadFileRecord(Map<String, Object> fileupload);

    /**
     * Picks rows whose URL was last fetched at least validHour whole hours ago. A null
     * last_get_url_time falls back to a fixed early date, so rows never fetched always qualify.
     * With validHour 24, a fetch 30 hours ago gives 30 >= 24 and the row is selected.
     */
    @Select("select * from tb_file_upload where tenantid = #{tenantid} and node_code = #{nodecode} and TimeStampDiff(HOUR,IFNULL(last_get_url_time,'1900-01-01'),NOW()) >= #{validHour}")
    List<Map<String, Object>> getUploadFileByLastTime(@Param("tenantid") Integer tenantid, @Param("nodecode") String nodecode,
                                                      @Param("validHour")Integer validHour);

    /**
     * Also stamps last_get_url_time, which restarts the age that getUploadFileByLastTime measures.
     */
    @Update("update tb_file_upload set oss_file_url = #{url} ,last_get_url_time = now() where id = #{id}")
    void updateFileUrl(@Param("id") Integer id,@Param("url") String url);
}
