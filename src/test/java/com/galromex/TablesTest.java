package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** createdb and reversedb: physical tables of a tenant database and their definition in the metadata. */
class TablesTest extends ApiTestBase {

	private JSONObject tableOp(String code, int tableid, String tablen) {
		return call(new JSONObject().fluentPut("code", code).fluentPut("tableid", tableid).fluentPut("tablen", tablen));
	}

	@Test
	void createdbCreatesTheTableThenAddsANewColumn() {
		int prodid = newProduct();
		JdbcTemplate tenant = tenantDatabase(1, prodid, "tabc");
		String tablen = "cust" + System.nanoTime();
		int tableid = insert("insert into tb_table(prodid, tablen, tabtype) values (?, ?, 'master')", prodid, tablen);
		String field = "insert into tb_table_field(tableid, fieldname, fielddesc, fieldtype, fieldlength, fieldprecision, isnullable, defvalue, orderid) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		insert(field, tableid, "name", "名称", "VARCHAR", 100, 0, 0, null, 1);
		insert(field, tableid, "amount", "金额", "NUMERIC", 12, 2, 1, "0", 2);
		insert(field, tableid, "qty", "数量", "INT", 0, 0, 1, "1", 3);
		insert(field, tableid, "birth", "生日", "DATETIME", 0, 0, 1, null, 4);
		insert("insert into tb_table_index(tableid, indexname, `columns`, isunique) values (?, 'uk_name', 'name', 1)", tableid);

		assertEquals(true, tableOp("createdb", tableid, tablen).getBoolean("result"));
		String ddl = tenant.queryForObject("show create table " + tablen, (rs, i) -> rs.getString(2));
		assertTrue(ddl.contains("`name` varchar(100) NOT NULL"), ddl);
		assertTrue(ddl.contains("`amount` decimal(12,2) DEFAULT 0.00"), ddl);
		assertTrue(ddl.contains("`qty` int(11) DEFAULT 1"), ddl);
		assertTrue(ddl.contains("`birth` datetime DEFAULT NULL"), ddl);
		assertTrue(ddl.contains("`code` varchar(50) NOT NULL"), ddl);
		assertTrue(ddl.contains("UNIQUE KEY `uk_name` (`name`)"), ddl);
		assertEquals("[amount, birth, code, createtime, id, name, qty, updatetime]", meta.queryForList(
				"select fieldname from tb_table_field where tableid = ? order by fieldname", String.class, tableid).toString());

		// 定义中新增字段后再次建表：加列而非重复建表
		insert(field, tableid, "memo", "备注", "VARCHAR", 200, 0, 1, null, 5);
		assertEquals(true, tableOp("createdb", tableid, tablen).getBoolean("result"));
		assertEquals("varchar(200)", tenant.queryForObject("select column_type from information_schema.columns"
				+ " where table_schema = database() and table_name = ? and column_name = 'memo'", String.class, tablen));
	}

	@Test
	void createdbBuildsTheTableFromItsOwnProductsDefinition() {
		String tablen = "item" + System.nanoTime();
		String field = "insert into tb_table_field(tableid, fieldname, fieldtype, fieldlength, isnullable) values (?, ?, 'VARCHAR', 20, 1)";
		int[] tableids = new int[2];
		JdbcTemplate[] tenants = new JdbcTemplate[2];
		for (int i = 0; i < 2; i++) { // two products define the same table name with their own fields and index
			int prodid = newProduct();
			tenants[i] = tenantDatabase(1, prodid, "tabp" + i);
			tableids[i] = insert("insert into tb_table(prodid, tablen, tabtype) values (?, ?, 'none')", prodid, tablen);
			insert(field, tableids[i], "name");
			insert(field, tableids[i], "only" + i);
			insert("insert into tb_table_index(tableid, indexname, `columns`, isunique) values (?, ?, ?, 0)", tableids[i], "idx" + i, "only" + i);
		}
		for (int i = 0; i < 2; i++) {
			assertEquals(true, tableOp("createdb", tableids[i], tablen).getBoolean("result"));
			assertEquals("[createtime, id, name, only" + i + ", updatetime]", tenants[i].queryForList("select column_name from information_schema.columns"
					+ " where table_schema = database() and table_name = ? order by column_name", String.class, tablen).toString());
			assertEquals("[idx" + i + ", PRIMARY]", tenants[i].queryForList("select distinct index_name from information_schema.statistics"
					+ " where table_schema = database() and table_name = ? order by index_name", String.class, tablen).toString());
		}
	}

