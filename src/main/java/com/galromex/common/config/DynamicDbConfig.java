/*
 * Wires MyBatis for the mappers in com.galromex.dynamic.mapper onto the routing data source
 * dynamicds. Each statement therefore runs against whichever tenant pool the calling thread
 * selected with setDB. The session factory, transaction manager and session template are all
 * Primary, making them the defaults for unqualified injection.
 */
package com.galromex.common.config;

import com.galromex.common.persistence.BaseEntity;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
@MapperScan(basePackages = { "com.galromex.dynamic.mapper" }, sqlSessionTemplateRef = "dynamicSqlSessionTemplate")
public class DynamicDbConfig {

    @Bean(name = "dynamicSqlSessionFactory")
    @Primary
    public SqlSessionFactory SqlSessionFactory1(@Qualifier("dynamicds") DataSource dataSource) throws Exception {
        final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        // Takes the first mybatis-config.xml match; with no match, the [0] index throws.
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesSuperType(BaseEntity.class);
        // Loads mapper XML at any depth under mapper/dynamic whose names end in Mapper.xml.
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/dynamic/**/*Mapper.xml"));
        return bean.getObject();
    }

    @Bean(name = "dynamicTransactionManager")
    @Primary
    public DataSourceTransactionManager TransactionManager1(@Qualifier("dynamicds") DataSource dataSource) {
        // The pool is chosen when a transaction first obtains its connection from the router, so
        // the thread's key must be set before the transaction begins.
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean(name = "dynamicSqlSessionTemplate")
    @Primary
    public SqlSessionTemplate SqlSessionTemplate1(@Qualifier("dynamicSqlSessionFactory") SqlSessionFactory sqlSessionFactory)
            throws Exception {
        return new SqlSessionTemplate(sqlSessionFactory);
    }
}
