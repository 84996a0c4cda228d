package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.ObjectElement;

/**
 * 对象元素表DAO
 */

public interface ObjectElementDao extends CrudDao<ObjectElement> {
	
}
