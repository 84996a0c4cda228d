package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.UserInfoEducation;

/**
 * 用户教育经历表DAO
 */

public interface UserInfoEducationDao extends CrudDao<UserInfoEducation> {
	
}
