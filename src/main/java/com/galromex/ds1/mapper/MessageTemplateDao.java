/*
 * MyBatis mapper for message template entities, extending the shared CRUD contract with one name
 * lookup.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.MessageTemplateEntity;

import org.apache.ibatis.annotations.Param;

public interface MessageTemplateDao extends CrudDao<MessageTemplateEntity> {

    /**
     * Returns null when no template has this name for the tenant.
     */
    MessageTemplateEntity getByTemplateName(@Param("tenantid") Integer tenantId, @Param("templatename") String templateName);
}
