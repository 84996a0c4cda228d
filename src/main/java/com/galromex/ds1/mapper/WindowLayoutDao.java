package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.WindowLayout;

/**
 * 功能管理（窗口）布局页表DAO
 */

public interface WindowLayoutDao extends CrudDao<WindowLayout> {
	
}
