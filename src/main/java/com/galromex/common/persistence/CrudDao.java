package com.galromex.common.persistence;

import java.util.List;

/**
 * 增删改查DAO接口
 */
public interface CrudDao<T> {

	T get(String id);

	List<T> findList(T entity);

	int insert(T entity);

	int update(T entity);

	int delete(T entity);
}
