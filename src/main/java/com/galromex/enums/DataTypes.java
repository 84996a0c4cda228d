package com.galromex.enums;

public enum DataTypes {
	BIGINT, BIT, DATETIME, INT, NUMERIC, TEXT, TIME, VARCHAR
}
