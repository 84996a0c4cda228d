/*
 * Holds the shared tenant and data source name constants, and maps the system data source names
 * onto the system tenant.
 */
package com.galromex.common.config;

public class PublicConfig {
	
    public final static Integer SystemTenantId = 0;//默认租户id 0
	public final static String MetaDatasourceName = "systemmeta";//默认元数据
	public final static String UserDatasourceName = "userdatasource";//默认用户中心数据源名称
	public final static String PrintDatasourceName = "printsys";//默认打印中心数据源名称
	
	public final static String customDsKey = "dataSourceFieldName";
	public final static String customTbKey = "tableNameFieldName";
	public final static String dynamicslavename = "@DBVAR";
	public final static String dynamictablename = "@TABLEVAR";


	public static Integer choiceIsSysDs(String request_dsname, Integer tenantid) {
		Integer returnTenantid = tenantid;
		// For example, choiceIsSysDs("printsys", 7) returns 0, so the pool key becomes
		// t_0_printsys; any other name keeps tenant 7.
		if(MetaDatasourceName.equals(request_dsname)||UserDatasourceName.equals(request_dsname)||PrintDatasourceName.equals(request_dsname)){
			returnTenantid = SystemTenantId;
		}
		return returnTenantid;
	}
	
}
