/*
 * Builds four Druid pools from the numbered spring.datasource properties, plus one routing data
 * source. All four pools share one driver class, the jdbc.pool sizes and the validation query;
 * only the URL, user name and password differ. The routing bean uses the first pool as its
 * default. It registers only that pool in the shared dsMap, under the system tenant's metadata
 * key. It also hands itself to DynamicDataSourceContextHolder so that later pool changes can
 * refresh it.
 */
package com.galromex.common.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.galromex.enums.DbTypes;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DynamicDataSourceConfig {
	 
	/**
	 * This one driver class applies to all four pools built by createDataSource, not only to
	 * datasource 1.
	 */
	@Value("${spring.datasource.1.driverClassName}")
    private String mySqldriverClass;
 
    @Value("${spring.datasource.1.url}")
    private String mySqljdbcUrl;
 
    @Value("${spring.datasource.1.username}")
    private String mySqlUserName;
    
    @Value("${spring.datasource.1.password}")
    private String mySqlPassword;
    
    @Value("${jdbc.pool.init}")
	private int initialSize;
    @Value("${jdbc.pool.minIdle}")
    private int minIdle;
    @Value("${jdbc.pool.maxActive}")
    private int maxActive;

    @Value("${jdbc.testSql}")
    private String testSql;
    
    
    @Value("${spring.datasource.2.url}")
    private String workFlowJdbcUrl;
    @Value("${spring.datasource.2.username}")
    private String workFlowUserName;
    @Value("${spring.datasource.2.password}")
    private String workFlowPassword;

    @Value("${spring.datasource.3.url}")
    private String userCenterJdbcUrl;
    @Value("${spring.datasource.3.username}")
    private String userCenterUserName;
    @Value("${spring.datasource.3.password}")
    private String userCenterPassword;

    @Value("${spring.datasource.4.url}")
    private String back2OssJdbcUrl;
    @Value("${spring.datasource.4.username}")
    private String back2OssUserName;
    @Value("${spring.datasource.4.password}")
    private String back2OssPassword;
    
    /**
     * Primary, so unqualified DataSource injection gets this pool; the routing bean below also
     * takes it as its default target.
     */
    @Bean(name = "mySqlDataSource")
    @Primary
    public DataSource DataSource1() {
        return createDataSource(mySqljdbcUrl, mySqlUserName, mySqlPassword);
    }

    /**
     * 工作流数据库
     */
    @Bean(name = "workFlowDbDataSource")
    public DataSource workFlowDbDataSource() {
        return createDataSource(workFlowJdbcUrl, workFlowUserName, workFlowPassword);
    }

    /**
     * 用户中心数据库
     */
    @Bean(name = "userCenterDbDataSource")
    public DataSource userCenterDbDataSource() {
        return createDataSource(userCenterJdbcUrl, userCenterUserName, userCenterPassword);
    }

    /**
     * 文件存储数据库
     */
    @Bean(name = "back2OssDbDataSource")
    public DataSource back2OssDbDataSource() {
        return createDataSource(back2OssJdbcUrl, back2OssUserName, back2OssPassword);
    }

    /**
     * Every pool is tagged as MySQL through DbTypes.mysql whatever its URL points to;
     * DynamicDataSource.getDbType reads this tag back.
     */
    private DataSource createDataSource(String jdbcUrl, String userName, String password) {
        DruidDataSource datasource = new DruidDataSource();
        datasource.setDriverClassName(mySqldriverClass);
        datasource.setUrl(jdbcUrl);
        datasource.setUsername(userName);
        datasource.setPassword(password);
        datasource.setDbType(DbTypes.mysql.name());
        
		// A caller waits at most 60000 ms, one minute, for a free connection before getConnection
		// fails.
		datasource.setMaxWait(60000);
		//配置多久进行一次检测，检测需要关闭的空闲连接，单位是毫秒   
		datasource.setTimeBetweenEvictionRunsMillis(60000);
		//配置连接在池中的最小生存时间   
		//配置一个连接在池中最小生存的时间，单位是毫秒   
		datasource.setMinEvictableIdleTimeMillis(300000);
		// Connections are checked with testSql only while idle, so borrowing and returning skip
		// the validation round trip.
		datasource.setTestWhileIdle(true);
		datasource.setTestOnBorrow(false);
		datasource.setTestOnReturn(false);

        // Sizes come from the shared jdbc.pool properties, so each of the four pools can open up
        // to maxActive connections on its own.
        datasource.setInitialSize(initialSize);
        datasource.setMinIdle(minIdle);
        datasource.setMaxActive(maxActive);
        datasource.setValidationQuery(testSql);

        return datasource;
    }
    
    /**
     * 动态数据源: 在不同数据源之间动态切换
     */
    @Bean(name = "dynamicds")
    public DataSource dynamicDataSource(@Qualifier("mySqlDataSource") DataSource dataSource) {
    	DynamicDataSource dynamicDataSource = new DynamicDataSource();
        dynamicDataSource.setDefaultTargetDataSource(dataSource);
        // The shared dsMap itself is passed as the target map; DynamicDataSourceContextHolder
        // calls afterPropertiesSet after each change it makes to that map.
        dynamicDataSource.setTargetDataSources(DynamicDataSourceContextHolder.dsMap);
        StringBuilder sbuilder = new StringBuilder();
        // With SystemTenantId 0 and MetaDatasourceName systemmeta the key is t_0_systemmeta, the
        // same t_<tenant>_<name> format the holder builds, so setDB(0, "systemmeta") finds this
        // pool and createDB returns early.
        sbuilder.append("t_").append(PublicConfig.SystemTenantId).append("_").append(PublicConfig.MetaDatasourceName);
        DynamicDataSourceContextHolder.dsMap.put(sbuilder.toString(), dataSource);
        // Stored statically so the holder can refresh the router after adding or removing pools.
        DynamicDataSourceContextHolder.setDynamicds(dynamicDataSource);
        return dynamicDataSource;
    }
}
