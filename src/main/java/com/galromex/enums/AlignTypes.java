package com.galromex.enums;

public enum AlignTypes {
	bottom, left, right, top
}
