package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** genwinui, recreateappallwinui, generatewindowbyguide: the window's ExtJS files written under thymeleaf.static.path. */
class ScreensTest extends ApiTestBase {

	@Value("${thymeleaf.static.path}")
	private String staticPath;

	private int prodid, objid, head, line, popwin, mainwin;
	private String main, pop;

	/** Product with object order (head master, line detail), a pop-up window and a type-S window holding a toolbar
	 * (save, pop-up), a form (text, number, date, db combo) and a grid. */
	private void defineWindows() {
		prodid = newProduct();
		long n = System.nanoTime();
		main = "ord" + n;
		pop = "pick" + n;
		int t1 = insert("insert into tb_table(prodid, tablen) values (?, 'orders')", prodid);
		int t2 = insert("insert into tb_table(prodid, tablen) values (?, 'orderline')", prodid);
		objid = insert("insert into tb_object(prodid, objname, objdesc, objtype) values (?, 'order', '订单', 'invoice')", prodid);
		head = insert("insert into tb_object_sub(objid, subobjname, subobjdesc, tableid, ismaster) values (?, 'head', '订单头', ?, 1)", objid, t1);
		line = insert("insert into tb_object_sub(objid, subobjname, subobjdesc, tableid, ismaster) values (?, 'line', '订单行', ?, 0)", objid, t2);
		for (String f : new String[] { "id:INT", "code:VARCHAR", "amount:NUMERIC", "orderdate:DATETIME", "status:VARCHAR" }) {
			String[] p = f.split(":");
			insert("insert into tb_table_field(tableid, fieldname, fieldtype) values (?, ?, ?)", t1, p[0], p[1]);
			insert("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname) values (?, ?, ?, ?)", head, p[0], p[0], p[0]);
		}
		for (String f : new String[] { "id:INT", "item:VARCHAR" }) {
			String[] p = f.split(":");
			insert("insert into tb_table_field(tableid, fieldname, fieldtype) values (?, ?, ?)", t2, p[0], p[1]);
			insert("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname) values (?, ?, ?, ?)", line, p[0], p[0], p[0]);
		}
		popwin = insert("insert into tb_window(prodid, windowname, windowtitle, objid, windowtype) values (?, ?, '选择', ?, 'S')", prodid, pop, objid);
		int pg = insert("insert into tb_window_layout(windowid, containername, containertype, orderid, subobjid) values (?, 'pickgrid', 'grid', 1, ?)", popwin, head);
		insert("insert into tb_window_element(containerid, type, elementname, title, objelement) values (?, 'textfield', 'code', '单号', 'code')", pg);

		mainwin = insert("insert into tb_window(prodid, windowname, windowtitle, objid, windowtype) values (?, ?, '订单', ?, 'S')", prodid, main, objid);
		int tb = insert("insert into tb_window_layout(windowid, containername, containertype, layoutalign, orderid, subobjid) values (?, 'maintb', 'toolbar', 'top', 1, ?)", mainwin, head);
		int form = insert("insert into tb_window_layout(windowid, containername, containertype, orderid, subobjid) values (?, 'headform', 'form', 2, ?)", mainwin, head);
		int grid = insert("insert into tb_window_layout(windowid, containername, containertype, orderid, subobjid) values (?, 'linegrid', 'grid', 3, ?)", mainwin, line);
		String el = "insert into tb_window_element(containerid, type, elementname, title, objelement, rowid, columnid) values (?, ?, ?, ?, ?, ?, ?)";
		insert(el, form, "textfield", "code", "单号", "code", 1, 1);
		insert(el, form, "numberfield", "amount", "金额", "amount", 1, 2);
		insert(el, form, "datefield", "orderdate", "日期", "orderdate", 2, 1);
		int combo = insert(el, form, "combobox", "status", "状态", "status", 2, 2);
		insert("insert into tb_window_selectfields(elementid, datasource, valuefld, displayfld) values (?, ?, 'code', 'name')", combo,
				"{\"type\":\"db\",\"fields\":\"code,name\",\"sql\":\"select code, name from order_status where code<>@code\","
						+ "\"params\":[{\"name\":\"@code\",\"type\":\"container\",\"subject\":\"headform\",\"value\":\"code\"}]}");
		insert(el, grid, "textfield", "item", "品名", "item", 0, 1);
		int save = insert(el, tb, "button", "save", "保存", null, 0, 1);
		int pick = insert(el, tb, "button", "pick", "选择", null, 0, 2);
		String act = "insert into tb_window_element_action(elementid, eventtype, datacontainer, bindevent) values (?, 'click', 'headform', ?)";
		insert("insert into tb_window_element_action_save(actionid) values (?)", insert(act, save, "Save"));
		// the pop-up copies the form's code into a new line of the pop-up window's grid (object transfer template)
		int trans = insert("insert into tb_object_trans_template(srcobjid, destobjid) values (?, ?)", objid, objid);
		insert("insert into tb_object_trans_template_detail(templateid, srcsubobjid, destsubobjid, srcelementname, destelementname) values (?, ?, ?, 'code', 'code')",
				trans, head, head);
		insert("insert into tb_window_element_action_popwin(actionid, popwindowid, objtransid) values (?, ?, ?)", insert(act, pick, "PopWin"), popwin, trans);
	}

