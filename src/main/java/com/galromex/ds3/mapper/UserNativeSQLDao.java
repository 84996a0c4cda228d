/*
 * Declares the MyBatis mapper behind the user-center service. It covers raw SQL in one string,
 * generic map CRUD and tenant lookup by code, along with create, delete and count of login
 * accounts for a tenant user. It also covers the binding and lookup of open_id and union_id rows.
 * Only getTenantIdByCode carries its SQL inline; the other methods resolve to mapper statements by
 * name.
 */
package com.galromex.ds3.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.common.persistence.NativeQryObject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 用户中心通用接口 DAO接口
 */
public interface UserNativeSQLDao extends CrudDao<Map<String, Object>> {

    public List<Map<String,Object>> NativeSelect(@Param(value="value")String value);
    
    public List<Map<String,Object>> NativeExecuteSQL(@Param(value="value")String value);

	public List<Map<String, Object>> findList(NativeQryObject entity);

	public int  insertGenerateId(Map<String, Object> entity);

	public int insert(Map<String, Object> entity);

	public int update(Map<String, Object> entity);
    
    /**
     * Boxed Integer, so no matching tenantcode returns null, while more than one matching row
     * makes MyBatis throw for this single-value result.
     */
    @Select("select id from tb_tenant where tenantcode = #{tenantcode}")
    public Integer getTenantIdByCode(@Param(value="tenantcode")String tenantcode);
    
    public Map<String, Object> getTenantByCode(@Param(value="tenantcode")String tenantcode);

    public int initLoginAccountByTenantUser(@Param(value="tenantid")Integer tenantid, @Param(value="userid")Integer userid,
    		@Param(value="loginname")String loginname, @Param(value="mobile")String mobile, @Param(value="email")String email, @Param(value="empcode")String empcode);

    public int deleteLoginAccountByTenantUser(@Param(value="tenantid")Integer tenantid, @Param(value="userid")Integer userid);
    
    /**
     * Returns a count; the user service treats any value above zero as a clash and passes -1 as
     * userid before the user row exists.
     */
    public int checkLoginAccountExists(@Param(value="tenantid")Integer tenantid, @Param(value="userid")Integer userid,
    		@Param(value="loginname")String loginname, @Param(value="mobile")String mobile, @Param(value="email")String email, @Param(value="empcode")String empcode);
    
	/**
	 * The whole map is bound under the name user, so mapped SQL reaches its entries as
	 * user.tenantid, user.open_id and so on.
	 */
	public int insertUserQQopenId(@Param(value = "user") Map<String, Object> user);
	
	public int bindUserQQopenId(@Param(value = "userid") Integer userid, @Param(value = "open_id") String open_id);

	public Map<String, Object> getQQopenUser(@Param(value = "open_id") String open_id, @Param(value = "tenantid") Integer tenantid);

	public List<Map<String, Object>> getUserMsgCfg(@Param(value = "user") Map<String, Object> user);

	/**
	 * The Java parameter is named users, but the mapped statement sees it as user.
	 */
	public List<Map<String, Object>> getUserByMobileOrQQ(@Param(value = "user") Map<String, Object> users);
    
    public int insertDDUser(@Param(value = "user") Map<String, Object> user);

	public int bindUserDDunionId(@Param(value = "userid") Integer userid, @Param(value = "union_id") String union_id);

	public Map<String, Object> getDDUser(@Param(value = "union_id") String union_id, @Param(value = "tenantid") Integer tenantid);
}
