/*
 * MyBatis mapper for table field entities, adding a lookup by table and field name.
 */
package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.TableField;

import org.apache.ibatis.annotations.Param;

public interface TableFieldDao extends CrudDao<TableField> {

    /**
     * Returns null when the table has no such field.
     */
    TableField getByTableIdAndFieldName(@Param("tableid") Integer tableid,@Param("fieldname") String fieldname);
}
