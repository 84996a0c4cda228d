/*
 * Maintains table metadata rows (fields and indexes) for a tenant's tables against the physical
 * databases bound to them, and delegates window and object copying to ExtObjectCopyUtils. It also
 * serves as the SqlExecuter given to TableInfoUtils. In that role, queries and statements go
 * through DynamicSQLService, and the database type is read from a per-thread value. Each
 * datasource loop first stores that type and selects the datasource through the context holder,
 * then calls TableInfoUtils, which calls back into this executer.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.object.Table;
import com.galromex.ds1.entity.object.TableField;
import com.galromex.ds1.entity.object.TableIndex;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.DbTypes;
import com.galromex.enums.TableTypes;
import com.galromex.tableedit.ConfigSqlExecuter;
import com.galromex.tableedit.ExtObjectCopyUtils;
import com.galromex.tableedit.TableInfoUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/*******************************************************************************
 * 功能说明： 
 * 1、支持自定义SQL执行
 * 2、支持获取windows的json结构
 * 3、支持写入JSON数据到指定windows
 * 4、支持windows和objects复制
 ******************************************************************************/
@Service
public class MetaTableService extends BaseService implements TableInfoUtils.SqlExecuter{
	@Autowired
	private TableFieldService tableFieldService;
	
	@Autowired
	private TableIndexService tableIndexService;
	
	@Autowired
	private NativeSQLService  nativeSQLService;
	
	@Autowired
	private DynamicSQLService  dynamicSQLService;

	@Autowired
	private ConfigSqlExecuter configSqlExecuter;
	
	@Autowired
	private DynamicDataSourceContextHolder dsholder;
	
