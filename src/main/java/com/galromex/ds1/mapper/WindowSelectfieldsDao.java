package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.WindowSelectfields;

/**
 * 窗体下拉框值表DAO
 */

public interface WindowSelectfieldsDao extends CrudDao<WindowSelectfields> {
	
}
