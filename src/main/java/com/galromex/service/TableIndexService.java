/*
 * Data access service for table index definitions, read-only by default, with a lookup by table id
 * and index name.
 */
package com.galromex.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.entity.object.TableIndex;
import com.galromex.ds1.mapper.object.TableIndexDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true,value="mysqltransactionManager")
public class TableIndexService extends CrudService<TableIndexDao,TableIndex> {

	/**
	 * Used to decide whether an index read from the database is new or an update.
	 */
	public TableIndex getByIndexName(Integer tableid, String indexname) {
		return dao.getByIndexName(tableid, indexname);
	}
}
