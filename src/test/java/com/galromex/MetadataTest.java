package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/** inisubobject, uptmenuleaf, uptconleaf, copywindow, copyobject, /exportwindow, /importwindow, /printtemplate, /import. */
class MetadataTest extends ApiTestBase {

	@Value("${extfiles.path}")
	private String extfilesPath;

	/** Ids of the definitions made by {@link #define()}. */
	private int prodid, objid, head, lines, headTable, windowid, form, grid;

	/**
	 * A product with tables ord/ordline (both with an index ix_code), object order (sub-objects head and lines with
	 * elements and two object listeners), a service with its address, two message templates and a transform, and a
	 * window with a form and a grid (elements, a RegisterService action with its listener and service row).
	 */
	private void define() {
		prodid = newProduct();
		headTable = insert("insert into tb_table(prodid, tablen, tabtype) values (?, 'ord', 'invoice')", prodid);
		int lineTable = insert("insert into tb_table(prodid, tablen, tabtype) values (?, 'ordline', 'invoiceline')", prodid);
		meta.update("insert into tb_table_field(tableid, fieldname, fielddesc, fieldtype, ispk, orderid) values (?, 'id', 'id', 'INT', 0, 0),"
				+ " (?, 'code', '编号', 'VARCHAR', 1, 1), (?, 'amount', '金额', 'NUMERIC', 0, 2)", headTable, headTable, headTable);
		meta.update("insert into tb_table_field(tableid, fieldname, fieldtype, orderid) values (?, 'item', 'VARCHAR', 1), (?, 'qty', 'INT', 2)",
				lineTable, lineTable);
		meta.update("insert into tb_table_index(tableid, indexname, `columns`) values (?, 'ix_code', 'code'), (?, 'ix_code', 'item')",
				headTable, lineTable);
		objid = insert("insert into tb_object(prodid, objname) values (?, 'order')", prodid);
		head = insert("insert into tb_object_sub(objid, subobjname, tableid, ismaster) values (?, 'head', ?, 1)", objid, headTable);
		lines = insert("insert into tb_object_sub(objid, subobjname, tableid) values (?, 'lines', ?)", objid, lineTable);
		meta.update("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname, fieldtype, orderid, xlsheadtitle)"
				+ " values (?, 'id', 'id', 'id', 'INT', 0, null), (?, 'code', '编号', 'code', 'VARCHAR', 1, '编号'),"
				+ " (?, 'amount', '金额', 'amount', 'NUMERIC', 2, '金额')", head, head, head);
		meta.update("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname, fieldtype, orderid)"
				+ " values (?, 'item', '物料', 'item', 'VARCHAR', 1), (?, 'qty', '数量', 'qty', 'INT', 2)", lines, lines);
		meta.update("insert into tb_object_listener(subobjid, actiontype, listentime, executerow, verifysql)"
				+ " values (?, 'AddObject', 'before', 0, 'per object'), (?, 'AddObject', 'before', 1, 'per row')", head, head);
		int addr = insert("insert into tb_service_addr(prodid, addrrname, requesturl) values (?, 'erp', 'http://127.0.0.1:1/')", prodid);
		int service = insert("insert into tb_service(addrid, servicename, servicedesc) values (?, 'push', 'push')", addr);
		int src = insert("insert into tb_message_template(prodid, templatename) values (?, 'src')", prodid);
		int dest = insert("insert into tb_message_template(prodid, templatename) values (?, 'dest')", prodid);
		int srcParam = insert("insert into tb_message_template_detail(templateid, parampath) values (?, 'a')", src);
		int destParam = insert("insert into tb_message_template_detail(templateid, parampath) values (?, 'b')", dest);
		int trans = insert("insert into tb_message_template_trans(srctemplateid, desttemplateid) values (?, ?)", src, dest);
		insert("insert into tb_message_template_trans_detail(messagetransid, srcparamid, destparamid) values (?, ?, ?)", trans, srcParam, destParam);
		windowid = insert("insert into tb_window(prodid, windowname, windowtitle, objid) values (?, 'orderwin', 'order', ?)", prodid, objid);
		form = insert("insert into tb_window_layout(windowid, containername, containertype, subobjid, parentid) values (?, 'headform', 'form', ?, -1)",
				windowid, head);
		grid = insert("insert into tb_window_layout(windowid, containername, containertype, subobjid, parentid) values (?, 'linegrid', 'grid', ?, ?)",
				windowid, lines, form);
		meta.update("insert into tb_window_element(containerid, type, elementname, title, objelement, rowid) values (?, 'textfield', 'code', 'code', 'code', 1)", form);
		int button = insert("insert into tb_window_element(containerid, type, elementname, title, rowid) values (?, 'button', 'push', 'push', 2)", form);
		meta.update("insert into tb_window_element(containerid, type, elementname, title, objelement, rowid) values (?, 'combobox', 'item', 'item', 'item', 1),"
				+ " (?, 'numberfield', 'qty', 'qty', 'qty', 2)", grid, grid);
		insert("insert into tb_window_selectfields(elementid, valuefld, displayfld) select id, 'code', 'name' from tb_window_element"
				+ " where containerid = ? and elementname = 'item'", grid);
		int action = insert("insert into tb_window_element_action(elementid, eventtype, bindevent) values (?, 'click', 'RegisterService')", button);
		insert("insert into tb_window_element_listener(actionid, listentime, jsscript) values (?, 'before', 'return true;')", action);
		insert("insert into tb_window_element_action_service(actionid, prodid, serviceid, messagetransid) values (?, ?, ?, ?)",
				action, prodid, service, trans);
	}

