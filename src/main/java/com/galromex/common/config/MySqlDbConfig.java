/*
 * Wires a second MyBatis setup for the mappers in com.galromex.ds1.mapper directly onto the fixed
 * mySqlDataSource pool, without tenant routing. It loads mapper XML from mapper/mysql. It
 * registers type aliases only for classes in com.galromex.ds1.entity that extend BaseEntity. None
 * of its beans are Primary, so other code must reference them by name.
 */
package com.galromex.common.config;

import com.galromex.common.persistence.BaseEntity;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
@MapperScan(basePackages = { "com.galromex.ds1.mapper" }, sqlSessionTemplateRef = "mysqlSessionTemplate")
public class MySqlDbConfig {

    @Autowired
    @Qualifier("mySqlDataSource")
    private DataSource ds1;

    @Bean(name = "mysqlSessionFactory")
    public SqlSessionFactory mysqlSessionFactory() throws Exception {
        final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(ds1);
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesPackage("com.galromex.ds1.entity");
        bean.setTypeAliasesSuperType(BaseEntity.class);
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/mysql/**/*Mapper.xml"));
        return bean.getObject();
    }

    @Bean(value = "mysqltransactionManager")
    public DataSourceTransactionManager mysqltransactionManager() {
        // Transactions here cover only the fixed pool, not the tenant pools reached through
        // dynamicds.
        return new DataSourceTransactionManager(ds1);
    }

    @Bean(name = "mysqlSessionTemplate")
    public SqlSessionTemplate mysqlSessionTemplate() throws Exception {
        // Inside a Configuration class, Spring proxies this direct call, so the template gets the
        // singleton mysqlSessionFactory bean rather than a second factory.
        SqlSessionTemplate template = new SqlSessionTemplate(mysqlSessionFactory());
        return template;
    }
}
