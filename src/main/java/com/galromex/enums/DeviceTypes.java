package com.galromex.enums;

public enum DeviceTypes {
	PC, APP, WAP
}
