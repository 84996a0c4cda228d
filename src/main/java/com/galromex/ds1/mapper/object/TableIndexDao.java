/*
 * MyBatis mapper for table index entities, adding a lookup by table and index name.
 */
package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.TableIndex;

import org.apache.ibatis.annotations.Param;

public interface TableIndexDao extends CrudDao<TableIndex> {

    /**
     * Returns null when the table has no index of that name.
     */
    TableIndex getByIndexName(@Param("tableid") Integer tableid, @Param("indexname") String indexname);
}
