package com.galromex.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编号生成
 */
public class IdGen {

	private static final AtomicInteger seq = new AtomicInteger();

	/** 32位无连接符的UUID */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 带连接符的UUID */
	public static String guid() {
		return UUID.randomUUID().toString();
	}

	/** 时间编号：yyyyMMddHHmmssSSS加4位序号 */
	public static String dateid() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%04d", Math.floorMod(seq.getAndIncrement(), 10000));
	}
}
