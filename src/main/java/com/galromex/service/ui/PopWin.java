/*
 * Builds the client-side script that opens another window as a modal pop-up and appends it to the
 * caller's StringBuilder. generatePopWin first checks the target window and reads it from
 * NativeSQLService. It then picks a reference container from the current window and emits script
 * that builds the Ext window, finds the source record and data source, and wires each container of
 * the pop-up with filters, fill-in values and local variables. Listener scripts from
 * ParseElementListener are placed before the wiring and inside the close handler. When an object
 * transform id is given, ObjectTransTemplateService writes the wiring instead.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.galromex.common.service.BaseService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 弹窗
 */
@Service
public class PopWin extends BaseService {

    /**
     * Line separator added after every emitted script line, so the generated script keeps the
     * platform's line endings.
     */
    private final String ls = System.lineSeparator();

    /**
     * Reads window rows, layout rows and sub-layouts as ordered maps keyed by column names such as
     * conid and containertype.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Writes the container wiring instead of this class when an object transform id is given.
     */
    @Autowired
    private ObjectTransTemplateService objectTransTemplateService;

    /**
     * Supplies the user-written before and after script text that is spliced verbatim into the
     * generated script.
     */
    @Autowired
    private ParseElementListener parseElementListener;

    /**
     * @param btnwritebackflds 弹窗对象回写主对象的字段
     * @throws Exception
     * @Description: 生成弹窗
     */
    public void generatePopWin(Integer actionid, boolean gridcolbtn, boolean isbutton, Integer prodid, Integer versionid,
                               Integer windowid, String conid, Integer objid, String datacontainer, String storeClassName,
                               Integer btnwindowid, Integer btnobjid, String btnwindowname, String btnfilter, String ukfields,
                               String btnwritebackflds, boolean multiselect, String eventName, String refstoreid,
                               Integer objtransid, StringBuilder cb, Integer subobjid, String importdatacon,
                               boolean refreshmainonclose, String fillinflds, Integer elementid,
                               List<LinkedHashMap<String, Object>> listeners) throws Exception {

        // A pop-up needs a target window; all later queries and the emitted popwindowid depend on
        // it.
        if (btnwindowid == null) {
            throw new Exception("弹窗事件必须指定弹出窗口(" + elementid + ")！");
        }
        // Opening the current window as its own pop-up is rejected; the element id in each message
        // points to the element being built.
        if (btnwindowid.equals(windowid)) {
            throw new Exception("弹出窗口不能为当前窗口(" + elementid + ")！");
        }
        // The returned row supplies windowwidth, windowheight and windowtitle for the emitted
        // Ext.window.Window config.
        LinkedHashMap<String, Object> btnwin = nativeSQLService.getWindowById(btnwindowid);
        if (btnwin == null) {
            throw new Exception("指定的弹出窗口不存在(" + elementid + ")！");
        }
        // refcontype and refconid describe the container on the current window that the pop-up
        // reports back to; they stay null when no source applies, and string concatenation then
        // emits the text null in setConfig.
        String refcontype = null, refconid = null;
        // Kept so the later datacontainer branch can reuse the same layout row without querying
        // again.
        LinkedHashMap<String, Object> datacon = null;
        // Runs after the source record and data source are known and before the pop-up containers
        // are wired.
        String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript", prodid, windowid, actionid); //弹窗弹出前事件
        // Placed inside the window's close listener, after the silent save and optional refresh.
        String after = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript", prodid, windowid, actionid); //弹窗关闭后事件
        // Only the first non-blank source counts: importdatacon, then datacontainer, then
        // subobjid.
        if (StringUtils.isNotBlank(importdatacon)) {
            LinkedHashMap<String, Object> imdatacon = nativeSQLService.getWindowLayOutByName(windowid, importdatacon);
            // Enum valueOf throws IllegalArgumentException when the stored type text matches no
            // ContainerTypes constant.
            ContainerTypes ct = ContainerTypes.valueOf(imdatacon.get("containertype").toString());
            refcontype = ct.name();
            refconid = imdatacon.get("conid").toString();
            // The form, searchform, grid and tree cases only accept the type; any other container
            // type stops generation.
            switch (ct) {
                case form:
                case searchform:
                    break;
                case grid:
                case tree:
                    break;
                default:
                    throw new Exception("弹窗事件指定导入数据容器必须为form或grid或tree(" + elementid + ")！");
            }
        } else if (StringUtils.isNotBlank(datacontainer)) {
            // Loaded here and kept in datacon so the filter-source code further down does not
            // fetch it again.
            datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
            ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            refcontype = ct.name();
            refconid = datacon.get("conid").toString();
            switch (ct) {
                case form:
                case searchform:
                    break;
                case grid:
                case tree:
                    break;
                default:
                    throw new Exception("弹窗事件指定数据容器必须为form或grid或tree(" + elementid + ")！");
            }
        } else if (subobjid != null) {
            // Finds the container bound to the sub-object; if none is found, refcontype and
            // refconid stay null and no error is raised.
            LinkedHashMap<String, Object> refcon = nativeSQLService.getWindowLayOutBySubobjid(windowid, subobjid);
            if (refcon != null) {
                refcontype = refcon.get("containertype").toString();
                refconid = refcon.get("conid").toString();
            }
        }

        // Emitted script clamps the window to the browser body, for example windowwidth 1200 with
        // bodyWidth 1000 gives a 1000-wide window; rec starts as an empty object and
        // masterautoload as false, so later emitted checks always have values to read.
        cb.append("    var slavename = null,tbname = null,mastercon,rec={},masterautoload=false,popwindowid=" + btnwindowid + "," + ls)
                .append("        popview = Ext.create('Admin.view.p" + prodid + ".v" + versionid + "." + btnwindowname + "." + btnwindowname + "', {})," + ls)
                .append("        popmastercon,hasbtnfilter=false," + ls)
                .append("        windowwidth=" + btnwin.get("windowwidth").toString() + "," + ls)
                .append("        windowheight=" + btnwin.get("windowheight").toString() + "," + ls)
                .append("        bodyWidth = document.body.clientWidth," + ls)
                .append("        bodyHeight = document.body.clientHeight;" + ls)
                .append("    if (windowwidth>bodyWidth){" + ls)
                .append("        windowwidth=bodyWidth;" + ls)
                .append("    }" + ls)
                .append("    if (windowheight>bodyHeight){" + ls)
                .append("        windowheight=bodyHeight;" + ls)
                .append("    }" + ls)
                .append("    var win = Ext.create('Ext.window.Window', {" + ls)
                .append("                          title: '" + btnwin.get("windowtitle").toString() + "'," + ls)
                .append("                          width: windowwidth," + ls)
                .append("                          height: windowheight," + ls)
                .append("                          layout:'fit'," + ls)
                .append("                          modal : true," + ls)
                .append("                          bodyPadding : '10 5'," + ls)
                .append("                          hidden : true," + ls)
                .append("                          items:{" + ls)
                .append("                             xtype: popview" + ls)
                .append("                          }," + ls)
                .append("                          listeners : {" + ls)
                .append("                              close: function(panel, eOpts){" + ls)
                .append("                                   if (popmastercon){popmastercon.controller.silentsave(true);}" + ls);
        // Makes the reference container reload its data after the pop-up closes by calling
        // initParams on it.
        if (refreshmainonclose) {
            cb.append("                                 var refcon = Ext.getCmp('" + refconid + "');" + ls)
                    .append("                                 refcon.initParams();" + ls);
        }
        // The close handler ends with the after-listener script. The setConfig calls then store
        // keys, write-back fields and the reference container on the window, and null ukfields or
        // write-back fields become empty strings.
        cb.append(after + ls)
                .append("                              }" + ls)
                .append("                          }" + ls)
                .append("              });" + ls)
                .append("        win.setConfig('flag',1);" + ls)
                .append("        win.setConfig('windowid'," + windowid + ");" + ls)
                .append("        win.setConfig('ukfields','" + (ukfields == null ? "" : ukfields) + "');" + ls)
                .append("        win.setConfig('writebackflds','" + (btnwritebackflds == null ? "" : btnwritebackflds) + "');" + ls)
                .append("        win.setConfig('multiselect'," + multiselect + ");" + ls)
                .append("        win.setConfig('refcontype','" + refcontype + "');" + ls)
                .append("        win.setConfig('refconid','" + refconid + "');" + ls)
                .append("        win.setConfig('refstoreid','" + refstoreid + "');" + ls);
        // hasbtnfilter lets the emitted grid and tree code demand a selection before the pop-up
        // opens.
        if (StringUtils.isNotBlank(btnfilter)) {
            cb.append("        hasbtnfilter=true;" + ls);
        }
        // Grid-column buttons take the row as the source record and the column's own container as
        // mastercon; the datacontainer branch is skipped even when it is set.
        if (gridcolbtn) {
            // For a widget button the row comes from btn.getWidgetRecord(); otherwise the emitted
            // code reads an existing record variable.
            if (isbutton) {
                cb.append("    var record = btn.getWidgetRecord();" + ls)
                        .append("    rec = record.data;" + ls)
                        .append("    if (rec.isnew===true){" + ls)
                        .append("    }" + ls);
            } else {
                cb.append("    rec = record.data;" + ls)
                        .append("    if (rec.isnew===true){" + ls)
                        .append("    }" + ls);
            }
            cb.append("        mastercon = Ext.getCmp('" + conid + "');" + ls);
        } else if (StringUtils.isNotBlank(datacontainer)) {
            // datacon is still null here when importdatacon chose the reference container earlier,
            // so the layout is fetched now.
            if (datacon == null) {
                datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
            }
            String dataconid = datacon.get("conid").toString();
            ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            // subobjname, when present, names the form view-model entry that holds the full
            // record.
            String subobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
            // Same type check as above, repeated here because this branch can run after the
            // importdatacon branch, which never checked datacontainer.
            switch (ct) {
                case form:
                    break;
                case searchform:
                    break;
                case grid:
                    break;
                case tree:
                    break;
                default:
                    throw new Exception("弹窗事件指定过滤条件来源数据容器必须为form或grid或tree(" + elementid + ")！");
            }
            cb.append("        var record;" + ls)
                    .append("        mastercon = Ext.getCmp('" + dataconid + "');" + ls);
            switch (ct) {
                case form:
                case searchform:
                    // A form's getValues gives only field values; the record from the view model,
                    // or a wrapper around rec, supplies the rest. Keys that are falsy in rec are
                    // filled from vmdata, and an isnew flag is always copied.
                    cb.append("        rec = mastercon.getValues();" + ls);
                    if (StringUtils.isNotBlank(subobjname)) {
                        cb.append("        record = mastercon.getViewModel().data." + subobjname + ";" + ls);
                    } else {
                        cb.append("        record = {data:rec};" + ls);
                    }
                    cb.append("        var vmdata = record.data;" + ls)
                            .append("        if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}" + ls)
                            .append("        for (var key in vmdata){" + ls)
                            .append("           if (!rec[key]){" + ls)
                            .append("              rec[key] = vmdata[key];" + ls)
                            .append("           }" + ls)
                            .append("        }" + ls);
                    break;
                case grid:
                case tree:
                    // For grids and trees the first selected row becomes the record. With a filter
                    // and no selection, the emitted code warns, closes the still-hidden window and
                    // returns before it is shown.
                    cb.append("        var selection=mastercon.getSelectionModel().getSelection();" + ls)
                            .append("        if (hasbtnfilter===true && (!selection || selection.length==0)){" + ls)
                            .append("            Ext.MessageBox.show({title: '系统信息',msg: '请选择记录再进行操作!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});" + ls)
                            .append("            win.close();" + ls)
                            .append("            return;" + ls)
                            .append("        }" + ls)
                            .append("        if (selection && selection.length>0){" + ls)
                            .append("            record = selection[0];" + ls)
                            .append("            rec = record.data;" + ls)
                            .append("        }" + ls);
                    break;
            }
        }
        // Resolves the pop-up's data source and table. A field named by the container's
        // dataSourceFieldName in the record wins over the container's own datasource. For example,
        // dataSourceFieldName 'ds' with record.data.ds 'crm' gives slavename 'crm'. tbname is
        // found the same way.
        cb.append("        if (mastercon){" + ls)
                .append("           var customdsfield=mastercon.")
                .append("dataSourceFieldName").append(";").append(ls)
                .append("           var customtbfield=mastercon.").append("tableNameFieldName").append(";").append(ls)
                .append("           if (customdsfield && record && record.data[customdsfield]){" + ls)
                .append("               slavename=record.data[customdsfield];" + ls)
                .append("           }" + ls)
                .append("           if (!slavename && mastercon.datasource){" + ls)
                .append("               slavename=mastercon.datasource;" + ls)
                .append("           }" + ls)
                .append("           if (customtbfield && record && record.data[customtbfield]){" + ls)
                .append("               tbname=record.data[customtbfield];" + ls)
                .append("           }" + ls)
                .append("           if (!tbname && mastercon.tablename){" + ls)
                .append("               tbname=mastercon.tablename;" + ls)
                .append("           }" + ls)
                .append("        }" + ls)
                .append(before + ls);
        // Without an object transform, every form, searchform, grid and tree of the pop-up is
        // wired in sub-layout order.
        if (objtransid == null) {
            ContainerTypes subct = null;
            String coname = null, popwinconid = null;
            Boolean coismaster = null, loaddata = null;
            List<LinkedHashMap<String, Object>> sublays = nativeSQLService.getWindowSubLayOut(btnwindowid);
            // Parsed once and used only when btnfilter is not blank, to emit the master
            // container's filter list.
            JSONArray ja = JSON.parseArray(btnfilter);
            for (LinkedHashMap<String, Object> sublay : sublays) {
                subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                switch (subct) {
                    case form:
                    case searchform:
                    case grid:
                    case tree:
                        popwinconid = sublay.get("conid").toString();
                        coname = sublay.get("containername").toString();
                        // loaddata decides whether that container loads its data on opening; a
                        // missing ismaster counts as false.
                        loaddata = Boolean.valueOf(sublay.get("loaddata").toString());
                        coismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString());
                        // The emitted var statements reuse the names subcontype, fillinflds and
                        // autoload for each container, which JavaScript allows, so each block sees
                        // its own values. Every container gets the resolved data source and table.
                        cb.append("    var " + coname + "=Ext.getCmp('" + popwinconid + "')," + ls)
                                .append("        subcontype='" + subct.name() + "'," + ls)
                                .append("        fillinflds='" + (fillinflds == null ? "" : fillinflds) + "'.split(',')," + ls)
                                .append("        autoload = " + loaddata + ";" + ls)
                                .append("    if (slavename){" + ls)
                                .append("      " + coname + ".datasource=slavename;" + ls).append("    }" + ls)
                                .append("    if (tbname){" + ls)
                                .append("      " + coname + ".tablename=tbname;" + ls).append("    }" + ls);
                        // popmastercon is the container the close handler saves silently.
                        if (coismaster) {
                            cb.append("    popmastercon = " + coname + ";" + ls);
                        }
                        // Filters and fill-ins need a source record, so without a grid-column
                        // button or data container these checks fail once the master container is
                        // reached.
                        if (!gridcolbtn && StringUtils.isBlank(datacontainer) && coismaster) {
                            if (StringUtils.isNotBlank(btnfilter)) {
                                throw new Exception("弹窗过滤条件必须指定来源数据容器(" + elementid + ")！");
                            }
                            if (StringUtils.isNotBlank(fillinflds)) {
                                throw new Exception("弹窗填入必须指定来源数据容器(" + elementid + ")！");
                            }
                        }
                        if (coismaster && StringUtils.isNotBlank(btnfilter)) {
                            cb.append("    var otherfilter = " + ja.toJSONString() + ";" + ls);
                            // Each filter entry of type container takes its value from the source
                            // record. For example {type:'container',name:'orderid',value:'id'}
                            // with rec.id 42 sets value, defvalues.orderid and masterkeys.orderid
                            // to 42 and forces autoload. An unsaved record makes the emitted code
                            // warn, close and return instead.
                            if (StringUtils.isNotBlank(datacontainer)) {
                                cb.append("    var filtername,filtervalue;" + ls)
                                        .append("    for(var i=0;i<otherfilter.length;i++){" + ls)
                                        .append("       if (otherfilter[i]['type']=='container'){" + ls)
                                        .append("         filtername=otherfilter[i]['name'];" + ls)
                                        .append("         filtervalue=otherfilter[i]['value'];" + ls)
                                        .append("         if (rec['isnew']===true){" + ls)
                                        .append("            Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});" + ls)
                                        .append("            win.close();" + ls)
                                        .append("            return;" + ls)
                                        .append("         }" + ls)
                                        .append("         autoload = true;" + ls)
                                        .append("         otherfilter[i]['value']=rec[filtervalue];" + ls)
                                        .append("         " + coname + ".defvalues[filtername]=rec[filtervalue];" + ls)
                                        .append("         " + coname + ".masterkeys[filtername]=rec[filtervalue];" + ls)
                                        .append("       }" + ls)
                                        .append("    }" + ls);
                            }
                            // The filter list is stored on the container as a JSON string after
                            // the values have been replaced.
                            cb.append("    " + coname + ".otherfilter=JSON.stringify(otherfilter);" + ls);
                        }
                        // fillinflds entries have the form target=source or just field, so
                        // 'custid=id,name' gives defvalues.custid from rec.id and defvalues.name
                        // from rec.name. Falsy values such as 0 or empty text are skipped.
                        // masterautoload set here also makes containers later in the sub-layout
                        // load.
                        if (coismaster) {
                            //弹窗填入
                            cb.append("    if (autoload===true){masterautoload=true;}" + ls)
                                    .append("    for(var i=0;i<fillinflds.length;i++){" + ls)
                                    .append("      var str = fillinflds[i],fills=[],leftfld,rightfld,fillvalue;" + ls)
                                    .append("      fills = str.split('=');" + ls)
                                    .append("      leftfld = fills[0];" + ls)
                                    .append("      rightfld = leftfld;" + ls)
                                    .append("      if (fills.length>1){" + ls)
                                    .append("          rightfld=fills[1];" + ls)
                                    .append("      }" + ls)
                                    .append("      fillvalue = rec[rightfld];" + ls)
                                    .append("      if (fillvalue){" + ls)
                                    .append("        " + coname + ".defvalues[leftfld]=fillvalue;" + ls)
                                    .append("      }" + ls) //这里设置下，在弹窗自动加载数据时就可自动获取主对象需要的字段
                                    .append("    }" + ls);
                        }
                        //弹窗把本地变量传到弹窗，使表达式能运算
                        cb.append("    for (var key in rec){" + ls)
                                .append("       var localv = rec[key];" + ls)
                                .append("       if (localv===true){localv=1;}else if (localv===false){localv=0;}" + ls)
                                .append("       " + coname + ".localvars[key] = localv;" + ls)
                                .append("    }" + ls);
                        // A container loads when it or an earlier master loads. A master form or
                        // searchform that does not load starts a new empty record instead.
                        cb.append("    if (masterautoload || autoload){" + ls)
                                .append("       " + coname + ".initParams();" + ls)
                                .append("    }" + ls);
                        if (coismaster) {
                            cb.append("    else if (subcontype=='form' || subcontype=='searchform'){" + ls)
                                    .append("       " + coname + ".newrecord();" + ls)
                                    .append("    }" + ls);
                        }
                        // Comboboxes are refreshed after defaults and local variables are set, so
                        // their stores can use those values.
                        cb.append("    " + coname + ".refreshcomboboxstore();" + ls);
                        break;
                    default:
                        break;
                }
            }
            // A second pass, after all containers are set up, applies visibility and status rules
            // to every sub-layout except nested windows, including types the first pass skipped.
            for (LinkedHashMap<String, Object> sublay : sublays) {
                subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                popwinconid = sublay.get("conid").toString();
                coname = sublay.get("containername").toString();
                if (subct != ContainerTypes.window) {
                    cb.append("    var " + coname + "=Ext.getCmp('" + popwinconid + "');" + ls)
                            .append("    " + coname + ".visiblecontrol();" + ls)
                            .append("    " + coname + ".statuscontrol();" + ls);
                }
            }
        } else {
            // The transform template writes its own container wiring into the same builder, in
            // place of the loop above.
            objectTransTemplateService.generateObjectTransTemplateService(windowid, objid, btnwindowid, btnobjid, objtransid, cb);
        }
        // The window is created hidden, so it only appears here, after any early return in the
        // emitted checks has closed it.
        cb.append("    win.show();" + ls);
    }

}
