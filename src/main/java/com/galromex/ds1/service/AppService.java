/*
 * Runs the release and subscription lifecycle of a product row in tb_isv_vendor_prod by building
 * SQL strings and running them through NativeSQLService. releaseApp turns the product's design row
 * in tb_prod_release into a named release and opens a fresh design row. It then repoints the
 * product at both rows, copies the owner's data sources to subscribing tenants, snapshots dropdown
 * settings and regenerates the window UI files through Main. subscribeApp, upgradeApp and
 * changeAppVersion point a tenant's tb_tenant_prod row at a release and log each change in
 * tb_tenant_prod_history.
 */
package com.galromex.ds1.service;

import com.galromex.common.service.BaseService;
import com.galromex.service.NativeSQLService;
import com.galromex.service.ui.Main;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods default to read-only transactions; the writing methods override this with
 * readOnly=false, and rollbackForClassName makes checked exceptions roll back too.
 */
@Service
@Transactional(value="mysqltransactionManager", readOnly = true, rollbackForClassName="java.lang.Exception")
public class AppService extends BaseService {

	@Autowired
	private NativeSQLService nativeSQLService;
	
	@Autowired
	private Main main;
	
	/**转义字符串中的引号和反斜杠，以便放入SQL的单引号字面量中*/
	private static String escapeSql(String value){
		// Backslashes and single quotes are doubled, e.g. it's\x becomes it''s\\x; a null value
		// comes back null, and StringBuilder.append then writes the text null between the quotes.
		return value==null?null:value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**生成指定应用下所有窗口的ui文件*/
	public void generateProdAllWindowUI(Integer prodid) throws Exception{
		// Called from outside, this runs in the class's read-only transaction; called through this
		// from releaseApp, it runs in that write transaction, because a self-call bypasses the
		// Spring proxy.
		StringBuilder sb = new StringBuilder();
		sb.append("select windowname from tb_window where prodid=").append(prodid);
		List<LinkedHashMap<String,Object>> lst = nativeSQLService.NativeSelect(sb.toString());
		for(Map<String,Object> mp:lst){
			String windowname = mp.get("windowname").toString();
			// Windows are generated in query order, and the first failure stops the loop; it is
			// rethrown with the window name prefixed, and the windows before it are already
			// generated.
			try{
				main.generateWindowUI(prodid, windowname);
			}catch(Exception e){
				throw new Exception("窗口["+windowname+"]:"+e.getMessage());
			}
		}
	}
	
	/**发布应用*/
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName="java.lang.Exception")
	public void releaseApp(
			Integer prodid,
			Integer versiontype,
			String version,
			Integer publisher,
			String publishurl) throws Exception{
		
		StringBuilder sb = new StringBuilder();
		List<LinkedHashMap<String,Object>> lst=null;
		// All three guards run before any write, so a missing product, a reused version name or a
		// missing design row aborts with nothing changed.
		sb.append("select id from tb_isv_vendor_prod where id=").append(prodid);
		lst = nativeSQLService.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null){
			throw new Exception("不存在此应用！");
		}
		sb.delete(0, sb.length());
		// Example: prodid 5 and version 1.0 give select id from tb_prod_release where prodid=5 and
		// version='1.0'; any row means the name is already taken for this product.
		sb.append("select id from tb_prod_release where prodid=").append(prodid).append(" and version='").append(escapeSql(version)).append("'");
		lst = nativeSQLService.NativeSelect(sb.toString());
		if(lst!=null && lst.size()>0 && lst.get(0)!=null){
			throw new Exception("此版本号已存在，请重新命名版本号！");
		}
		
		sb.delete(0, sb.length());
		// The working copy is the row with the literal version design and versiontype 0; if
		// several match, only the first row's id is used.
		sb.append("select id from tb_prod_release where prodid=").append(prodid).append(" and version='design' and versiontype=0");
		lst = nativeSQLService.NativeSelect(sb.toString());//获得将要发布的版本号
		if(lst==null || lst.size()==0 || lst.get(0)==null){
			throw new Exception("不存在待发布的设计版本！");
		}
		Integer versionid = Integer.valueOf(lst.get(0).get("id").toString());
		
