/*
 * Data access for TokenEntity records, adding a lookup by token string to the inherited CrudDao
 * operations.
 */
package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.TokenEntity;

public interface TokenMapper extends CrudDao<TokenEntity> {

	/**
	 * 根据token查询
	 */
	public TokenEntity getByToken(String token);

}
