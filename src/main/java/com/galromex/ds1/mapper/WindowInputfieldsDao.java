package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.WindowInputfields;

/**
 * 窗口输入字段表DAO
 */

public interface WindowInputfieldsDao extends CrudDao<WindowInputfields> {
	
}
