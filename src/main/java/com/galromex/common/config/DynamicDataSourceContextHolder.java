/*
 * Keeps the per-tenant connection pools in the static dsMap, keyed t_<tenantid>_<dsname>, and
 * records in a ThreadLocal which key the current thread routes to. setDB builds the key and calls
 * createDB to make sure a pool exists, then stores the key; DynamicDataSource reads it back
 * through getDB. createDB loads settings through NativeSQLService, builds a Druid pool, proves it
 * with one connection, and only then caches it. destoryDb closes and evicts a pool. After either
 * change the static routing bean is rebuilt with afterPropertiesSet, and a thread's key persists
 * until clearDB removes it.
 */
package com.galromex.common.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DbTypes;
import com.galromex.service.NativeSQLService;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 使用ThreadLocal技术来记录当前线程中的数据源的key
 *
 */

@Service
public class DynamicDataSourceContextHolder {
	//用于存储数据源连接池
    public static final Map<Object, Object> dsMap = new ConcurrentHashMap<Object, Object>();
	
    /**
     * Holds one key per thread; it stays set until setDB replaces it or clearDB removes it.
     */
    private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();
    
    /**
     * Set by DynamicDataSourceConfig; while it is null, pool changes are not pushed to the router.
     */
    private static DynamicDataSource dynamicds;
    
    public static DynamicDataSource getDynamicds() {
		return dynamicds;
	}

	public static void setDynamicds(DynamicDataSource dynamicds) {
		DynamicDataSourceContextHolder.dynamicds = dynamicds;
	}

    @Autowired
    private NativeSQLService nativeSQLService;

