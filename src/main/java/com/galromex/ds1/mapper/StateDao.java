package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.State;

/**
 * 省份表DAO
 */

public interface StateDao extends CrudDao<State> {
	
}
