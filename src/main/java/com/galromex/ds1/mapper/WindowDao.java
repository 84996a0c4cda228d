package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.Window;

/**
 * 功能管理（窗口）表DAO
 */

public interface WindowDao extends CrudDao<Window> {
	
}
