package com.galromex.common.persistence.dialect.db;

/** 分页语法同PostgreSQLDialect（limit/offset） */
public class H2Dialect extends PostgreSQLDialect {
}