		//将design版本号改为发布后的版本号
		sb.delete(0, sb.length());
		// The design row itself becomes the release and keeps its id, so versionid now names the
		// published version.
		sb.append("update tb_prod_release set version='").append(escapeSql(version)).append("',versiontype=").append(versiontype).append(",publisher=").append(publisher).append(",publishdate=NOW(),publishurl='").append(escapeSql(publishurl)).append("' ")
			.append("where id=").append(versionid);
		nativeSQLService.NativeExecuteSQL(sb.toString());
		
		//插入一条新设计版本号
		sb.delete(0, sb.length());
		// This row is inserted only after the rename, so the next release's design lookup finds
		// the new row and not the one just published.
		sb.append("insert into tb_prod_release(prodid,version,versiontype)values(").append(prodid).append(",'design',0)");
		Map<String,Object> entity = new HashMap<>();
		entity.put("sql", sb.toString());
		// insertGenerateId takes the statement from the sql key, and the next line reads the
		// generated key back from id.
		nativeSQLService.insertGenerateId(entity);
		Integer designversionid = Integer.valueOf(entity.get("id").toString());
		
		//更新应用的版本号和设计版本号
		sb.delete(0, sb.length());
		sb.append("update tb_isv_vendor_prod set versionid=").append(versionid)
			.append(",version='").append(escapeSql(version)).append("',versiontype=").append(versiontype)
			.append(",publisher=").append(publisher)
			.append(",publishdate=NOW()")
			.append(",designversionid=").append(designversionid).append(" ")
			.append("where id=").append(prodid);
		nativeSQLService.NativeExecuteSQL(sb.toString());
		
		//将应用所属租户的数据源复制给订阅了此应用的其他租户（已存在的不再复制）
		sb.delete(0, sb.length());
		// c is the product, a holds the owning tenant's data sources for it, and b holds its
		// subscriptions by other tenants. distinct and the not exists filter add each missing
		// dsname once. Example: the owner has main and log and a subscriber already has main, so
		// only log is copied to that subscriber.
		sb.append("insert into tb_datasource(tenantid,prodid,dsname,dsdesc,dbtype,dbname) ")
			.append("select distinct b.tenantid,a.prodid,a.dsname,a.dsdesc,a.dbtype,a.dbname ")
			.append("from tb_isv_vendor_prod c inner join ")
			.append("     tb_tenant_prod b on b.prodid=c.id and b.tenantid<>c.tenantid inner join ")
			.append("     tb_datasource a on a.prodid=c.id and a.tenantid=c.tenantid ")
			.append("where c.id=").append(prodid)
			.append(" and not exists(select 1 from tb_datasource where prodid=").append(prodid).append(" and tenantid=b.tenantid and dsname=a.dsname)");
		nativeSQLService.NativeExecuteSQL(sb.toString());
		
		//将应用中下拉类控件的数据源配置保存到发布版本的历史表中
		sb.delete(0, sb.length());
		// Copies the select-field settings of combobox, tagfield, radiogroup and checkboxgroup
		// elements, reached through element, layout and window, tagging each copy with the
		// released versionid.
		sb.append("insert into hi_tb_window_selectfields(elementid,versionid,specialitems,datasource,valuefld,displayfld,writebackflds,prodid,dsname,`columns`,allowerrorvalue,editable,createable,createwinid,popwinvaluefld,fillinflds) ")
			.append("select a.elementid,").append(versionid).append(",a.specialitems,a.datasource,a.valuefld,a.displayfld,a.writebackflds,a.prodid,a.dsname,a.`columns`,a.allowerrorvalue,a.editable,a.createable,a.createwinid,a.popwinvaluefld,a.fillinflds ")
			.append("from tb_window_selectfields a inner join ")
			.append("     tb_window_element b on b.id=a.elementid inner join ")
			.append("     tb_window_layout c on c.id=b.containerid inner join ")
			.append("     tb_window d on d.id=c.windowid ")
			.append("where d.prodid=").append(prodid)
			.append(" and b.type in ('combobox','tagfield','radiogroup','checkboxgroup') ");
		nativeSQLService.NativeExecuteSQL(sb.toString());
		
