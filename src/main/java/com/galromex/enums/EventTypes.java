package com.galromex.enums;

public enum EventTypes {
	blur, change, click, keypress
}
