package com.galromex.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

/**
 * JSON数组排序
 */
public class SortUtils {

	/**
	 * 按元素中key值的长度排序，desc为true时长的在前（先替换较长的参数名，避免@ab替换掉@abc的前缀）
	 */
	public static void sortByKeyLength(JSONArray ja, String key, boolean desc) {
		Comparator<Object> c = Comparator.comparingInt(o -> {
			String v = ((JSONObject) o).getString(key);
			return v == null ? 0 : v.length();
		});
		ja.sort(desc ? c.reversed() : c);
	}
}