		//生成应用下所有窗口的ui文件
		this.generateProdAllWindowUI(prodid);
	}
	
	/**订阅应用*/
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName="java.lang.Exception")
	public void subscribeApp(Integer tenantid, Integer prodid, Integer subscribeuser) throws Exception{
		
		StringBuilder sb = new StringBuilder();
		Integer subscribeid;
		Map<String,Object> entity = new HashMap<>();
		List<LinkedHashMap<String,Object>> lst=null;
		// Subscribers get the product's current release as stored on tb_isv_vendor_prod, never the
		// design row.
		sb.append("select versionid,version,versiontype ")
			.append("from tb_isv_vendor_prod ")
			.append("where id=").append(prodid);
		lst = nativeSQLService.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null){
			throw new Exception("不存在此应用！");
		}
		Map<String,Object> obj = lst.get(0);
		// A versiontype of 0 marks the design stage; it is compared as text because the map values
		// are untyped.
		if(obj.get("versiontype").toString().equals("0")){
			throw new Exception("此应用尚在设计阶段，还未发布，不得订阅！");
		}
		sb.delete(0, sb.length());
		// Because of the where not exists clause, a repeat subscription by the same tenant inserts
		// no row.
		sb.append("insert into tb_tenant_prod(tenantid,prodid,subscribeuser,subscribetime,versionid,version,versiontype)")
			.append("select ").append(tenantid).append(",").append(prodid).append(",").append(subscribeuser).append(",NOW(),")
			.append(obj.get("versionid").toString()).append(",'")
			.append(obj.get("version").toString()).append("',")
			.append(obj.get("versiontype").toString())
			.append("  ")
			.append("from dual ")
			.append("where not exists(select 1 from tb_tenant_prod where tenantid=").append(tenantid).append(" and prodid=").append(prodid).append(")");
		entity.put("sql",sb.toString());
		nativeSQLService.insertGenerateId(entity);
		subscribeid = entity.get("id")==null?null:Integer.valueOf(entity.get("id").toString());
		// History and data-source copying run only when the insert returned an id; optype 1
		// records a subscription, while upgradeApp writes 2 and changeAppVersion writes 3.
		if(subscribeid!=null){
			sb.delete(0, sb.length());
			sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
				.append("values(").append(subscribeid).append(",").append(obj.get("versionid").toString()).append(",").append(subscribeuser).append(",NOW(),1)");
			nativeSQLService.NativeExecuteSQL(sb.toString());
			sb.delete(0, sb.length());
			// Copies the owning tenant's data sources for this product, prodtype included, and
			// skips any dsname the subscriber already has.
			sb.append("insert into tb_datasource(tenantid,prodid,prodtype,dsname,dsdesc,dbtype,dbname) ")
				.append("select ").append(tenantid).append(",a.prodid,a.prodtype,a.dsname,a.dsdesc,a.dbtype,a.dbname ")
				.append("from tb_datasource a inner join tb_isv_vendor_prod b on a.prodid=b.id and a.tenantid=b.tenantid ")
				.append("where b.id=").append(prodid).append(" and not exists(select 1 from tb_datasource where prodid=").append(prodid).append(" and tenantid=").append(tenantid).append(" and dsname=a.dsname)");
			nativeSQLService.NativeExecuteSQL(sb.toString());
		}
	}
	
	/**升级应用*/
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName="java.lang.Exception")
	public void upgradeApp(Integer tenantid, Integer prodid, Integer subscribeuser) throws Exception{
		
		StringBuilder sb = new StringBuilder();
		List<LinkedHashMap<String,Object>> lst=null;
		// a is the tenant's subscription and b is the product; appversionid is the product's
		// current release, and b.tenantid is its owner.
		sb.append("select a.id,a.versionid,b.versionid as appversionid,b.version as appversion,b.versiontype as appversiontype,b.tenantid ")
			.append("from tb_tenant_prod a inner join tb_isv_vendor_prod b on a.prodid=b.id ")
			.append("where a.tenantid=").append(tenantid).append(" and a.prodid=").append(prodid);
		lst = nativeSQLService.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null){
			throw new Exception("未订阅此应用！");
		}
		Map<String,Object> obj = lst.get(0);
		// The ids are compared as strings, e.g. 12 and 12 match, and the method then returns
		// without writing any history.
		if(obj.get("versionid").toString().equals(obj.get("appversionid").toString())){
			return;//应用版本已经相同，不需要再升级了，直接返回
		}
		// A design-stage target is allowed only for the owning tenant; for example, tenant 7
		// upgrading a design-stage product owned by tenant 3 throws.
		if(obj.get("appversiontype").toString().equals("0") && !obj.get("tenantid").toString().equals(String.valueOf(tenantid))){
			throw new Exception("非此应的设计商户不得升级为设计版本！");
		}
		sb.delete(0, sb.length());
		sb.append("update tb_tenant_prod set versionid=").append(obj.get("appversionid").toString()).append(",version='").append(obj.get("appversion").toString()).append("',versiontype=").append(obj.get("appversiontype").toString()).append(" ")
			.append("where tenantid=").append(tenantid).append(" and prodid=").append(prodid);
		nativeSQLService.NativeExecuteSQL(sb.toString());
		sb.delete(0, sb.length());
		sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
			.append("values(").append(obj.get("id").toString()).append(",").append(obj.get("appversionid").toString()).append(",").append(subscribeuser).append(",NOW(),2)");
		Map<String,Object> entity = new HashMap<>();
		entity.put("sql", sb.toString());
		nativeSQLService.insertGenerateId(entity);
	}
	
	/**切换应用版本*/
	@Transactional(value="mysqltransactionManager", readOnly = false, rollbackForClassName="java.lang.Exception")
	public void changeAppVersion(Integer tenantid, Integer prodid, Integer versionid, Integer subscribeuser) throws Exception{
		
		StringBuilder sb = new StringBuilder();
		List<LinkedHashMap<String,Object>> lst=null;
		// The inner join on c.id equal to the requested versionid returns no row when that release
		// does not exist, which is why the error message names both cases.
		sb.append("select a.id,a.versionid,b.tenantid,c.version as appversion,c.versiontype as appversiontype ")
			.append("from tb_tenant_prod a inner join tb_isv_vendor_prod b on a.prodid=b.id inner join tb_prod_release c on c.id=").append(versionid).append(" ")
			.append("where a.tenantid=").append(tenantid).append(" and a.prodid=").append(prodid);
		lst = nativeSQLService.NativeSelect(sb.toString());
		if(lst==null || lst.size()==0 || lst.get(0)==null){
			throw new Exception("未订阅此应用或转换的版本不存在！");
		}
		Map<String,Object> obj = lst.get(0);
		// The current and requested version ids are compared as strings; if they are equal, the
		// method returns without writing anything.
		if(obj.get("versionid").toString().equals(String.valueOf(versionid))){
			return;//应用版本已经相同，不需要再切换了，直接返回
		}
		// Design versions are limited to the owning tenant, as in upgradeApp.
		if(obj.get("appversiontype").toString().equals("0") && !obj.get("tenantid").toString().equals(String.valueOf(tenantid))){
			throw new Exception("非此应的设计商户不得切换为设计版本！");
		}
		sb.delete(0, sb.length());
		sb.append("update tb_tenant_prod set versionid=").append(versionid).append(",version='").append(obj.get("appversion").toString()).append("',versiontype=").append(obj.get("appversiontype").toString()).append(" ")
			.append("where tenantid=").append(tenantid).append(" and prodid=").append(prodid);
		nativeSQLService.NativeExecuteSQL(sb.toString());
		sb.delete(0, sb.length());
		sb.append("insert into tb_tenant_prod_history(subscribeid,versionid,subscribeuser,subscribetime,optype) ")
			.append("values(").append(obj.get("id").toString()).append(",").append(versionid).append(",").append(subscribeuser).append(",NOW(),3)");
		Map<String,Object> entity = new HashMap<>();
		entity.put("sql", sb.toString());
		nativeSQLService.insertGenerateId(entity);
	}
	
}