	private JSONObject op(String code, Object... fields) {
		JSONObject req = new JSONObject();
		req.put("code", code);
		for (int i = 0; i < fields.length; i += 2) {
			req.put((String) fields[i], fields[i + 1]);
		}
		return call(req);
	}

	private String upload(String url, String field, String filename, byte[] content, Object... params) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add(field, new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return filename;
			}
		});
		for (int i = 0; i < params.length; i += 2) {
			form.add((String) params[i], String.valueOf(params[i + 1]));
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return http.postForObject(url, new HttpEntity<>(form, headers), String.class);
	}

	/** GET of a download (its content type "bin" is no media type): Content-Disposition and body. */
	private String[] download(String url) {
		return http.getRestTemplate().execute(http.getRootUri() + url, HttpMethod.GET, null,
				res -> new String[] { res.getHeaders().getFirst("Content-Disposition"), new String(res.getBody().readAllBytes(), StandardCharsets.UTF_8) });
	}

	/** The window's tree as names: container(parent)/element/action/listener/service/address/transform templates. */
	private List<String> windowTree(int wid) {
		return meta.queryForList("select concat_ws('/', l.containername, ifnull(pl.containername, '-'), e.elementname, a.bindevent, ls.listentime,"
				+ " sv.servicename, sa.addrrname, sa.prodid = w.prodid, st.templatename, st.prodid = w.prodid, dt.templatename,"
				+ " (select count(*) from tb_message_template_trans_detail d join tb_message_template_detail sd on sd.id = d.srcparamid"
				+ " where d.messagetransid = t.id and sd.templateid = st.id))"
				+ " from tb_window w join tb_window_layout l on l.windowid = w.id left join tb_window_layout pl on pl.id = l.parentid"
				+ " join tb_window_element e on e.containerid = l.id left join tb_window_element_action a on a.elementid = e.id"
				+ " left join tb_window_element_listener ls on ls.actionid = a.id left join tb_window_element_action_service s on s.actionid = a.id"
				+ " left join tb_service sv on sv.id = s.serviceid left join tb_service_addr sa on sa.id = sv.addrid"
				+ " left join tb_message_template_trans t on t.id = s.messagetransid left join tb_message_template st on st.id = t.srctemplateid"
				+ " left join tb_message_template dt on dt.id = t.desttemplateid"
				+ " where w.id = ? order by l.containername, e.elementname", String.class, wid);
	}

	/** The object's tree as names: sub-object/table/element, listeners, table indexes. */
	private List<String> objectTree(int oid) {
		return meta.queryForList("select concat_ws('/', s.subobjname, t.tablen, t.prodid = o.prodid,"
				+ " (select group_concat(e.elementname order by e.elementname) from tb_object_element e where e.subobjid = s.id),"
				+ " (select group_concat(l.verifysql order by l.verifysql) from tb_object_listener l where l.subobjid = s.id),"
				+ " (select group_concat(i.`columns`) from tb_table_index i where i.tableid = t.id))"
				+ " from tb_object o join tb_object_sub s on s.objid = o.id left join tb_table t on t.id = s.tableid"
				+ " where o.id = ? order by s.subobjname", String.class, oid);
	}

	@Test
	void inisubobjectAddsNewTableFieldsOnce() {
		define();
		meta.update("insert into tb_table_field(tableid, fieldname, fielddesc, fieldtype, orderid) values (?, 'memo', '备注', 'TEXT', 5)", headTable);
		assertEquals(true, op("inisubobject", "subobjid", head).getBoolean("result"));
		assertEquals(true, op("inisubobject", "subobjid", head).getBoolean("result"));
		assertEquals(List.of("amount", "code", "id", "memo/备注/TEXT/1"), meta.queryForList("select concat_ws('/', elementname,"
				+ " if(elementname = 'memo', concat_ws('/', elementdesc, fieldtype, issubmit), null)) from tb_object_element"
				+ " where subobjid = ? order by elementname", String.class, head));
	}

	@Test
	void leafFlagsFollowChildren() {
		define();
		int root = insert("insert into tb_menu(tenantid, menucode, parentid, leaf) values (1, 'root', -1, 1)");
		int child = insert("insert into tb_menu(tenantid, menucode, parentid, leaf) values (1, 'child', ?, 0)", root);
		meta.update("update tb_window_layout set leaf = if(id = ?, 1, 0) where windowid = ?", form, windowid);
		assertEquals(true, op("uptmenuleaf").getBoolean("result"));
		assertEquals(true, op("uptconleaf").getBoolean("result"));
		assertEquals(List.of(false, true), meta.queryForList("select leaf from tb_menu where id in (?, ?) order by id", Boolean.class, root, child));
		assertEquals(List.of(false, true), meta.queryForList("select leaf from tb_window_layout where id in (?, ?) order by id", Boolean.class, form, grid));
	}

	@Test
	void copyWindowAndObject() {
		define();
		assertEquals(true, op("copywindow", "srcwindowid", windowid, "newwindowname", "orderwin2", "newwindowtitle", "order 2").getBoolean("result"));
		Map<String, Object> copy = meta.queryForMap("select id, windowtitle, objid from tb_window where prodid = ? and windowname = 'orderwin2'", prodid);
		assertEquals("order 2", copy.get("windowtitle"));
		assertEquals(objid, copy.get("objid"));
		assertEquals(windowTree(windowid), windowTree((Integer) copy.get("id")));
		assertEquals("窗口名称重复！", op("copywindow", "srcwindowid", windowid, "newwindowname", "orderwin2", "newwindowtitle", "x").getString("message"));

		assertEquals(true, op("copyobject", "srcobjectid", objid, "newobjectname", "order2").getBoolean("result"));
		int copyObj = meta.queryForObject("select id from tb_object where prodid = ? and objname = 'order2'", Integer.class, prodid);
		assertEquals(List.of("head/ord/1/amount,code,id/per object,per row/code", "lines/ordline/1/item,qty/item"), objectTree(copyObj));
		assertEquals(objectTree(objid), objectTree(copyObj));
		assertEquals("对象名称重复！", op("copyobject", "srcobjectid", objid, "newobjectname", "order2").getString("message"));
	}

	@Test
	void exportedWindowImportsUnderANewProduct() {
		define();
		String[] export = download("/exportwindow?windowid=" + windowid + "&windowname=orderwin");
		assertEquals("attachment; filename=\"orderwin_data.json\"", export[0]);
		int newProd = newProduct();
		JSONObject r = JSON.parseObject(upload("/importwindow", "file", "orderwin_data.json", export[1].getBytes(StandardCharsets.UTF_8),
				"request_prodid", newProd, "windowname", "imported"));
		assertEquals(true, r.getBoolean("success"), r.toJSONString());
		Map<String, Object> win = meta.queryForMap("select id, objid from tb_window where prodid = ? and windowname = 'imported'", newProd);
		int newObj = (Integer) win.get("objid");
		assertEquals(newProd, meta.queryForObject("select prodid from tb_object where id = ?", Integer.class, newObj));
		assertNotEquals(objid, newObj);
		List<String> tree = windowTree((Integer) win.get("id"));
		assertEquals(windowTree(windowid), tree);
		assertTrue(tree.contains("headform/-/push/RegisterService/before/push/erp/1/src/1/dest/1"), tree.toString());
		assertEquals(objectTree(objid), objectTree(newObj));
		assertEquals(1, meta.queryForObject("select count(*) from tb_message_template_trans_detail d join tb_message_template_trans t"
				+ " on t.id = d.messagetransid join tb_message_template m on m.id = t.srctemplateid where m.prodid = ?", Integer.class, prodid));

		JSONObject bad = JSON.parseObject(upload("/importwindow", "file", "x.json", "not json".getBytes(StandardCharsets.UTF_8),
				"request_prodid", newProd, "windowname", "bad"));
		assertEquals(false, bad.getBoolean("success"));
		assertNotEquals("导入成功!", bad.getString("msg"));
	}

	@Test
	void printTemplateListsEachContainersFields() {
		define();
		String[] r = download("/printtemplate?windowid=" + windowid + "&windowname=orderwin");
		assertEquals("attachment; filename=\"orderwin_report.json\"", r[0]);
		JSONObject t = JSON.parseObject(r[1]);
		assertEquals(Map.of("id", 0, "code", "sample", "amount", 0), t.getJSONArray("head").getJSONObject(0));
		assertEquals(Map.of("item", "sample", "item_lk", "sample", "qty", 0), t.getJSONArray("lines").getJSONObject(0));
		assertEquals("admin", t.getJSONObject("global").getString("loginname"));
	}

	@Test
	void importedSheetAnswersRowsByElementName() throws Exception {
		define();
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet();
			String[][] rows = { { "金额", "其他", "编号" }, { "12.5", "x", "A001" }, { "7", "y", "A002" } };
			for (int i = 0; i < rows.length; i++) {
				XSSFRow row = sheet.createRow(i);
				for (int c = 0; c < rows[i].length; c++) {
					row.createCell(c).setCellValue(rows[i][c]);
				}
			}
			wb.write(xlsx);
		}
		JSONObject r = JSON.parseObject(upload("/import", "excelfile", "in.xlsx", xlsx.toByteArray(),
				"request_windowid", windowid, "objid", objid, "subobjid", head, "tableid", headTable));
		assertEquals(true, r.getBoolean("success"), r.toJSONString());
		assertEquals("code", r.getString("ukfields"));
		assertEquals(List.of(Map.of("code", "A001", "amount", "12.5"), Map.of("code", "A002", "amount", "7")), r.getJSONArray("data"));
		File dir = new File(extfilesPath, "import/null/" + windowid + "/" + objid + "/" + head);
		assertEquals(0, dir.list().length);
	}
}
