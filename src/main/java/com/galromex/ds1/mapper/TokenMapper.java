/*
 * Data-access interface for token entities, adding a lookup by token string.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.TokenEntity;

public interface TokenMapper extends CrudDao<TokenEntity> {
    /**
     * Returns null when no token matches.
     */
    public TokenEntity getByToken(String token);
}
