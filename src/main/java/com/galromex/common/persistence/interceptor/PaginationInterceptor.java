package com.galromex.common.persistence.interceptor;

import com.galromex.common.config.DynamicDataSource;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.persistence.Page;
import com.galromex.common.persistence.dialect.Dialect;
import com.galromex.common.persistence.dialect.db.DB2Dialect;
import com.galromex.common.persistence.dialect.db.DerbyDialect;
import com.galromex.common.persistence.dialect.db.H2Dialect;
import com.galromex.common.persistence.dialect.db.HSQLDialect;
import com.galromex.common.persistence.dialect.db.HiveDialect;
import com.galromex.common.persistence.dialect.db.MySQLDialect;
import com.galromex.common.persistence.dialect.db.OracleDialect;
import com.galromex.common.persistence.dialect.db.PostgreSQLDialect;
import com.galromex.common.persistence.dialect.db.SQLServer2005Dialect;
import com.galromex.common.persistence.dialect.db.SybaseDialect;
import com.galromex.enums.DbTypes;

import java.sql.Connection;
import java.util.Map;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * 分页拦截器：参数对象带有page属性时，先查询总数写入page，再按当前数据源的方言改写为分页SQL
 */
@Intercepts({ @Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class }) })
public class PaginationInterceptor implements Interceptor {

	@SuppressWarnings("unchecked")
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		StatementHandler handler = (StatementHandler) invocation.getTarget();
		BoundSql boundSql = handler.getBoundSql();
		Object param = boundSql.getParameterObject();
		if (param != null && !(param instanceof Map)) {
			MetaObject po = SystemMetaObject.forObject(param);
			Object page = po.hasGetter("page") ? po.getValue("page") : null;
			if (page instanceof Page && ((Page<Object>) page).getPageSize() != -1) {
				Page<Object> p = (Page<Object>) page;
				String sql = boundSql.getSql();
				p.setCount(SQLHelper.getCount(sql, (Connection) invocation.getArgs()[0], handler.getParameterHandler()));
				SystemMetaObject.forObject(handler).setValue("delegate.boundSql.sql", SQLHelper.generatePageSql(sql, p, currentDialect()));
			}
		}
		return invocation.proceed();
	}

	/** 当前动态数据源的方言，未切换数据源时为元数据库（mysql） */
	private Dialect currentDialect() {
		DynamicDataSource ds = DynamicDataSourceContextHolder.getDynamicds();
		String dbtype = ds == null ? null : ds.getDbType();
		switch (dbtype == null ? DbTypes.mysql : DbTypes.valueOf(dbtype)) {
		case derby:
			return new DerbyDialect();
		case h2:
			return new H2Dialect();
		case oracle:
			return new OracleDialect();
		case postgres:
			return new PostgreSQLDialect();
		case mssql:
		case sqlserver:
			return new SQLServer2005Dialect();
		case sybase:
			return new SybaseDialect();
		case db2:
			return new DB2Dialect();
		case hsql:
			return new HSQLDialect();
		case hive2:
			return new HiveDialect();
		default:
			return new MySQLDialect();
		}
	}
}
