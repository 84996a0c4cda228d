/*
 * Connects the data source qualified workFlowDbDataSource to MyBatis. The factory uses
 * mybatis-config.xml and the mapper XML under mapper/workflow, and the template wraps that
 * factory. @MapperScan sends the com.galromex.ds2.mapper interfaces through the template. The
 * methods carry mysql names, but each bean is registered under the workFlow name given in its
 * @Bean annotation.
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
@MapperScan(basePackages = "com.galromex.ds2.mapper", sqlSessionTemplateRef = "workFlowSessionTemplate")
public class WorkFlowDbConfig {

    @Autowired
    @Qualifier("workFlowDbDataSource")
    private DataSource ds2;

    @Bean(name = "workFlowSessionFactory")
    public SqlSessionFactory mysqlSessionFactory() throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(ds2);
        // 设置mybatis-config.xml配置文件位置
        bean.setConfigLocation(new PathMatchingResourcePatternResolver().getResources("classpath:mybatis-config.xml")[0]);
        bean.setTypeAliasesSuperType(BaseEntity.class);
        // 设置映射文件路径，我们的xml文件就放在这里
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mapper/workflow/**/*Mapper.xml"));
        return bean.getObject();
    }

    @Bean(name = "workFlowtransactionManager",value = "workFlowtransactionManager")
    public DataSourceTransactionManager mysqltransactionManager() {
        return new DataSourceTransactionManager(ds2);
    }

    @Bean(name = "workFlowSessionTemplate")
    public SqlSessionTemplate mysqlSessionTemplate() throws Exception {
        // The configuration proxy resolves this call by the @Bean name, so it returns the
        // workFlowSessionFactory singleton.
        SqlSessionTemplate template = new SqlSessionTemplate(mysqlSessionFactory());
        return template;
    }
}
