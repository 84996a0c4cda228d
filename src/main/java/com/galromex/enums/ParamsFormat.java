package com.galromex.enums;

public enum ParamsFormat {
	JSON
}
