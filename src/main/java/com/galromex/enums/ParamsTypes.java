package com.galromex.enums;

public enum ParamsTypes {
	constant, container, global, local, object
}
