package com.galromex.common.persistence.dialect;

/**
 * 数据库方言：生成分页SQL
 */
public interface Dialect {

	boolean supportsLimit();

	String getLimitString(String sql, int offset, int limit);
}
