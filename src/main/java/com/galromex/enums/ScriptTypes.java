package com.galromex.enums;

public enum ScriptTypes {
	api, db, js
}
