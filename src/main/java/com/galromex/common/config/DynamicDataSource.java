/*
 * Routes each connection request to the pool keyed by the current thread's key in
 * DynamicDataSourceContextHolder, and reports that pool's database type.
 */
package com.galromex.common.config;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * 动态数据源
 */
public class DynamicDataSource extends AbstractDynamicDataSource {
	
	@Override
	protected Object determineCurrentLookupKey() {
		return DynamicDataSourceContextHolder.getDB();
	}
	
	public String getDbType() {
        String currDb = DynamicDataSourceContextHolder.getDB();
        // The key and its pool come from the shared dsMap; null is returned when no pool is cached
        // under the thread's key.
        Object currds = DynamicDataSourceContextHolder.dsMap.get(currDb);
        if(currds!=null) {
        	return (((DruidDataSource) currds).getDbType());
        }else {
        	return null;
        }
        
    }
}
