package com.galromex.common.service;

import com.galromex.common.persistence.CrudDao;
import com.galromex.common.persistence.DataEntity;
import com.galromex.common.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 增删改查服务基类：id为空时新增（自增主键写回incid），否则按id更新
 */
public abstract class CrudService<D extends CrudDao<T>, T extends DataEntity<T>> extends BaseService {

	@Autowired
	protected D dao;

	public T get(String id) {
		return dao.get(id);
	}

	public List<T> findList(T entity) {
		return dao.findList(entity);
	}

	public int save(T entity) throws Exception {
		if (StringUtils.isBlank(entity.getId())) {
			int r = dao.insert(entity);
			entity.setId(String.valueOf(entity.getIncid()));
			return r;
		}
		return dao.update(entity);
	}

	public void delete(T entity) {
		dao.delete(entity);
	}
}
