package com.galromex.common.persistence.dialect.db;

/** 分页语法同MySQLDialect（limit offset,rows） */
public class HiveDialect extends MySQLDialect {
}
