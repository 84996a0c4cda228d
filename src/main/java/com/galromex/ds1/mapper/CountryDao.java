package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.Country;

/**
 * 国家表DAO
 */

public interface CountryDao extends CrudDao<Country> {
	
}
