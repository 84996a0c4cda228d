/*
 * Data access for ObjectMain records, adding one single-result lookup to the inherited CrudDao
 * operations.
 */
package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.ObjectMain;

/**
 * 主对象表DAO
 */

public interface ObjectMainDao extends CrudDao<ObjectMain> {
	  public ObjectMain qureyByName(String pk);
}
