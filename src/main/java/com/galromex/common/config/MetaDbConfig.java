/*
 * Connects the data source qualified mySqlDataSource to MyBatis. The factory reads
 * mybatis-config.xml plus the mapper XML under mapper/mysql. The template wraps that factory, and
 * @MapperScan routes the interfaces in com.galromex.ds1.mapper, such as TableFieldDao and
 * TableIndexDao, through it. mysqltransactionManager wraps the same data source and is the manager
 * that AppService's @Transactional annotations name.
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

/**
 * 多数据源的配置文件
 *
 */
@Configuration
@MapperScan(basePackages = "com.galromex.ds1.mapper", sqlSessionTemplateRef = "mysqlSessionTemplate")
public class MetaDbConfig {

    @Autowired
    @Qualifier("mySqlDataSource")
    private DataSource ds1;

    @Bean(name = "mysqlSessionFactory")
    public SqlSessionFactory mysqlSessionFactory() throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(ds1);
        // 设置mybatis-config.xml配置文件位置
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesSuperType(BaseEntity.class);
        // 设置映射文件路径，我们的xml文件就放在这里
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/mysql/**/*Mapper.xml"));
        return bean.getObject();
    }

    @Bean(name = "mysqltransactionManager",value = "mysqltransactionManager")
    public DataSourceTransactionManager mysqltransactionManager() {
        return new DataSourceTransactionManager(ds1);
    }

    @Bean(name = "mysqlSessionTemplate")
    public SqlSessionTemplate mysqlSessionTemplate() throws Exception {
        // This call goes through the configuration proxy, so it receives the existing
        // mysqlSessionFactory bean instead of a new factory.
        SqlSessionTemplate template = new SqlSessionTemplate(mysqlSessionFactory());
        return template;
    }
}
