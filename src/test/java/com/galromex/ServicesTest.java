package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import stubs.DataService;

/** registerservice and the api data sources, against the data-service stand-in on a tenant database. */
class ServicesTest extends ApiTestBase {

	private static DataService dataService;

	private int prodid;
	private int addrid;
	private String requesturl;

	@BeforeEach
	void dataServiceOnTenantDatabase() throws IOException {
		prodid = newProduct();
		JdbcTemplate tenant = tenantDatabase(1, prodid, "svcdata");
		tenant.execute("create table items(id int auto_increment primary key, name varchar(50), qty int);"
				+ "insert into items(name, qty) values ('apple', 5), ('pear', 3), ('plum', 8), ('fig', 1), ('kiwi', 6)");
		if (dataService == null) {
			DriverManagerDataSource db = (DriverManagerDataSource) tenant.getDataSource();
			dataService = new DataService(0, db.getUrl(), db.getUsername(), db.getPassword());
		}
		requesturl = "http://127.0.0.1:" + dataService.getPort();
		addrid = insert("insert into tb_service_addr(prodid, addrrname, requesturl) values (?, 'data', ?)", prodid, requesturl);
	}

	private int service(String method, String urlparams, String headers, String dbtype) {
		return insert("insert into tb_service(addrid, servicename, servicedesc, templateid, requestmethod, urlparams, headers, dbtype)"
				+ " values (?, 's', 's', 1, ?, ?, ?, ?)", addrid, method, urlparams, headers, dbtype);
	}

	@Test
	void registerserviceSendsTheRecordOrAnswersTheUrl() {
		String orderParam = "{\"name\":\"@ordno\",\"type\":\"object\",\"subject\":\"orders\",\"value\":\"@ordno\"}";
		String headers = "[{\"name\":\"X-App\",\"type\":\"constant\",\"value\":\"galromex\"}]";
		int post = service("POST", "{\"url\":\"/orders/@ordno\",\"params\":[" + orderParam + "]}", headers, null);
		int openurl = service("OPENURL", "{\"url\":\"/view?ord=@ordno\",\"params\":[" + orderParam + "]}", headers, null);
		int actionid = insert("insert into tb_window_element_action(elementid, eventtype, bindevent, serviceid) values (?, 'click', 'RegisterService', ?)",
				(int) (System.nanoTime() % 1000000000), post);
		int id = insert("insert into tb_window_element_action_service(actionid, serviceid, dsname) values (?, ?, 'svcdata')", actionid, post);

		JSONObject req = JSON.parseObject("{\"code\":\"registerservice\",\"tenantid\":1,\"master\":\"orders\",\"objname\":\"order\","
				+ "\"data\":{\"orders\":{\"ordno\":\"A100\",\"amount\":12.5}}}");
		req.put("request_actionid", actionid);
		req.put("id", id);
		req.put("serviceid", String.valueOf(post));
		JSONObject sent = call(req);
		assertEquals(true, sent.getBoolean("result"), sent.toJSONString());
		JSONObject rec = sent.getJSONArray("Datas").getJSONObject(0);
		assertEquals("A100", rec.getJSONObject("orders").getString("ordno"));
		assertNotNull(rec.getString("keyvalue"));

		req.put("serviceid", String.valueOf(openurl));
		JSONObject open = call(req);
		assertEquals(requesturl + "/view?ord=A100", open.getString("url"));
		assertEquals("galromex", open.getJSONObject("header").getString("X-App"));

		req.put("serviceid", String.valueOf(openurl + 100000));
		assertEquals("请求的服务不存在！", call(req).getString("message"));
	}

	@Test
	void apiSourceListsTheRowsTheServiceComputed() {
		int svc = service("POST", null, null, "mysql");
		int objid = insert("insert into tb_object(prodid, objname) values (?, 'stock')", prodid);
		int subobjid = insert("insert into tb_object_sub(objid, subobjname, ismaster, datasource) values (?, 'items', 1, ?)", objid,
				"{\"type\":\"api\",\"sql\":\"select id, name, qty from items\",\"templateid\":\"1\",\"serviceid\":\"" + svc + "\"}");
		for (String f : new String[] { "id:INT", "name:VARCHAR", "qty:INT" }) {
			String[] p = f.split(":");
			insert("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname, fieldtype) values (?, ?, ?, ?, ?)",
					subobjid, p[0], p[0], p[0], p[1]);
		}
		int broken = insert("insert into tb_object_sub(objid, subobjname, datasource) values (?, 'broken', ?)", objid,
				"{\"type\":\"api\",\"sql\":\"select id from nosuch\",\"templateid\":\"1\",\"serviceid\":\"" + svc + "\"}");
		insert("insert into tb_object_element(subobjid, elementname, elementdesc, fieldname) values (?, 'id', 'id', 'id')", broken);

		JSONObject req = JSON.parseObject("{\"code\":\"getlist\",\"tenantid\":1,\"objname\":\"stock\",\"subobjname\":\"items\","
				+ "\"currentPage\":1,\"pageSize\":2,\"sort\":[{\"property\":\"qty\",\"direction\":\"desc\"}],"
				+ "\"data\":{\"searchfilter\":\"[{\\\"name\\\":\\\"qty\\\",\\\"value\\\":\\\"4\\\",\\\"op\\\":\\\"gt\\\"}]\"}}");
		req.put("request_prodid", prodid);
		JSONObject page = call(req);
		JSONArray rows = page.getJSONArray("data");
		assertEquals("plum,kiwi", rows.getJSONObject(0).getString("name") + "," + rows.getJSONObject(1).getString("name"), page.toJSONString());
		assertEquals(3, page.getIntValue("totalCount"));
		assertEquals(2, page.getIntValue("pageCount"));

		req.put("subobjname", "broken");
		req.remove("currentPage");
		JSONObject failed = call(req);
		assertEquals(false, failed.getBoolean("result"));
		assertTrue(failed.getJSONArray("data").getJSONObject(0).getString("message").contains("nosuch"), failed.toJSONString());
	}
}
