package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.ObjectSub;

/**
 * 子对象表DAO
 */

public interface ObjectSubDao extends CrudDao<ObjectSub> {
	
}
