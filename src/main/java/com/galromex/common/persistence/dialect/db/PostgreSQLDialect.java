package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;

public class PostgreSQLDialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return sql + " limit " + limit + " offset " + offset;
	}
}
