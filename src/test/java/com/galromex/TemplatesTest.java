package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class TemplatesTest extends ApiTestBase {

	private int prodid;
	private int serviceid;
	private String windowname;

	/**
	 * A window on an object with a master sub-object (fields typed by its table) and a list sub-object, holding a
	 * button whose action has the bindevent and calls a new registered service; returns the action id.
	 */
	private int action(String bindevent) {
		prodid = newProduct();
		int tableid = insert("insert into tb_table(prodid, tablen) values (?, 'tb_order')", prodid);
		meta.update("insert into tb_table_field(tableid, fieldname, fieldtype) values (?, 'code', 'VARCHAR'), (?, 'amount', 'NUMERIC')",
				tableid, tableid);
		int objid = insert("insert into tb_object(prodid, objname) values (?, 'order')", prodid);
		int head = insert("insert into tb_object_sub(objid, subobjname, tableid, ismaster) values (?, 'head', ?, 1)", objid, tableid);
		int lines = insert("insert into tb_object_sub(objid, subobjname, ismaster) values (?, 'lines', 0)", objid);
		meta.update("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname)"
				+ " values (?, 'code', 'code', 'code'), (?, 'amount', 'amount', 'amount')", head, head);
		meta.update("insert into tb_object_element(subobjid, elementname, elementdesc, fieldtype) values (?, 'qty', 'qty', 'INT')", lines);
		windowname = "w" + System.nanoTime();
		int windowid = insert("insert into tb_window(prodid, windowname, windowtitle, objid) values (?, ?, 'orders', ?)", prodid, windowname, objid);
		int conid = insert("insert into tb_window_layout(windowid, containername, containertype, subobjid) values (?, 'form1', 'form', ?)",
				windowid, head);
		int elementid = insert("insert into tb_window_element(containerid, type, elementname, title) values (?, 'button', 'btnsend', 'send')", conid);
		int addrid = insert("insert into tb_service_addr(prodid, addrrname, requesturl) values (?, 'erp', 'http://localhost/')", prodid);
		int desttemplateid = insert("insert into tb_message_template(prodid, templatename, tempcontent) values (?, 'erp_in', '{}')", prodid);
		serviceid = insert("insert into tb_service(addrid, servicename, servicedesc, templateid) values (?, 'sendorder', 'send order', ?)",
				addrid, desttemplateid);
		return insert("insert into tb_window_element_action(elementid, eventtype, bindevent, serviceid) values (?, 'click', ?, ?)",
				elementid, bindevent, serviceid);
	}

	private JSONObject request(String code, String field, int value) {
		JSONObject req = new JSONObject();
		req.put("code", code);
		req.put(field, value);
		return call(req);
	}

	/** parampath → paramdatatype of the template's detail rows. */
	private Map<String, String> detailTypes(int templateid) {
		Map<String, String> types = new TreeMap<>();
		meta.queryForList("select parampath, paramdatatype from tb_message_template_detail where templateid = ?", templateid)
				.forEach(r -> types.put((String) r.get("parampath"), (String) r.get("paramdatatype")));
		return types;
	}

	private int windowTemplateId() {
		return meta.queryForObject("select id from tb_message_template where tenantid is null and templatename = ?", Integer.class,
				windowname + "_template");
	}

	private int transformCount(int templateid) {
		return meta.queryForObject("select count(*) from tb_message_template_trans where srctemplateid = ?", Integer.class, templateid);
	}

	@Test
	void parsejsonparamWritesOneTypedRowPerPathAndUpdatesOnRerun() {
		int templateid = insert("insert into tb_message_template(prodid, templatename, tempcontent) values (?, 'nested', ?)", newProduct(),
				"{\"id\":1,\"when\":\"2024-01-02\",\"ok\":true,\"price\":1.5,\"head\":{\"addr\":{\"city\":\"x\"}},\"lines\":[{\"qty\":2}],\"tags\":[\"t\"]}");
		assertEquals(true, request("parsejsonparam", "templateid", templateid).getBoolean("result"));
		assertEquals(new TreeMap<>(Map.of("id", "INT", "when", "DATE", "ok", "BOOL", "price", "NUM", "head", "JSON", "head.addr", "JSON",
				"head.addr.city", "STRING", "lines", "LIST", "lines.qty", "INT", "tags", "LIST")), detailTypes(templateid));
		int idrow = meta.queryForObject("select id from tb_message_template_detail where templateid = ? and parampath = 'id'", Integer.class, templateid);

		meta.update("update tb_message_template set tempcontent = replace(tempcontent, '\"id\":1', '\"id\":\"abc\"') where id = ?", templateid);
		assertEquals(true, request("parsejsonparam", "templateid", templateid).getBoolean("result"));
		assertEquals(10, detailTypes(templateid).size());
		assertEquals("STRING", meta.queryForObject("select paramdatatype from tb_message_template_detail where id = ?", String.class, idrow));
	}

	@Test
	void windowtransparamBuildsTemplateAndTransformAndLinksAction() {
		int actionid = action("RegisterService");
		Integer transid = request("windowtransparam", "actionid", actionid).getInteger("messagetransid");
		assertNotNull(transid);
		int templateid = windowTemplateId();
		assertEquals(Map.of("srctemplateid", templateid, "desttemplateid",
				meta.queryForObject("select templateid from tb_service where id = ?", Integer.class, serviceid)),
				meta.queryForMap("select srctemplateid, desttemplateid from tb_message_template_trans where id = ?", transid));
		assertEquals(transid, meta.queryForObject("select messagetransid from tb_window_element_action where id = ?", Integer.class, actionid));
		Map<String, String> types = detailTypes(templateid);
		assertEquals("LIST", types.get("Datas"));
		assertEquals("INT", types.get("Datas.head.amount"));
		assertEquals("LIST", types.get("Datas.lines"));

		assertEquals(transid, request("windowtransparam", "actionid", actionid).getInteger("messagetransid"));
		assertEquals(templateid, windowTemplateId());
		assertEquals(1, transformCount(templateid));

		meta.update("update tb_window_element_action set bindevent = 'Save' where id = ?", actionid);
		JSONObject refused = request("windowtransparam", "actionid", actionid);
		assertEquals("-1", refused.getString("code"));
		assertEquals("当前指定动作非调用注册服务！", refused.getString("message"));
	}

	@Test
	void getmessagetransidLinksActionServiceAndReusesTransform() {
		int actionid = action("RegisterService");
		int id = insert("insert into tb_window_element_action_service(actionid, itemid, prodid, serviceid, batchtrans) values (?, 1, ?, ?, 0)",
				actionid, prodid, serviceid);
		Integer transid = request("getmessagetransid", "invokeserviceid", id).getInteger("messagetransid");
		assertNotNull(transid);
		assertEquals(transid, meta.queryForObject("select messagetransid from tb_window_element_action_service where id = ?", Integer.class, id));
		int templateid = windowTemplateId();
		assertEquals("JSON", detailTypes(templateid).get("Datas"));

		assertEquals(transid, request("getmessagetransid", "invokeserviceid", id).getInteger("messagetransid"));
		assertEquals(1, transformCount(templateid));

		// the window's action reuses the transform made for its service row and is linked to it
		assertEquals(transid, request("windowtransparam", "actionid", actionid).getInteger("messagetransid"));
		assertEquals(transid, meta.queryForObject("select messagetransid from tb_window_element_action where id = ?", Integer.class, actionid));
		assertEquals(1, transformCount(templateid));
	}
}
