package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.WindowButtons;

/**
 * window按钮配置表DAO
 */

public interface WindowButtonsDao extends CrudDao<WindowButtons> {
	
}
