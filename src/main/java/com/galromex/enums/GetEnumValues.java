package com.galromex.enums;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 系统枚举值列表：enumcode为本包中枚举的类名，每个值返回value及text
 */
public class GetEnumValues {

	public static JSONArray getEnumValues(String enumcode) {
		Class<?> cls;
		try {
			cls = Class.forName(GetEnumValues.class.getPackage().getName() + "." + enumcode);
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls == null || !cls.isEnum()) {
			throw new IllegalArgumentException("系统枚举" + enumcode + "不存在！");
		}
		JSONArray ja = new JSONArray();
		for (Object o : cls.getEnumConstants()) {
			JSONObject jo = new JSONObject(true);
			jo.put("value", ((Enum<?>) o).name());
			jo.put("text", ((Enum<?>) o).name());
			ja.add(jo);
		}
		return ja;
	}
}
