/*
 * Copies and exports configuration records that are spread over parent/child tables: windows,
 * objects, tables, service addresses, message templates and message transforms. The static block
 * builds TreeTabName trees. Each node names a table, the column in it that holds the parent row's
 * id, the column names other tables use for its id, and the columns used to find an already
 * existing row. recursionSelect reads such a tree from a root id and nests each row's child rows
 * as a JSON array under the child table's name. recursionInsert walks the same nested JSON,
 * reusing a matching row or inserting a new one, and hands the resulting id down to the children.
 * insertAllWindowData imports a whole bundle tree by tree in a fixed order, keeping a
 * "field-oldId" to new-id map so later trees point at rows created earlier.
 */
package com.galromex.tableedit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DbTypes;
import com.galromex.tableedit.TableInfoUtils.SqlExecuter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ExtObjectCopyUtils {

	/**
	 * Key written into each row of a self-referencing array, holding its depth below a root (a
	 * root is 0); sortJsonArray orders by it and getInsertSql leaves it out of the INSERT.
	 */
	private static final String INNER_LEVEL="inner_level";
	private static final String ID="id";
	private static final String PARENTID = "parentid";
	/**
	 * Key under which recursionInsert collects, on a parent row, the rows of the same array whose
	 * parentid points at it; the value is a JSONArray, so getInsertSql skips it.
	 */
	private static final String INNER_CHILD = "innerChild";
	/**
	 * Key under which recursionInsert stores the id each row ended up with, whether reused or
	 * newly inserted; recursionChangedId reads it back and getInsertSql excludes it.
	 */
	private static final String DDJLJL_NEW_ID = "DDJLJLNewId";
	
	/**
	 * Placeholders are filled by plain string replacement and {id} is inserted without quotes, so
	 * it must already be a valid SQL value.
	 */
	static String selectSql = "select * from {tableName} where {parentIdName} = {id}";
	static String selectSqlForCopy = "select id from {tableName} where {parentIdName} = {id}";

	/**
	 * Roots of the table trees, built once by the static block; child tables hang off getChilds()
	 * and are read, inserted and remapped in that list order.
	 */
	static TreeTabName objectTreeName;
	static TreeTabName tableTreeName;
	static TreeTabName service_addrTreeName;
	static TreeTabName message_templateTreeName;
	static TreeTabName message_template_transTreeName;
	static TreeTabName windowTreeName;
	/**
	 * Duplicate-name checks used by copyWindow and copyObject; callers escape single quotes in the
	 * name with a backslash before substitution.
	 */
	static String checkWindowName;
	static String checkObjectName;
	static String deleteSqlTemplete;
	/**
	 * getSelectIdSql appends "column = 'value' and " pairs after this prefix and then trims the
	 * last "and".
	 */
	static String selectIdSqlTemp;
	static String insertSql ;
	
	static {//用于初始化外层的对象结构配置信息及SQL语句 
		   //对象扩展树状表配置信息
		   if(objectTreeName == null) {
			   // A root uses "id" as its parent column, so recursionSelect fetches the root row by
			   // its own id. The extra names ("objid" here) are the columns other rows use to
			   // refer to this row, and recursionChangedId records the new id under each of them.
			   objectTreeName = new TreeTabName("tb_object","id","objid");					   
			   // tb_object_sub rows are selected by objid, and their own id is referenced by the
			   // element and listener rows as subobjid.
			   TreeTabName tb_object_sub = new TreeTabName("tb_object_sub","objid","subobjid");
			   TreeTabName tb_object_element = new TreeTabName("tb_object_element","subobjid");
			   TreeTabName tb_object_listener = new TreeTabName("tb_object_listener","subobjid");
			   
			   objectTreeName.getChilds().add(tb_object_sub);
			   tb_object_sub.getChilds().add(tb_object_element);
			   tb_object_sub.getChilds().add(tb_object_listener);
			   
			   // inName marks the column holding the row's name within a prodid.
			   objectTreeName.setInName("objname");
			   // The comma-separated columns become the natural key that getSelectIdSql uses to
			   // detect an existing row; the parent-id column in that list is replaced by the
			   // parent's new id at lookup time.
			   objectTreeName.setIndexByNoId("prodid, objname");
			   tb_object_sub.setIndexByNoId("objid, subobjname");
			   tb_object_element.setIndexByNoId("subobjid, elementname");
			   tb_object_listener.setIndexByNoId("subobjid, actiontype, listentime, executerow");
		   } 
		   /**
		    * 数据库表配置信息
		    */
		   if(tableTreeName == null) {
			   //表配置信息
			   tableTreeName = new TreeTabName("tb_table","id","tableid");
			   // With no trailing names the varargs array is empty, so recursionChangedId records
			   // nothing for rows of these tables.
			   TreeTabName tb_table_field = new TreeTabName("tb_table_field","tableid");
			   TreeTabName tb_table_index = new TreeTabName("tb_table_index","tableid");
			   
			   tableTreeName.getChilds().add(tb_table_field);
			   tableTreeName.getChilds().add(tb_table_index);
			   tableTreeName.setInName("tablen");
			   tableTreeName.setIndexByNoId("prodid, tablen");
			   tb_table_field.setIndexByNoId("tableid, fieldname");
			   tb_table_index.setIndexByNoId("tableid, indexname");
		   }
		   /**
		    * 服务地址
		    */
		   if(service_addrTreeName == null) {
			   service_addrTreeName = new TreeTabName("tb_service_addr", "id", "addrid");
			   service_addrTreeName.setIndexByNoId("prodid, addrrname");
			   TreeTabName tb_service = new TreeTabName("tb_service","addrid","serviceid");
			   tb_service.setIndexByNoId("addrid, servicename");
			   
			   service_addrTreeName.getChilds().add(tb_service);
			   service_addrTreeName.setInName("addrrname");
		   }
		   /**
		    * 消息模板定义树结构
		    */
		   if(message_templateTreeName == null) {
			   // One template's new id is recorded under templateid, srctemplateid and
			   // desttemplateid. For example, old id 12 that becomes 57 yields keys
			   // "templateid-12", "srctemplateid-12" and "desttemplateid-12", so transform rows
			   // that name the template as source or destination are remapped.
			   message_templateTreeName = new TreeTabName("tb_message_template", "id","templateid","srctemplateid","desttemplateid");
			   message_templateTreeName.setIndexByNoId("prodid, templatename");
			   // Detail rows register their new id under srcparamid and destparamid, which lets
			   // the transform detail rows that carry those columns be rewritten on import.
			   TreeTabName tb_message_template_detail = new TreeTabName("tb_message_template_detail", "templateid","srcparamid","destparamid");
			   tb_message_template_detail.setIndexByNoId("templateid, parampath");
			   message_templateTreeName.getChilds().add(tb_message_template_detail);
			   message_templateTreeName.setInName("templatename");
		   }
		   
		   /**
		    * 消息模板转换
		    */
		   if(message_template_transTreeName == null) {
			   // Uses add() on the existing list instead of the string setter, with the same
			   // effect. No inName is set for this tree.
			   message_template_transTreeName = new TreeTabName("tb_message_template_trans", "id","messagetransid");
			   message_template_transTreeName.getIndexByNoId().add("srctemplateid");
			   message_template_transTreeName.getIndexByNoId().add("desttemplateid");
			   
			   TreeTabName tb_message_template_trans_detail = new TreeTabName("tb_message_template_trans_detail", "messagetransid");
			   tb_message_template_trans_detail.getIndexByNoId().add("messagetransid");
			   tb_message_template_trans_detail.getIndexByNoId().add("srcparamid");
			   tb_message_template_trans_detail.getIndexByNoId().add("destparamid");
			   
			   message_template_transTreeName.getChilds().add(tb_message_template_trans_detail);
		   }
		   
		   /**
		    * 窗口配置信息树形结构
		    */
		   if(windowTreeName == null) {
			   // Window rows register their new id as windowid, the column tb_window_layout rows
			   // are selected and inserted by.
			   windowTreeName = new TreeTabName("tb_window", "id","windowid");
			   windowTreeName.getIndexByNoId().add("prodid");
			   windowTreeName.getIndexByNoId().add("windowname");
			   //窗口布局
			   TreeTabName tb_window_layout = new TreeTabName("tb_window_layout", "windowid","containerid");
			   tb_window_layout.getIndexByNoId().add("windowid");
			   tb_window_layout.getIndexByNoId().add("containername");
			   //窗口布局元素
			   TreeTabName tb_window_element = new TreeTabName("tb_window_element", "containerid","elementid");
			   tb_window_element.getIndexByNoId().add("containerid");
			   tb_window_element.getIndexByNoId().add("elementname");
			   
			   TreeTabName tb_window_inputfields = new TreeTabName("tb_window_inputfields", "elementid");
			   tb_window_inputfields.getIndexByNoId().add("elementid");
			   TreeTabName tb_window_uploadfile = new TreeTabName("tb_window_uploadfile", "elementid");
			   tb_window_uploadfile.getIndexByNoId().add("elementid");
			   TreeTabName tb_window_selectfields = new TreeTabName("tb_window_selectfields", "elementid");
			   tb_window_selectfields.getIndexByNoId().add("elementid");
			   TreeTabName tb_window_formatsearch = new TreeTabName("tb_window_formatsearch", "elementid");
			   tb_window_formatsearch.getIndexByNoId().add("elementid");
			   
			   // An action row is found again by its element and event type, and its own id is
			   // what the listener and every action-detail table link to as actionid.
			   TreeTabName tb_window_element_action = new TreeTabName("tb_window_element_action", "elementid","actionid");
			   tb_window_element_action.getIndexByNoId().add("elementid");
			   tb_window_element_action.getIndexByNoId().add("eventtype");
			   
			   //界面元素配置监听
			   TreeTabName tb_window_element_listener = new TreeTabName("tb_window_element_listener", "actionid");
			   tb_window_element_listener.getIndexByNoId().add("actionid");
			   tb_window_element_listener.getIndexByNoId().add("listentime");
			   //界面元素动作定义
			   TreeTabName tb_window_element_action_save = new TreeTabName("tb_window_element_action_save", "actionid");
			   tb_window_element_action_save.getIndexByNoId().add("actionid");
			   TreeTabName tb_window_element_action_cuobj = new TreeTabName("tb_window_element_action_cuobj", "actionid");
			   tb_window_element_action_cuobj.getIndexByNoId().add("actionid");
			   TreeTabName tb_window_element_action_popwin = new TreeTabName("tb_window_element_action_popwin", "actionid");
			   tb_window_element_action_popwin.getIndexByNoId().add("actionid");
			   tb_window_element_action_popwin.getIndexByNoId().add("popwindowid");
			   TreeTabName tb_window_element_action_exesql = new TreeTabName("tb_window_element_action_exesql", "actionid");
			   tb_window_element_action_exesql.getIndexByNoId().add("actionid");
			   tb_window_element_action_exesql.getIndexByNoId().add("itemid");
			   TreeTabName tb_window_element_action_js = new TreeTabName("tb_window_element_action_js", "actionid");
			   tb_window_element_action_js.getIndexByNoId().add("actionid");
			   TreeTabName tb_window_element_action_import = new TreeTabName("tb_window_element_action_import", "actionid");
			   tb_window_element_action_import.getIndexByNoId().add("actionid");
			   //调用服务
			   TreeTabName tb_window_element_action_service = new TreeTabName("tb_window_element_action_service", "actionid");
			   // The serviceid here is what getAddrData follows to tb_service.addrid, and these
			   // rows are the ones recursionToGetServiceActionList collects by table name.
			   tb_window_element_action_service.getIndexByNoId().add("actionid");
			   tb_window_element_action_service.getIndexByNoId().add("serviceid");
			   //上传下载文件
			   TreeTabName tb_window_element_action_updownload = new TreeTabName("tb_window_element_action_updownload", "actionid");
			   tb_window_element_action_updownload.getIndexByNoId().add("actionid");
			   
			   // The order of these add calls is the order in which child tables are selected,
			   // inserted and remapped for each parent row.
			   windowTreeName.getChilds().add(tb_window_layout);
			   tb_window_layout.getChilds().add(tb_window_element);
			   tb_window_element.getChilds().add(tb_window_inputfields);
			   tb_window_element.getChilds().add(tb_window_uploadfile);
			   tb_window_element.getChilds().add(tb_window_selectfields);
			   tb_window_element.getChilds().add(tb_window_formatsearch);
			   tb_window_element.getChilds().add(tb_window_element_action);
			   
			   tb_window_element_action.getChilds().add(tb_window_element_listener);
			   tb_window_element_action.getChilds().add(tb_window_element_action_save);
			   tb_window_element_action.getChilds().add(tb_window_element_action_cuobj);
			   tb_window_element_action.getChilds().add(tb_window_element_action_popwin);
			   tb_window_element_action.getChilds().add(tb_window_element_action_exesql);
			   tb_window_element_action.getChilds().add(tb_window_element_action_js);
			   tb_window_element_action.getChilds().add(tb_window_element_action_import);
			   tb_window_element_action.getChilds().add(tb_window_element_action_service);
			   tb_window_element_action.getChilds().add(tb_window_element_action_updownload);
			   
			   windowTreeName.setInName("windowname");
		   }
		   checkWindowName = "SELECT COUNT(*) as cnt FROM tb_window WHERE prodid = '{prodid}' and windowname = '{windowname}'";
		   checkObjectName = "SELECT COUNT(*) as cnt FROM tb_object WHERE prodid = '{prodid}' and objname = '{objname}'";
		   // One multi-table DELETE: the tree's tables are listed, joined by LEFT OUTER JOIN from
		   // the root, and filtered by the root's prodid and name column.
		   deleteSqlTemplete="delete {sbTableName} from {sbJoin} where {tableName}.prodid={prodid} and {tableName}.{inName}='{nameValue}'";
		   selectIdSqlTemp = "select id from {tablename} where ";
		   // Column list and value list are produced together in getInsertSql, so they line up
		   // position by position.
		   insertSql = "INSERT INTO {tableName} ({fieldNames}) VALUES ({values})";
    }
	
	/**
	 * 复制窗口及其全部子表数据
	 * @param newWindowName
	 * @param windowtitle
	 * @param windowId
	 * @param excuter
	 * @throws Exception 
	 */
	public static void copyWindow(String newWindowName, String windowtitle, String windowId, SqlExecuter excuter) throws Exception {
		// Loads the full window tree. Element 0 is taken as the window row, so windowId must match
		// a row, or the empty array makes get(0) throw.
		JSONArray treeTabData = getWindowTreeTabData(windowId,excuter);
		JSONObject win = (JSONObject)treeTabData.get(0);
		win.put("windowname", newWindowName);
		win.put("windowtitle", windowtitle);
		
		// The uniqueness check is scoped to the copied window's own prodid. A result without rows
		// skips the check.
		JSONArray executeQuery = excuter.executeQuery(checkWindowName.replace("{windowname}", newWindowName.replace("'", "\\'")).replace("{prodid}", win.getString("prodid")));
		if(executeQuery != null && executeQuery.size() > 0) {
			if(executeQuery.getJSONObject(0).getIntValue("cnt")>0) {
				throw new Exception("窗口名称重复！");
			}
		}
		
		// Because the root name is new, the root lookup finds nothing and the root is inserted.
		// Every child lookup then uses the new parent id, finds nothing, and inserts a fresh copy
		// as well.
		insertWindowTreeTabData(treeTabData, excuter);
	}
	
	/**
	 * Same flow as copyWindow for the object tree: read from ObjectId, rename the root, check the
	 * name within its prodid, then insert the whole tree as new rows.
	 */
	public static void copyObject(String newObjectName, String ObjectId, SqlExecuter excuter) throws Exception {
		JSONArray treeTabData = recursionSelect(ObjectId, excuter, objectTreeName);
		JSONObject obj = (JSONObject)treeTabData.get(0);
		obj.put("objname", newObjectName);
		
		JSONArray executeQuery = excuter.executeQuery(checkObjectName.replace("{objname}", newObjectName.replace("'", "\\'")).replace("{prodid}", obj.getString("prodid")));
		if(executeQuery != null && executeQuery.size() > 0) {
			if(executeQuery.getJSONObject(0).getIntValue("cnt")>0) {
				throw new Exception("对象名称重复！");
			}
		}

		recursionInsert(treeTabData, excuter, objectTreeName, null);
	}

	/**
	 * After the insert each row of treeTabData carries its id under DDJLJLNewId, which is what the
	 * printed JSON shows.
	 */
	private static void insertWindowTreeTabData(JSONArray treeTabData, SqlExecuter excuter) throws Exception {
		recursionInsert(treeTabData, excuter, windowTreeName, null);
		System.out.println("after insert data "+treeTabData.toJSONString());
	}
	
	private static void deleteTreeByProdIdAndName(SqlExecuter excuter, JSONArray treeTabData, TreeTabName treeN) throws Exception {
		if(treeTabData==null) {
			return;
		}
		for (Object object : treeTabData) {
			JSONObject json = (JSONObject)object;
			
			//执行删除
			String deleteSql = getDeleteSql(json,treeN);
			if(deleteSql != null) {
				excuter.execute(deleteSql);
				System.out.println("delete exist data >>"+treeTabData.toJSONString());
			}
		}
	}

	/**
	 * @param json
	 * @param treeN
	 * @return 
	 * @throws Exception 
	 */
	private static String getDeleteSql(JSONObject json, TreeTabName treeN) throws Exception {
		if(treeN.inName ==null) {
			//没有唯一标识名就不用删除
			return null;
		}
		//获得prodid
		String prodid = json.getString("prodid");
		//表的唯一标识名
		String inValue = json.getString(treeN.inName);
		
		StringBuilder sbTableName = new StringBuilder();
		StringBuilder sbJoin = new StringBuilder();
		recursionDeleteInOneSql(treeN, sbTableName, sbJoin, null);
		
		sbTableName.deleteCharAt(sbTableName.length()-1);
		String deleteSql= deleteSqlTemplete.replace("{sbTableName}", sbTableName)
				                           .replace("{sbJoin}", sbJoin)
				                           .replace("{tableName}",treeN.getTabName())
				                           .replace("{inName}", treeN.inName)
				                           .replace("{prodid}",prodid)
				                           .replace("{nameValue}",inValue );
		return deleteSql;
	}

	private static void recursionDeleteInOneSql(TreeTabName treeN, StringBuilder sbTableName, StringBuilder sbJoin, String parentTableName) throws Exception {
		String tableName = treeN.tabName;
		sbTableName.append(tableName).append(",");
		if(parentTableName==null) {
			sbJoin.append(tableName).append(" ");
		}else {
			sbJoin.append(" LEFT OUTER JOIN ").append(tableName).append(" ON ").append(parentTableName).append(".id = ").append(tableName)
			  .append(".").append(treeN.getParentIdName());
		}
		
		for (TreeTabName treeTabName : treeN.childs) {
			recursionDeleteInOneSql(treeTabName, sbTableName, sbJoin, tableName);
		}
	}

	static class InnerTree{
		public InnerTree(JSONObject json){
			this.json = json;
			this.childs = new JSONArray();
		}
		JSONObject json;
		JSONArray childs;
	}

	/**
	 * 递归将数据insert到对应表，已存在的记录直接使用其id
	 */
	private static void recursionInsert(JSONArray treeTabData, SqlExecuter excuter, TreeTabName treeN, String parentNewId) throws Exception {
		// Works top-down: each row's id must exist before its children are processed, because the
		// children's parent column and lookups use it. A null array is a no-op.
		if(treeTabData==null) {
			return;
		}
		// With more than one row and a parentid on the first row, the array is treated as a tree
		// inside one table, where parentid -1 marks a root. Levels and INNER_CHILD lists are
		// built, and the rows are sorted by level so parents are inserted before their children. A
		// single row, or rows without parentid, keep their given order.
		if(treeTabData.size()>1 && treeTabData.getJSONObject(0).getInteger("parentid")!=null) {
			//多条的情况下还在使用子表中的id及parentId字段，先组建树形结构
			for (Object object : treeTabData) {
				JSONObject json = (JSONObject)object;
				Integer pid = json.getInteger("parentid");
				int level = getInnerTreeLevel(json,treeTabData);
				json.put(INNER_LEVEL, level);
				
				if(pid.equals(-1)) {
					//parentid=-1则表示是根节点
				}else{
					// The parent is found by comparing its "id" value with the Integer pid through
					// equals, so the stored id has to be an Integer for the match to succeed.
					JSONObject pJson = getJsonOFromArray(treeTabData,ID,pid);
					JSONArray pChilds = pJson.getJSONArray(INNER_CHILD);
					if(pChilds==null) {
						pChilds = new JSONArray();
						pJson.put(INNER_CHILD, pChilds);
					}
					pChilds.add(json);
				}
			}
			//根据树形结构进行排序
			treeTabData = sortJsonArray(treeTabData);
		}
		//1,逐条处理数据
		for (Object object : treeTabData) {
			JSONObject json = (JSONObject)object;
			//A,先查询这条记录是否在本系统中已经存在了 
			JSONArray idA = excuter.executeQuery(getSelectIdSql(treeN,parentNewId,json));
			String  newId = null;
			// When a matching row exists its id is reused and nothing is inserted. Its children
			// are still visited, so a repeated import fills in only the missing rows.
			if(idA !=null && idA.size()>0 ) {
				//1，存在的话newId就是数据库查询出来的id。
				newId = idA.getJSONObject(0).getString("id");
			}else {
				//2，不存在的话，就将这条记录插入并获得插入后的主键
				newId = excuter.insertOne(getInsertSql(treeN,parentNewId,json))+"";
			}
			// Recorded before the children are handled, so recursionChangedId can later pair it
			// with the row's original "id".
			json.put(DDJLJL_NEW_ID, newId);
			JSONArray innerChild = json.getJSONArray(INNER_CHILD);
			if(innerChild != null) {
				for (Object io : innerChild) {
					JSONObject ij = (JSONObject)io;
					// Overwrites the parentid of same-table children with the new id. Since the
					// sort puts those children later in the loop, their INSERT carries the new
					// parent. Example: rows 5(-1), 7(5), 9(7) have levels 0, 1, 2; if 5 becomes
					// 40, row 7's parentid becomes "40" before row 7 is inserted.
					ij.put(PARENTID, newId);
				}
			}
			//2,获得这个JSON对象对应的表的需要插入的子表
			for (TreeTabName treeTabName : treeN.childs) {
				// Child rows sit under the child table's name, as recursionSelect stored them;
				// absent or empty arrays are skipped.
				String cName = treeTabName.getTabName();
				JSONArray ca = json.getJSONArray(cName);
				if(ca==null || ca.size()<=0) {
					continue;
				}else {
					//3,如果需要插入子表，就将这个子表数组传入。
					recursionInsert(ca,excuter,treeTabName,newId);
				}
			}
		}
	}
	
	/**
	 * Counts the steps up the parentid chain until a parentid of -1 is read. Example: rows 5(-1),
	 * 7(5), 9(7). For row 9 it reads pid 7 (result 0), then 5 (result 1), then -1 (result 2) and
	 * returns 2; for row 5 it returns 0.
	 */
	private static int getInnerTreeLevel(JSONObject json, JSONArray treeTabData) {
		Integer pid = -1;
		int result = -1;
		JSONObject pJson = json;
		while(true) {
			pid = pJson.getInteger("parentid");
			pJson = getJsonOFromArray(treeTabData,"id",pid);
			result++;
			if(pid.equals(-1)) {
				//找到根节点，退出循环
				break;
			}
		}
		return result;
	}

	/**
	 * Linear scan that returns the first row whose value equals the given one, or null. The
	 * equality is type-sensitive, so an Integer does not match a Long.
	 */
	private static JSONObject getJsonOFromArray(JSONArray treeTabData, String key, Object value) {
		for (Object object : treeTabData) {
			JSONObject json = (JSONObject)object;
			if(json.get(key).equals(value)) {
				return json;
			}
		}
		return null;
	}
	/**
	 * 根据树形结构进行排序,层级小的放在前面
	 * @param array
	 * @return
	 */
    public static JSONArray sortJsonArray(JSONArray array) {
        // Builds a new array; the caller's array keeps its order. Every element must carry
        // INNER_LEVEL, because the comparator unboxes it.
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < array.size(); i++) {
            jsonValues.add(array.getJSONObject(i));
        }
        // Collections.sort is stable, so rows on the same level keep their original relative
        // order. Subtracting the small level values cannot overflow.
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Integer la = a.getInteger(INNER_LEVEL);
                Integer lb = b.getInteger(INNER_LEVEL);
                return la-lb;
            }});

        for (int i = 0; i < array.size(); i++) {
            sortedJsonArray.add(jsonValues.get(i));
        }
        return sortedJsonArray;
    }
	
	/**
	 * Depth-first walk over the nested tree that appends every tb_window_element_action_service
	 * row to result, in tree order. Those rows are collected rather than descended into.
	 */
	private static void recursionToGetServiceActionList(JSONArray treeTabData, TreeTabName treeN, JSONArray result) throws Exception {
		for (Object object : treeTabData) {
			JSONObject json = (JSONObject)object;
			//2,获得这个JSON对象对应的表的相关子表
			for (TreeTabName treeTabName : treeN.childs) {
				String cName = treeTabName.getTabName();
				JSONArray ca = json.getJSONArray(cName);
				if(ca==null || ca.size()<=0) {
					continue;
				}else {
					if(cName.equals("tb_window_element_action_service")) {
						result.addAll(ca);
					} else {
						recursionToGetServiceActionList(ca,treeTabName, result);
					}
				}
			}
		}
		
	}
	
	/**
	 * Produces, for example, "select id from tb_object_sub where objid = '40' and subobjname =
	 * 'main' " when the sub-object's new parent id is 40.
	 */
	private static String getSelectIdSql(TreeTabName treeN,String parentNewId,JSONObject json) {
		StringBuilder sb = new StringBuilder(selectIdSqlTemp.replace("{tablename}", treeN.getTabName()));
		ArrayList<String> indexByNoId = treeN.getIndexByNoId();
		for (String string : indexByNoId) {
			String value = json.getString(string);
			// Boolean columns are compared as '1' or '0' rather than as true or false.
			if(json.get(string) instanceof Boolean) {
				value = json.getBoolean(string) ? "1" : "0";
			}
			// The parent column is matched against the parent's new id, not the id carried in the
			// copied row.
			if(string.equals(treeN.parentIdName)) {
				value = parentNewId;
			}
			if(value != null) {
				value = value.replace("'", "\\'");
			}
			sb.append(string).append(" = ").append("'").append(value).append("'").append(" and ");
		}
		// The string ends with " and " (5 characters); deleting from length-5 to length-1 removes
		// " and" and leaves one trailing space.
		sb.delete(sb.length()-5, sb.length()-1);
		String string = sb.toString();
		System.out.println("select by  index >>> "+string);
		return string;
	}

	private static String getInsertSql(TreeTabName treeN, String parentNewId, JSONObject json) {
		StringBuilder sbFieldName = new StringBuilder();
		StringBuilder sbValues = new StringBuilder();
		Set<Entry<String, Object>> entrySet = json.entrySet();
		// Columns come from the row's own entries, skipping internal keys, nested child arrays or
		// objects, and id, createtime and updatetime, so the database supplies those.
		for (Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			Object value = entry.getValue();
			//跳过内部字段、子表数组、主键及时间字段
			if(!key.equals(INNER_LEVEL)
			   && !key.equals(DDJLJL_NEW_ID)
			   && !(value instanceof JSONArray) 
			   && !(value instanceof JSONObject)
			   && !key.equalsIgnoreCase("id")
				&& !key.equalsIgnoreCase("createtime")
				&& !key.equalsIgnoreCase("updatetime")
					) {
				sbFieldName.append(key).append(",");
				// The parent column gets the parent's new id. Root calls pass null, so a root
				// keeps the values it carries, such as a remapped objid or prodid.
				if(!StringUtils.isEmpty(parentNewId) && key.equals(treeN.parentIdName)) {
					value=parentNewId;
				}
				// Null and Boolean values are written unquoted (null, true, false). Everything
				// else is quoted, with single quotes escaped by a backslash, for example a'b
				// becomes 'a\'b'.
				if(value == null || value instanceof Boolean) {
					sbValues.append(value).append(",");
				}else {
					sbValues.append("'").append(value.toString().replace("'", "\\'")).append("'").append(",");
				}
			}
		}
		// Strips the trailing comma from each list; both lists are built in the same loop, so
		// columns and values stay aligned.
		if(sbFieldName.length()>1) {
			sbFieldName.deleteCharAt(sbFieldName.length()-1);
		}
		if(sbValues.length()>1) {
			sbValues.deleteCharAt(sbValues.length()-1);
		}
		String insertOneSql=insertSql.replace("{tableName}", treeN.tabName)
				          .replace("{fieldNames}", sbFieldName.toString())
				          .replace("{values}", sbValues.toString());
		System.out.println(treeN.getTabName()+" >>> "+insertOneSql);
		return insertOneSql;
	}

	/**
	 * Returns the window row (at most one, matched by id) with all nested child tables.
	 */
	public static JSONArray getWindowTreeTabData(String windowId, SqlExecuter excuter) throws Exception {
		JSONArray result = recursionSelect(windowId, excuter, windowTreeName);
		return result;
	}
	
	/**
	 *查询窗口所有信息
	 * @param windowId
	 * @param excuter
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject getAllWindowData(String windowId, SqlExecuter excuter) throws Exception {
		// Gathers a window and everything it refers to: the object named by the window's objid,
		// the tables named by each sub-object's tableid, the addresses behind service actions, the
		// transforms named by those actions, and the templates those transforms use. Objects must
		// be read before tables, and transforms before templates. The result is keyed by root
		// table name, which is the shape insertAllWindowData reads.
		JSONObject result = new JSONObject(); 
		//查询出窗口
		JSONArray windowData = recursionSelect(windowId, excuter, windowTreeName);
		//查询出对象
		JSONArray objectData = getObjData(excuter,windowData);
		//查询出表
		JSONArray tableData = getTableData(excuter,objectData);
		//查询出服务地址
		JSONArray addrData = getAddrData(excuter,windowData);
		//查询出消息转换
		JSONArray transData = getTransData(excuter,windowData);
		//查询出消息模板
		JSONArray templateData = getTempData(excuter,transData);
		
		// A section whose source was empty is stored as null; insertAllWindowData then reads null
		// for that tree, and the steps for it return early.
		result.put(windowTreeName.getTabName(), windowData);
		result.put(objectTreeName.getTabName(), objectData);
		result.put(tableTreeName.getTabName(), tableData);
		result.put(service_addrTreeName.getTabName(), addrData);
		result.put(message_template_transTreeName.getTabName(), transData);
		result.put(message_templateTreeName.getTabName(), templateData);
		
		return result;
	}
	
	static class ChangedId{
		public String fieldName;
		public String oldId;
		public String newId;
	}
	
	/**
	 * Imports a bundle from getAllWindowData under a new window name and prodid. Map keys are
	 * "columnName-oldValue" and values are the new ids. For each tree, matching fields are first
	 * rewritten, then the tree is inserted, and only then are the new ids recorded, because
	 * DDJLJLNewId exists only after the insert.
	 */
	public static void insertAllWindowData(JSONObject all, SqlExecuter excuter, String windowName, String prodid) throws Exception {
		HashMap<String, String> changedIds = new HashMap<String, String>();
		JSONArray win = all.getJSONArray(windowTreeName.getTabName());
		//赋值窗口名
		
		win.getJSONObject(0).put("windowname", windowName);
		
		String prodidOld= win.getJSONObject(0).getString("prodid");
		// Seeds the map so that every "prodid" field equal to the old prodid, in every tree, is
		// rewritten to the new one.
		changedIds.put("prodid-"+prodidOld, prodid);
		
		
		// The order matters. Templates first, so transforms can pick up their new srctemplateid
		// and desttemplateid values. Transforms and addresses before the window, so service
		// actions get the new messagetransid and serviceid. Tables before objects, so tableid is
		// remapped, and objects before the window, so objid is remapped. A template referenced
		// twice is found by its natural key on the second pass and keeps one id.
		changeInsertGetChangeData(all,message_templateTreeName,excuter,changedIds);
		changeInsertGetChangeData(all,message_template_transTreeName,excuter,changedIds);
		changeInsertGetChangeData(all,service_addrTreeName,excuter,changedIds);
		changeInsertGetChangeData(all,tableTreeName,excuter,changedIds);
		changeInsertGetChangeData(all,objectTreeName,excuter,changedIds);
		changeInsertGetChangeData(all,windowTreeName,excuter,changedIds);
	}

	/**
	 * 从全部数据中提取指定树状表的数据修改其关联字段值后插入数据库
	 * 获得修改后的ID与原Id对照关系
	 * @param all
	 * @param treeN
	 * @param excuter
	 * @param changedIds
	 * @throws Exception 
	 */
	private static void changeInsertGetChangeData(JSONObject all, TreeTabName treeN, SqlExecuter excuter, HashMap<String, String> changedIds) throws Exception {
		//首先将指定树状表数据取出来
		JSONArray tranData = all.getJSONArray(treeN.getTabName());
		//将treeN中的关联字段中的Id更新为新的Id
		recursionexchangeToNewId(tranData,treeN,changedIds);
		//将数据插入数据库
		recursionInsert(tranData, excuter, treeN, null);
		//获取插入成功后的idOld与IdNew号
		recursionChangedId(tranData,treeN,changedIds);
	}
	
	/**
	 * 将json中"字段名-字段值"与changedIds中key值相等的字段值替换为新ID
	 * @param treeTabData
	 * @param treeN
	 * @param changedIds
	 */
	private static void recursionexchangeToNewId(JSONArray treeTabData, TreeTabName treeN, HashMap<String, String> changedIds) {
		// Nothing to rewrite when the map is empty or the tree is absent.
		if(changedIds==null || changedIds.size()<=0 || treeTabData==null) {
			return;
		}
		for (Object object : treeTabData) {
			JSONObject json = (JSONObject)object;
			//对json中的每一个字段进行处理
			Set<Entry<String, Object>> entrySet = json.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if(value != null) {
					// Every field is tried against the map by name and value. For example, with
					// {"prodid-3":"9"} a row whose prodid is 3 gets prodid "9", written back
					// through the entry. The row's own "id" is never a key, so it keeps its old
					// value.
					String newIdKey =key+"-"+value.toString();
					String newId = changedIds.get(newIdKey);
					if(!StringUtils.isEmpty( newId )) {
						//将待存储的字段值更新为新ID
						entry.setValue(newId);
					}
				}
			}
			//2,获得这个JSON对象对应的表的相关子表
			for (TreeTabName treeTabName : treeN.childs) {
				// Descends into each configured child table so the nested rows are rewritten too.
				String cName = treeTabName.getTabName();
				JSONArray ca = json.getJSONArray(cName);
				if(ca==null || ca.size()<=0) {
					continue;
				}else {
					recursionexchangeToNewId(ca,treeTabName, changedIds);
				}
			}
		}
		
	}

	/**
	 * 获得修改后的ID与原Id对照关系
	 * @param templateData
	 * @param treeN
	 * @param result
	 */
	private static void recursionChangedId(JSONArray templateData, TreeTabName treeN, HashMap<String, String> result) {
		// Must run after recursionInsert, since it reads DDJLJLNewId. A null tree is a no-op.
		if(templateData==null) {
			return;
		}
		for (Object object : templateData) {
			JSONObject json = (JSONObject)object;
			
			//获得刚存入的NewId
			String newId = json.getString(DDJLJL_NEW_ID);
			//IdOld
			String id = json.getString("id");
			//idNameInChild
			String[] idNameInChild = treeN.getIdNameInChild();
			// A row is recorded only if it has both ids and its table declares reference names. A
			// later put with the same key replaces an earlier one.
			if(idNameInChild !=null 
			   && !StringUtils.isEmpty(newId)
			   && !StringUtils.isEmpty(id)) {
				//Map中存放数据格式 key:"关联字段名-OldId" ，value:"NewId"
				for (String name : idNameInChild) {
					// Example: an object row with old id 4 that became 31 adds "objid-4" -> "31",
					// which later rewrites the window's objid.
					result.put(name+"-"+id, newId);
				}
			}
			
			
			// 2,获得这个JSON对象对应的表的相关子表
			for (TreeTabName treeTabName : treeN.childs) {
				String cName = treeTabName.getTabName();
				JSONArray ca = json.getJSONArray(cName);
				if (ca == null || ca.size() <= 0) {
					continue;
				} else {
					recursionChangedId(ca, treeTabName, result);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty transform list, otherwise the source and destination template
	 * trees of each transform. A template used by several transforms appears once for each use.
	 */
	private static JSONArray getTempData(SqlExecuter excuter, JSONArray transData) throws Exception {
		if(transData==null || transData.size()==0) {
			return null;
		}
		JSONArray templateTree = new JSONArray();
		for (Object object : transData) {
			JSONObject tr = (JSONObject)object;
			String srctemplateid=tr.getString("srctemplateid");
			String desttemplateid=tr.getString("desttemplateid");
			// An empty or missing template id yields an empty array from recursionSelect rather
			// than an error.
			templateTree.addAll(recursionSelect(srctemplateid, excuter, message_templateTreeName));
			templateTree.addAll(recursionSelect(desttemplateid, excuter, message_templateTreeName));
		}
		return templateTree;
	}

	/**
	 * Finds every service action in the window tree and reads the transform each one names;
	 * actions without messagetransid add nothing.
	 */
	private static JSONArray getTransData(SqlExecuter excuter, JSONArray windowData) throws Exception {
		if(windowData==null || windowData.size()==0) {
			return null;
		}
		JSONArray transTree = new JSONArray();
		
		JSONArray serviceA = new JSONArray();
		//递归取出调用服务插件
		recursionToGetServiceActionList(windowData,windowTreeName,serviceA);
		//将所有配置的消息格式取出来
		for (Object object : serviceA) {
			JSONObject service = (JSONObject)object;
			//将本条记录所对应的转换递归放入transTree中
			String messagetransid = service.getString("messagetransid");
			transTree.addAll(recursionSelect(messagetransid, excuter, message_template_transTreeName));
		}
		return transTree;
	}

	/**
	 * Only the first window row is used; its objid selects the object tree, which has at most one
	 * root row.
	 */
	private static JSONArray getObjData(SqlExecuter excuter, JSONArray windowData) throws Exception {
		if(windowData==null || windowData.size()==0) {
			return null;
		}
		JSONObject win = (JSONObject)windowData.get(0);
		//查询出对象
		JSONArray objectData = recursionSelect(win.getString("objid"), excuter, objectTreeName);
		
		return objectData;
	}

	/**
	 * Reads only the first object's sub-objects. recursionSelect always stores an array for each
	 * child table, so "tb_object_sub" is present even when it is empty.
	 */
	private static JSONArray getTableData(SqlExecuter excuter, JSONArray objectTree) throws Exception {
		
		JSONArray tableTree = new JSONArray();
		
		if(objectTree==null || objectTree.size()==0) {
			return null;
		}
		JSONObject obj = (JSONObject)objectTree.get(0);
		JSONArray subObjA = obj.getJSONArray("tb_object_sub");
		// Each sub-object's tableid adds that table's tree; sub-objects sharing a table add it
		// once for each.
		for (Object object : subObjA) {
			JSONObject subObj = (JSONObject)object;
			tableTree.addAll(recursionSelect(subObj.getString("tableid"), excuter, tableTreeName));
		}
		return tableTree;
	}

	private static JSONArray getAddrData(SqlExecuter excuter, JSONArray windowTree) throws Exception {
		if(windowTree==null || windowTree.size()==0) {
			return null;
		}
		JSONArray addrTree = new JSONArray();
		//获得不重复的addrid数组
		HashSet<String> addrIdSet = new HashSet<String>();
		JSONArray serviceA = new JSONArray();
		recursionToGetServiceActionList(windowTree,windowTreeName,serviceA);
		for (Object object : serviceA) {
			JSONObject service = (JSONObject)object;
			// Resolves the address through tb_service, because the action row holds only
			// serviceid.
			JSONArray addr = excuter.executeQuery("select addrid from tb_service where id = "+service.getString("serviceid"));
			if(addr != null) addrIdSet.add(addr.getJSONObject(0).getString("addrid"));
		}
		
		for (String id : addrIdSet) {
			addrTree.addAll(recursionSelect(id, excuter, service_addrTreeName));
		}
		return addrTree;
	}

	/**
	 * Depth-first read: each returned row gets one array per child table, stored under that
	 * table's name and empty when there are no rows. A null or empty parentId returns an empty
	 * array without a query. Example: "4" with windowTreeName runs "select * from tb_window where
	 * id = 4", then "select * from tb_window_layout where windowid = 4", and so on downward.
	 */
	private static JSONArray recursionSelect(String parentId, SqlExecuter excuter, TreeTabName treeN) throws Exception {
		if(parentId ==null || parentId.equals("")) {
			return new JSONArray();
		}
		String tabName = treeN.getTabName();
		// The id is substituted unquoted into selectSql.
		JSONArray result = excuter.executeQuery(selectSql.replace("{tableName}", tabName)
				                  .replace("{parentIdName}", treeN.getParentIdName()).replace("{id}", parentId));
		if(result == null) {
			return new JSONArray();
		}
		for (Object object : result) {
			JSONObject json = (JSONObject)object;
			String id = json.getString("id");
			// Child queries use this row's own id as the parent value, one query per child table
			// per row.
			for (TreeTabName treeTabName : treeN.childs) {
				JSONArray childJson = recursionSelect(id, excuter, treeTabName);
				json.put(treeTabName.getTabName(), childJson);
			}
		}
		return result;
	}

	/**
	 * Describes one table in a tree; the nodes link through childs and are built only in the
	 * static block.
	 */
	static class TreeTabName{
		private String tabName;//表名称
		/**
		 * Column in this table compared with the parent row's id. For roots it is "id", so the
		 * root row is selected by its own id.
		 */
		private String parentIdName;//子表中上级表主键字段名称
		/**
		 * Column names under which other rows refer to this table's id; recursionChangedId writes
		 * a "name-oldId" key for each.
		 */
		private String[] IdNameInChild;//所有子表中定义上级表主键字段名称
		/**
		 * Child tables, processed in list order by every recursive method.
		 */
		private ArrayList<TreeTabName> childs = new ArrayList<TreeTabName>();
		
		/**
		 * Column naming the row within a prodid.
		 */
		private String inName;
		/**
		 * Natural-key columns for getSelectIdSql; a root must list at least one column, since an
		 * empty list leaves the WHERE clause broken.
		 */
		private ArrayList<String> indexByNoId = new ArrayList<String>();

		
		/**
		 * The varargs become an empty array, not null, when no reference names are passed.
		 */
		public TreeTabName(String tabName, String parentIdName, String...idnameInChilds) {
			super();
			this.tabName = tabName;
			this.parentIdName = parentIdName;
			this.setIdNameInChild(idnameInChilds);
		}
		public String getTabName() {
			return tabName;
		}
		public void setTabName(String tabName) {
			this.tabName = tabName;
		}
		public ArrayList<TreeTabName> getChilds() {
			return childs;
		}
		public void setChilds(ArrayList<TreeTabName> childs) {
			this.childs = childs;
		}
		public String getParentIdName() {
			return parentIdName;
		}
		public void setParentIdName(String parentIdName) {
			this.parentIdName = parentIdName;
		}
		public String[] getIdNameInChild() {
			return IdNameInChild;
		}
		public void setIdNameInChild(String[] idNameInChild) {
			IdNameInChild = idNameInChild;
		}
		public String getInName() {
			return inName;
		}
		public void setInName(String inName) {
			this.inName = inName;
		}
		public ArrayList<String> getIndexByNoId() {
			return indexByNoId;
		}
		public void setIndexByNoId(ArrayList<String> indexByNoId) {
			this.indexByNoId = indexByNoId;
		}
		/**使用逗号分隔的字符串设置indexByNoId
		 * @param indexString
		 */
		public void setIndexByNoId(String indexString) {
			// Clears the existing list instead of replacing it, then splits on commas and trims,
			// so "prodid, objname" gives ["prodid", "objname"].
			indexByNoId.clear();
			String[] ia = indexString.split(",");
			for(int i=0;i<ia.length;i++) {
				String is = ia[i].trim();
				indexByNoId.add(is);
			}
		}
		
	}

	public static void main(String[] args) throws Exception {
		String s = "aa bc,ddeaa,f '' sss''";
		System.out.println(s.replace("'", "\\'"));
	}
	
	private static void testGetData(MySqlExcuter excuter) throws Exception {
		JSONArray windowTreeTabData = ExtObjectCopyUtils.getWindowTreeTabData("1",excuter);
		System.out.println(windowTreeTabData.toJSONString());
	}
	/**
	 * SqlExecuter over a single JDBC connection opened in the constructor and kept until close().
	 */
	public static class MySqlExcuter implements SqlExecuter{
		private Connection con;
		public MySqlExcuter() throws Exception {
			String driverName = "com.mysql.jdbc.Driver";
			String dbURL = "jdbc:mysql://203.0.113.10:3306/configsys?useSSL=false&useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true";
			String userName = "db_user";
			String userPwd = "<db_password>";
			con = null;  
			// Registers the JDBC driver class before DriverManager is asked for a connection.
			Class.forName(driverName);
			con = DriverManager.getConnection(dbURL, userName, userPwd);
		}
		
		/**
		 * Runs the query on a new Statement and converts the ResultSet with
		 * TableInfoUtils.resultSetToJsonArry.
		 */
		@Override
		public JSONArray executeQuery(String sql) throws Exception {
			Statement st = con.createStatement();
			ResultSet executeQuery = st.executeQuery(sql);
			return TableInfoUtils.resultSetToJsonArry(executeQuery);
		}

		@Override
		public DbTypes getDataSourceType() {
			return DbTypes.mysql;
		}
		
		/**
		 * Failures while closing are printed and not rethrown.
		 */
		public void close() {
			try {
			con.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns Statement.execute's flag, which is true only when the first result is a result
		 * set, so a DELETE returns false.
		 */
		@Override
		public boolean execute(String sql) throws Exception {
			Statement st = con.createStatement();
			return st.execute(sql);
		}

		@Override
		public int insertOne(String sql) throws Exception {
			return 8888;
		}
	}
}
