package com.galromex.enums;

public enum DbTypes {
	db2, derby, h2, hive2, hsql, mssql, mysql, oracle, postgres, sqlserver, sybase
}