	@Test
	void reversedbReadsTheTableOfItsOwnDatabaseIntoTheMetadata() {
		int prodid = newProduct();
		JdbcTemplate tenant = tenantDatabase(1, prodid, "tabr");
		String tablen = "goods" + System.nanoTime();
		tenant.execute("create table " + tablen + " (id int not null auto_increment primary key comment 'ID',"
				+ " gname varchar(80) not null default 'n/a' comment '商品名', price decimal(10,2) default 9.50 comment '单价',"
				+ " note varchar(20) comment '备注', createtime datetime not null default current_timestamp comment '创建日期',"
				+ " key idx_gname (gname, price))");
		// 同一服务器上另一个库的同名表
		String other = metaDb + "_tabr_other";
		meta.execute("create database if not exists " + other);
		meta.execute("create table if not exists " + other + "." + tablen + " (id int primary key, foreign_col int, key idx_gname (foreign_col))");
		int tableid = insert("insert into tb_table(prodid, tablen, tabtype) values (?, ?, 'none')", prodid, tablen);
		// 另一张表的同名索引
		int othertab = insert("insert into tb_table(prodid, tablen, tabtype) values (?, ?, 'none')", prodid, tablen + "x");
		int otherindex = insert("insert into tb_table_index(tableid, indexname, `columns`, isunique) values (?, 'idx_gname', 'x', 1)", othertab);

		assertEquals(true, tableOp("reversedb", tableid, tablen).getBoolean("result"));
		assertEquals(true, tableOp("reversedb", tableid, tablen).getBoolean("result"));
		Map<String, Map<String, Object>> fields = new java.util.TreeMap<>();
		meta.queryForList("select fieldname, fielddesc, fieldtype, fieldlength, fieldprecision, isnullable, defvalue, updatedb"
				+ " from tb_table_field where tableid = ?", tableid).forEach(r -> fields.put((String) r.get("fieldname"), r));
		assertEquals("[createtime, gname, id, note, price]", fields.keySet().toString());
		assertEquals("{fieldname=gname, fielddesc=商品名, fieldtype=VARCHAR, fieldlength=80, fieldprecision=0, isnullable=false, defvalue=n/a, updatedb=true}",
				fields.get("gname").toString());
		assertEquals("{fieldname=price, fielddesc=单价, fieldtype=NUMERIC, fieldlength=10, fieldprecision=2, isnullable=true, defvalue=9.50, updatedb=true}",
				fields.get("price").toString());
		assertEquals(null, fields.get("note").get("defvalue"));
		assertEquals("$now", fields.get("createtime").get("defvalue"));
		assertEquals(false, fields.get("createtime").get("updatedb"));
		assertEquals(false, fields.get("id").get("updatedb"));
		assertEquals("[{columns=gname,price, isunique=false}]", meta.queryForList(
				"select `columns`, isunique from tb_table_index where tableid = ?", tableid).toString());
		assertEquals("x", meta.queryForObject("select `columns` from tb_table_index where id = ?", String.class, otherindex));
	}

	@Test
	void aTableWithoutDataSourceIsRefused() {
		int tableid = insert("insert into tb_table(prodid, tablen, tabtype) values (?, ?, 'none')", newProduct(), "nods" + System.nanoTime());
		assertEquals("未指定数据源！", tableOp("reversedb", tableid, "nods").getString("message"));
	}
}
