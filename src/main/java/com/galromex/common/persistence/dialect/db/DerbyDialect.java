package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;

public class DerbyDialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return sql + " offset " + offset + " rows fetch next " + limit + " rows only";
	}
}
