package com.galromex.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 文件工具类
 */
public class FileUtils {

	/** 创建目录（含上级目录），已存在时不处理 */
	public static void createDirectory(String dirPath) {
		new File(dirPath).mkdirs();
	}

	/** 删除文件，不存在时不处理 */
	public static void deleteFile(String filePath) {
		new File(filePath).delete();
	}

	/** 以UTF-8写入文本文件，append为true时追加 */
	public static void writeToFile(String filePath, String content, boolean append) {
		try {
			File f = new File(filePath);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			Files.write(Paths.get(filePath), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
		} catch (IOException e) {
			throw new RuntimeException("写入文件" + filePath + "失败：" + e.getMessage(), e);
		}
	}
}
