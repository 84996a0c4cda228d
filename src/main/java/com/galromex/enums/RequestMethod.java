package com.galromex.enums;

public enum RequestMethod {
	GET, OPENURL, POST
}
