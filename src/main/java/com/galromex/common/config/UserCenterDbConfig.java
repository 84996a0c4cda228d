/*
 * Connects the data source qualified userCenterDbDataSource to MyBatis and Spring JDBC. The
 * factory loads mybatis-config.xml and the mapper XML under mapper/usercenter. The template wraps
 * the factory, and @MapperScan sends the interfaces in com.galromex.ds3.mapper through that
 * template. The transaction manager and the JdbcTemplate use the same data source, so work through
 * either joins transactions opened by userCenterTransactionManager.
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
@MapperScan(basePackages = "com.galromex.ds3.mapper", sqlSessionTemplateRef = "userCenterSessionTemplate")
public class UserCenterDbConfig {

    @Autowired
    @Qualifier("userCenterDbDataSource")
    private DataSource ds3;

    @Bean(name = "userCenterSessionFactory")
    public SqlSessionFactory userCenterSessionFactory() throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(ds3);
        // 设置mybatis-config.xml配置文件位置
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesSuperType(BaseEntity.class);
        // 设置映射文件路径，我们的xml文件就放在这里
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/usercenter/**/*Mapper.xml"));
        return bean.getObject();
    }

    @Bean(name = "userCenterTransactionManager",value = "userCenterTransactionManager")
    public DataSourceTransactionManager userCenterTransactionManager() {
        return new DataSourceTransactionManager(ds3);
    }

    @Bean(name = "userCenterSessionTemplate")
    public SqlSessionTemplate userCenterSessionTemplate() throws Exception {
        // The configuration proxy intercepts this call and hands back the userCenterSessionFactory
        // singleton rather than building another factory.
        SqlSessionTemplate template = new SqlSessionTemplate(userCenterSessionFactory());
        return template;
    }

    @Bean(name = "userjdbcTemplate")
    @Primary
    JdbcTemplate jdbcTemplate(@Qualifier("userCenterDbDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }
}
