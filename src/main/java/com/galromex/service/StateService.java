package com.galromex.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.State;
import com.galromex.ds1.mapper.StateDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 省份表Service
 */
@Service
@Transactional(value="mysqltransactionManager",readOnly = true)
public class StateService extends CrudService<StateDao, State> {
	

}
