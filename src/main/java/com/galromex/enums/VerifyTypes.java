package com.galromex.enums;

public enum VerifyTypes {
	alpha, alphanum, decimal, email, idcard, integer, mobile, regex, url, vtype, zh_cn
}