	/**
	 * Holds the database type per thread because the service is a shared singleton. The value
	 * persists on the thread after a method returns, until it is set again.
	 */
	private ThreadLocal<DbTypes> workdbtype=new ThreadLocal<DbTypes>();
	public DbTypes getWorkdbtype() {
		return workdbtype.get();
	}
	public void setWorkdbtype(DbTypes workdbtype) {
		this.workdbtype.set(workdbtype);
	}
	/**
	 * 创建数据库表
	 * @param tenantid
	 * @param tableid
	 * @param tablen 表/视图名
	 * @throws Exception
	 */
	public void createDb(Integer tenantid,Integer tableid,String tablen) throws Exception{
		// One builder is reused and cleared before each statement is built.
		StringBuilder sb=new StringBuilder();
		List<LinkedHashMap<String,Object>> dslst=nativeSQLService.getTableDatasource(tenantid, tableid);
		if(dslst==null||dslst.size()==0){
			throw new Exception("未指定数据源！");
		}
		boolean treetab=false;
		TableTypes tabtype=null;
		// Repeats the synchronization and the default-field inserts for every datasource returned,
		// with the type, tree flag and datasource name taken from each row.
		for(LinkedHashMap<String,Object> mp:dslst){
			tabtype=TableTypes.valueOf(mp.get("tabtype").toString());
			treetab=Boolean.valueOf(mp.get("treetab").toString());
			// Must precede the synchronization call, since TableInfoUtils obtains the database
			// type through getDataSourceType on this object.
			this.setWorkdbtype(DbTypes.valueOf(mp.get("dbtype").toString()));
			dsholder.setDB(tenantid, mp.get("dsname").toString());
			TableInfoUtils.synchronization(tablen, tableid, null, configSqlExecuter, this, false);
			//默认字段
			sb.delete(0, sb.length());
			// Inserts the id, createtime and updatetime field definitions. The not-exists filter
			// skips names already registered for this table, so repeated calls add no duplicates.
			sb.append("insert into tb_table_field(tableid,fieldtype,fieldname,fielddesc,fieldlength,builtin,updatedb) ")
			.append("select ").append(tableid).append(",b.fieldtype,b.fieldname,b.fielddesc,b.fieldlength,b.builtin,b.updatedb ")
			.append("from (select 'INT' as fieldtype,'id' as fieldname,'ID' as fielddesc,0 as fieldlength,1 as builtin,0 as updatedb from DUAL ")
			.append("      union ")
			.append("      select 'DATETIME' as fieldtype,'createtime' as fieldname,'创建日期' as fielddesc,0 as fieldlength,1 as builtin,0 as updatedb from DUAL ")
			.append("      union ")
			.append("      select 'DATETIME' as fieldtype,'updatetime' as fieldname,'更新日期' as fielddesc,0 as fieldlength,1 as builtin,1 as updatedb from DUAL) b ")
			.append("where not exists(select 1 from tb_table_field where tableid=").append(tableid).append(" and fieldname=b.fieldname)");
			nativeSQLService.NativeExecuteSQL(sb.toString());
			
			// Only master, masterline, invoice and invoiceline tables get the code field; other
			// types skip the switch.
			switch(tabtype){
			case master:
			case masterline:
			case invoice:
			case invoiceline:
				sb.delete(0, sb.length());
				sb.append("insert into tb_table_field(tableid,fieldtype,fieldname,fielddesc,fieldlength,builtin,updatedb,defvalue) ")
				.append("select ").append(tableid).append(",b.fieldtype,b.fieldname,b.fielddesc,b.fieldlength,b.builtin,b.updatedb,b.defvalue ")
				.append("from (select 'VARCHAR' as fieldtype,'code' as fieldname,'编号' as fielddesc,50 as fieldlength,1 as builtin,1 as updatedb,null as defvalue from DUAL ");
				// Line tables additionally get lineid, whose default value is $autoid.
				if(tabtype==TableTypes.masterline||tabtype==TableTypes.invoiceline){
					sb.append("      union ")
					.append("      select 'INT' as fieldtype,'lineid' as fieldname,'行号' as fielddesc,0 as fieldlength,1 as builtin,1 as updatedb,'$autoid' as defvalue from DUAL ");
				}
				sb.append(") b ")
				.append("where not exists(select 1 from tb_table_field where tableid=").append(tableid).append(" and fieldname=b.fieldname)");
				nativeSQLService.NativeExecuteSQL(sb.toString());
				break;	
			}
			
			// Tree tables get parentid (default -1), leaf (default 1), expanded (default 0) and
			// iconcls fields, under the same no-duplicate filter.
			if(treetab){
				sb.delete(0, sb.length());
				sb.append("insert into tb_table_field(tableid,fieldtype,fieldname,fielddesc,fieldlength,builtin,updatedb,defvalue) ")
				.append("select ").append(tableid).append(",b.fieldtype,b.fieldname,b.fielddesc,b.fieldlength,b.builtin,b.updatedb,b.defvalue ")
				.append("from (select 'INT' as fieldtype,'parentid' as fieldname,'上级ID' as fielddesc,0 as fieldlength,1 as builtin,1 as updatedb,'-1' as defvalue from DUAL ")
				.append("      union ")
				.append("      select 'BIT' as fieldtype,'leaf' as fieldname,'是否末级' as fielddesc,0 as fieldlength,1 as builtin,1 as updatedb,'1' as defvalue from DUAL ")
				.append("      union ")
				.append("      select 'BIT' as fieldtype,'expanded' as fieldname,'是否展开' as fielddesc,0 as fieldlength,1 as builtin,1 as updatedb,'0' as defvalue from DUAL ")
				.append("      union ")
				.append("      select 'VARCHAR' as fieldtype,'iconcls' as fieldname,'图标' as fielddesc,50 as fieldlength,1 as builtin,1 as updatedb,null as defvalue from DUAL) b ")
				.append("where not exists(select 1 from tb_table_field where tableid=").append(tableid).append(" and fieldname=b.fieldname)");
				nativeSQLService.NativeExecuteSQL(sb.toString());
			}
		
		}
	}
	/**
	 * 提取指定表结构（取第一个能找到该表的数据源）
	 * @param tenantid
	 * @param tableid
	 * @param tablen
	 * @throws Exception
	 */
	
