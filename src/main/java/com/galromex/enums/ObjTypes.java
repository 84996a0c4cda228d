package com.galromex.enums;

public enum ObjTypes {
	invoice, master, none
}
