package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;

public class DB2Dialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return "select * from (select rownumber() over() as rownumber_, t_.* from (" + sql + ") t_) p_ where rownumber_ between " + (offset + 1) + " and " + (offset + limit);
	}
}
