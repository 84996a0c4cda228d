package com.galromex.enums;

public enum SortTypes {
	ASC, DESC
}
