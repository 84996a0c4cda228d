/*
 * MyBatis mapper for the detail rows of a message template, with bulk insert and delete by
 * template.
 */
package com.galromex.ds1.mapper;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.MessageTemplateDetailEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MessageTemplateDetailDao extends CrudDao<MessageTemplateDetailEntity> {
    /**
     * Both return the affected-row count, and database exceptions reach the caller.
     */
    int insertBatch(List<MessageTemplateDetailEntity> list) throws Exception ;
    int deleteByTempId(@Param("templateid") Integer templateid) throws Exception ;

    /**
     * Returns null when the template has no detail at that path.
     */
    MessageTemplateDetailEntity getByTemplateIdAndPath(@Param("templateid") Integer templateId,@Param("parampath") String paramPath);

}
