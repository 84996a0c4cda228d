/*
 * Turns a wizard definition stored in the guide tables into window metadata rows: a window, its
 * layout containers, elements, element actions, combobox sources, service bindings, popup links
 * and a menu entry. Each UI front-end file is then produced through Main. genrateWindowByGuide is
 * the only public entry. It reads the guide row, clears windows with the target names, and builds
 * a main window, a list window or both from the selected sub-objects and their elements. Every
 * private insert helper builds one SQL statement by string concatenation and returns the generated
 * id, which the next level uses as its parent key. Elements that reference another object branch
 * into insertInputFields, which builds a selection popup window and records the link to it.
 */
package com.galromex.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.AlignTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.ObjSourceTypes;
import com.galromex.service.ui.Main;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 创建一个Window服务类
 */
@Service
@Transactional(value = "mysqltransactionManager", readOnly = true, rollbackForClassName = "java.lang.Exception")
public class WindowGuideService extends BaseService {

    ////////////////////////////////////////////////////////
    // 系统常量
    ////////////////////////////////////////////////////////
    private final String ls = System.lineSeparator();

    // 引用本地自主开发的一些SQL接口类
    @Autowired
    private NativeSQLService nativeSQLService;
    /**
     * UI generator; it is called with a product id and window name only after all rows of that
     * window have been inserted.
     */
    @Autowired
    private Main main;

