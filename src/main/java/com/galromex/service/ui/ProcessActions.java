/*
 * Generates Ext JS event-handler code for a window's input elements, buttons and grid action
 * columns from action configuration rows read through NativeSQLService. Each handler is appended
 * to the caller's StringBuilder as a "name: function(...) {...}," member, and a single element may
 * add several such members. processEditorAction covers change, blur and keypress bindings on input
 * elements. It emits code only for search and SQL actions and returns a JSONObject that tells the
 * caller which action and handler name belong to each event. processClickAction covers click
 * bindings. It checks each action type against where the element sits, then either writes the code
 * inline or hands the shared builder to the matching generator bean. It returns the last handler
 * name it built.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessActions extends BaseService {

    /**
     * Line separator added after every generated JavaScript line, so the output uses the
     * platform's line ending.
     */
    private final String ls = System.lineSeparator();

    /**
     * Source of every configuration row read here: element actions, per-action option rows, window
     * sub-layouts and containers looked up by name.
     */
    @Autowired
    private NativeSQLService nativeSQLService;
    /**
     * Each bean from here on appends the code for one kind of action to the StringBuilder passed
     * to it. The methods below only choose the bean, pass it the values read from the
     * configuration row, and sometimes wrap its output in a function header and footer.
     */
    @Autowired
    private UpdateObject updateObject;
    @Autowired
    private RccObject rccObject;
    @Autowired
    private RemoveLine removeLine;
    @Autowired
    private SaveObject saveObject;
    @Autowired
    private PopWin popWin;
    @Autowired
    private UploadFile uploadFile;
    @Autowired
    private DownloadFile downloadFile;
    @Autowired
    private RegisterService registerService;
    @Autowired
    private SearchObject searchObject;
    @Autowired
    private AddLine addLine;
    @Autowired
    private AddTreeNode addTreeNode;
    @Autowired
    private SelectRecord selectRecord;
    @Autowired
    private ImportFromXlsWin importFromXlsWin;
    @Autowired
    private ExportToXls exportToXls;
    @Autowired
    private ExecuteSql executeSql;
    @Autowired
    private FormatSearch formatSearch;
    @Autowired
    private ProcessReport printReport;
    @Autowired
    private Reset reset;

    /**
     * Loops over every action row bound to elementid. Search and SQL actions write their handler
     * code into cb. Every row records, under its event type, the action type, the handler name and
     * the custom script (onchangeevent, onblurevent or onkeyevent) in the returned object. A later
     * row with the same event type overwrites the earlier row's keys. A row whose event type is
     * not change, blur or keypress ends in an exception, and that exception comes only after any
     * search or SQL code for the row has been appended.
     */
    public JSONObject processEditorAction(Integer prodid,Integer windowid,String containername,ContainerTypes ct,String conid,
                                              boolean ismaster,String subobjname,
                                              Integer elementid, String elementname,
                                              String elename, StringBuilder cb) throws Exception{
        // An element with no action rows returns this object empty.
        JSONObject result=new JSONObject();
        //change时自定义动作
        String customevent = null;
        //执行SQL
        List<LinkedHashMap<String, Object>> listeners = null;
        List<LinkedHashMap<String, Object>> sublays = null;
        //当前对象
        LinkedHashMap<String, Object> obj = null;

        // Each row supplies actionid, eventtype, bindevent and datacontainer. The enum lookups
        // below throw if eventtype or bindevent is not an exact constant name, and a null
        // bindevent makes ActionTypes.valueOf throw a NullPointerException.
        List<LinkedHashMap<String, Object>> eventlst = nativeSQLService.getElementActionsByElementid(elementid);
        for (LinkedHashMap<String, Object> mp:eventlst){
            Integer actionid = Integer.valueOf(mp.get("actionid").toString());
            EventTypes eventType = EventTypes.valueOf(mp.get("eventtype").toString());
            String bindaction =  mp.get("bindevent")==null?null:mp.get("bindevent").toString();
            ActionTypes actionType= ActionTypes.valueOf(bindaction);
            String datacontainer =  mp.get("datacontainer")==null?null:mp.get("datacontainer").toString();
            // The handler name is built from the element, its id, the event and the action. For
            // example, elename "txtCode", elementid 12, change and ExecuteSql give
            // "txtCode_12_change_ExecuteSql". The same string is the generated member name and the
            // name reported in the result.
            String eventName=elename+"_"+elementid+"_"+eventType.name()+"_"+bindaction;
            // Input events may only drive SQL execution, custom JavaScript or a search. Any other
            // action bound to change, blur or keypress is rejected before any code is written for
            // that row.
            if ((eventType==EventTypes.change || eventType==EventTypes.blur || eventType==EventTypes.keypress) &&
                    (actionType!=ActionTypes.ExecuteSql && actionType!=ActionTypes.CustomEvent && actionType!=ActionTypes.SearchObject)){
                throw new Exception("元素的change、blur、keypress事件绑定的动作只能为执行SQL、执行JS、查询！");
            }
            //查询对象
            if (actionType==ActionTypes.SearchObject){
                // A search reads its criteria from the element's own container, so only form and
                // searchform containers are accepted.
                if (ct!=ContainerTypes.form && ct!=ContainerTypes.searchform){
                    throw new Exception("执行查询动作元素必须在form容器上("+elementid+")！");
                }
                // mustsetfiltercon defaults to false when there is no search option row or the
                // column is null.
                obj = nativeSQLService.getElementActionSearch(actionid);
                boolean mustsetfiltercon =  (obj==null || obj.get("mustsetfiltercon")==null)?false:
                    Boolean.valueOf(obj.get("mustsetfiltercon").toString());
                searchObject.generateSearchObject(windowid,subobjname,conid,datacontainer,ismaster,
                    eventName,mustsetfiltercon,cb);
            }
            //执行SQL
            else if (actionType==ActionTypes.ExecuteSql){
                // The listener rows are fetched per action and passed to every SQL row's generator
                // call.
                listeners=nativeSQLService.getElementListenerByActionId(actionid);
                // Opens one handler taking "me" and declares a local btn. The code for every SQL
                // row is appended inside it, and the function is closed after the loop. This
                // open/close order keeps all rows in a single function body.
                cb.append("    ").append(eventName).append(": function(me) {").append(ls).append("    var btn;").append(ls);

                //执行SQL
                List<LinkedHashMap<String, Object>> sqlst = nativeSQLService.getElementActionExeSql(actionid);
                // A SQL action must have at least one SQL row. Without one the build stops with an
                // exception, but the handler header has already been appended to cb at that point.
                if (sqlst==null||sqlst.size()==0){
                    throw new Exception("执行SQL未设置！");
                }
                // The window's sub-layouts are read once per action and shared by every SQL row of
                // that action.
                sublays = nativeSQLService.getWindowSubLayOut(windowid);
                for (LinkedHashMap<String, Object> sql:sqlst){
                    Integer id = Integer.valueOf(sql.get("id").toString());
                    Integer itemid = Integer.valueOf(sql.get("itemid").toString());
                    String writebkflds =  sql.get("writebackflds")==null?null:sql.get("writebackflds").toString();
                    // A missing inputbox value means 0. All the boolean options below default to
                    // false when their column is null.
                    int inputbox =  sql.get("inputbox")==null?0:Integer.valueOf(sql.get("inputbox").toString());
                    String inputtipinfo =  sql.get("inputtipinfo")==null?null:sql.get("inputtipinfo").toString();
                    String inputvarname =  sql.get("inputvarname")==null?null:sql.get("inputvarname").toString();
                    String importdatacon = sql.get("importdatacon")==null?null:sql.get("importdatacon").toString();
                    String ukfields =  sql.get("ukfields")==null?null:sql.get("ukfields").toString();
                    boolean multiselect = sql.get("multiselect")==null?false:Boolean.valueOf(sql.get("multiselect").toString());
                    String refreshdatacon= sql.get("refreshdatacon")==null?null:sql.get("refreshdatacon").toString();
                    boolean opaftersave= sql.get("opaftersave")==null?false:Boolean.valueOf(sql.get("opaftersave").toString());
                    String successinfo= sql.get("successinfo")==null?null:sql.get("successinfo").toString();
                    boolean closeaftersuccess= sql.get("closeaftersuccess")==null?false:Boolean.valueOf(sql.get("closeaftersuccess").toString());


                    // The two false arguments fill the grid-column-button and is-button positions
                    // used by processClickAction's call. An input element is neither, so the
                    // generator receives it as a plain editor event.
                    executeSql.generateExecuteSql(id,itemid,prodid,actionid,elementid,elementname,false,false,windowid,containername,ct,
                            conid,datacontainer,subobjname,eventType,actionType,
                            eventName,writebkflds,inputbox,inputtipinfo,inputvarname,importdatacon,ukfields,
                            multiselect,refreshdatacon,opaftersave,successinfo,closeaftersuccess,sublays,cb,listeners);
                }
                cb.append("    },").append(ls);
            }
            else if (actionType==ActionTypes.CustomEvent){
                // The stored script is only reported in the result, not appended to cb. A null
                // customevent column becomes an empty string.
                obj = nativeSQLService.getElementActionExeJs(actionid);
                customevent =  obj.get("customevent")==null?"":obj.get("customevent").toString();
            }
            // Puts the action under the event's own keys, so an element can have a separate action
            // for each of change, blur and keypress.
            switch (eventType){
                case change:
                    result.put("changeActionType",actionType);
                    result.put("changeActionName",eventName);
                    result.put("onchangeevent",customevent);
                    break;
                case blur:
                    result.put("blurActionType",actionType);
                    result.put("blurActionName",eventName);
                    result.put("onblurevent",customevent);
                    break;
                case keypress:
                    result.put("keypressActionType",actionType);
                    result.put("keypressActionName",eventName);
                    result.put("onkeyevent",customevent);
                    break;
                default:
                    // Reached for any event type other than the three input events, for example
                    // click.
                    throw new Exception("输入类型元素不支持click事件！");
            }

        }
        return result;
    }

    /**
     * Builds click handlers for a button or grid action-column element, one or more per bound
     * action row, and appends them to cb. Export actions also add entries to
     * controllerRequireList. The returned string is the handler name computed for the last row
     * processed. It is null when the element has no action rows, and the caller can use it to wire
     * the element to its handler.
     */
    public String processClickAction(String viewPath,Integer prodid,Integer versionid,String prodcode,Integer windowid,String windowname,
                                     String containername, ContainerTypes ct, String conid, Integer objid, String objname, ObjTypes objtype,
                                     Integer subobjid, String subobjname, String datasource, String modelkey,Integer tableid,
                                     String slaveset, boolean ismaster, String storeId, String storeClassName, Integer elementid,
                                     String elementname, String elename, String objelement, ElementTypes et, boolean gridcolbtn, boolean isbutton,
                                     String title, Integer tag, List<String> controllerRequireList,StringBuilder cb) throws Exception{

        // These locals are shared by all switch cases and carry over between loop iterations. Each
        // case sets the values it needs before using them, and the defaults here apply only where
        // a case reads a value without assigning it first.
        String eventName=null;
        Integer popwindowid=null;
        String popwindowname=null;
        Integer popobjid=null;
        String script=null;
        String fillinflds=null;
        String filter=null;
        String ukfields=null;
        String writebackflds=null;
        boolean multiselect=false;
        Integer objtransid=null;
        String importdatacon=null;
        String bindkey=null;
        String filetype=null;
        Boolean singlefile=null;
        Boolean ismobile=null;
        Boolean uploadable=null;
        Boolean savebeforeup=null;
        String specobjname=null;
        String specobjid=null;
        Integer serviceid=null;
        boolean transparams=true;
        Integer messagetransid=null;
        boolean batchtrans=true;
        String actiontype=null;
        boolean checkvalue=true;
        String custvariables=null;
        String customevent=null;
        boolean mustsetfiltercon=false;
        boolean successnotify=true;
        boolean closeaftersuccess=false;
        boolean refreshmainonclose=false;
        boolean resetaftersuccess=false;

        //事件Handler函数入参
        String funparams=null;
        // Text inserted into the generated condition calls: the JavaScript literal null by
        // default, or the handler's record parameter for grid action columns.
        String record="null";

        List<LinkedHashMap<String, Object>> objs = null;
        LinkedHashMap<String, Object> obj = null;

        List<LinkedHashMap<String, Object>> sublays = null;
        List<LinkedHashMap<String, Object>> listeners = null;
        List<LinkedHashMap<String, Object>> eventlst = nativeSQLService.getElementActionsByElementid(elementid);
        for (LinkedHashMap<String, Object> mp : eventlst) {
            Integer actionid = Integer.valueOf(mp.get("actionid").toString());
            EventTypes eventType = EventTypes.valueOf(mp.get("eventtype").toString());
            String bindaction = mp.get("bindevent") == null ? null : mp.get("bindevent").toString();
            ActionTypes actionType = ActionTypes.valueOf(bindaction);

            // Buttons and action columns accept only click. Any other event type stops the whole
            // build.
            if (eventType!=EventTypes.click){
                throw new Exception("按钮及表格操作列只允许绑定click事件！("+elementid+")");
            }
            String datacontainer = mp.get("datacontainer") == null ? null : mp.get("datacontainer").toString();
            // A grid-column button always acts on its own grid, so its container name replaces
            // whatever datacontainer the row configured.
            if (gridcolbtn){
                datacontainer=containername;
            }
            // Default name, for example "btnSave_5_click_Save". An action-column icon (grid column
            // but not a button) uses the grid instead. For example, container "gridOrder", element
            // 7 and PopWin give "gridOrder_col_7_PopWin".
            eventName=elename+"_"+elementid+"_"+eventType.name()+"_"+bindaction;
            if (gridcolbtn && ! isbutton){
                eventName=containername+"_col_"+elementid+"_"+bindaction;
            }
            // Listener rows for this action are passed on to most generators below.
            listeners = nativeSQLService.getElementListenerByActionId(actionid);

            // Grid-column buttons are limited to these twelve action types. The others, such as
            // AddLine, search, export or reports, are rejected with the element id in the message.
            if (gridcolbtn && (actionType != ActionTypes.UpdateObject &&
                    actionType != ActionTypes.RemoveObject &&
                    actionType != ActionTypes.CancelObject &&
                    actionType != ActionTypes.CloseObject &&
                    actionType != ActionTypes.RemoveLine &&
                    actionType != ActionTypes.Save &&
                    actionType != ActionTypes.PopWin &&
                    actionType != ActionTypes.UploadFile &&
                    actionType != ActionTypes.DownloadFile &&
                    actionType != ActionTypes.RegisterService &&
                    actionType != ActionTypes.ExecuteSql &&
                    actionType != ActionTypes.CustomEvent)) {
                    throw new Exception("表格列按钮动作只能为UpdateObject,RemoveObject,CancelObject,CloseObject,RemoveLine,Save,PopWin,UploadFile,DownloadFile,RegisterService,ExecuteSql,CustomEvent("+elementid+")！");
            }

            switch (actionType) {
                case AddObject:
                case UpdateObject:
                    // Add and update share one generator and one option lookup. The actionType
                    // argument tells the generator which of the two it is building.
                    obj = nativeSQLService.getElementActionAddOrUpdateObj(actionid);
                    if (obj == null) {
                        throw new Exception("增加/更新对象未设置弹窗("+elementid+")！");
                    }

                    // A missing popwindowid becomes 0. refreshmainonclose defaults to true here,
                    // whereas the PopWin rows below default it to false.
                    popwindowid = (obj.get("popwindowid") == null) ? 0 : Integer.valueOf(obj.get("popwindowid").toString());
                    popwindowname =  obj.get("windowname")==null?null:obj.get("windowname").toString();
                    refreshmainonclose = obj.get("refreshmainonclose")==null?true:
                            Boolean.valueOf(obj.get("refreshmainonclose").toString());
                    updateObject.generateUpdateObject(actionid, gridcolbtn, isbutton, ismaster, prodid, versionid,
                        windowid, objid, conid, datacontainer, storeClassName, popwindowid, popwindowname,
                        objid, actionType, eventName, cb ,listeners,refreshmainonclose);

                    break;
                case RemoveObject:
                case CancelObject:
                case CloseObject:
                    // Remove, cancel and close share one generator. The raw bindaction string is
                    // passed so it can tell the three apart.
                    rccObject.generateRccObject(actionid, prodid, gridcolbtn, isbutton, ismaster,
                        windowid, conid, datacontainer, objname, subobjname, slaveset, title, eventName,
                        bindaction, cb,listeners);

                    break;
                case SearchObject:
                    // The same container rule as for editor searches applies to search buttons.
                    if (ct != ContainerTypes.form && ct != ContainerTypes.searchform) {
                        throw new Exception("查询按钮必须在form容器上(" + elementid + ")！");
                    }

                    obj = nativeSQLService.getElementActionSearch(actionid);
                    mustsetfiltercon = (obj == null || obj.get("mustsetfiltercon") == null) ? false :
                            Boolean.valueOf(obj.get("mustsetfiltercon").toString());
                    searchObject.generateSearchObject(windowid, subobjname, conid, datacontainer, ismaster,
                        eventName, mustsetfiltercon, cb);

                    break;
                case Reset:
                    reset.reSet(prodid,windowid,actionid,ct,eventName,listeners,cb);
                    break;
                case AddLine:
                    addLine.generateAddLine(windowid, datacontainer, eventName, cb);

                    break;
                case RemoveLine:
                    removeLine.generateRemoveLine(gridcolbtn, isbutton,
                            windowid, datacontainer, ct, eventName, cb);

                    break;
                case AddTreeNode:
                // The final flag is true only for AddSubTreeNode, which is the one difference from
                // AddTreeNode.
                case AddSubTreeNode:
                    addTreeNode.generateAddTreeNode(windowid, datacontainer, eventName, cb,
                            (actionType==ActionTypes.AddSubTreeNode));

                    break;
                case Save:
                case SaveAndNew:
                case SaveSub:
                    // Only SaveAndNew asks for a new record after saving. Save and SaveSub go
                    // through the same path with addNew false.
                    boolean addNew = false;
                    if (actionType==ActionTypes.SaveAndNew){
                        addNew=true;
                    }
                    //获取保存动作配置信息
                    obj = nativeSQLService.getElementActionSave(actionid);
                    // Defaults used when no save option row exists or a column is null: refresh
                    // after saving, stay open, check for changes, and show a notification.
                    boolean saverefresh =true;
                    boolean closeaftersave =false;
                    boolean checkchange =true;
                    boolean savenotify =true;

                    if (obj!=null){
                        saverefresh = obj.get("saverefresh")==null?true:
                                Boolean.valueOf(obj.get("saverefresh").toString());
                        closeaftersave =obj.get("closeaftersave")==null?false:
                                Boolean.valueOf(obj.get("closeaftersave").toString());
                        checkchange = obj.get("checkchange")==null?true:
                                Boolean.valueOf(obj.get("checkchange").toString());
                        savenotify = obj.get("savenotify")==null?true:
                                Boolean.valueOf(obj.get("savenotify").toString());
                    }
                    saveObject.generateSaveObject(actionid,prodid,elementid,isbutton,ismaster,windowid,ct,conid,
                        datacontainer, objname, subobjid, subobjname,modelkey,tableid,slaveset,
                        EventTypes.click, actionType,eventName,title, cb,tag,addNew,saverefresh,
                        closeaftersave,checkchange,savenotify,listeners);
                    break;
                case PopWin:
                    // A PopWin action may list several candidate windows. Each one is guarded by
                    // an optional condition script, and the generated code opens the first whose
                    // condition holds.
                    objs = nativeSQLService.getElementActionPopWin(actionid);
                    if (objs==null||objs.size()==0){
                        throw new Exception("弹窗动作未设置弹窗("+elementid+")！");
                    }
                    // Prefix for the generated condition functions. The dispatcher calls
                    // "decisionexp" followed by the row id, and formatSearch below defines
                    // functions under that same prefix and id.
                    String opcode="decisionexp";
                    // Matches the handler parameters to how the element is invoked. A grid widget
                    // button gets "btn". An action-column icon gets the six-argument action-column
                    // signature and passes its record to conditions. A regular button gets "btn,
                    // eventObj".
                    if (gridcolbtn){
                        if (isbutton){
                            funparams="btn";
                        }
                        else{
                            funparams="view, recIndex, cellIndex, item, e, record";
                            record="record";
                        }
                    }
                    else{
                        funparams="btn, eventObj";
                    }
                    //总函数
                    cb.append("    ").append(eventName).append(": function(")
                        .append(funparams)
                        .append(") {").append(ls);

                    // Writes the dispatcher body. For each row it evaluates the condition, or true
                    // when the script is blank, and on success calls this[eventName + popwindowid]
                    // with the same parameters and returns. For example, rows for windows 20 and
                    // 21 call "btnEdit_5_click_PopWin20" or "...PopWin21". Any rows after the
                    // first one with a blank script are never reached at runtime.
                    for (LinkedHashMap<String, Object> o : objs) {
                        Integer id = Integer.valueOf(o.get("id").toString());
                        popwindowid = (o.get("popwindowid") == null) ? 0 : Integer.valueOf(o.get("popwindowid").toString());
                        script = o.get("script") == null ? null : o.get("script").toString();
                        //执行控制条件
                        cb.append("      var result=false;").append(ls);
                        if(StringUtils.isBlank(script)){
                            cb.append("      result=true;").append(ls);
                        }
                        else{
                            cb.append("      result=").append("this." ).append(opcode).append(id).append("(").append(record).append(");").append(ls);
                        }
                        cb.append("      if (result){").append(ls)
                            .append("         this." ).append(eventName).append(popwindowid).append("(").append(funparams).append(");").append(ls)
                            .append("         return;").append(ls)
                            .append("      }").append(ls);
                    }
                    // Runs only when no condition matched. It shows an info box naming the
                    // element's title.
                    cb.append("      Ext.MessageBox.show({title: '提示',msg: '没有符合条件的[").append(title).append("]',icon: Ext.MessageBox.INFO,buttons: Ext.Msg.OK});").append(ls);

                    cb.append("    },").append(ls);

                    //执行控制条件函数
                    for (LinkedHashMap<String, Object> o : objs) {
                        Integer id = Integer.valueOf(o.get("id").toString());
                        script = o.get("script")==null?null:o.get("script").toString();
                        if (StringUtils.isNotBlank(script)){
                            formatSearch.generateFormatSearch(opcode,prodid,windowid,ct,conid,
                                containername,objid,subobjname,
                                id,elementname,script,"A",cb);
                        }
                    }

                    // Third pass: emits one opener function per row, named eventName +
                    // popwindowid, with the same parameters as the dispatcher. Its body comes from
                    // popWin using that row's window, object, filter and field mappings.
                    for (LinkedHashMap<String, Object> o : objs) {
                        popwindowid = (o.get("popwindowid") == null) ? 0 : Integer.valueOf(o.get("popwindowid").toString());
                        popobjid = (o.get("objid") == null) ? 0 : Integer.valueOf(o.get("objid").toString());
                        popwindowname = o.get("windowname") == null ? null : o.get("windowname").toString();
                        filter =  o.get("filter")==null?null:o.get("filter").toString();
                        fillinflds = o.get("fillinflds") == null ? null : o.get("fillinflds").toString();
                        ukfields =  o.get("ukfields")==null?null:o.get("ukfields").toString();
                        writebackflds =  o.get("writebackflds")==null?null:o.get("writebackflds").toString();
                        multiselect =  o.get("multiselect")==null?false:Boolean.valueOf(o.get("multiselect").toString());
                        objtransid =  o.get("objtransid")==null?null:Integer.valueOf(o.get("objtransid").toString());
                        importdatacon =  o.get("importdatacon")==null?null:o.get("importdatacon").toString();
                        // For popup windows, refreshing the main view on close is off unless the
                        // row sets it.
                        refreshmainonclose=  o.get("refreshmainonclose")==null?false:Boolean.valueOf(o.get("refreshmainonclose").toString());

                        cb.append("    ").append(eventName).append(popwindowid).append(": function(")
                                .append(funparams)
                                .append(") {").append(ls);
                        popWin.generatePopWin(actionid, gridcolbtn, isbutton, prodid,versionid,windowid, conid,
                            objid, datacontainer, storeClassName, popwindowid,popobjid, popwindowname, filter, ukfields,
                            writebackflds, multiselect,eventName,storeId,objtransid, cb,subobjid,importdatacon,
                                refreshmainonclose,fillinflds,elementid,listeners);
                        cb.append("    },").append(ls);
                    }
                    break;
                case CloseWin:
                    // The close handler finds the nearest enclosing window of the button and
                    // closes it. It does nothing when the button is not inside a window.
                    cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
                        .append("     var win=btn.up('window');").append(ls)
                        .append("\t\tif (win){win.close();}").append(ls)
                        .append("\t   },").append(ls);
                    break;
                case SelectRecord:
                    selectRecord.generateSelectRecord(windowid, datacontainer, eventName, cb);

                    break;
                case ImportFromXls:
                    // The import window's xtype and class name are derived from the product,
                    // version and window. For example, elename "btnImp", element 9, product 3,
                    // version 1 and window "order" give "btnImpImportFromExcel9" and
                    // "Admin.view.p3.v1.order.btnImpImportFromExcel9".
                    String importxtype = elename + "ImportFromExcel" + elementid;
                    String importWinClassName = "Admin.view.p" + prodid + ".v" + versionid + "." + windowname
                        + "." + importxtype;

                    // An import must name the container that receives the imported rows. A missing
                    // option row is reported as a configuration error.
                    obj=nativeSQLService.getElementActionImport(actionid);
                    if (obj==null){
                        throw new Exception("配置错误：EXCEL导入未指定接收导入数据容器("+elementid+")！");
                    }
                    importdatacon=obj.get("importdatacon")==null?null:obj.get("importdatacon").toString();
                    importFromXlsWin.generateImportFromExcel(viewPath,windowid,objid,subobjid,tableid,importWinClassName,
                        importxtype,eventName,datacontainer,importdatacon,cb);

                    break;
                case ExportToXls:
                    exportToXls.exportToXls(windowid,conid,datacontainer,objname,subobjname,title,eventName,cb);
                    // The generated export code needs these Ext exporter classes in the
                    // controller's requires. Each export action adds them again, so the list can
                    // hold duplicates.
                    controllerRequireList.add("Ext.exporter.excel.Xlsx");
                    controllerRequireList.add("Ext.exporter.text.CSV");
                    break;
                case UploadFile:
                    // Upload and download read the same option lookup, but upload also uses the
                    // file-count, mobile, uploadable and save-first flags.
                    obj = nativeSQLService.getElementActionUpDownLoad(actionid);
                    if (obj == null) {
                        throw new Exception("上传文件选项未设置！");
                    }
                    bindkey=obj.get("bindkey")==null?null:obj.get("bindkey").toString();
                    filetype=obj.get("filetype")==null?null:obj.get("filetype").toString();
                    // Unlike bindkey, filetype, objname and objid, these four flag columns are
                    // read without a null check, so the option row must provide them.
                    singlefile=Boolean.valueOf(obj.get("singlefile").toString());
                    ismobile=Boolean.valueOf(obj.get("ismobile").toString());
                    uploadable=Boolean.valueOf(obj.get("uploadable").toString());
                    savebeforeup=Boolean.valueOf(obj.get("savebeforeup").toString());
                    specobjname=obj.get("objname")==null?null:obj.get("objname").toString();
                    specobjid=obj.get("objid")==null?null:obj.get("objid").toString();

                    uploadFile.generateUpload(actionid, prodid,elementid,elementname,objelement,gridcolbtn, isbutton, ismaster, prodcode, windowid, conid,
                        datacontainer, objname, subobjid, subobjname,title,eventName,filetype,singlefile,ismobile,uploadable,
                        savebeforeup,cb,bindkey,specobjname,specobjid,listeners);
                    break;
                case DownloadFile:
                    obj = nativeSQLService.getElementActionUpDownLoad(actionid);
                    if (obj == null) {
                        throw new Exception("下载文件选项未设置("+elementid+")！");
                    }
                    bindkey=obj.get("bindkey")==null?null:obj.get("bindkey").toString();
                    filetype=obj.get("filetype")==null?null:obj.get("filetype").toString();
                    specobjname=obj.get("objname")==null?null:obj.get("objname").toString();
                    specobjid=obj.get("objid")==null?null:obj.get("objid").toString();

                    downloadFile.generateDownload(actionid, prodid, gridcolbtn, isbutton,ismaster, prodcode,
                        windowid, conid, datacontainer, objname, subobjid, subobjname,title,eventName,filetype,bindkey,
                        specobjname,specobjid,cb,listeners);
                    break;
                case RegisterService:
                    // A RegisterService action may call several services in sequence, one option
                    // row each.
                    objs = nativeSQLService.getElementActionService(actionid);
                    if (objs==null||objs.size()==0){
                        throw new Exception("调用注册服务未设置("+elementid+")！");
                    }
                    if (gridcolbtn){
                        if (isbutton){
                            funparams="btn";
                        }
                        else{
                            funparams="view, recIndex, cellIndex, item, e, record";
                            record="record";
                        }
                    }
                    else{
                        funparams="btn, eventObj";
                    }
                    //总函数
                    cb.append("    ").append(eventName).append(": function(")
                        .append(funparams)
                        .append(") {").append(ls)
                        .append("    var result=false;").append(ls);

                    // For action-column icons the generated code aliases view as btn, so service
                    // code written against btn also works there.
                    if (gridcolbtn && ! isbutton){
                        cb.append("    var btn=view;").append(ls);
                    }

                    // The dispatcher calls each row's function, named eventName + row id, in row
                    // order and returns at the first falsy result. Each service function must
                    // therefore return a truthy value for the next one to run.
                    for (LinkedHashMap<String, Object> o : objs) {
                        Integer id = Integer.valueOf(o.get("id").toString());
                        cb.append("      result = this.").append(eventName).append(id)
                            .append("(").append(funparams).append(");").append(ls)
                            .append("      if (!result){").append(ls)
                            .append("         return;").append(ls)
                            .append("      }").append(ls);
                    }
                    cb.append("    },").append(ls);

                    // The window sub-layouts are read once and given to every service row.
                    sublays=nativeSQLService.getWindowSubLayOut(windowid);
                    for (LinkedHashMap<String, Object> o : objs) {
                        Integer id = Integer.valueOf(o.get("id").toString());
                        Integer itemid = Integer.valueOf(o.get("itemid").toString());
                        serviceid = o.get("serviceid")==null?null:Integer.valueOf(o.get("serviceid").toString());
                        transparams = o.get("transparams")==null?true:Boolean.valueOf(o.get("transparams").toString());
                        messagetransid = o.get("messagetransid")==null?null:Integer.valueOf(o.get("messagetransid").toString());
                        batchtrans = o.get("batchtrans")==null?true:Boolean.valueOf(o.get("batchtrans").toString());
                        actiontype = o.get("actiontype")==null?null:o.get("actiontype").toString();

                        // A service row whose own action type is ExecuteSql must carry a non-blank
                        // script. A non-blank actiontype that is not an ActionTypes name makes
                        // valueOf throw.
                        if (StringUtils.isNotBlank(actiontype) && ActionTypes.valueOf(actiontype)==ActionTypes.ExecuteSql){
                            if (o.get("script")==null ||StringUtils.isBlank(o.get("script").toString())){
                                throw new Exception("配置错误：执行SQL动作须配置SQL脚本("+elementid+")！");
                            }
                        }

                        ukfields =  o.get("ukfields")==null?null:o.get("ukfields").toString();
                        writebackflds = o.get("writebackflds")==null?null:o.get("writebackflds").toString();
                        importdatacon = o.get("importdatacon")==null?null:o.get("importdatacon").toString();
                        // checkvalue and successnotify default to true, and closeaftersuccess and
                        // resetaftersuccess default to false, whenever the column is null.
                        checkvalue = o.get("checkvalue")==null?true:Boolean.valueOf(o.get("checkvalue").toString());
                        custvariables = o.get("custvariables")==null?null:o.get("custvariables").toString();

                        //服务调用结果需要输入数据
                        int inputbox = (o.get("inputbox") == null) ? 0 : Integer.valueOf(o.get("inputbox").toString());
                        String inputtipinfo = o.get("inputtipinfo") == null ? null : o.get("inputtipinfo").toString();
                        String inputvarname = o.get("inputvarname") == null ? null : o.get("inputvarname").toString();

                        successnotify = o.get("successnotify")==null?true:Boolean.valueOf(o.get("successnotify").toString());

                        closeaftersuccess = o.get("closeaftersuccess")==null?false:Boolean.valueOf(o.get("closeaftersuccess").toString());
                        resetaftersuccess = o.get("resetaftersuccess")==null?false:Boolean.valueOf(o.get("resetaftersuccess").toString());



                        // Wraps each service row's generated body in the function the dispatcher
                        // calls, using the same parameters.
                        cb.append("    ").append(eventName).append(id).append(": function(")
                            .append(funparams)
                            .append(") {").append(ls);
                        registerService.generateRegisterService(id, itemid, prodid,objname,subobjname,objtype, elementid, actionid, gridcolbtn, isbutton, windowid,
                            conid, serviceid, transparams, messagetransid, batchtrans, actiontype,title,
                            EventTypes.click,eventName, bindaction,checkvalue,custvariables,importdatacon,ukfields,
                            writebackflds, sublays, cb, inputbox, inputtipinfo, inputvarname,successnotify,
                            closeaftersuccess,resetaftersuccess,listeners);
                        cb.append("    },").append(ls);
                    }
                    break;
                case ExecuteSql:
                    // Chooses the handler signature from where the element sits. For action-column
                    // icons, view is aliased as btn. A click binding on an element that is neither
                    // a button nor in a grid column is a configuration error.
                    if (gridcolbtn ){
                        if (isbutton){
                            cb.append("    ").append(eventName).append(": function(btn) {").append(ls);
                        }
                        else{
                            cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                                .append("    var btn=view;").append(ls);
                        }
                    }
                    else{
                        if (isbutton){
                            cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls);
                        }
                        else{
                            throw new Exception("配置错误：非按钮及表格操作列元素不得绑定click事件("+elementid+")！");
                        }
                    }
                    // As in editor SQL actions, at least one SQL row is required. The function
                    // header has already been appended when this check fails.
                    objs = nativeSQLService.getElementActionExeSql(actionid);
                    if (objs==null||objs.size()==0){
                        throw new Exception("执行SQL未设置("+elementid+")！");
                    }
                    sublays = nativeSQLService.getWindowSubLayOut(windowid);
                    // Every SQL row's code goes into the single handler opened above. The function
                    // is closed once after the loop.
                    for(LinkedHashMap<String, Object> o:objs){
                        Integer id = Integer.valueOf(o.get("id").toString());
                        Integer itemid = Integer.valueOf(o.get("itemid").toString());
                        writebackflds =  o.get("writebackflds")==null?null:o.get("writebackflds").toString();
                        int inputbox =  o.get("inputbox")==null?0:Integer.valueOf(o.get("inputbox").toString());
                        String inputtipinfo =  o.get("inputtipinfo")==null?null:o.get("inputtipinfo").toString();
                        String inputvarname =  o.get("inputvarname")==null?null:o.get("inputvarname").toString();
                        importdatacon = o.get("importdatacon")==null?null:o.get("importdatacon").toString();
                        ukfields =  o.get("ukfields")==null?null:o.get("ukfields").toString();
                        multiselect = o.get("multiselect")==null?false:Boolean.valueOf(o.get("multiselect").toString());
                        String refreshdatacon= o.get("refreshdatacon")==null?null:o.get("refreshdatacon").toString();
                        boolean opaftersave= o.get("opaftersave")==null?false:Boolean.valueOf(o.get("opaftersave").toString());
                        String successinfo= o.get("successinfo")==null?null:o.get("successinfo").toString();
                        closeaftersuccess= o.get("closeaftersuccess")==null?false:Boolean.valueOf(o.get("closeaftersuccess").toString());

                        executeSql.generateExecuteSql(id,itemid,prodid,actionid,elementid,elementname,gridcolbtn,
                            isbutton,windowid,containername,ct, conid,datacontainer,subobjname,
                            EventTypes.click,actionType, eventName,writebackflds,inputbox,
                                inputtipinfo,inputvarname,importdatacon,ukfields,multiselect,
                                refreshdatacon,opaftersave,successinfo,closeaftersuccess,sublays,cb,listeners);
                    }
                    cb.append("    },").append(ls);
                    break;
                case CustomEvent:
                    // The configured script is inserted verbatim as the handler body after some
                    // setup lines. Those lines give the script the variables mastercon and, where
                    // available, record.
                    obj = nativeSQLService.getElementActionExeJs(actionid);
                    if (obj == null) {
                        throw new Exception("配置错误：未指定执行JS脚本！("+elementid+")");
                    }
                    customevent =  obj.get("customevent")==null?"":obj.get("customevent").toString();

                    // An action-column icon receives its record as a parameter, and mastercon is
                    // the component with the element's conid.
                    if (gridcolbtn && ! isbutton){
                        cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                            .append("    var mastercon = Ext.getCmp('").append(conid).append("');").append(ls);
                    }
                    else{
                        cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
                            .append("    var record,mastercon;").append(ls);
                        // A grid widget button takes its row from getWidgetRecord. On a regular
                        // button, record and mastercon stay undefined unless a datacontainer is
                        // configured.
                        if (gridcolbtn){
                            cb.append("    record = btn.getWidgetRecord();").append(ls)
                                .append("    mastercon = Ext.getCmp('").append(conid).append("');").append(ls);
                        }
                        else{
                            if (StringUtils.isNotBlank(datacontainer)){
                                // The data container is looked up by name within the window, and
                                // its id, type and sub-object name then drive the setup code.
                                LinkedHashMap<String, Object> datacon= nativeSQLService
                                    .getWindowLayOutByName(windowid,datacontainer);
                                String dataconid=datacon.get("conid").toString();
                                ContainerTypes subct = ContainerTypes.valueOf(datacon.get("containertype").toString());
                                String cosubobjname=datacon.get("subobjname")==null?null:datacon.get("subobjname").toString();
                                // Only forms, grids and trees can supply a record to the script.
                                if (subct !=ContainerTypes.form&&
                                        subct!=ContainerTypes.grid &&
                                        subct!=ContainerTypes.tree ){
                                    throw new Exception("执行JS脚本指定数据容器必须为form或grid或tree("+elementid+")！");
                                }
                                cb.append("        mastercon = Ext.getCmp('").append(dataconid).append("');").append(ls);

                                // For a form, record is the view model's sub-object when one is
                                // named, and otherwise an object wrapping the form values in
                                // "data". For a grid or tree, record is the first selected record
                                // and stays undefined when nothing is selected.
                                switch(subct){
                                    case form:
                                        cb.append("       var  masterrec = mastercon.getValues();").append(ls);
                                        if (StringUtils.isNotBlank(cosubobjname)){
                                            cb.append("        record = mastercon.getViewModel().data.").append(cosubobjname).append(";").append(ls);
                                        }
                                        else {
                                            cb.append("        record = {data:masterrec};").append(ls);
                                        }
                                        break;
                                    case grid:
                                    case tree:
                                        cb.append("        var selection=mastercon.getSelectionModel().getSelection();").append(ls)
                                            .append("        if (selection && selection.length>0){").append(ls)
                                            .append("            record = selection[0];").append(ls)
                                            .append("        }").append(ls);
                                        break;
                                }
                            }
                        }
                    }
                    // Appends the script and closes the handler. A null customevent column yields
                    // an empty body.
                    cb.append(customevent).append(ls)
                        .append("\t   },").append(ls);
                    break;
                case PreviewReport:
                case DesignReport:
                    // Chooses the report generator from the container's datasource JSON. A blank
                    // datasource or {"type":"db"} uses the dataset report, and any other
                    // DataSourceTypes value such as a JSON source uses the JSON report. A type
                    // that is not a DataSourceTypes name makes valueOf throw.
                    boolean isds = true;
                    if (StringUtils.isNotBlank(datasource)){
                        JSONObject dsjson=JSON.parseObject(datasource);
                        DataSourceTypes dstype = DataSourceTypes.valueOf(dsjson.get("type").toString());
                        if (dstype!=DataSourceTypes.db){
                            isds=false;
                        }
                    }
                    if (isds){
                        printReport.generalDsReport(prodid,elementid,isbutton, ismaster, windowid, ct, conid,datacontainer,objname,
                            subobjid, subobjname, tableid,EventTypes.click,actionType,
                            eventName,false,modelkey,cb);
                    }
                    else {
                        printReport.generalJsonReport(prodid,elementid,isbutton, ismaster, windowid, ct, conid,datacontainer,objname,
                            subobjid, subobjname, tableid,EventTypes.click,actionType,
                            eventName,false,cb);
                    }
                    break;
            }
        }
        // Holds the name set for the last action row. Row types without a switch case still update
        // it.
        return eventName;
    }
}
