package com.galromex.enums;

public enum ObjSourceTypes {
	DEFAULT, SBOBUILTIN, SBOCUSTOM, THIRDPARTY
}
