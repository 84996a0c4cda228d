package com.galromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/** Product releases and tenant subscriptions: releaseapp, subscribeapp, upgradeapp, changeappver. */
class ProductsTest extends ApiTestBase {

	@Value("${thymeleaf.static.path}")
	String staticPath;

	/** A new product with one window of type N (no object, no containers). */
	private int productWithWindow() {
		int prodid = newProduct();
		insert("insert into tb_window(prodid, windowname, windowtitle, windowtype) values (?, 'relwin', 'release window', 'N')", prodid);
		return prodid;
	}

	private JSONObject release(int prodid, String version) {
		return call(new JSONObject().fluentPut("code", "releaseapp").fluentPut("prodid", prodid).fluentPut("userid", 7)
				.fluentPut("versiontype", 1).fluentPut("version", version).fluentPut("publishurl", "http://publish/" + version));
	}

	private JSONObject tenantCall(String code, int tenantid, int prodid, Integer versionid) {
		return call(new JSONObject().fluentPut("code", code).fluentPut("tenantid", tenantid).fluentPut("prodid", prodid)
				.fluentPut("versionid", versionid).fluentPut("userid", 8));
	}

	private int versionId(int prodid, String version) {
		return meta.queryForObject("select id from tb_prod_release where prodid = ? and version = ?", Integer.class, prodid, version);
	}

	private List<Map<String, Object>> history(int tenantid, int prodid) {
		return meta.queryForList("select h.versionid, h.optype from tb_tenant_prod_history h join tb_tenant_prod t on t.id = h.subscribeid"
				+ " where t.tenantid = ? and t.prodid = ? order by h.id", tenantid, prodid);
	}

	/** Releases 1.0, subscribes a new tenant to it, then releases 1.1; returns the tenant id. */
	private int subscribedBefore11(int prodid) {
		release(prodid, "1.0");
		int tenantid = 900000 + prodid;
		tenantCall("subscribeapp", tenantid, prodid, null);
		release(prodid, "1.1");
		return tenantid;
	}

	@Test
	void releaseAppPublishesTheDesignVersionAndRegeneratesTheWindows() throws Exception {
		int prodid = productWithWindow();
		int design = meta.queryForObject("select designversionid from tb_isv_vendor_prod where id = ?", Integer.class, prodid);

		assertEquals(true, release(prodid, "1.0").getBoolean("result"));

		Map<String, Object> released = meta.queryForMap("select * from tb_prod_release where id = ?", design);
		assertEquals("1.0", released.get("version"));
		assertEquals(1, released.get("versiontype"));
		assertEquals(7, released.get("publisher"));
		assertEquals("http://publish/1.0", released.get("publishurl"));
		assertTrue(released.get("publishdate") != null);
		int newDesign = versionId(prodid, "design");
		assertEquals(0, meta.queryForObject("select versiontype from tb_prod_release where id = ?", Integer.class, newDesign));
		Map<String, Object> prod = meta.queryForMap("select * from tb_isv_vendor_prod where id = ?", prodid);
		assertEquals(design, prod.get("versionid"));
		assertEquals("1.0", prod.get("version"));
		assertEquals(newDesign, prod.get("designversionid"));
		assertEquals(7, prod.get("publisher"));

		Path dir = Path.of(staticPath, "classic", "src", "view", "p" + prodid, "v" + newDesign, "relwin");
		assertTrue(Files.readString(dir.resolve("relwin.js")).contains("Ext.define('Admin.view.p" + prodid + ".v" + newDesign + ".relwin.relwin'"));
		assertTrue(Files.exists(dir.resolve("relwinController.js")));
	}

