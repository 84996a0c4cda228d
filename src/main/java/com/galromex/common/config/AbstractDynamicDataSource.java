package com.galromex.common.config;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源基类：按determineCurrentLookupKey返回的键在dsMap中选择连接池
 */
public abstract class AbstractDynamicDataSource extends AbstractRoutingDataSource {
}
