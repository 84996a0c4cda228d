package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;

public class SybaseDialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return false;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return sql;
	}
}
