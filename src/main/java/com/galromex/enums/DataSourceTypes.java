package com.galromex.enums;

public enum DataSourceTypes {
	api, db, json, sysenum
}