	/**
	 * 销毁数据库连接
	 * @param tenantid
	 * @param dsname
	 * @throws Exception 
	 */
	public void destoryDb(Integer tenantid,String dsname) throws Exception {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("t_").append(tenantid).append("_").append(dsname);
		String ds = sbuilder.toString();
		// A key with no cached pool makes this method a no-op.
		Object dspool = dsMap.get(ds);
		if(dspool!=null) {
			if(dspool instanceof DruidDataSource) {
				((DruidDataSource)dspool).close();//先关闭
			}
			((DataSource)dspool).getConnection().close();//再关闭
			// The entry is removed before the router refresh, so the rebuilt targets no longer
			// include this pool.
			dsMap.remove(ds);
			dspool = null;
			if(dynamicds!=null){
				dynamicds.afterPropertiesSet();
			}
		}
	}
	/**
	 * 创建数据库连接
	 * @param tenantid
	 * @param dsname
	 */
	public void createDB(Integer tenantid, String dsname) throws Exception{
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("t_").append(tenantid).append("_").append(dsname);		
		String ds = sbuilder.toString();
		String jdbcUrl;
        String dbtype;
        String driverClass = null;
        String dbname;
        String dbusername;
        String dbpassword;
        DruidPooledConnection connection = null;
        // An already cached pool returns at once without any database or service call, so repeated
        // setDB calls for one key stay cheap.
        if (dsMap.get(ds) != null) {
        	return;
        }
        // The URL, user name and password must be non-null; a missing one fails with a message
        // naming the data source.
        Map<String, Object> mp = nativeSQLService.getDatasource(tenantid, dsname);
        if (mp == null) {
        	throw new Exception("数据源:"+dsname+"未配置,请检查！");
        }
        if (mp.get("dburl") == null) {
        	throw new Exception("数据源:"+dsname+"数据库地址未配置,请检查！");
        }
        if (mp.get("dbusername") == null) {
        	throw new Exception("数据源:"+dsname+"数据库用户名未配置,请检查！");
        }
        if (mp.get("dbpassword") == null) {
        	throw new Exception("数据源:"+dsname+"数据库密码未配置,请检查！");
        }
       
        jdbcUrl = mp.get("dburl").toString();
        dbtype = mp.get("dbtype").toString();
        // dbname is optional; when it is blank, dburl is used as a complete JDBC URL.
        dbname = mp.get("dbname") == null ? null : mp.get("dbname").toString();
        dbusername = mp.get("dbusername").toString();
        dbpassword = mp.get("dbpassword").toString();

        DruidDataSource datasource = new DruidDataSource();
        datasource.setDbType(dbtype);

		// A URL starting with jdbc is used as given, even when dbname is set.
		boolean isfullurl = jdbcUrl.startsWith("jdbc");
		
        if (StringUtils.isBlank(dbname)) {
        	isfullurl = true;
        }
        //dburl=jdbc url地址,不包含dbname,如果直接包含dbname,则不用配置。
		//例如:dburl:127.0.0.1:3307,dbname:hospial,匹配jdbc:mysql://127.0.0.1:3307/hospital?useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true&autoReconnect=true';
		//dburl:jdbc:mysql://127.0.0.1:3307/hospital?useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true&autoReconnect=true，则dbname不用配置
        switch (DbTypes.valueOf(dbtype)) {
        case mysql:
        	driverClass = "com.mysql.jdbc.Driver";
        	if (!isfullurl) {
        		StringBuilder urlsb = new StringBuilder();
        		urlsb.append("jdbc:mysql://").append(jdbcUrl).append("/").append(dbname).
        		append("?useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true&autoReconnect=true&failOverReadOnly=false");
        		jdbcUrl = urlsb.toString();
	        }
        	break;
        case oracle:
        	//Oracle thin方式 jdbc:oracle:thin:@//localhost:1521/SAMPLE
        	driverClass = "oracle.jdbc.OracleDriver";
        	if (!isfullurl) {
        		StringBuilder urlsb = new StringBuilder();
        		// For example, db:1521 and ORCL give jdbc:oracle:thin:@//db:1521/ORCL.
        		urlsb.append("jdbc:oracle:thin:@//").append(jdbcUrl).append("/").append(dbname);
        		jdbcUrl = urlsb.toString();
        	}
        	break;
        case mssql:
        case sqlserver:
        	driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        	if (!isfullurl) {
        		StringBuilder urlsb = new StringBuilder();
            	urlsb.append("jdbc:sqlserver://").append(jdbcUrl).append(";databaseName=").
            	append(dbname);
            	jdbcUrl = urlsb.toString();
        	}
        	break;
        // Any other DbTypes constant leaves driverClass null and the configured URL unchanged.
        default:
        	break;
        }


        datasource.setDriverClassName(driverClass);
        datasource.setUrl(jdbcUrl);
        datasource.setUsername(dbusername);
        datasource.setPassword(dbpassword);

        datasource.setMaxWait(60000);
		//配置多久进行一次检测，检测需要关闭的空闲连接，单位是毫秒   
		datasource.setTimeBetweenEvictionRunsMillis(60000);
		//配置连接在池中的最小生存时间   
		//配置一个连接在池中最小生存的时间，单位是毫秒   
		datasource.setMinEvictableIdleTimeMillis(300000);
		datasource.setTestWhileIdle(true);
		datasource.setTestOnBorrow(false);
		datasource.setTestOnReturn(false);

        // Unlike the startup pools, tenant pools take their sizes and validation query from
        // NativeSQLService.
        datasource.setInitialSize(nativeSQLService.getInitialSize());
        datasource.setMinIdle(nativeSQLService.getMinIdle());
        datasource.setMaxActive(nativeSQLService.getMaxActive());
        datasource.setValidationQuery(nativeSQLService.getTestSql());
        try {
        	// Borrowing one connection forces the pool to connect, so a bad URL or bad credentials
        	// fail here rather than on the first query.
        	connection = datasource.getConnection();//连接验证
        	//验证用的连接归还连接池
        	connection.close();
        	connection = null;
        	// Only a pool that connected is cached, so a failed createDB leaves dsMap unchanged
        	// and the next call tries again.
        	dsMap.put(ds, datasource);//验证后才往缓存中添加
        	if(dynamicds!=null){
				dynamicds.afterPropertiesSet();
			}
        } catch (Exception e) {
        	// On failure the new pool is closed and the original exception is rethrown to the
        	// caller.
        	datasource.close();//先关闭
			datasource = null;
			if(connection!=null){
				try {
					((Connection) connection).close();//再关闭
				} catch (Exception e2) {
				}
			}
        	throw e;
        }
	}

	/**
	 * 设置当前数据源
	 * @param tenantid
	 * @param dsname
	 * @throws Exception 
	 */
	public void setDB(Integer tenantid, String dsname) throws Exception {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("t_").append(tenantid).append("_").append(dsname);		
		String ds = sbuilder.toString();
		// The pool is created before the key is set, so if createDB throws, the thread keeps its
		// previous key.
		createDB(tenantid,dsname);
		contextHolder.set(ds);
	}
	/**
	 * 获取当前数据源
	 * @return
	 */
    public static String getDB() {
    	// Null when this thread has not called setDB, or clearDB has run since.
    	String curDb = contextHolder.get();
		return curDb;
    }
    /**
     * 清除当前数据源上下文信息
     */
    public static void clearDB() {
		contextHolder.remove();
    }
	
}
