package com.galromex.enums;

public enum GridFilterTypes {
	def, list
}
