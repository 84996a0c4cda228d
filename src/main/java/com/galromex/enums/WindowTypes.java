package com.galromex.enums;

public enum WindowTypes {
	M, N, S
}
