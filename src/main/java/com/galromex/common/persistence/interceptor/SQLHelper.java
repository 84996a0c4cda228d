package com.galromex.common.persistence.interceptor;

import com.galromex.common.persistence.Page;
import com.galromex.common.persistence.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.executor.parameter.ParameterHandler;

/**
 * 分页SQL工具
 */
public class SQLHelper {

	/**
	 * 按方言生成分页SQL，方言不支持分页时原样返回
	 */
	public static String generatePageSql(String sql, Page<Object> page, Dialect dialect) {
		if (dialect == null || !dialect.supportsLimit()) {
			return sql;
		}
		return dialect.getLimitString(sql, page.getFirstResult(), page.getMaxResults());
	}

	/**
	 * 查询记录总数，参数与原语句相同
	 */
	public static long getCount(String sql, Connection conn, ParameterHandler parameterHandler) throws SQLException {
		int pos = orderByIndex(sql);
		String countSql = "select count(1) from (" + (pos < 0 ? sql : sql.substring(0, pos)) + ") tmp_count";
		try (PreparedStatement ps = conn.prepareStatement(countSql)) {
			parameterHandler.setParameters(ps);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/**
	 * 最外层（不在括号内）order by子句的起始位置，没有时返回-1
	 */
	public static int orderByIndex(String sql) {
		String lower = sql.toLowerCase();
		int depth = 0;
		for (int i = lower.length() - 1; i >= 0; i--) {
			char c = lower.charAt(i);
			if (c == ')') {
				depth++;
			} else if (c == '(') {
				depth--;
			} else if (depth == 0 && lower.startsWith("order", i) && (i == 0 || Character.isWhitespace(lower.charAt(i - 1)))
					&& lower.substring(i + 5).trim().startsWith("by")) {
				return i;
			}
		}
		return -1;
	}
}
