package com.galromex.enums;

public enum CurdTypes {
	C, D, U
}
