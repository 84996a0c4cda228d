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
    
    
    @Bean(name = "mySqlDataSource")
    @Primary
    public DataSource DataSource1() {
        DruidDataSource datasource = new DruidDataSource();
        datasource.setDriverClassName(mySqldriverClass);
        datasource.setUrl(mySqljdbcUrl);
        datasource.setUsername(mySqlUserName);
        datasource.setPassword(mySqlPassword);
        datasource.setDbType(DbTypes.mysql.name());
        
		datasource.setMaxWait(60000);
		//配置多久进行一次检测，检测需要关闭的空闲连接，单位是毫秒   
		datasource.setTimeBetweenEvictionRunsMillis(60000);
		//配置连接在池中的最小生存时间   
		//配置一个连接在池中最小生存的时间，单位是毫秒   
		datasource.setMinEvictableIdleTimeMillis(300000);
		datasource.setTestWhileIdle(true);
		datasource.setTestOnBorrow(false);
		datasource.setTestOnReturn(false);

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
        dynamicDataSource.setTargetDataSources(DynamicDataSourceContextHolder.dsMap);
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("t_").append(PublicConfig.SystemTenantId).append("_").append(PublicConfig.MetaDatasourceName);
        DynamicDataSourceContextHolder.dsMap.put(sbuilder.toString(), dataSource);
        DynamicDataSourceContextHolder.setDynamicds(dynamicDataSource);
        return dynamicDataSource;
    }
}