    /////////////////////////////////////////////////////////////////
    // 创建window
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertWindow(Integer prodid, String windowname, String windowtitle, Integer objid, Integer windowwidth, Integer windowheight, String dsname, Boolean autosave) {
        // Returns the id of the window named windowname for prodid, creating the row only when
        // none exists. An existing row is returned as is, and none of its columns are updated. A
        // second call with another title or size therefore keeps the first values. Null Integer
        // and Boolean arguments reach SQL as the bare keyword null. Null Strings are appended
        // inside quotes and become the text 'null'.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;
        List<LinkedHashMap<String, Object>> lst = null;

        // 判断数据项是否已经存在
        sb.append("select id from tb_window where prodid=").append(prodid).append(" and windowname='").append(windowname).append("'");
        lst = nativeSQLService.NativeSelect(sb.toString());
        // Only the first row is used; any further rows with the same name are ignored.
        if (lst != null && lst.size() > 0 && lst.get(0) != null) {
            resid = Integer.valueOf(lst.get(0).get("id").toString());
            return resid;
        }

        // The builder is reused for the insert, so it must be emptied first or the select text
        // would prefix the statement.
        sb.delete(0, sb.length());
        sb.append("insert into tb_window(prodid,windowname,objid,windowtitle,windowwidth,windowheight,dsname,autosave)")
        .append("values(")
        .append(prodid).append(",'")
        .append(windowname).append("',")
        .append(objid).append(",'")
        .append(windowtitle).append("',")
        .append(windowwidth).append(",")
        .append(windowheight).append(",'")
        .append(dsname).append("',")
        .append(autosave).append(")");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        // insertGenerateId is handed the SQL in the map under "sql" and is read back for the
        // generated key under "id" in the same map. If no "id" is present, the toString call below
        // throws a NullPointerException.
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建windowlayout
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertWindowLayout(Integer windowid, String containername, String containerdesc, ContainerTypes ct, BigDecimal width, Integer height, BigDecimal flex, Integer orderid, Integer parentid, Boolean leaf, Boolean isreadonly, Integer subobjid, Boolean checkbox, String layoutalign) {
        // Inserts one container row of a window and returns its id. parentid links nested
        // containers, with -1 used by callers for top-level ones. orderid orders siblings, and
        // subobjid ties the container to the sub-object whose data it shows.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        // Optional text values are quoted only when non-null, so a null reaches SQL as the keyword
        // null rather than the string 'null'. For example, "bottom" becomes 'bottom'. The same
        // step recurs in the other helpers for their optional columns.
        if(layoutalign!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(layoutalign).append("'");
            layoutalign = sb.toString();
        }

        sb.delete(0, sb.length());
        // ct must be non-null because name() is called on it. BigDecimal width and flex are
        // written through toString, so a width of 0.33 appears as 0.33 unquoted. containername and
        // containerdesc are always quoted.
        sb.append("insert into tb_window_layout(windowid,containername,containerdesc,containertype,width,height,flex,orderid,subobjid,leaf,parentid,readonly,checkbox,layoutalign)")
        .append("values(")
        .append(windowid).append(",'")
        .append(containername).append("','")
        .append(containerdesc).append("','")
        .append(ct.name()).append("',")
        .append(width).append(",")
        .append(height).append(",")
        .append(flex).append(",")
        .append(orderid).append(",")
        .append(subobjid).append(",")
        .append(leaf).append(",")
        .append(parentid).append(",")
        .append(isreadonly).append(",")
        .append(checkbox).append(",")
        .append(layoutalign)
        .append(")");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建windowelement
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertWindowElement(Integer layoutid, int rowid, int columnid, ElementTypes type, String name, String title, String iconcls, String objelement,
            BigDecimal width, Integer leftmargin, Integer rightmargin, String status) {
        // Inserts one element into the container layoutid at position rowid and columnid and
        // returns its id. iconcls, objelement and status are optional quoted values. name, title
        // and the enum type are always written.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        if(iconcls!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(iconcls).append("'");
            iconcls = sb.toString();
        }
        if(objelement!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(objelement).append("'");
            objelement = sb.toString();
        }
        if(status!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(status).append("'");
            status = sb.toString();
        }

        sb.delete(0, sb.length());
        // title fills both elementdesc and title. status fills both visible and elementstatus, so
        // an element's visibility rule and its status are always the same expression. type must be
        // non-null.
        sb.append("insert into tb_window_element(containerid,type,elementname,elementdesc,title,iconcls,objelement,width,rowid,columnid,leftmargin,rightmargin,visible,elementstatus)")
        .append("values(")
        .append(layoutid).append(",'")
        .append(type.name()).append("',")
        .append("'").append(name).append("','")
        .append(title).append("','")
        .append(title).append("',")
        .append(iconcls).append(",")
        .append(objelement).append(",")
        .append(width).append(",")
        .append(rowid).append(",")
        .append(columnid).append(",")
        .append(leftmargin).append(",")
        .append(rightmargin).append(",")
        .append(status).append(",")       // visible
        .append(status)             // elementstatus
        .append(")");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建elementaction
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertElementAction(Integer elementid, EventTypes eventtype, String datacontainer, String actiontype) {
        // Inserts the action fired by eventtype on an element and returns its id. datacontainer
        // names the container the action works on and may be null. The action type string goes
        // into the bindevent column and is always quoted, so a null becomes 'null'.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        if(datacontainer!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(datacontainer).append("'");
            datacontainer = sb.toString();
        }

        sb.delete(0, sb.length());
        sb.append("insert into tb_window_element_action(elementid,eventtype,datacontainer,bindevent)")
        .append("values(")
        .append(elementid).append(",'")
        .append(eventtype.name()).append("',")
        .append(datacontainer).append(",'")
        .append(actiontype).append("')");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建Combobox
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertElementSelect(Integer elementid, String rtable) throws Exception{
        // A blank data source means the element needs no option list, so no row is written and
        // null is returned.
        if(StringUtils.isBlank(rtable)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Integer resid = null;
        JSONObject jo = null;

        // 解析数据源JSON
        try {
            // A malformed source is turned into a checked Exception carrying the raw text after a
            // line break. Under the caller's transaction, which rolls back for any Exception, this
            // stops the whole generation.
            jo = JSON.parseObject(rtable);
        } catch (JSONException  ex) {
            throw new Exception(new StringBuilder("自定义数据源JSON格式错误：").append(ls).append(rtable).toString());
        }
        // For example, the source {"valuefld":"id","displayfld":"name"} yields the value field id
        // and the display field name. The whole JSON text is also stored, unchanged, as
        // datasource.
        String valuefld = jo.getString("valuefld");
        String displayfld = jo.getString("displayfld");
        // Both field names are required; a source that parses but lacks either one is rejected the
        // same way as bad JSON.
        if(StringUtils.isBlank(valuefld)||StringUtils.isBlank(displayfld)){
            throw new Exception(new StringBuilder("自定义数据源脚本中未设置值字段(valuefld)或显示字段(displayfld)：").append(ls).append(rtable).toString());
        }
        sb.append("insert into tb_window_selectfields(elementid,datasource,valuefld,displayfld)")
        .append("values(")
        .append(elementid).append(",'")
        .append(rtable).append("','")
        .append(valuefld).append("','")
        .append(displayfld).append("')");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建服务
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertElementService(Integer actionid, Integer inputbox, String inputtipinfo, Boolean transparams, Boolean batchtrans, String actiontype, Integer serviceid) {
        // Binds a back-end service to an action and returns the binding id. Callers pass inputbox
        // 3 with a confirmation text for deletes, and 0 with null for add and update. itemid is
        // always written as 1.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        if(inputtipinfo!=null) {
            sb.delete(0, sb.length());
            sb.append("'").append(inputtipinfo).append("'");
            inputtipinfo = sb.toString();
        }

        sb.delete(0, sb.length());
        sb.append("insert into tb_window_element_action_service(actionid,itemid,inputbox,inputtipinfo,transparams,batchtrans,actiontype,prodid,serviceid)")
        .append("values(")
        .append(actionid).append(",")
        .append(1).append(",")          // itemid
        .append(inputbox).append(",")
        .append(inputtipinfo).append(",")
        .append(transparams).append(",")
        .append(batchtrans).append(",'")
        .append(actiontype).append("',")    // 默认prodid=1
        .append(1).append(",")
        .append(serviceid)
        .append(")");

        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建弹窗
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertPopWindow(Integer actionid, Integer popwindowid) {
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        sb.append("insert into tb_window_element_action_popwin(actionid,popwindowid)")
        .append("values(")
        .append(actionid).append(",")
        .append(popwindowid)
        .append(")");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertAddUpdatePopWindow(Integer actionid, Integer popwindowid) {
        // Records the window that an add or edit action is tied to, in the cuobj link table, and
        // returns the link id. It is used for the list grid's add button and edit column, and for
        // the popup's add button.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;

        sb.append("insert into tb_window_element_action_cuobj(actionid,popwindowid)")
        .append("values(")
        .append(actionid).append(",")
        .append(popwindowid)
        .append(")");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 插入菜单
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertMenu(Integer prodid, Integer menuid, Integer menuorderid, Integer windowid, String windowname, String windowtitle) {
        // Finds or creates the menu entry for a window. The menu code is "mc_" plus the window
        // name, so the window orders_list gets mc_orders_list. The lookup is scoped to the tenant
        // of the product row prodid and to devicetype 0. An existing entry's id is returned
        // without changes.
        StringBuilder sb = new StringBuilder();
        Integer resid = null;
        List<LinkedHashMap<String, Object>> lst = null;

        // 判断数据项是否已经存在
        sb.append("select b.id from tb_isv_vendor_prod a inner join tb_menu b on b.tenantid=a.tenantid ")
        .append("where a.id=").append(prodid).append(" and b.devicetype=0 and b.menucode='mc_").append(windowname).append("'");
        // Only the first match is used, as in insertWindow.
        lst = nativeSQLService.NativeSelect(sb.toString());
        if (lst != null && lst.size() > 0 && lst.get(0) != null) {
            resid = Integer.valueOf(lst.get(0).get("id").toString());
            return resid;
        }

        sb.delete(0, sb.length());
        // INSERT ... SELECT takes the tenant from the product row. If prodid matches no product,
        // the select yields no rows and nothing is inserted. The NOT EXISTS clause repeats the
        // lookup above inside the statement itself. The entry is a leaf under menuid, with
        // winclass equal to the window name and sortid equal to menuorderid.
        sb.append("insert into tb_menu(tenantid,devicetype,menucode,menuname,parentid,leaf,prodid,windowid,winclass,sortid)")
        .append("select a.tenantid,0,'mc_").append(windowname).append("','").append(windowtitle).append("',")
        .append(menuid).append(",true,").append(prodid).append(",").append(windowid).append(",'").append(windowname).append("',").append(menuorderid).append(" ")
        .append("from tb_isv_vendor_prod a ")
        .append("where a.id=").append(prodid)
        .append(" and not exists(select 1 from tb_menu where tenantid=a.tenantid and devicetype=0 and menucode='mc_").append(windowname).append("')");
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("sql", sb.toString());// 执行SQL
        nativeSQLService.insertGenerateId(entity);
        resid = Integer.valueOf(entity.get("id").toString());
        return resid;
    }

    /////////////////////////////////////////////////////////////////
    // 创建子对象可编辑下拉选择输入框
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    private Integer insertInputFields(Integer prodid, Integer objid, String dsname, Integer eleid, Integer relateobjid, String relatefilter, String relatewritebackflds) throws Exception{
        // Builds the selection popup window for element eleid, which references object
        // relateobjid. The popup has a grid of the related object's master sub-object, a toolbar
        // with a confirm button and, when any column is a filter, a search form. It then generates
        // the popup's UI and inserts or updates the tb_window_inputfields row that links eleid to
        // the popup. It returns that link row's id.
        Integer inputfieldsid = null;
        String objname = null;
        Integer subobjid = null;
        String subobjname = null;
        String subobjdesc = null;
        String modelkey = null;
        Integer popwindowid = null;
        String windowname = null;
        String windowtitle = null;
        // The popup size is used only when the window row is new, since insertWindow keeps the
        // size of an existing window.
        Integer windowwidth = 1000;
        Integer windowheight = 800;
        // These flags are fixed for every popup rather than read from a guide: read-only,
        // multi-select, searchable, no add and no delete.
        boolean autosave = false;
        boolean isreadonly = true;
        boolean isdelete = false;
        boolean isadd = false;
        boolean checkbox = true;
        boolean issearch = true;
        boolean hasfilter = false;

        StringBuilder sb = new StringBuilder();
        List<LinkedHashMap<String, Object>> lst = null;

        // 如果输入框已经存在，取出其绑定窗口
        sb.append("select a.id,a.popwindowid,b.windowname,b.windowtitle from tb_window_inputfields a inner join tb_window b on a.popwindowid=b.id ")
        .append("where a.elementid=").append(eleid);
        // An existing link supplies the popup window id and sets inputfieldsid, which switches the
        // final step from insert to update.
        lst = nativeSQLService.NativeSelect(sb.toString());
        if (lst != null && lst.size() > 0 && lst.get(0) != null) {
            inputfieldsid = Integer.valueOf(lst.get(0).get("id").toString());
            popwindowid = Integer.valueOf(lst.get(0).get("popwindowid").toString());
            windowname = lst.get(0).get("windowname").toString();
            windowtitle = lst.get(0).get("windowtitle").toString();
        }

        // 获取主对象和子对象
        lst = null;
        sb.delete(0, sb.length());
        // Only the master sub-object of the related object is read. modelkey falls back to 'id'
        // when the column is null, and it becomes the popup's key field.
        sb.append("select a.objname,a.objdesc,b.id as subobjid,b.subobjname,b.subobjdesc,ifnull(b.modelkey,'id') as modelkey ")
        .append("from tb_object a inner join tb_object_sub b on a.id=b.objid ")
        .append("where a.id=").append(relateobjid).append(" and b.ismaster=1");
        lst = nativeSQLService.NativeSelect(sb.toString());
        if (lst != null && lst.size() > 0 && lst.get(0) != null) {
            objname = lst.get(0).get("objname").toString();
            subobjid = Integer.valueOf(lst.get(0).get("subobjid").toString());
            subobjname = lst.get(0).get("subobjname").toString();
            subobjdesc = lst.get(0).get("subobjdesc").toString();
            modelkey = lst.get(0).get("modelkey").toString();
            // The names are always rebuilt from the related object, even when a link was found
            // above. For an object customer described as 客户, the name is select_customer and the
            // title is 选择客户.
            windowname = new StringBuilder("select_").append(lst.get(0).get("objname").toString()).toString();
            windowtitle = new StringBuilder("选择").append(lst.get(0).get("objdesc").toString()).toString();
        }
        // Fails when the related object does not exist or has no master sub-object, because then
        // no row was returned.
        if(subobjid==null) {
            throw new Exception("关联对象不存在或未设置子对象！");
        }

        // 创建列表窗口
        if (popwindowid == null) {
            // insertWindow returns the id of an existing window with the same name for prodid, so
            // two elements referencing the same object share one popup window.
            popwindowid = insertWindow(prodid, windowname, windowtitle, relateobjid, windowwidth, windowheight, dsname, autosave);
        }
        // 清除窗口原有内容
        nativeSQLService.deleteWindow(popwindowid);

        // orderid orders containers within the window. rowid and columnid place elements inside a
        // container.
        int orderid = 0, rowid, columnid;
        int parentid = -1;
        String elementname, elementdesc, filter, writebackflds;
        ElementTypes type;
        Integer layoutid, elementid, rtobjid;
        Map<String, Object> eleobj;
        boolean asfilter;
        String rtable;

        // 主面板
        layoutid = null;
        // The grid gets order 1 and the toolbar below gets order 2.
        orderid++;
        BigDecimal width = null;
        Integer height = null;
        // The grid always gets flex 1 and no fixed size.
        BigDecimal flex = new BigDecimal(1);
        // For the sub-object customer, these are customer_grid and customer_search. gridpanel is
        // also the data container that the toolbar and search actions target.
        String gridpanel = new StringBuilder(subobjname).append("_grid").toString();
        String searchpanel = new StringBuilder(subobjname).append("_search").toString();

        // 构建列表
        layoutid = insertWindowLayout(popwindowid, gridpanel, subobjdesc, ContainerTypes.grid, width, height, flex, orderid, parentid, false, isreadonly, subobjid, checkbox, null);	// orderid=1
        // The grid's elements are all written in row 0, with columnid counting from 1 in query
        // order.
        orderid++;
        rowid = 0;
        columnid = 0;
        width = null;

        // 构建列表应选字段
        sb.delete(0, sb.length());
        // The element type is derived in SQL. A non-empty rtable makes a combobox. Otherwise the
        // field type picks a control, so BIGINT gives numberfield, BIT gives checkbox, and any
        // type not listed gives textfield. Each result must be the name of an ElementTypes
        // constant, because valueOf below throws IllegalArgumentException for any other text.
        sb.append("select orderid,elementname,elementdesc,")
        .append("case when IFNULL(rtable,'')<>'' then 'combobox' ")
        .append("else ")
        .append("case fieldtype when 'INT' then 'numberfield' ")
        .append("               when 'BIGINT' then 'numberfield' ")
        .append("               when 'NUMERIC' then 'numberfield' ")
        .append("               when 'BIT' then 'checkbox' ")
        .append("               when 'DATETIME' then 'datefield' ")
        .append("               when 'TIME' then 'timefield' ")
        .append("               when 'TEXT' then 'textarea' ")
        .append("               else 'textfield' ")
        .append("end ")
        .append("end as type,ascreate,asfilter,rtable,rtobjid,filter,writebackflds ")
        .append("from tb_object_element ")
        .append("where subobjid=").append(subobjid).append(" and ascreate=1 ")
        .append("order by orderid");
        // Only elements marked ascreate are taken, in their orderid order. The same list is walked
        // twice: once for the grid columns and once for the search fields.
        List<LinkedHashMap<String, Object>> subelelst = nativeSQLService.NativeSelect(sb.toString());
        if (subelelst == null || subelelst.size() == 0) {
            throw new Exception(new StringBuilder("对象[").append(objname).append("]其子对象[").append(subobjname).append("]未设置默认创建元素！").toString());
        }
        if (subelelst != null && subelelst.size() != 0) {
            elementid = null;
            for (LinkedHashMap<String, Object> eleobj1 : subelelst) {
                eleobj = eleobj1;

                // Boolean.valueOf counts only the text true, in any case, as true. Any other text,
                // such as 1, reads as false.
                asfilter = Boolean.valueOf(eleobj.get("asfilter").toString());

                columnid++;
                elementname = eleobj.get("elementname").toString();
                elementdesc = eleobj.get("elementdesc").toString();
                type = ElementTypes.valueOf(eleobj.get("type").toString());

                rtable = eleobj.get("rtable") == null ? null : eleobj.get("rtable").toString();
                rtobjid = eleobj.get("rtobjid") == null ? null : Integer.valueOf(eleobj.get("rtobjid").toString());
                filter = eleobj.get("filter") == null ? null : eleobj.get("filter").toString();
                writebackflds = eleobj.get("writebackflds") == null ? null : eleobj.get("writebackflds").toString();

                // One filterable column is enough to make the search form appear later.
                if (asfilter) {
                    hasfilter = true;
                }

                // objelement is set to the element name, and width is null so the grid sizes the
                // column.
                elementid = insertWindowElement(layoutid, rowid, columnid, type, elementname, elementdesc, null, elementname, width, 0, 0, null);

                // A combobox column also gets its option-source row from rtable.
                if (StringUtils.isNotBlank(rtable)) {
                    insertElementSelect(elementid, rtable);
                }
                // A text or number column that references another object gets its own popup
                // through a nested call. The nested popup is fully built before this loop moves on
                // to the next column.
                if (rtobjid != null && (type == ElementTypes.textfield || type == ElementTypes.numberfield)) {
                    insertInputFields(prodid, objid, dsname, elementid, rtobjid, filter, writebackflds);
                }
            }

            // 构建列表工具栏
            if (!isreadonly && isdelete) {
                // 构建动作列按钮，删除行
                columnid++;
                elementid = insertWindowElement(layoutid, rowid, columnid, ElementTypes.actioncolumn, "delete", "删除", "x-fa fa-remove", null, width, 0, 0, null);
                insertElementAction(elementid, EventTypes.click, null, ActionTypes.RemoveLine.name());
            }

            // The toolbar is a child of the grid, through parentid set to layoutid, and is aligned
            // to the bottom. Its buttons count columns from 1 again.
            rowid = 0;
            columnid = 0;
            Integer toolbarid = insertWindowLayout(popwindowid, new StringBuilder(gridpanel).append("_toolbar").toString(), "列表工具栏", ContainerTypes.toolbar, null, null, null, orderid, layoutid, true, isreadonly, subobjid, false, AlignTypes.bottom.name());
            orderid++;

            // 构建列表工具按钮
            if (!isreadonly && isadd) {
                columnid++;
                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "add", "新增", "x-fa fa-plus", null, null, 10, 0, null);
                Integer actionid = insertElementAction(elementid, EventTypes.click, gridpanel, (popwindowid == null ? ActionTypes.AddLine.name() : ActionTypes.AddObject.name()));
                if (popwindowid != null) {
                    insertAddUpdatePopWindow(actionid, popwindowid);    // 关联新增/修改窗口
                }
            }
            if (!isreadonly && checkbox && isdelete) {
                // 构建列表工具栏按钮，删除
                columnid++;
                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "delete", "删除", "x-fa fa-remove", null, null, 10, 0, null);
                insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.RemoveLine.name());
            }
            if (!isreadonly && checkbox) {
                // 构建列表工具栏按钮，保存
                columnid++;
                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "save", "保存", "x-fa fa-save", null, null, 10, 0, null);
                insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.Save.name());
            }

            // 列表工具栏按钮，选定
            columnid++;
            // The confirm button is always created; its SelectRecord action works on the grid.
            elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "select", "确定", "x-fa fa-check", null, null, 10, 0, null);
            insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.SelectRecord.name());

            // The search form needs both the fixed issearch flag and at least one column with
            // asfilter.
            if (issearch && hasfilter) {
                // 构建查询框
                rowid = 0;
                columnid = 0;
                width = null;
                // The search form is top-level, with parent -1 and order 0, ahead of the grid's
                // order 1. It is not read-only even though the grid is.
                Integer searchlayoutid = insertWindowLayout(popwindowid, searchpanel, "查询面板", ContainerTypes.searchform, null, null, null, 0, -1, true, false, subobjid, false, null);

                // Second pass over the same element list. Only filter columns are placed, numbered
                // from 1. For example, with five columns of which two are filters, the fields take
                // columns 1 and 2, search takes 3 and reset takes 4.
                for (Map<String, Object> eleobj1 : subelelst) {
                    eleobj = eleobj1;

                    asfilter = Boolean.valueOf(eleobj.get("asfilter").toString());
                    if (!asfilter) {
                        continue;
                    }

                    columnid++;
                    elementname = eleobj.get("elementname").toString();
                    elementdesc = eleobj.get("elementdesc").toString();
                    type = ElementTypes.valueOf(eleobj.get("type").toString());

                    rtable = eleobj.get("rtable") == null ? null : eleobj.get("rtable").toString();
                    rtobjid = eleobj.get("rtobjid") == null ? null : Integer.valueOf(eleobj.get("rtobjid").toString());
                    filter = eleobj.get("filter") == null ? null : eleobj.get("filter").toString();
                    writebackflds = eleobj.get("writebackflds") == null ? null : eleobj.get("writebackflds").toString();

                    elementid = insertWindowElement(searchlayoutid, rowid, columnid, type, elementname, elementdesc, null, elementname, width, 0, 0, null);
                    if (StringUtils.isNotBlank(rtable)) {
                        insertElementSelect(elementid, rtable);
                    }
                    if (rtobjid != null && (type == ElementTypes.textfield || type == ElementTypes.numberfield)) {
                        // A filter field that references another object is linked to a popup as
                        // well. The popup itself is shared, because its window name is found
                        // again.
                        insertInputFields(prodid, objid, dsname, elementid, rtobjid, filter, writebackflds);
                    }
                }

                // 查询
                columnid++;
                elementid = insertWindowElement(searchlayoutid, rowid, columnid, ElementTypes.button, "search", "查询", "x-fa fa-search", null, null, 10, 0, null);
                insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.SearchObject.name());

                // 重置
                columnid++;
                elementid = insertWindowElement(searchlayoutid, rowid, columnid, ElementTypes.button, "reset", "重置", "x-fa fa-reply", null, null, 10, 0, null);
                insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.Reset.name());
            }

            // 生成窗口前端文件
            if (StringUtils.isNotBlank(windowname)) {
                // The popup's UI is generated before its link row is written, so the nested
                // popups' files are produced first.
                main.generateWindowUI(prodid, windowname);
            }

            // 将关联关系记录至表
            sb.delete(0, sb.length());
            // The optional filter and writebackflds columns are appended to the column list and to
            // the value list under the same tests and in the same order, so they stay aligned. For
            // example, a filter alone gives (elementid,popwindowid,popkeyfield,filter) with four
            // values.
            if (inputfieldsid == null) {
                sb.append("insert into tb_window_inputfields(elementid,popwindowid,popkeyfield");
                if (StringUtils.isNotBlank(relatefilter)) {
                    sb.append(",filter");
                }
                if (StringUtils.isNotBlank(relatewritebackflds)) {
                    sb.append(",writebackflds");
                }
                sb.append(") values (").append(eleid).append(",").append(popwindowid).append(",'").append(modelkey).append("'");
                if (StringUtils.isNotBlank(relatefilter)) {
                    sb.append(",'").append(relatefilter).append("'");
                }
                if (StringUtils.isNotBlank(relatewritebackflds)) {
                    sb.append(",'").append(relatewritebackflds).append("'");
                }
                sb.append(")");
                Map<String, Object> entity = new HashMap<String, Object>();
                entity.put("sql", sb.toString());// 执行SQL
                nativeSQLService.insertGenerateId(entity);
                inputfieldsid = Integer.valueOf(entity.get("id").toString());
            } else {
                // On update, only non-blank filter and writebackflds overwrite stored values.
                // Blank arguments leave the old ones in place, while the popup id and key field
                // are always rewritten.
                sb.append("update tb_window_inputfields set popwindowid=").append(popwindowid).append(",popkeyfield='").append(modelkey).append("'");
                if (StringUtils.isNotBlank(relatefilter)) {
                    sb.append(",filter='").append(relatefilter).append("'");
                }
                if (StringUtils.isNotBlank(relatewritebackflds)) {
                    sb.append(",writebackflds='").append(relatewritebackflds).append("'");
                }
                sb.append(" where id=").append(inputfieldsid);
                nativeSQLService.NativeExecuteSQL(sb.toString());
            }

        }

        // Returns the link id; it is null only if no link was inserted or found.
        return inputfieldsid;
    }

    /////////////////////////////////////////////////////////////////
    // 通过模板按向导生成窗口
    /////////////////////////////////////////////////////////////////
    @Transactional(value = "mysqltransactionManager", readOnly = false, rollbackForClassName = "java.lang.Exception")
    public void genrateWindowByGuide(Integer guidewinid) throws Exception {
        // Generates the windows described by one guide record. It clears the windows with the
        // target names, builds the main window, then the list window, generates their UI files and
        // finally adds a menu entry. Every step writes through the helpers above, and any
        // Exception aborts the run.
        StringBuilder sb = new StringBuilder();
        List<LinkedHashMap<String, Object>> lst = null;
        LinkedHashMap<String, Object> obj = null;

        // The guide row is joined with its object to get the object's source type, which decides
        // which buttons and services are created.
        sb.append("select a.*,b.objauth,b.objtype,b.sourcetype from tb_guide_window a inner join tb_object b on a.objid=b.id where a.id=").append(guidewinid);
        lst = nativeSQLService.NativeSelect(sb.toString());
        // An unknown guide id is reported with the id in the message.
        if (lst == null || lst.size() <= 0 || lst.get(0) == null) {
            throw new Exception(new StringBuilder("向导编号：").append(guidewinid).append("不存在！").toString());
        }
        obj = lst.get(0);

        // prodid, windowname, objid, windowtitle, windowtype, the flag columns, colsonrow and
        // sourcetype are read with toString and must be non-null, or a NullPointerException is
        // thrown. The size, dsname, menu id and menu order may be null.
        Integer prodid = Integer.valueOf(obj.get("prodid").toString());
        String windowname = obj.get("windowname").toString();
        Integer objid = Integer.valueOf(obj.get("objid").toString());
        String windowtitle = obj.get("windowtitle").toString();
        Integer windowwidth = (obj.get("windowwidth") == null ? null : Integer.valueOf(obj.get("windowwidth").toString()));
        Integer windowheight = (obj.get("windowheight") == null ? null : Integer.valueOf(obj.get("windowheight").toString()));
        String windowtype = obj.get("windowtype").toString();
        String dsname = obj.get("dsname") == null ? null : obj.get("dsname").toString();
        Integer menuid = obj.get("menuid") == null ? null : Integer.valueOf(obj.get("menuid").toString());
        // A missing menu order becomes 0.
        int menuorderid = (obj.get("menuorderid") == null ? 0 : Integer.valueOf(obj.get("menuorderid").toString()).intValue());
        boolean isreadonly = Boolean.valueOf(obj.get("isreadonly").toString());
        boolean issearch = Boolean.valueOf(obj.get("issearch").toString());
        boolean isadd = Boolean.valueOf(obj.get("isadd").toString());
        boolean isdelete = Boolean.valueOf(obj.get("isdelete").toString());
        boolean autosave = Boolean.valueOf(obj.get("autosave").toString());
        // A colsonrow of 0 means "use 3" and is defaulted when the first form is laid out.
        int colsonrow = Integer.valueOf(obj.get("colsonrow").toString());
        // sourcetype must name an ObjSourceTypes constant, or valueOf throws.
        ObjSourceTypes sourcetype = ObjSourceTypes.valueOf(obj.get("sourcetype").toString());
        Integer serviceid = null;

        // 对象来自系统内对象，设置默认服务为内置原子服务
        if ((sourcetype == ObjSourceTypes.SBOBUILTIN)) {
            serviceid = 60;
        }
        // 对象来自脚本对象，设置默认服务为用户定义业务服务50
        else if ((sourcetype == ObjSourceTypes.SBOCUSTOM)) {
            serviceid = 50;
        }

        // 构建窗口
        Integer mainwindowid = null, listwindowid = null;
        String mainWindowname = null;
        String listWindowname = null;

        // S builds only the main window, L only the list window, and M both. For the name orders
        // with type M, the windows are orders and orders_list. Any other value leaves both names
        // null.
        switch (windowtype) {
            case "S":
                mainWindowname = windowname;
                break;
            case "L":
                listWindowname = new StringBuilder(windowname).append("_list").toString();
                break;
            case "M":
                mainWindowname = windowname;
                listWindowname = new StringBuilder(windowname).append("_list").toString();
        }

        // 如果程序存在，先清除
        sb.delete(0, sb.length());
        // Builds the name list from whichever names are set, with a comma only when both are. Type
        // M gives in('orders','orders_list').
        sb.append("select id from tb_window where prodid=").append(prodid).append(" and windowname in(");
        if (StringUtils.isNotBlank(mainWindowname)) {
            sb.append("'").append(mainWindowname).append("'");
        }
        if (StringUtils.isNotBlank(listWindowname)) {
            if (StringUtils.isNotBlank(mainWindowname)) {
                sb.append(",");
            }
            sb.append("'").append(listWindowname).append("'");
        }
        sb.append(")");
        lst = nativeSQLService.NativeSelect(sb.toString());
        // Each window found is passed to deleteWindow before the rebuild.
        for (LinkedHashMap<String, Object> win : lst) {
            nativeSQLService.deleteWindow(Integer.valueOf(win.get("id").toString()));
        }

        // 窗口子对象准备
        int orderid = 0;
        // Selected guide sub-objects are read in orderid order. lst keeps this list for the rest
        // of the method, and both the main and the list window loops walk it.
        sb.delete(0, sb.length());
        sb.append("select id,orderid,subobjid,subobjname,subobjdesc,ismaster,containertype,width,height,flex from tb_guide_object_sub ")
        .append("where guidewinid=").append(guidewinid).append(" and selected=1 ")
        .append("order by orderid");
        // At least one sub-object must be selected.
        lst = nativeSQLService.NativeSelect(sb.toString());
        if (lst == null || lst.size() == 0 || lst.get(0) == null) {
            throw new Exception("请选择生成窗口的子对象!");
        }

        // 判断是否至少选择了主对象
        boolean hasmaster = false;
        // At least one selected sub-object must be the master; stops at the first one found.
        for (LinkedHashMap<String, Object> subobj : lst) {
            boolean ismaster = Boolean.valueOf(subobj.get("ismaster").toString());
            if (ismaster) {
                hasmaster = true;
                break;
            }
        }
        if (!hasmaster) {
            throw new Exception("未选择主对象!");
        }

        // 构建主窗口
        int parentid;
        if (StringUtils.isNotBlank(mainWindowname)) {
            // The main window gets the guide's title, size, data source and autosave setting.
            mainwindowid = insertWindow(prodid, mainWindowname, windowtitle, objid, windowwidth, windowheight, dsname, autosave);
            // The first non-master sub-object creates a single tab panel. parentid then keeps the
            // tab panel's id for every later sub-object in this loop, so all following panels
            // become its children.
            boolean createtab = false;
            Integer tabpanelid = null;
            orderid = 0;
            parentid = -1;

            for (LinkedHashMap<String, Object> subobj : lst) {
                orderid++;
                Integer guidesubobjid = Integer.valueOf(subobj.get("id").toString());
                Integer subobjid = Integer.valueOf(subobj.get("subobjid").toString());
                String subobjname = subobj.get("subobjname").toString();
                String subobjdesc = subobj.get("subobjdesc").toString();
                boolean ismaster = Boolean.valueOf(subobj.get("ismaster").toString());
                ContainerTypes containertype = ContainerTypes.valueOf(subobj.get("containertype").toString());
                BigDecimal width = (subobj.get("width") == null ? null : new BigDecimal(subobj.get("width").toString()));
                Integer height = (subobj.get("height") == null ? null : Integer.valueOf(subobj.get("height").toString()));
                BigDecimal flex = (subobj.get("flex") == null ? null : new BigDecimal(subobj.get("flex").toString()));

                // By default a panel is a leaf with no row checkboxes.
                boolean leaf = true;
                boolean checkbox = false;
                // The data container name is the sub-object name plus the container type, so
                // order_item with grid gives order_item_grid. Actions on this panel target that
                // name.
                String datacontainer = new StringBuilder(subobjname).append("_").append(containertype.name()).toString();
                
                // 非主面板的列表或树：非叶子节点，允许多选
                if (!ismaster && (containertype == ContainerTypes.grid || containertype == ContainerTypes.tree)) {
                    // Detail grids and trees are created as non-leaf containers with multi-select
                    // checkboxes.
                    leaf = false;
                    checkbox = true;
                }

                // 非主面板放入TAB页
                if (!ismaster) {
                    if(!createtab) {
                        // The tab panel takes the current order and pushes this panel one place
                        // later. For example, with the master at order 1, the first detail
                        // increments orderid to 3, the tab panel takes 3, the detail panel takes 4
                        // and orderid ends at 5.
                        tabpanelid = insertWindowLayout(mainwindowid, "tabpanel", "TAB页", ContainerTypes.tabpanel, null, null, new BigDecimal(1), orderid, -1, false, isreadonly, null, false, null);
                        createtab = true;
                        orderid++;
                        parentid = tabpanelid;
                    }
                }

                // 构建面板
                Integer layoutid = null;
                // width, height and flex come from the guide row and may be null.
                layoutid = insertWindowLayout(mainwindowid, datacontainer, subobjdesc, containertype, width, height, flex, orderid, parentid, leaf, isreadonly, subobjid, checkbox, null);
                orderid++;

                // width is reset so that elements get a column width only in forms.
                int rowid = 0;
                int columnid = 0;
                width = null;

                // 表单
                if (containertype == ContainerTypes.form) {
                    // colsonrow is defaulted on the method's local, so the value 3 also holds for
                    // every later form in this run.
                    if (colsonrow == 0) {
                        colsonrow = 3;
                    }
                    // A form column's share is 1 divided by the columns per row, truncated to two
                    // decimals: 3 gives 0.33, 4 gives 0.25 and 7 gives 0.14.
                    width = new BigDecimal(1).divide(new BigDecimal(colsonrow), 2, BigDecimal.ROUND_DOWN);
                }

                // Unlike the popup, element types here come already stored in the guide element
                // table, and only elements marked selected are used.
                sb.delete(0, sb.length());
                sb.append("select orderid,elementname,elementdesc,type,asfilter,rtable,rtobjid,filter,writebackflds from tb_guide_object_element ")
                .append("where guidesubobjid=").append(guidesubobjid).append(" and selected=1 ")
                .append("order by orderid");
                List<LinkedHashMap<String, Object>> subelelst = nativeSQLService.NativeSelect(sb.toString());
                String elementname, elementdesc, filter, writebackflds;
                ElementTypes type;
                Integer rtobjid;
                Integer elementid;

                for (LinkedHashMap<String, Object> eleobj : subelelst) {
                    if (containertype == ContainerTypes.form) {
                        // In forms, a new row starts whenever the number of elements already
                        // placed is a multiple of colsonrow, while columnid keeps counting across
                        // rows. With 3 per row, elements 1 to 3 are in row 1 and elements 4 to 6
                        // are in row 2 with columns 4 to 6. Other containers keep every element in
                        // row 0.
                        if ((columnid % colsonrow) == 0) {
                            rowid++;
                        }
                    }
                    columnid++;
                    elementname = eleobj.get("elementname").toString();
                    elementdesc = eleobj.get("elementdesc").toString();
                    type = ElementTypes.valueOf(eleobj.get("type").toString());
                    String rtable = eleobj.get("rtable") == null ? null : eleobj.get("rtable").toString();
                    rtobjid = eleobj.get("rtobjid") == null ? null : Integer.valueOf(eleobj.get("rtobjid").toString());
                    filter = eleobj.get("filter") == null ? null : eleobj.get("filter").toString();
                    writebackflds = eleobj.get("writebackflds") == null ? null : eleobj.get("writebackflds").toString();

                    // objelement is the element name, with width from the form share or null.
                    elementid = insertWindowElement(layoutid, rowid, columnid, type, elementname, elementdesc, null, elementname, width, 0, 0, null);
                    if (StringUtils.isNotBlank(rtable)) {
                        insertElementSelect(elementid, rtable);
                    }
                    // As in the popup, a referencing text or number element gets its own popup
                    // window and link row before the next element is placed.
                    if (rtobjid != null && (type == ElementTypes.textfield || type == ElementTypes.numberfield)) {
                        insertInputFields(prodid, objid, dsname, elementid, rtobjid, filter, writebackflds);
                    }
                }

                // 构建动作列按钮，删除行
                if (!isreadonly && isdelete && ((!ismaster) || (containertype == ContainerTypes.grid || containertype == ContainerTypes.tree))) {
                    // The delete control is added for editable, deletable panels that are either
                    // detail panels or master grids or trees. A master form is excluded here and
                    // gets its delete button on the main toolbar instead.
                    columnid++;
                    boolean createthsbutton = true;     // 业务对象生成的表单面板不需要删除按钮
                    // A form of a business-object source gets no delete button here, so the column
                    // counter is stepped back. Other forms apply the same row-wrap rule as the
                    // fields, so the button may start a new row.
                    if (containertype == ContainerTypes.form) {
                        if ((sourcetype == ObjSourceTypes.SBOCUSTOM || sourcetype == ObjSourceTypes.SBOBUILTIN)) {
                            createthsbutton = false;
                            columnid--;
                        } else {
                            if ((columnid % colsonrow) == 0) {
                                rowid++;
                            }
                        }
                    }
                    if (createthsbutton) {
                        // Forms get a button with left margin 150; grids and trees get an action
                        // column with no margin.
                        elementid = insertWindowElement(layoutid, rowid, columnid, containertype == ContainerTypes.form ? ElementTypes.button : ElementTypes.actioncolumn, "delete", "删除", "x-fa fa-remove", null, null, (containertype == ContainerTypes.form ? 150 : 0), 0, null);
                        String actiontype = null;
                        // DEFAULT sources remove a whole object from a form or a line from a grid.
                        // For business-object sources, a master deletes through a registered
                        // service and a detail removes a line. At this point a business-object
                        // master can only be a grid or a tree.
                        switch (sourcetype) {
                            case DEFAULT:
                                actiontype = (containertype == ContainerTypes.form ? ActionTypes.RemoveObject.name() : ActionTypes.RemoveLine.name());
                                break;
                            case SBOCUSTOM:
                            case SBOBUILTIN:
                                if (ismaster) {
                                    actiontype = ActionTypes.RegisterService.name();
                                } else {
                                    actiontype = ActionTypes.RemoveLine.name();
                                }
                                break;
                        }
                        // The action works on this panel's data container.
                        Integer actionid = insertElementAction(elementid, EventTypes.click, datacontainer, actiontype);

                        if (ismaster
                                && (sourcetype == ObjSourceTypes.SBOCUSTOM || sourcetype == ObjSourceTypes.SBOBUILTIN)) {
                            // 注册服务，实际上就是服务和动作的关联
                            insertElementService(actionid, 3, "删除后不可恢复，确定要删除吗？", false, false, ActionTypes.RemoveObject.name(), serviceid);
                        }
                    }
                }

                // 工具栏
                Integer toolbarid = null;
                // Toolbar buttons are numbered from column 1 in row 0.
                rowid = 0;
                columnid = 0;

                // The master gets the window's main toolbar: top-level, order 0, aligned top. One
                // is created for each master sub-object that is selected.
                if (ismaster) {
                    toolbarid = insertWindowLayout(mainwindowid, "maintoolbar", "主工具栏", ContainerTypes.toolbar, null, null, null, 0, -1, true, isreadonly, subobjid, false, AlignTypes.top.name());
                    // 构建工具栏按钮，新增
                    if (!isreadonly) {
                        // 工具栏新增按钮
                        if (containertype == ContainerTypes.grid || containertype == ContainerTypes.tree) {
                            // A tree master gets two add buttons, one for a sibling node and one
                            // for a child node; a grid gets one add-line button. A form master
                            // gets no add button.
                            String addtitle = "新增";
                            if (containertype == ContainerTypes.tree) {
                                addtitle = "新增同级";
                            }
                            columnid++;
                            elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "add", addtitle, "x-fa fa-plus", null, null, 10, 0, null);
                            insertElementAction(elementid, EventTypes.click, datacontainer, (containertype == ContainerTypes.grid ? ActionTypes.AddLine.name() : ActionTypes.AddTreeNode.name()));

                            if (containertype == ContainerTypes.tree) {
                                columnid++;
                                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "addsub", "新增下级", "x-fa fa-plus", null, null, 10, 0, null);
                                insertElementAction(elementid, EventTypes.click, datacontainer, ActionTypes.AddSubTreeNode.name());
                            }
                        }
                    }

                    if (!isreadonly && isdelete) {
                        // Only a business-object master form gets a toolbar delete button. Its
                        // status expression tests the container's isnew value against false, and
                        // that same text is written as its visibility.
                        if (containertype == ContainerTypes.form) {
                            if (sourcetype == ObjSourceTypes.SBOCUSTOM || sourcetype == ObjSourceTypes.SBOBUILTIN) {
                                // status is null for every other case, so the element is written
                                // with null visibility and status.
                                String status = null;
                                sb.delete(0, sb.length());
                                sb.append("{\"type\":\"js\",\"js\":\"result=@isnew===false\",\"params\":[{\"name\":\"@isnew\",\"type\":\"container\",")
                                .append("\"subject\":\"").append(datacontainer).append("\",\"value\":\"isnew\"}]}");
                                status = sb.toString();

                                // 主工具栏删除按钮
                                columnid++;
                                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "delete", "删除", "x-fa fa-remove", null, null, 10, 0, status);
                                Integer actionid = insertElementAction(elementid, EventTypes.click, datacontainer, ActionTypes.RegisterService.name());
                                // 注册服务，实际上就是服务和动作的关联
                                insertElementService(actionid, 3, "删除后不可恢复，确定要删除吗？", false, false, ActionTypes.RemoveObject.name(), serviceid);
                            }
                        }
                    }

                    if (!isreadonly) {
                        String status = null;
                        // DEFAULT sources save through a plain Save action without a status.
                        // Business-object sources register a service instead, and the save
                        // button's status tests isnew against true.
                        String actiontype = ActionTypes.Save.name();
                        if (sourcetype == ObjSourceTypes.SBOCUSTOM || sourcetype == ObjSourceTypes.SBOBUILTIN) {
                            actiontype = ActionTypes.RegisterService.name();
                            sb.delete(0, sb.length());
                            sb.append("{\"type\":\"js\",\"js\":\"result=@isnew===true\",\"params\":[{\"name\":\"@isnew\",\"type\":\"container\",")
                            .append("\"subject\":\"").append(datacontainer).append("\",\"value\":\"isnew\"}]}");
                            status = sb.toString();
                        }

                        // 主工具栏保存按钮
                        columnid++;
                        // The save button takes the next column. The update button below reuses
                        // that same column.
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "save", "保存", "x-fa fa-save", null, null, 10, 0, status);
                        Integer actionid = insertElementAction(elementid, EventTypes.click, datacontainer, actiontype);

                        // 注册服务，实际上就是服务和动作的关联
                        switch (sourcetype) {
                            case SBOCUSTOM:
                            case SBOBUILTIN:
                                // For business-object sources, save is bound to the AddObject
                                // service. A second update button at the same position is bound to
                                // UpdateObject, and its status tests isnew against false, the
                                // opposite of the save button.
                                insertElementService(actionid, 0, null, false, false, ActionTypes.AddObject.name(), serviceid);

                                sb.delete(0, sb.length());
                                sb.append("{\"type\":\"js\",\"js\":\"result=@isnew===false\",\"params\":[{\"name\":\"@isnew\",\"type\":\"container\",")
                                .append("\"subject\":\"").append(datacontainer).append("\",\"value\":\"isnew\"}]}");
                                status = sb.toString();
                                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "update", "更新", "x-fa fa-tasks", null, null, 10, 0, status);
                                actionid = insertElementAction(elementid, EventTypes.click, datacontainer, actiontype);

                                // 注册服务，实际上就是服务和动作的关联
                                insertElementService(actionid, 0, null, false, false, ActionTypes.UpdateObject.name(), serviceid);
                                break;
                        }
                    }

                    // 如果存在列表窗口，对应添加主窗口的关闭按钮；
                    if (StringUtils.isNotBlank(listWindowname)) {
                        // When a list window is also generated, the main toolbar ends with a fill
                        // element followed by a close button with right margin 10.
                        columnid++;
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.tbfill, "tbfill", "tbfill", null, null, null, 0, 0, null);

                        columnid++;
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "close", "关闭", "x-fa fa-close", null, null, 0, 10, null);
                        insertElementAction(elementid, EventTypes.click, null, ActionTypes.CloseWin.name());
                    }

                } else {
                    // 工具栏新增按钮
                    if (!isreadonly && isadd) {
                        // A detail panel gets its own bottom toolbar only when editable, addable
                        // and a grid or tree. The toolbar is a child of the panel and holds only
                        // the add buttons.
                        if (containertype == ContainerTypes.grid || containertype == ContainerTypes.tree) {
                            toolbarid = insertWindowLayout(mainwindowid, new StringBuilder(datacontainer).append("_toolbar").toString(), "工具栏", ContainerTypes.toolbar, null, null, null, 0, layoutid, true, isreadonly, subobjid, false, AlignTypes.bottom.name());
                            String addtitle = "新增";
                            if (containertype == ContainerTypes.tree) {
                                addtitle = "新增同级";
                            }

                            columnid++;
                            elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "add", addtitle, "x-fa fa-plus", null, null, 10, 0, null);
                            insertElementAction(elementid, EventTypes.click, datacontainer, (containertype == ContainerTypes.grid ? ActionTypes.AddLine.name() : ActionTypes.AddTreeNode.name()));

                            if (containertype == ContainerTypes.tree) {
                                columnid++;
                                elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "addsub", "新增下级", "x-fa fa-plus", null, null, 10, 0, null);
                                insertElementAction(elementid, EventTypes.click, datacontainer, ActionTypes.AddSubTreeNode.name());
                            }
                        }
                    }
                }
            }
        }

        // 构建列表窗口
        if (StringUtils.isNotBlank(listWindowname)) {
            // The list window shares the title, size, data source and autosave setting with the
            // main window.
            listwindowid = insertWindow(prodid, listWindowname, windowtitle, objid, windowwidth, windowheight, dsname, autosave);
            orderid = 0;
            parentid = -1;

            // Walks the same selected sub-objects. Only the master builds anything, but orderid
            // still advances for every sub-object.
            for (LinkedHashMap<String, Object> subobj : lst) {
                orderid++;
                Integer guidesubobjid = Integer.valueOf(subobj.get("id").toString());
                Integer subobjid = Integer.valueOf(subobj.get("subobjid").toString());
                String subobjname = subobj.get("subobjname").toString();
                String subobjdesc = subobj.get("subobjdesc").toString();
                boolean ismaster = Boolean.valueOf(subobj.get("ismaster").toString());
                BigDecimal width = (subobj.get("width") == null ? null : new BigDecimal(subobj.get("width").toString()));
                Integer height = (subobj.get("height") == null ? null : Integer.valueOf(subobj.get("height").toString()));
                // The list grid always fills its space with flex 1, whatever the guide's flex is.
                BigDecimal flex = new BigDecimal(1);
                boolean checkbox = false;

                // Row checkboxes are enabled only when there is no main window, that is, for type
                // L.
                if (mainwindowid == null) {
                    checkbox = true;
                }

                // 构建面板
                String gridpanel = new StringBuilder(subobjname).append("_grid").toString();
                String searchpanel = new StringBuilder(subobjname).append("_search").toString();
                Integer layoutid = null;

                // 仅考虑主面板列表
                if (ismaster) {
                    // The grid is top-level, with parentid -1, and is not a leaf.
                    layoutid = insertWindowLayout(listwindowid, gridpanel, subobjdesc, ContainerTypes.grid, width, height, flex, orderid, parentid, false, isreadonly, subobjid, checkbox, null);
                    orderid++;

                    // hasfilter is tracked per master grid, as in the popup builder.
                    int rowid = 0;
                    int columnid = 0;
                    boolean hasfilter = false;
                    width = null;

                    sb.delete(0, sb.length());
                    sb.append("select orderid,elementname,elementdesc,type,asfilter,rtable,rtobjid,filter,writebackflds from tb_guide_object_element ")
                    .append("where guidesubobjid=").append(guidesubobjid).append(" and selected=1 ")
                    .append("order by orderid");
                    List<LinkedHashMap<String, Object>> subelelst = nativeSQLService.NativeSelect(sb.toString());
                    String elementname, elementdesc, filter, writebackflds;
                    ElementTypes type;
                    Integer rtobjid;
                    Integer elementid;
                    Map<String, Object> eleobj;
                    boolean asfilter;
                    String rtable;

                    // List columns are placed in row 0 with columnid counting from 1. Combobox
                    // sources and popups are created exactly as for the main window's panels.
                    for (Map<String, Object> eleobj1 : subelelst) {
                        eleobj = eleobj1;
                        columnid++;
                        elementname = eleobj.get("elementname").toString();
                        elementdesc = eleobj.get("elementdesc").toString();
                        type = ElementTypes.valueOf(eleobj.get("type").toString());

                        asfilter = Boolean.valueOf(eleobj.get("asfilter").toString());
                        rtable = eleobj.get("rtable") == null ? null : eleobj.get("rtable").toString();
                        rtobjid = eleobj.get("rtobjid") == null ? null : Integer.valueOf(eleobj.get("rtobjid").toString());
                        filter = eleobj.get("filter") == null ? null : eleobj.get("filter").toString();
                        writebackflds = eleobj.get("writebackflds") == null ? null : eleobj.get("writebackflds").toString();

                        if (asfilter) {
                            hasfilter = true;
                        }

                        elementid = insertWindowElement(layoutid, rowid, columnid, type, elementname, elementdesc, null, elementname, width, 0, 0, null);

                        if (StringUtils.isNotBlank(rtable)) {
                            insertElementSelect(elementid, rtable);
                        }
                        if (rtobjid != null && (type == ElementTypes.textfield || type == ElementTypes.numberfield)) {
                            insertInputFields(prodid, objid, dsname, elementid, rtobjid, filter, writebackflds);
                        }
                    }

                    // The delete column removes a line and has no data container.
                    if (!isreadonly && isdelete) {
                        // 构建动作列按钮，删除行
                        columnid++;
                        elementid = insertWindowElement(layoutid, rowid, columnid, ElementTypes.actioncolumn, "delete", "删除", "x-fa fa-remove", null, width, 0, 0, null);
                        insertElementAction(elementid, EventTypes.click, null, ActionTypes.RemoveLine.name());
                    }
                    // When a main window exists, each row gets an edit column. Its UpdateObject
                    // action is tied to the main window through the cuobj link.
                    if (!isreadonly && mainwindowid != null) {
                        columnid++;
                        elementid = insertWindowElement(layoutid, rowid, columnid, ElementTypes.actioncolumn, "edit", "修改", "x-fa fa-edit", null, width, 0, 0, null);
                        Integer actionid = insertElementAction(elementid, EventTypes.click, null, ActionTypes.UpdateObject.name());
                        insertAddUpdatePopWindow(actionid, mainwindowid);    // 关联新增/修改窗口
                    }

                    rowid = 0;
                    columnid = 0;
                    // Bottom toolbar as a child of the grid, ordered after it.
                    Integer toolbarid = insertWindowLayout(listwindowid, new StringBuilder(gridpanel).append("_toolbar").toString(), "列表工具栏", ContainerTypes.toolbar, null, null, null, orderid, layoutid, true, isreadonly, subobjid, false, AlignTypes.bottom.name());
                    orderid++;

                    // 构建列表工具按钮
                    if (!isreadonly && isadd) {
                        columnid++;
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "add", "新增", "x-fa fa-plus", null, null, 10, 0, null);
                        // With a main window, add is an AddObject action tied to that window.
                        // Without one, it is AddLine inside the grid.
                        Integer actionid = insertElementAction(elementid, EventTypes.click, gridpanel, (mainwindowid == null ? ActionTypes.AddLine.name() : ActionTypes.AddObject.name()));
                        if (mainwindowid != null) {
                            insertAddUpdatePopWindow(actionid, mainwindowid);    // 关联新增/修改窗口
                        }
                    }
                    // The toolbar delete and save buttons depend on checkbox, so they appear only
                    // when there is no main window.
                    if (!isreadonly && checkbox && isdelete) {
                        // 构建列表工具栏按钮，删除
                        columnid++;
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "delete", "删除", "x-fa fa-remove", null, null, 10, 0, null);
                        insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.RemoveLine.name());
                    }
                    if (!isreadonly && checkbox) {
                        // 构建列表工具栏按钮，保存
                        columnid++;
                        elementid = insertWindowElement(toolbarid, rowid, columnid, ElementTypes.button, "save", "保存", "x-fa fa-save", null, null, 10, 0, null);
                        insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.Save.name());
                    }

                    // The search form needs issearch from the guide and at least one filter
                    // column.
                    if (issearch && hasfilter) {
                        // 构建查询面板
                        rowid = 0;
                        columnid = 0;
                        if (colsonrow == 0) {
                            colsonrow = 3;
                        }
                        width = null;
                        // The search form is top-level with order 0, ahead of the grid, and its
                        // fields have no fixed width.
                        Integer searchlayoutid = insertWindowLayout(listwindowid, searchpanel, "查询面板", ContainerTypes.searchform, null, null, null, 0, -1, true, false, subobjid, false, null);

                        // Second pass over the element list; only filter elements are placed,
                        // numbered from 1, with search and reset buttons following them.
                        for (LinkedHashMap<String, Object> eleobj1 : subelelst) {
                            eleobj = eleobj1;

                            asfilter = Boolean.valueOf(eleobj.get("asfilter").toString());
                            if (!asfilter) {
                                continue;
                            }

                            columnid++;
                            elementname = eleobj.get("elementname").toString();
                            elementdesc = eleobj.get("elementdesc").toString();
                            type = ElementTypes.valueOf(eleobj.get("type").toString());
                            rtable = eleobj.get("rtable") == null ? null : eleobj.get("rtable").toString();
                            rtobjid = eleobj.get("rtobjid") == null ? null : Integer.valueOf(eleobj.get("rtobjid").toString());
                            filter = eleobj.get("filter") == null ? null : eleobj.get("filter").toString();
                            writebackflds = eleobj.get("writebackflds") == null ? null : eleobj.get("writebackflds").toString();

                            // Search fields that are comboboxes or references get their option
                            // source or popup link just like grid columns.
                            elementid = insertWindowElement(searchlayoutid, rowid, columnid, type, elementname, elementdesc, null, elementname, width, 0, 0, null);
                            if (StringUtils.isNotBlank(rtable)) {
                                insertElementSelect(elementid, rtable);
                            }
                            if (rtobjid != null && (type == ElementTypes.textfield || type == ElementTypes.numberfield)) {
                                insertInputFields(prodid, objid, dsname, elementid, rtobjid, filter, writebackflds);
                            }
                        }

                        // 查询
                        columnid++;
                        elementid = insertWindowElement(searchlayoutid, rowid, columnid, ElementTypes.button, "search", "查询", "x-fa fa-search", null, null, 10, 0, null);
                        insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.SearchObject.name());

                        // 重置
                        columnid++;
                        elementid = insertWindowElement(searchlayoutid, rowid, columnid, ElementTypes.button, "reset", "重置", "x-fa fa-reply", null, null, 10, 0, null);
                        insertElementAction(elementid, EventTypes.click, gridpanel, ActionTypes.Reset.name());
                    }
                }
            }
        }

        // 生成窗口前端文件
        if (StringUtils.isNotBlank(mainWindowname)) {
            // UI files are generated only after both windows' rows exist: the main window first,
            // then the list window.
            main.generateWindowUI(prodid, mainWindowname);
        }
        // 生成窗口前端文件
        if (StringUtils.isNotBlank(listWindowname)) {
            main.generateWindowUI(prodid, listWindowname);
        }

        // 增加访问菜单
        if (menuid != null) {
            // The menu opens the list window when there is one and the main window otherwise. For
            // type M with name orders, it points at orders_list with menu code mc_orders_list.
            if (listwindowid != null) {
                insertMenu(prodid, menuid, menuorderid, listwindowid, listWindowname, windowtitle);
            } else if (mainwindowid != null) {
                insertMenu(prodid, menuid, menuorderid, mainwindowid, mainWindowname, windowtitle);
            }
        }

        // Nothing is returned; the result lives only in the rows written and the UI files
        // generated.
        return;
    }
}
