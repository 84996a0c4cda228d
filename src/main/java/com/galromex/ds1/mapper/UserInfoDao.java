package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.UserInfo;

/**
 * 用户基本信息表DAO
 */

public interface UserInfoDao extends CrudDao<UserInfo> {
	
}