	private JSONObject call(String code, Object... kv) {
		JSONObject req = new JSONObject();
		req.put("code", code);
		for (int i = 0; i < kv.length; i += 2) {
			req.put((String) kv[i], kv[i + 1]);
		}
		return call(req);
	}

	private Path view(String windowname) {
		int ver = meta.queryForObject("select designversionid from tb_isv_vendor_prod where id = ?", Integer.class, prodid);
		return Path.of(staticPath, "classic", "src", "view", "p" + prodid, "v" + ver, windowname);
	}

	/** Reads a written file; each one must be valid JavaScript (checked with node where it is installed). */
	private String read(Path f) throws Exception {
		assertTrue(Files.exists(f), f.toString());
		if (Stream.of(System.getenv("PATH").split(":")).anyMatch(d -> Files.isExecutable(Path.of(d, "node")))) {
			Process p = new ProcessBuilder("node", "--check", f.toString()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), out);
		}
		return Files.readString(f);
	}

	private List<Path> files(Path dir) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.sorted().toList();
		}
	}

	@Test
	void genwinuiWritesTheWindowFiles() throws Exception {
		defineWindows();
		assertEquals(true, call("genwinui", "request_prodid", prodid, "windowname", main).getBoolean("result"));

		Path v = view(main);
		assertEquals(List.of("headform.js", "linegrid.js", "maintb.js", main + ".js", main + "Controller.js"),
				files(v).stream().map(p -> p.getFileName().toString()).toList());
		String win = read(v.resolve(main + ".js"));
		assertTrue(win.contains("xtype: '" + main + "'") && win.contains("." + main + ".headform'") && win.contains("." + main + ".linegrid'"), win);
		String form = read(v.resolve("headform.js"));
		for (String f : new String[] { "name: 'code'", "xtype: 'numberfield'", "xtype: 'datefield'", "fieldLabel: '状态'", "bind:'{head.status}'" }) {
			assertTrue(form.contains(f), f);
		}
		read(v.resolve("linegrid.js"));
		assertTrue(read(v.resolve("maintb.js")).contains("handler : 'save_"));
		String ctl = read(v.resolve(main + "Controller.js"));
		assertTrue(ctl.contains("_click_Save: function") && ctl.contains("_click_PopWin: function"), ctl);
		assertTrue(ctl.contains("." + pop + "." + pop + "'") && ctl.contains("destrec['code'] = srcrec.code;"), "pop-up window created");
		// the combo's store is reloaded with the code field's value (cascade)
		assertTrue(ctl.contains("searchParams['code'] = value"));

		Path app = Path.of(staticPath, "app");
		String ver = v.getParent().getFileName().toString();
		for (String kind : new String[] { "model", "data", "view" }) {
			for (String sub : new String[] { "head", "line" }) {
				read(app.resolve(Path.of(kind, "p" + prodid, ver, main, "order", sub + ".js")));
			}
		}
		String store = read(app.resolve(Path.of("data", "p" + prodid, ver, "select", "d_" + mainwin + "_"
				+ meta.queryForObject("select id from tb_window_layout where windowid = ? and containername = 'headform'", Integer.class, mainwin)
				+ "_" + meta.queryForObject("select e.id from tb_window_element e join tb_window_layout l on l.id = e.containerid where l.windowid = ? and e.elementname = 'status'", Integer.class, mainwin) + ".js")));
		assertTrue(store.contains("storeId: 'd_" + mainwin + "_"));
	}

	@Test
	void aTreeTableGetsTreeModelAndStore() throws Exception {
		defineWindows();
		meta.update("update tb_table t join tb_object_sub s on s.tableid = t.id set t.treetab = 1 where s.id = ?", line);
		meta.update("update tb_window_layout set containertype = 'tree' where windowid = ? and containername = 'linegrid'", mainwin);
		assertEquals(true, call("genwinui", "request_prodid", prodid, "windowname", main).getBoolean("result"));

		Path app = Path.of(staticPath, "app"), sub = Path.of("p" + prodid, view(main).getParent().getFileName().toString(), main, "order");
		assertTrue(read(app.resolve("model").resolve(sub).resolve("line.js")).contains("extend: 'Admin.model.BaseTree'"));
		assertTrue(read(app.resolve("data").resolve(sub).resolve("line.js")).contains("TreeStore"));
		assertTrue(read(app.resolve("model").resolve(sub).resolve("head.js")).contains("extend: 'Admin.model.Base',"));
	}

	@Test
	void windowTypeDecidesTheBoundObject() throws Exception {
		defineWindows();
		meta.update("insert into tb_window(prodid, windowname, windowtitle, windowtype) values (?, 'noobj', '无对象', 'S')", prodid);
		JSONObject r = call("genwinui", "request_prodid", prodid, "windowname", "noobj");
		assertEquals("单对象窗口必须指定绑定对象！", r.getString("message"));

		// a multi-object window (no bound object) with a container bound to a sub-object
		int m = insert("insert into tb_window(prodid, windowname, windowtitle, windowtype) values (?, 'multi', '多对象', 'M')", prodid);
		int c = insert("insert into tb_window_layout(windowid, containername, containertype, orderid, subobjid) values (?, 'mpanel', 'panel', 1, ?)", m, head);
		insert("insert into tb_window_element(containerid, type, elementname, title) values (?, 'label', 'hint', '提示')", c);
		assertEquals(true, call("genwinui", "request_prodid", prodid, "windowname", "multi").getBoolean("result"));
		assertTrue(read(view("multi").resolve("mpanel.js")).contains("text: '提示'"));

		meta.update("update tb_window set objid = ? where id = ?", objid, m);
		assertEquals("多对象/无对象窗口不能绑定对象！", call("genwinui", "request_prodid", prodid, "windowname", "multi").getString("message"));
	}

	@Test
	void recreateappallwinuiWritesEveryWindow() throws Exception {
		defineWindows();
		assertEquals(true, call("recreateappallwinui", "prodid", prodid).getBoolean("result"));
		read(view(main).resolve(main + "Controller.js"));
		assertTrue(read(view(pop).resolve("pickgrid.js")).contains("dataIndex: 'code'"));
	}

	@Test
	void generatewindowbyguideWritesTheWindowsAndTheirFiles() throws Exception {
		defineWindows();
		String g = "g" + System.nanoTime();
		int gw = insert("insert into tb_guide_window(prodid, windowname, windowtitle, objid, windowtype, dsname, menuid, colsonrow) values (?, ?, '订单', ?, 'M', 'shop', -1, 2)",
				prodid, g, objid);
		String sub = "insert into tb_guide_object_sub(guidewinid, orderid, subobjid, subobjname, subobjdesc, ismaster, containertype) values (?, ?, ?, ?, ?, ?, ?)";
		int gs1 = insert(sub, gw, 1, head, "head", "订单头", 1, "form");
		int gs2 = insert(sub, gw, 2, line, "line", "订单行", 0, "grid");
		String ele = "insert into tb_guide_object_element(guidesubobjid, orderid, elementname, elementdesc, type, asfilter) values (?, ?, ?, ?, ?, ?)";
		// a pop-up field on an object whose master sub-object has no modelkey
		insert("insert into tb_guide_object_element(guidesubobjid, orderid, elementname, elementdesc, type, asfilter, rtobjid) values (?, 1, 'code', '单号', 'textfield', 1, ?)", gs1, objid);
		insert(ele, gs1, 2, "orderdate", "日期", "datefield", 0);
		insert(ele, gs2, 1, "item", "品名", "textfield", 0);

		for (int run = 0; run < 2; run++) { // the second run clears and rewrites the same windows
			assertEquals(true, call("generatewindowbyguide", "guidewinid", gw).getBoolean("result"));
			assertEquals(List.of("head_form", "line_grid", "line_grid_toolbar", "maintoolbar", "tabpanel"),
					meta.queryForList("select l.containername from tb_window_layout l join tb_window w on w.id = l.windowid where w.prodid = ? and w.windowname = ? order by 1",
							String.class, prodid, g));
			assertEquals(List.of("head_grid", "head_grid_toolbar", "head_search"),
					meta.queryForList("select l.containername from tb_window_layout l join tb_window w on w.id = l.windowid where w.prodid = ? and w.windowname = ? order by 1",
							String.class, prodid, g + "_list"));
		}
		assertEquals(1, meta.queryForObject("select count(*) from tb_menu where prodid = ? and winclass = ?", Integer.class, prodid, g + "_list"));
		assertEquals(List.of("id", "id", "id"), meta.queryForList("select f.popkeyfield from tb_window_inputfields f join tb_window w on w.id = f.popwindowid"
				+ " where w.prodid = ? and w.windowname = 'select_order'", String.class, prodid));
		assertTrue(read(view(g).resolve("head_form.js")).contains("name: 'orderdate'"));
		assertTrue(read(view(g).resolve(g + "Controller.js")).contains("_click_Save: function"));
		String list = read(view(g + "_list").resolve(g + "_listController.js"));
		assertTrue(list.contains("_click_AddObject") && list.contains("_click_SearchObject"), list);
	}
}
