package com.galromex.enums;

public enum JsonDataTypes {
	BOOL, DATE, INT, JSON, LIST, NUM, STRING, UNKNOWN
}
