package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.WindowElement;

/**
 * 窗口元素表DAO
 */

public interface WindowElementDao extends CrudDao<WindowElement> {
	
}
