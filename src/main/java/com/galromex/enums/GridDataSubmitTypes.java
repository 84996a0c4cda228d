package com.galromex.enums;

public enum GridDataSubmitTypes {
	all, changed, selected
}
