package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;

public class OracleDialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= " + (offset + limit) + ") where rownum_ > " + offset;
	}
}