	public void reverseFromDb(Integer tenantid,Integer tableid,String tablen) throws Exception{
		List<LinkedHashMap<String,Object>> dslst=nativeSQLService.getTableDatasource(tenantid, tableid);
		if(dslst==null||dslst.size()==0){
			throw new Exception("未指定数据源！");
		}
		Table table;
		// Datasources are tried in order. Ones whose database lacks the table are skipped, and
		// after the first match the method returns, so later datasources are ignored. If none has
		// the table, nothing is saved.
		for(LinkedHashMap<String,Object> mp:dslst){
			this.setWorkdbtype(DbTypes.valueOf(mp.get("dbtype").toString()));
			dsholder.setDB(tenantid, mp.get("dsname").toString());
			table = TableInfoUtils.getTableInfoFromDBByName(tablen, this, false);
			if(table == null)
				continue;
			Map<String, TableField> fields = table.getFieldMap();
			for (Map.Entry<String, TableField> e : fields.entrySet()) {
				TableField field = e.getValue();
				TableField dbfield = tableFieldService.getByTableIdAndFieldName(tableid, field.getFieldname());
				// A field not yet registered gets its name as the description when the database
				// gives none. It is marked to update the database unless it is a createtime column
				// with default $now.
				if(dbfield==null){
					dbfield= new TableField();
					dbfield.setTableid(String.valueOf(tableid));
					dbfield.setFieldname(field.getFieldname());
					if (StringUtils.isNotBlank(field.getFielddesc())) {
						dbfield.setFielddesc(field.getFielddesc());
					} else {
						dbfield.setFielddesc(field.getFieldname());
					}
					dbfield.setOrderid(field.getOrderid());
					dbfield.setUpdatedb(true);
					//默认值为$now的createtime字段不更新数据库
					if("createtime".equals(field.getFieldname().toLowerCase()) && "$now".equals(field.getDefvalue())) {
						dbfield.setUpdatedb(false);
					}
		        }else {
		        	//如果描述为空或与字段名相同，则认为用户没有主动设置，如果当前取值不为空，则更新
		        	if((StringUtils.isBlank(dbfield.getFielddesc()) || dbfield.getFieldname().equals(dbfield.getFielddesc())) 
		        			&& StringUtils.isNotBlank(field.getFielddesc())){
		        		dbfield.setFielddesc(field.getFielddesc());
		        	}
		        	dbfield.setUpdatetime(new Date());
		        }
				//描述自动从数据库中获取
				if(StringUtils.isNotBlank(field.getFielddesc()))
					dbfield.setFielddesc(field.getFielddesc());
				dbfield.setFieldlength(field.getFieldlength());
				// A missing precision is stored as 0.
				dbfield.setFieldprecision(field.getFieldprecision()==null?0:field.getFieldprecision());
				dbfield.setFieldtype(field.getFieldtype());
				dbfield.setIsnullable(field.getIsnullable());
				dbfield.setDefvalue(field.getDefvalue());
				// Identity columns are marked not to update the database.
				if(field.isIdentity()) //自增主键
					dbfield.setUpdatedb(false);
				tableFieldService.save(dbfield);
			}
			
			// Indexes are matched by table id and index name; their columns and uniqueness are
			// overwritten from the database.
			Map<String, Table.Indexs> indexs = table.getIndexMap();
			for (Map.Entry<String, Table.Indexs> i : indexs.entrySet()) {
				Table.Indexs index = i.getValue();
				TableIndex dbindex = tableIndexService.getByIndexName(tableid, index.getName());
				if(dbindex == null) {
					dbindex = new TableIndex();
					dbindex.setTableid(tableid);
					dbindex.setIndexname(index.getName());
				}else {
					dbindex.setUpdatetime(new Date());
				}
				dbindex.setColumns(index.getFields());
				dbindex.setIsunique(index.isUnique());
				tableIndexService.save(dbindex);
			}
			return;
		}
	}
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public void copyWindow(String newWindowName, String windowtitle,String windowId) throws Exception{
		ExtObjectCopyUtils.copyWindow(newWindowName, windowtitle,windowId, this.configSqlExecuter);
	}
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public void copyObject(String newObjectName, String ObjectId) throws Exception{
		ExtObjectCopyUtils.copyObject(newObjectName, ObjectId, this.configSqlExecuter);
	}
	
	public JSONObject getWindowAllData(String windowId) throws Exception{
		return ExtObjectCopyUtils.getAllWindowData(windowId, this.configSqlExecuter);
	}
	@Transactional(readOnly = false,rollbackForClassName = "java.lang.Exception",value="mysqltransactionManager")
	public void insertAllWindowData(String prodid,String windowName,JSONObject all) throws Exception{
		ExtObjectCopyUtils.insertAllWindowData(all, this.configSqlExecuter,windowName, prodid);
	}
	
	/**
	 * Converts each non-null row map to a JSONObject. It returns null, not an empty array, when
	 * the query yields no rows.
	 */
	@Override
	public JSONArray executeQuery(String sql) throws Exception {
		JSONArray result = null;
		List<LinkedHashMap<String, Object>> selectlst = this.dynamicSQLService.NativeSelect(sql);
		
		if(selectlst!=null && selectlst.size()>0){
			result = new JSONArray();
			for(LinkedHashMap<String,Object> mp:selectlst){
				if(mp!=null){					
					JSONObject json = new JSONObject();
					json.putAll(mp);				
					result.add(json);
				}
			}
		}
		return result;
	}

	/**
	 * Returns true whenever no exception was thrown.
	 */
	@Override
	public boolean execute(String sql) throws Exception {
		this.dynamicSQLService.NativeExecuteSQL(sql);
		return true;
	}

	@Override
	public DbTypes getDataSourceType() {
		return getWorkdbtype();
	}
	/**
	 * Wraps the SQL in a map under the sql key and reads the new key from the map's id entry
	 * afterwards. It relies on insertGenerateId writing id into that map; without it, toString
	 * throws.
	 */
	@Override
	public int insertOne(String sql) throws Exception {
		LinkedHashMap<String, Object> entity = new LinkedHashMap<String, Object>();
		entity.put("sql", sql);
		dynamicSQLService.insertGenerateId(entity);
		return Integer.valueOf(entity.get("id").toString());
	}

}
