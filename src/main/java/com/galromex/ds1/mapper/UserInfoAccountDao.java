package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.UserInfoAccount;

/**
 * 用户账户信息表DAO
 */

public interface UserInfoAccountDao extends CrudDao<UserInfoAccount> {
	
}
