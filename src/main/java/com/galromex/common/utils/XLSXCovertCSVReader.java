package com.galromex.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 读取xlsx第一个工作表：首行为标题，按标题在xlscolumns中的位置取csvcolumns中的列名，其余各行转为JSON对象
 */
public class XLSXCovertCSVReader {

	/**
	 * @param minColumns 读取的最少列数，-1表示按标题行的列数
	 * @return JSON数组字符串
	 */
	public static String transExcelToJson(String filePath, int minColumns, List<String> xlscolumns, List<String> csvcolumns)
			throws Exception {
		JSONArray rows = new JSONArray();
		DataFormatter formatter = new DataFormatter();
		try (Workbook wb = WorkbookFactory.create(new File(filePath), null, true)) {
			Sheet sheet = wb.getSheetAt(0);
			Row head = sheet.getRow(sheet.getFirstRowNum());
			if (head == null) {
				return rows.toJSONString();
			}
			int cols = Math.max(minColumns, head.getLastCellNum());
			String[] names = new String[cols];
			for (int c = 0; c < cols; c++) {
				int idx = xlscolumns.indexOf(formatter.formatCellValue(head.getCell(c)).trim());
				names[c] = idx < 0 ? null : csvcolumns.get(idx);
			}
			for (int r = head.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				JSONObject jo = new JSONObject(true);
				for (int c = 0; c < cols; c++) {
					Cell cell = row.getCell(c);
					if (names[c] != null && cell != null) {
						jo.put(names[c], formatter.formatCellValue(cell));
					}
				}
				if (!jo.isEmpty()) {
					rows.add(jo);
				}
			}
		}
		return rows.toJSONString();
	}
}
