/*
 * Connects the data source qualified back2OssDbDataSource to MyBatis and Spring JDBC. The session
 * factory reads the shared mybatis-config.xml and the mapper XML under mapper/back2oss. The
 * session template wraps that factory, and @MapperScan routes the interfaces in
 * com.galromex.ds4.mapper through it, so their calls run on this data source. The transaction
 * manager and the JdbcTemplate wrap the same data source, so MyBatis and JDBC work joins
 * transactions opened by back2OssTransactionManager.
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
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 多数据源的配置文件
 *
 */
@Configuration
@MapperScan(basePackages = "com.galromex.ds4.mapper", sqlSessionTemplateRef = "back2OssSessionTemplate")
public class Back2OssDbConfig {

    @Autowired
    @Qualifier("back2OssDbDataSource")
    private DataSource ds4;

    @Bean(name = "back2OssSessionFactory")
    public SqlSessionFactory back2OssSessionFactory() throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(ds4);
        // 设置mybatis-config.xml配置文件位置
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesSuperType(BaseEntity.class);
        // 设置映射文件路径，我们的xml文件就放在这里
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/back2oss/**/*Mapper.xml"));
        // getObject builds the factory from the settings above, so every setter has to run before
        // it.
        return bean.getObject();
    }

    @Bean(name = "back2OssTransactionManager",value = "back2OssTransactionManager")
    public DataSourceTransactionManager back2OssTransactionManager() {
        return new DataSourceTransactionManager(ds4);
    }

    @Bean(name = "back2OssSessionTemplate")
    public SqlSessionTemplate back2OssSessionTemplate() throws Exception {
        // Inside a @Configuration class this call goes through the Spring container, so it returns
        // the singleton back2OssSessionFactory bean and does not build a second factory.
        SqlSessionTemplate template = new SqlSessionTemplate(back2OssSessionFactory());
        return template;
    }

    @Bean(name = "back2OssJdbcTemplate")
    @Primary
    JdbcTemplate jdbcTemplate(@Qualifier("back2OssDbDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
