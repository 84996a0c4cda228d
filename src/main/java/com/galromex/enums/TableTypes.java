package com.galromex.enums;

public enum TableTypes {
	invoice, invoiceline, master, masterline, none
}
