/*
 * Data-access interface for table entities that adds nothing to the generic CRUD contract.
 */
package com.galromex.ds1.mapper.object;

import com.galromex.common.persistence.CrudDao;
import com.galromex.ds1.entity.object.Table;

public interface TableDao extends CrudDao<Table> {
}
