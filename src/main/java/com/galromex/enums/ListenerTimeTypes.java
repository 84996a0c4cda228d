package com.galromex.enums;

public enum ListenerTimeTypes {
	after, before, returnfail, returnok
}
