package com.galromex.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.Country;
import com.galromex.ds1.mapper.CountryDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 国家表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class CountryService extends CrudService<CountryDao, Country> {
	
}