	@Test
	void releaseAppRefusals() {
		int prodid = productWithWindow();
		release(prodid, "1.0");
		assertEquals("此版本号已存在，请重新命名版本号！", release(prodid, "1.0").getString("message"));

		int noDesign = insert("insert into tb_isv_vendor_prod(tenantid, prodcode, prodname) values (1, ?, 'no design')", "nd" + System.nanoTime());
		assertEquals("不存在待发布的设计版本！", release(noDesign, "1.0").getString("message"));
		assertEquals("不存在此应用！", release(Integer.MAX_VALUE, "1.0").getString("message"));

		// a window that fails to generate undoes the whole release
		int bad = newProduct();
		insert("insert into tb_window(prodid, windowname, windowtitle, windowtype) values (?, 'nowin', 'no object', 'S')", bad);
		assertEquals("单对象窗口必须指定绑定对象！", release(bad, "1.0").getString("message"));
		assertEquals(List.of("design"), meta.queryForList("select version from tb_prod_release where prodid = ?", String.class, bad));
		assertEquals(null, meta.queryForObject("select versionid from tb_isv_vendor_prod where id = ?", Integer.class, bad));
	}

	@Test
	void subscribeAppSubscribesOnceWithHistoryAndDataSources() {
		int prodid = productWithWindow();
		String dsname = "subds" + prodid;
		insert("insert into tb_datasource(tenantid, prodid, dsname, dsdesc, dbtype, dbname, dburl) values (1, ?, ?, 'product ds', 'mysql', 'proddb', 'localhost')",
				prodid, dsname);
		release(prodid, "1.0");
		int tenantid = 900000 + prodid;

		assertEquals(true, tenantCall("subscribeapp", tenantid, prodid, null).getBoolean("result"));
		assertEquals(true, tenantCall("subscribeapp", tenantid, prodid, null).getBoolean("result"));

		Map<String, Object> sub = meta.queryForMap("select * from tb_tenant_prod where tenantid = ? and prodid = ?", tenantid, prodid);
		assertEquals(versionId(prodid, "1.0"), sub.get("versionid"));
		assertEquals("1.0", sub.get("version"));
		assertEquals(8, sub.get("subscribeuser"));
		assertEquals(List.of(Map.of("versionid", versionId(prodid, "1.0"), "optype", 1)), history(tenantid, prodid));
		Map<String, Object> ds = meta.queryForMap("select * from tb_datasource where tenantid = ?", tenantid);
		assertEquals(dsname, ds.get("dsname"));
		assertEquals(prodid, ds.get("prodid"));
		assertEquals("proddb", ds.get("dbname"));
		assertEquals(null, ds.get("dburl"));
	}

	@Test
	void upgradeAppMovesToTheCurrentVersion() {
		int prodid = productWithWindow();
		int tenantid = subscribedBefore11(prodid);

		assertEquals(true, tenantCall("upgradeapp", tenantid, prodid, null).getBoolean("result"));
		assertEquals("1.1", meta.queryForObject("select version from tb_tenant_prod where tenantid = ? and prodid = ?", String.class, tenantid, prodid));
		// already current: no further history
		tenantCall("upgradeapp", tenantid, prodid, null);
		assertEquals(List.of(Map.of("versionid", versionId(prodid, "1.0"), "optype", 1), Map.of("versionid", versionId(prodid, "1.1"), "optype", 2)),
				history(tenantid, prodid));
		assertEquals("未订阅此应用！", tenantCall("upgradeapp", tenantid + 1, prodid, null).getString("message"));
	}

	@Test
	void changeAppVersionMovesToTheGivenVersion() {
		int prodid = productWithWindow();
		int tenantid = subscribedBefore11(prodid);
		tenantCall("upgradeapp", tenantid, prodid, null);
		int v10 = versionId(prodid, "1.0");

		assertEquals(true, tenantCall("changeappver", tenantid, prodid, v10).getBoolean("result"));
		Map<String, Object> sub = meta.queryForMap("select * from tb_tenant_prod where tenantid = ? and prodid = ?", tenantid, prodid);
		assertEquals(v10, sub.get("versionid"));
		assertEquals("1.0", sub.get("version"));
		assertEquals(Map.of("versionid", v10, "optype", 3), history(tenantid, prodid).get(2));

		assertEquals("未订阅此应用或转换的版本不存在！", tenantCall("changeappver", tenantid + 1, prodid, v10).getString("message"));
		assertEquals("未订阅此应用或转换的版本不存在！", tenantCall("changeappver", tenantid, prodid, Integer.MAX_VALUE).getString("message"));
	}
}
