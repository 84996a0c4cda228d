package com.galromex.common.persistence.dialect.db;

import com.galromex.common.persistence.dialect.Dialect;
import com.galromex.common.persistence.interceptor.SQLHelper;

public class SQLServer2005Dialect implements Dialect {

	@Override
	public boolean supportsLimit() {
		return true;
	}

	/** row_number()分页：原语句的order by移入over子句 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		int pos = SQLHelper.orderByIndex(sql);
		String orderBy = pos < 0 ? "order by (select 0)" : sql.substring(pos);
		String body = pos < 0 ? sql : sql.substring(0, pos);
		return "select * from (select row_number() over(" + orderBy + ") as rownumber_, t_.* from (" + body
				+ ") t_) p_ where rownumber_ between " + (offset + 1) + " and " + (offset + limit);
	}
}
