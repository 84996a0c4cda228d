package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Records of a tenant database: an order object (master, lines, notes, tags) bound to tables of the data source
 * records_shop, a window on that data source with its elements, actions and listeners, and the object listeners.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecordsTest extends ApiTestBase {

	private static final String TENANT_TABLES = """
			create table rec_order(id int auto_increment primary key, code varchar(50), customer varchar(100) not null,
			  orderdate datetime, amount decimal(12,2), status int not null default 0, guid varchar(64),
			  createtime datetime not null default current_timestamp, updatetime datetime);
			create table rec_order_line(id int auto_increment primary key, orderid int not null, code varchar(50),
			  product varchar(100) not null, qty int, price decimal(12,2), createtime datetime not null default current_timestamp,
			  updatetime datetime);
			create table rec_order_note(id int auto_increment primary key, orderid int not null, note varchar(200),
			  createtime datetime not null default current_timestamp, updatetime datetime);
			create table rec_order_tag(orderid int not null, tag varchar(50) not null, primary key(orderid, tag));
			create table rec_log(id int auto_increment primary key, refid int, msg varchar(200));
			create table rec_customer(id int auto_increment primary key, cname varchar(100), region varchar(50));
			create table rec_product(id int auto_increment primary key, pname varchar(100), price decimal(12,2));
			insert into rec_customer(cname, region) values ('ACME', 'north'), ('Globex', 'north'), ('Initech', 'south'),
			  ('Hooli', null), ('Umbrella', 'blocked');
			insert into rec_product(pname, price) values ('Bolt', 0.25), ('Nut', 0.10);
			""";

	private static final String META = """
			set @p = :prodid;
			insert into tb_table(prodid, tablen, tabtype) values (@p, 'rec_order', 'invoice'); set @t1 = last_insert_id();
			insert into tb_table_field(tableid, fieldname, fieldtype, ispk, isnullable, updatedb) values
			 (@t1,'id','INT',0,1,0), (@t1,'code','VARCHAR',0,1,1), (@t1,'customer','VARCHAR',0,0,1), (@t1,'orderdate','DATETIME',0,1,1),
			 (@t1,'amount','NUMERIC',0,1,1), (@t1,'status','INT',0,1,1), (@t1,'guid','VARCHAR',0,1,1), (@t1,'createtime','DATETIME',0,1,0),
			 (@t1,'updatetime','DATETIME',0,1,1);
			insert into tb_table(prodid, tablen, tabtype) values (@p, 'rec_order_line', 'invoiceline'); set @t2 = last_insert_id();
			insert into tb_table_field(tableid, fieldname, fieldtype, ispk, isnullable, updatedb) values
			 (@t2,'id','INT',0,1,0), (@t2,'orderid','INT',0,0,1), (@t2,'code','VARCHAR',0,1,1), (@t2,'product','VARCHAR',0,0,1),
			 (@t2,'qty','INT',0,1,1), (@t2,'price','NUMERIC',0,1,1), (@t2,'updatetime','DATETIME',0,1,1);
			insert into tb_table(prodid, tablen, tabtype) values (@p, 'rec_order_note', 'none'); set @t3 = last_insert_id();
			insert into tb_table_field(tableid, fieldname, fieldtype, ispk, isnullable, updatedb) values
			 (@t3,'id','INT',0,1,0), (@t3,'orderid','INT',0,0,1), (@t3,'note','VARCHAR',0,1,1), (@t3,'updatetime','DATETIME',0,1,1);
			insert into tb_table(prodid, tablen, tabtype) values (@p, 'rec_order_tag', 'none'); set @t4 = last_insert_id();
			insert into tb_table_field(tableid, fieldname, fieldtype, ispk, isnullable, updatedb) values
			 (@t4,'orderid','INT',1,0,1), (@t4,'tag','VARCHAR',2,0,1);

			insert into tb_object(prodid, objname, objtype) values (@p, 'order', 'invoice'); set @o = last_insert_id();
			insert into tb_object_sub(objid, subobjname, tableid, ismaster) values (@o, 'master', @t1, 1); set @s1 = last_insert_id();
			insert into tb_object_sub(objid, subobjname, tableid, filter) values
			 (@o, 'lines', @t2, '[{"name":"orderid","type":"object","value":"id"}]'); set @s2 = last_insert_id();
			insert into tb_object_sub(objid, subobjname, tableid, filter) values
			 (@o, 'notes', @t3, '[{"name":"orderid","type":"object","value":"id"}]'); set @s3 = last_insert_id();
			insert into tb_object_sub(objid, subobjname, tableid, filter) values
			 (@o, 'tags', @t4, '[{"name":"orderid","type":"object","value":"id"}]'); set @s4 = last_insert_id();
			insert into tb_object_element(subobjid, elementname, elementdesc, fieldname, orderid, defvalue) values
			 (@s1,'id','ID','id',1,null), (@s1,'code','编号','code',2,null), (@s1,'customer','客户','customer',3,null),
			 (@s1,'orderdate','订单日期','orderdate',4,'$now'), (@s1,'amount','金额','amount',5,null), (@s1,'status','状态','status',6,'0'),
			 (@s1,'guid','GUID','guid',7,'$guid'), (@s1,'updatetime','更新日期','updatetime',8,null),
			 (@s2,'id','ID','id',1,null), (@s2,'orderid','订单','orderid',2,null), (@s2,'code','订单编号','code',3,'!code'),
			 (@s2,'product','产品','product',4,null), (@s2,'qty','数量','qty',5,null), (@s2,'price','单价','price',6,null),
			 (@s2,'updatetime','更新日期','updatetime',7,null),
			 (@s3,'id','ID','id',1,null), (@s3,'orderid','订单','orderid',2,null), (@s3,'note','备注','note',3,null),
			 (@s4,'orderid','订单','orderid',1,null), (@s4,'tag','标签','tag',2,null);
			insert into tb_object_listener(subobjid, actiontype, listentime, executerow, verifysql) values
			 (@s1, 'AddObject', 'before', 0, '[{"sql":"select count(1) = 0 as ok, ''@customer is blocked'' as msg from rec_customer where cname = ''@customer'' and region = ''blocked''","params":[{"name":"@customer","type":"object","value":"customer"}],"resultcode":"ok","resultmessage":"msg"}]'),
			 (@s2, 'AddObject', 'after', 1, '[{"sql":"insert into rec_log(refid, msg) values (@id, ''line @product added'')","params":[{"name":"@id","type":"object","value":"id"},{"name":"@product","type":"object","value":"product"}]}]'),
			 (@s1, 'RemoveObject', 'before', 1, '[{"sql":"select status = 0 as ok, concat(''order '', id, '' is confirmed'') as msg from rec_order where id = @id","params":[{"name":"@id","type":"object","value":"id"}],"resultcode":"ok","resultmessage":"msg"}]'),
			 (@s1, 'RemoveObject', 'after', 1, '[{"sql":"insert into rec_log(refid, msg) values (@id, ''order removed'')","params":[{"name":"@id","type":"object","value":"id"}]}]');

			insert into tb_object(prodid, objname) values (@p, 'orderlines'); set @o2 = last_insert_id();
			insert into tb_object_sub(objid, subobjname, ismaster, datasource) values (@o2, 'list', 1,
			 '{"type":"db","sql":"select l.id, l.product, l.qty, o.customer from rec_order_line l join rec_order o on o.id = l.orderid where o.customer = ''@customer'' @where","params":[{"name":"@customer","type":"container","value":"customer"}]}');
			insert into tb_object_element(subobjid, elementname, elementdesc, orderid, fieldtype, tabalias) values
			 (last_insert_id(),'id','ID',1,'INT','l'), (last_insert_id(),'product','产品',2,'VARCHAR','l'),
			 (last_insert_id(),'qty','数量',3,'INT','l'), (last_insert_id(),'customer','客户',4,'VARCHAR','o');
			insert into tb_object(prodid, objname) values (@p, 'lookups'); set @o3 = last_insert_id();
			insert into tb_object_sub(objid, subobjname, ismaster, datasource) values
			 (@o3, 'statuses', 1, '{"type":"json","data":[{"value":0,"text":"open"},{"value":1,"text":"confirmed"}]}'),
			 (@o3, 'tabletypes', 0, '{"type":"sysenum","enumcode":"TableTypes"}');

			insert into tb_window(prodid, windowname, windowtitle, objid, dsname) values (@p, 'orderwin', 'Orders', @o, 'records_shop');
			set @w = last_insert_id();
			insert into tb_window_layout(windowid, containername, containertype, subobjid) values (@w, 'orderform', 'form', @s1);
			set @l1 = last_insert_id();
			insert into tb_window_layout(windowid, containername, containertype, subobjid) values (@w, 'linegrid', 'grid', @s2);
			set @l2 = last_insert_id();
			insert into tb_window_element(containerid, type, elementname, title, objelement) values (@l1, 'combobox', 'customer', '客户', 'customer');
			insert into tb_window_selectfields(elementid, datasource, valuefld, displayfld) values (last_insert_id(),
			 '{"type":"db","sql":"select cname as value, cname as text from rec_customer where region = ''@region'' order by cname","params":[{"name":"@region","type":"container","value":"region"}]}', 'value', 'text');
			insert into tb_window_element(containerid, type, elementname, title) values (@l1, 'combobox', 'region', '地区');
			insert into tb_window_selectfields(elementid, datasource, dsname) values (last_insert_id(),
			 '{"type":"db","sql":"select distinct region from rec_customer order by region","fields":"region"}', 'records_shop');
			insert into tb_window_element(containerid, type, elementname, title, objelement) values (@l2, 'textfield', 'product', '产品', 'product');
			insert into tb_window_formatsearch(elementid, script, dsname) values (last_insert_id(),
			 '{"type":"db","sql":"select price from rec_product where pname = ''@product''"}', 'records_shop');
			insert into tb_window_element(containerid, type, elementname, title) values (@l1, 'button', 'confirm', '确认');
			insert into tb_window_element_action(elementid, eventtype, bindevent) values (last_insert_id(), 'click', 'ExecuteSql');
			set @a1 = last_insert_id();
			insert into tb_window_element_action_exesql(actionid, customevent, writebackflds) values (@a1,
			 '[{"sql":"select status = 0 as ok, ''order @id is already confirmed'' as msg from rec_order where id = @id","params":[{"name":"@id","type":"object","value":"id"}],"resultcode":"ok","resultmessage":"msg"},{"sql":"update rec_order set status = 1 where id = @id; insert into rec_log(refid, msg) values (@id, ''confirmed'')","params":[{"name":"@id","type":"object","value":"id"}]},{"sql":"select id, status from rec_order where id = @id","params":[{"name":"@id","type":"object","value":"id"}]}]',
			 'status');
			insert into tb_window_element_listener(actionid, listentime, scriptkind, jsscript) values (@a1, 'after', 1,
			 '[{"sql":"insert into rec_log(refid, msg) values (@id, ''@note'')","params":[{"name":"@id","type":"object","value":"id"},{"name":"@note","type":"local","value":"note"}]}]');
			insert into tb_window_element(containerid, type, elementname, title) values (@l2, 'button', 'pick', '选择');
			insert into tb_window_element_action(elementid, eventtype, bindevent) values (last_insert_id(), 'click', 'PopWin');
			insert into tb_window_element_action_popwin(actionid, popwindowid, script) values (last_insert_id(), @w,
			 '{"type":"db","sql":"select count(1) > 0 as result from rec_order_line where orderid = @id"}');
			""";

	private int prodid;
	private int windowid;
	private JdbcTemplate shop;

	@BeforeAll
	void fixture() {
		prodid = newProduct();
		shop = tenantDatabase(1, prodid, "records_shop");
		shop.execute(TENANT_TABLES);
		meta.execute(META.replace(":prodid", String.valueOf(prodid)));
		windowid = id("select id from tb_window where prodid = ? and windowname = 'orderwin'", prodid);
	}

	private int id(String sql, Object... args) {
		return meta.queryForObject(sql, Integer.class, args);
	}

	private int elementId(String elementname) {
		return id("select e.id from tb_window_element e join tb_window_layout l on l.id = e.containerid where l.windowid = ? and e.elementname = ?",
				windowid, elementname);
	}

	private JSONObject req(String code) {
		return new JSONObject(true).fluentPut("code", code).fluentPut("tenantid", 1).fluentPut("request_prodid", prodid)
				.fluentPut("request_windowid", windowid);
	}

	/** Commits one order of the customer with its lines [product, qty, price]; returns the answer. */
	private JSONObject commitOrder(String customer, Object[]... lines) {
		JSONArray creates = new JSONArray();
		for (int i = 0; i < lines.length; i++) {
			creates.add(new JSONObject(true).fluentPut("originalid", "l" + i).fluentPut("masterid", "m1").fluentPut("product", lines[i][0])
					.fluentPut("qty", lines[i][1]).fluentPut("price", lines[i][2]));
		}
		return call(req("commit").fluentPut("objname", "order")
				.fluentPut("master", JSON.parseObject("{\"creates\":[{\"originalid\":\"m1\",\"customer\":\"" + customer + "\"}]}"))
				.fluentPut("lines", new JSONObject().fluentPut("creates", creates)));
	}

	private int orderId(JSONObject committed) {
		return committed.getJSONArray("id").getIntValue(0);
	}

	private List<String> values(JSONArray rows, String key) {
		return rows.stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
	}

	private JSONObject getlist(String objname, String subobjname, JSONObject data) {
		return call(req("getlist").fluentPut("objname", objname).fluentPut("subobjname", subobjname).fluentPut("data", data));
	}

	@Test
	void commitCreatesAnOrderWithItsLines() {
		JSONObject r = commitOrder("ACME", new Object[] { "Bolt", 10, 0.25 }, new Object[] { "Nut", 20, 0.1 });
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		int orderid = orderId(r);
		assertEquals(orderid, r.getJSONArray("master").getJSONObject(0).getIntValue("id"));
		JSONArray lines = r.getJSONArray("lines");
		assertEquals(List.of("l0", "l1"), values(lines, "originalid"));
		assertEquals(List.of(String.valueOf(orderid), String.valueOf(orderid)), values(lines, "orderid"));

		Map<String, Object> order = shop.queryForMap("select * from rec_order where id = ?", orderid);
		assertEquals("ACME", order.get("customer"));
		assertTrue(order.get("code").toString().matches("\\d{21}"), "numbered: " + order.get("code"));
		assertEquals(36, order.get("guid").toString().length());
		assertNotNull(order.get("orderdate"));
		assertEquals(0, order.get("status"));
		List<Map<String, Object>> rows = shop.queryForList("select id, code, product from rec_order_line where orderid = ? order by id", orderid);
		assertEquals(lines.getJSONObject(0).getIntValue("id"), rows.get(0).get("id"));
		assertEquals(order.get("code"), rows.get(1).get("code"));
		assertEquals(List.of("line Bolt added", "line Nut added"),
				shop.queryForList("select msg from rec_log where refid in (?, ?) and msg like 'line%' order by id", String.class,
						rows.get(0).get("id"), rows.get(1).get("id")));
	}

	@Test
	void commitRefusalsWriteNothing() {
		int before = shop.queryForObject("select count(1) from rec_order", Integer.class);
		JSONObject missing = call(req("commit").fluentPut("objname", "order")
				.fluentPut("master", JSON.parseObject("{\"creates\":[{\"originalid\":\"m1\",\"amount\":3}]}")));
		assertEquals("客户不能为空！", missing.getString("message"));
		assertEquals("Umbrella is blocked", commitOrder("Umbrella", new Object[] { "Bolt", 1, 0.25 }).getString("message"));

		JSONObject line = commitOrder("Initech", new Object[] { "Bolt", 1, 0.25 }, new Object[] { null, 2, 0.1 });
		assertEquals("产品不能为空！", line.getString("message"));
		assertEquals(before, shop.queryForObject("select count(1) from rec_order", Integer.class));
	}

	@Test
	void commitUpdatesAndDeletesByIdOrByKeyColumns() {
		JSONObject created = commitOrder("Globex", new Object[] { "Bolt", 1, 0.25 }, new Object[] { "Nut", 2, 0.1 });
		int orderid = orderId(created);
		int nut = created.getJSONArray("lines").getJSONObject(1).getIntValue("id");
		// a form posts the whole record it shows
		JSONObject record = new JSONObject(shop.queryForMap("select id, code, customer, date_format(orderdate, '%Y-%m-%d %H:%i:%s') as orderdate,"
				+ " status, guid from rec_order where id = ?", orderid)).fluentPut("amount", 7.5);
		JSONObject r = call(req("commit").fluentPut("objname", "order")
				.fluentPut("master", new JSONObject().fluentPut("updates", List.of(record)))
				.fluentPut("lines", JSON.parseObject("{\"deletes\":[{\"id\":" + nut + "}]}"))
				.fluentPut("tags", JSON.parseObject("{\"creates\":[{\"originalid\":\"t1\",\"orderid\":" + orderid + ",\"tag\":\"urgent\"},"
						+ "{\"originalid\":\"t2\",\"orderid\":" + orderid + ",\"tag\":\"gift\"}]}")));
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		assertEquals(List.of(orderid), r.getJSONArray("id").toJavaList(Integer.class));
		// the tag table has no generated key: the rows are written, no originalid/id pairs come back
		assertEquals(0, r.getJSONArray("tags").size());
		Map<String, Object> order = shop.queryForMap("select code, amount, updatetime from rec_order where id = ?", orderid);
		assertEquals("7.50", order.get("amount").toString());
		assertEquals(record.getString("code"), order.get("code"));
		assertNotNull(order.get("updatetime"));
		assertEquals(List.of("Bolt"), shop.queryForList("select product from rec_order_line where orderid = ?", String.class, orderid));

		r = call(req("commit").fluentPut("objname", "order").fluentPut("tags",
				JSON.parseObject("{\"deletes\":[{\"orderid\":" + orderid + ",\"tag\":\"gift\"}]}")));
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		assertEquals(List.of("urgent"), shop.queryForList("select tag from rec_order_tag where orderid = ?", String.class, orderid));
	}

	@Test
	void getlistPagesFiltersAndSorts() {
		int orderid = orderId(commitOrder("Paging", new Object[] { "Bolt", 10, 0.25 }, new Object[] { "Nut", 20, 0.1 },
				new Object[] { "Washer", 5, 0.05 }));
		JSONObject r = call(req("getlist").fluentPut("objname", "order").fluentPut("subobjname", "lines")
				.fluentPut("currentPage", 2).fluentPut("pageSize", 2)
				.fluentPut("sort", JSON.parseArray("[{\"property\":\"price\",\"direction\":\"desc\"}]"))
				.fluentPut("data", new JSONObject().fluentPut("subobjfilter", "[{\"name\":\"orderid\",\"value\":" + orderid + "}]")
						.fluentPut("searchfilter", "[{\"name\":\"qty\",\"op\":\"gte\",\"value\":\"1\"}]")));
		assertEquals(3, r.getIntValue("totalCount"), r.toJSONString());
		assertEquals(2, r.getIntValue("pageCount"));
		assertEquals(List.of("Washer"), values(r.getJSONArray("data"), "product"));
	}

	@Test
	void getlistFilterOperators() {
		shop.update("insert into rec_order(customer, orderdate, amount) values ('Ops1', '2024-03-05 00:00:00', 10),"
				+ " ('Ops2', '2024-03-05 15:30:00', 25), ('Ops3', '2024-03-06 00:00:00', null)");
		String ops = "{\"name\":\"customer\",\"op\":\"blk\",\"value\":\"Ops\"}";
		JSONObject eqDate = getlist("order", "master",
				new JSONObject().fluentPut("searchfilter", "[" + ops + ",{\"name\":\"orderdate\",\"op\":\"eq\",\"value\":\"2024-03-05\"}]"));
		assertEquals(List.of("Ops1", "Ops2"), values(eqDate.getJSONArray("data"), "customer"), eqDate.toJSONString());

		JSONObject between = getlist("order", "master", new JSONObject().fluentPut("searchfilter", "[" + ops + "]").fluentPut("otherfilter",
				"[{\"name\":\"amount\",\"type\":\"constant\",\"op\":\"bw\",\"startvalue\":\"5\",\"endvalue\":\"20\"}]"));
		assertEquals(List.of("Ops1"), values(between.getJSONArray("data"), "customer"));

		JSONObject in = getlist("order", "master", new JSONObject().fluentPut("windowfilter",
				"[{\"name\":\"customer\",\"type\":\"constant\",\"op\":\"in\",\"value\":[\"Ops2\",\"Ops3\"]}]"));
		assertEquals(List.of("Ops2", "Ops3"), values(in.getJSONArray("data"), "customer"));

		JSONObject isnull = getlist("order", "master",
				new JSONObject().fluentPut("searchfilter", "[" + ops + ",{\"name\":\"amount\",\"op\":\"isn\"}]"));
		assertEquals(List.of("Ops3"), values(isnull.getJSONArray("data"), "customer"));
	}

	@Test
	void getlistFromDataSources() {
		commitOrder("Cyberdyne", new Object[] { "Bolt", 1, 0.25 }, new Object[] { "Nut", 2, 0.1 }, new Object[] { "Washer", 3, 0.05 });
		// db: @customer from data, the filters go in place of @where
		JSONObject db = getlist("orderlines", "list", new JSONObject().fluentPut("customer", "Cyberdyne")
				.fluentPut("searchfilter", "[{\"name\":\"product\",\"op\":\"lk\",\"value\":\"t\"}]"));
		assertEquals(List.of("Bolt", "Nut"), values(db.getJSONArray("data"), "product"), db.toJSONString());
		assertEquals(List.of("Cyberdyne", "Cyberdyne"), values(db.getJSONArray("data"), "customer"));

		JSONObject json = getlist("lookups", "statuses", new JSONObject());
		assertEquals(List.of("open", "confirmed"), values(json.getJSONArray("data"), "text"));
		assertEquals(2, json.getIntValue("totalCount"));
		JSONObject sysenum = getlist("lookups", "tabletypes", new JSONObject());
		assertEquals(5, sysenum.getIntValue("totalCount"));
		assertEquals("invoice", sysenum.getJSONArray("data").getJSONObject(0).getString("value"));
	}

	@Test
	void getselectRowsOfAnElement() {
		JSONObject r = call(req("getselect").fluentPut("request_elementid", elementId("customer"))
				.fluentPut("data", new JSONObject().fluentPut("region", "north")));
		assertEquals(List.of("ACME", "Globex"), values(r.getJSONArray("data"), "value"), r.toJSONString());
		// one field: the all-null row (customer without region) is dropped
		JSONObject regions = call(req("getselect").fluentPut("request_elementid", elementId("region")));
		assertEquals(List.of("blocked", "north", "south"), values(regions.getJSONArray("data"), "region"), regions.toJSONString());
	}

	@Test
	void formatsearchAndDecisionexpRunTheirScripts() {
		JSONObject price = call(req("formatsearch").fluentPut("request_elementid", elementId("product"))
				.fluentPut("data", JSON.parseArray("[{\"name\":\"@product\",\"value\":\"Bolt\"}]")));
		assertEquals("0.25", price.getJSONArray("data").getJSONObject(0).getString("price"), price.toJSONString());

		int orderid = orderId(commitOrder("Decision", new Object[] { "Bolt", 1, 0.25 }));
		int popwin = id("select p.id from tb_window_element_action_popwin p join tb_window_element_action a on a.id = p.actionid"
				+ " where a.elementid = ?", elementId("pick"));
		// a format search on another data source whose element id equals the pop-up's id
		meta.update("insert into tb_window_formatsearch(elementid, script, dsname) values (?, 'select 1', 'records_elsewhere')", popwin);
		JSONObject has = call(req("decisionexp").fluentPut("request_elementid", popwin)
				.fluentPut("data", JSON.parseArray("[{\"name\":\"@id\",\"value\":\"" + orderid + "\"}]")));
		assertEquals(1, has.getJSONArray("data").getJSONObject(0).getIntValue("result"), has.toJSONString());
		JSONObject none = call(req("decisionexp").fluentPut("request_elementid", popwin)
				.fluentPut("data", JSON.parseArray("[{\"name\":\"@id\",\"value\":\"-1\"}]")));
		assertEquals(0, none.getJSONArray("data").getJSONObject(0).getIntValue("result"));
	}

	@Test
	void executesqlChecksThenWrites() {
		int orderid = orderId(commitOrder("Confirm", new Object[] { "Bolt", 1, 0.25 }));
		int actionid = id("select id from tb_window_element_action where elementid = ?", elementId("confirm"));
		int exesqlid = id("select id from tb_window_element_action_exesql where actionid = ?", actionid);
		JSONObject request = req("executesql").fluentPut("request_actionid", actionid).fluentPut("request_exesqlid", exesqlid)
				.fluentPut("data", new JSONObject().fluentPut("id", orderid));

		JSONObject r = call(request);
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		assertEquals(1, r.getJSONArray("data").getJSONObject(0).getIntValue("status"));
		assertEquals(1, shop.queryForObject("select status from rec_order where id = ?", Integer.class, orderid));
		assertEquals(List.of("confirmed"), shop.queryForList("select msg from rec_log where refid = ? and msg = 'confirmed'", String.class, orderid));

		JSONObject refused = call(request);
		assertEquals(false, refused.getBoolean("result"));
		assertEquals("order " + orderid + " is already confirmed", refused.getString("message"));
	}

	@Test
	void listenersqlRunsTheListenerScript() {
		int listenerid = id("select l.id from tb_window_element_listener l join tb_window_element_action a on a.id = l.actionid"
				+ " where a.elementid = ?", elementId("confirm"));
		JSONObject r = call(req("listenersql").fluentPut("request_listenerid", listenerid)
				.fluentPut("data", new JSONObject().fluentPut("id", 4711)).fluentPut("localvars", new JSONObject().fluentPut("note", "checked by phone")));
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		assertEquals(List.of("checked by phone"), shop.queryForList("select msg from rec_log where refid = 4711", String.class));
	}

	@Test
	void removeobjectDeletesTheOrderWithItsSubRows() {
		int removed = orderId(commitOrder("Remove1", new Object[] { "Bolt", 1, 0.25 }, new Object[] { "Nut", 2, 0.1 }));
		int kept = orderId(commitOrder("Remove2", new Object[] { "Bolt", 1, 0.25 }));
		shop.update("insert into rec_order_note(orderid, note) values (?, 'call first'), (?, 'fragile')", removed, kept);
		shop.update("insert into rec_order_tag(orderid, tag) values (?, 'urgent'), (?, 'urgent')", removed, kept);

		JSONObject r = call(req("removeobject").fluentPut("objname", "order").fluentPut("subobjname", "master")
				.fluentPut("master", JSON.parseArray("[{\"id\":" + removed + "}]")));
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		for (String table : new String[] { "rec_order_line", "rec_order_note", "rec_order_tag" }) {
			assertEquals(0, shop.queryForObject("select count(1) from " + table + " where orderid = ?", Integer.class, removed), table);
			assertEquals(1, shop.queryForObject("select count(1) from " + table + " where orderid = ?", Integer.class, kept), table);
		}
		assertEquals(0, shop.queryForObject("select count(1) from rec_order where id = ?", Integer.class, removed));
		assertEquals(List.of("order removed"), shop.queryForList("select msg from rec_log where refid = ? and msg like 'order%'", String.class, removed));

		// a confirmed order: the row listener refuses and the deleted sub rows come back
		shop.update("update rec_order set status = 1 where id = ?", kept);
		JSONObject refused = call(req("removeobject").fluentPut("objname", "order").fluentPut("subobjname", "master")
				.fluentPut("master", JSON.parseArray("[{\"id\":" + kept + "}]")));
		assertEquals("order " + kept + " is confirmed", refused.getString("message"));
		assertEquals(1, shop.queryForObject("select count(1) from rec_order_line where orderid = ?", Integer.class, kept));
	}

	@Test
	void batchremoveobjectDeletesOnlyRowsOfTheNamedSubObject() {
		JSONObject created = commitOrder("Batch", new Object[] { "Bolt", 1, 0.25 }, new Object[] { "Nut", 2, 0.1 });
		int orderid = orderId(created);
		int nut = created.getJSONArray("lines").getJSONObject(1).getIntValue("id");
		// a note of another order whose id equals the removed line's id, and a note of this order
		shop.update("insert into rec_order_note(id, orderid, note) values (?, -1, 'other order')", nut);
		shop.update("insert into rec_order_note(orderid, note) values (?, 'this order')", orderid);
		shop.update("insert into rec_order_tag(orderid, tag) values (?, 'urgent')", nut);

		JSONObject r = call(req("batchremoveobject").fluentPut("objname", "order").fluentPut("subobjname", "lines")
				.fluentPut("lines", JSON.parseArray("[{\"id\":" + nut + ",\"orderid\":" + orderid + "}]")));
		assertEquals(true, r.getBoolean("result"), r.toJSONString());
		assertEquals(List.of("Bolt"), shop.queryForList("select product from rec_order_line where orderid = ?", String.class, orderid));
		assertEquals(1, shop.queryForObject("select count(1) from rec_order_note where id = ?", Integer.class, nut));
		assertEquals(1, shop.queryForObject("select count(1) from rec_order_note where orderid = ?", Integer.class, orderid));
		assertEquals(1, shop.queryForObject("select count(1) from rec_order_tag where orderid = ?", Integer.class, nut));
		assertEquals(1, shop.queryForObject("select count(1) from rec_order where id = ?", Integer.class, orderid));
	}

	@Test
	void datasourcesOfTheProduct() {
		JSONObject r = call(new JSONObject().fluentPut("code", "datasources").fluentPut("request_prodid", prodid));
		JSONObject ds = r.getJSONArray("data").getJSONObject(0);
		assertEquals("records_shop", ds.getString("dsname"), r.toJSONString());
		assertEquals(metaDb + "_records_shop", ds.getString("dbname"));
		assertEquals("mysql", ds.getString("dbtype"));
		assertFalse(ds.containsKey("dbpassword"));
	}

	@Test
	void statuscontrolAndVisiblecontrolDoNothing() {
		for (String code : new String[] { "statuscontrol", "visiblecontrol" }) {
			JSONObject r = call(req(code).fluentPut("request_elementid", elementId("customer")).fluentPut("data", new JSONObject()));
			assertEquals(true, r.getBoolean("result"), code);
			assertFalse(r.containsKey("data"), code);
		}
	}

	@Test
	void tenantDataSourceRows() {
		String db = metaDb + "_records_shop";
		meta.update("replace into tb_datasource(tenantid, prodid, dsname, dbtype, dburl, dbusername, dbpassword) select 1, ?, 'records_url',"
				+ " 'mysql', concat('jdbc:mysql://', dburl, '/', dbname, '?allowMultiQueries=true'), dbusername, dbpassword"
				+ " from tb_datasource where tenantid = 1 and dsname = 'records_shop'", prodid);
		meta.update("replace into tb_datasource(tenantid, prodid, dsname, dbtype, dbname, dbusername, dbpassword)"
				+ " values (1, ?, 'records_nourl', 'mysql', ?, 'u', 'p')", prodid, db);
		commitOrder("FullUrl", new Object[] { "Bolt", 1, 0.25 });

		JSONObject url = call(req("getlist").fluentPut("objname", "orderlines").fluentPut("subobjname", "list").fluentPut("request_dsname", "records_url")
				.fluentPut("data", new JSONObject().fluentPut("customer", "FullUrl")));
		assertEquals(List.of("Bolt"), values(url.getJSONArray("data"), "product"), url.toJSONString());

		JSONObject nourl = call(req("getselect").fluentPut("request_elementid", elementId("region")).fluentPut("request_dsname", "records_nourl"));
		assertEquals("数据源:records_nourl数据库地址未配置,请检查！", nourl.getString("message"));
		JSONObject missing = call(req("executesql").fluentPut("request_exesqlid", -1).fluentPut("request_dsname", "records_none"));
		assertEquals("数据源:records_none未配置,请检查！", missing.getString("message"));
	}
}
