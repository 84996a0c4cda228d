/*
 * Finds a table index by its name through the DAO, inside the class-wide read-only transaction on
 * mysqltransactionManager.
 */
package com.galromex.ds1.service;

import com.galromex.common.service.CrudService;
import com.galromex.ds1.mapper.TableIndexDao;
import com.galromex.tableedit.TableIndex;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(
	value="mysqltransactionManager",
	readOnly=true
)
public class TableIndexService extends CrudService<TableIndexDao, TableIndex> {
	public TableIndex getByIndexName(String indexname) {
		return dao.getByIndexName(indexname);
	}
}
