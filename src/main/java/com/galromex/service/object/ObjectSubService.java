package com.galromex.service.object;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.ObjectSub;
import com.galromex.ds1.mapper.object.ObjectSubDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 子对象操作服务类，继承此类的自动有“增、删、改、查等”相关操作
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true)
public class ObjectSubService extends CrudService<ObjectSubDao,ObjectSub>{}
