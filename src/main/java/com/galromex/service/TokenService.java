/*
 * Saves a user's token, reusing the stored record for that user when one exists; methods run
 * read-only on the named transaction manager, except save, which is writable.
 */
package com.galromex.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.TokenEntity;
import com.galromex.ds1.mapper.TokenMapper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(value="mysqltransactionManager",rollbackFor=Exception.class,readOnly=true)
public class TokenService extends CrudService<TokenMapper,TokenEntity> {

    @Override
    @Transactional(value="mysqltransactionManager",readOnly=false)
    public int save(TokenEntity entity) throws Exception {
       
        // If a record already exists for this user id, it is saved in place of the argument, with
        // its id set to its user id and only the token taken from the argument.
        TokenEntity  tokenEntity = dao.get(entity.getUserId());//根据userid获取旧的token
        if (tokenEntity!=null) {
            tokenEntity.setId(tokenEntity.getUserId());
            tokenEntity.setToken(entity.getToken());
            entity = tokenEntity;
        }
        return super.save(entity);
    }


}
