/*
 * Generates the Ext JS source of a "submit approval" event handler and appends it to a builder
 * owned by the caller. The method validates the data container, either the clicked grid
 * row/button's own container or a named container looked up through NativeSQLService. It reads the
 * object's approval settings and emits code that collects records, confirms with the user and
 * POSTs them to the submitapproval request. Afterwards the emitted code refreshes the window and
 * any attached layouts. Four listener snippets from ParseElementListener are pasted verbatim at
 * fixed points: before record collection, at the start of the success and failure callbacks, and
 * after the request call.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.ListenerTimeTypes;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
 * 提交工作流审批
 */
@Service
public class SubmitApproval extends BaseService{

    /**
     * Every generated line ends with the platform line separator, so the emitted text uses CRLF on
     * Windows and LF elsewhere.
     */
    private final String ls=System.lineSeparator();
    /**
     * Used for the container lookup, the tb_object_approval query, the action's device window
     * bindings and the sub-object field check.
     */
    @Autowired
    private NativeSQLService nativeSQLService;
    /**
     * Resolves the before, returnok, returnfail and after listener scripts that are spliced into
     * the handler text.
     */
    @Autowired
    private ParseElementListener parseElementListener;

    /**
     * Appends one object-literal property "eventName: function(...) {...}," to cb, ending with a
     * trailing comma, and throws Exception with a user-facing message when validation fails. dt
     * picks PC or other-device variants of the emitted calls. gridcolbtn decides whether data
     * comes from conid/thisct or from datacontainer. modelkey becomes the objkey URL parameter.
     * windowname and winid locate the owning window, and sublays lists the containers refreshed
     * after a successful submit.
     */
    public void submitApproval(DeviceTypes dt,String eventName,boolean gridcolbtn,
                               boolean isbutton, Integer prodid, String windowname, Integer windowid,
                               Integer actionid, String conid, ContainerTypes thisct, String datacontainer,
                               Integer objid,Integer subobjid, String subobjname,boolean ismaster,
                               List<Map<String,Object>> listeners,String modelkey,StringBuilder cb,
                               List<Map<String,Object>> sublays,String winid,Integer containerid,
                               String containername,Integer elementid) throws Exception {
        /*
        定义变量
         */
        String before=parseElementListener.getListenerValue(dt,listeners, ListenerTimeTypes.before,"jsscript",
                prodid,windowid,actionid,
                objid,subobjname,thisct,conid,containerid,
                containername,elementid);
        // Each snippet is fetched with the same context and differs only in its ListenerTimeTypes.
        // returnok opens the success callback, and returnfail opens the failure callback before
        // its error message.
        String returnok=parseElementListener.getListenerValue(dt,listeners, ListenerTimeTypes.returnok,"jsscript",
                prodid,windowid,
                actionid,objid,subobjname,thisct,conid,containerid,
                containername,elementid);
        String returnfail=parseElementListener.getListenerValue(dt,listeners, ListenerTimeTypes.returnfail,"jsscript",
                prodid,windowid,
                actionid,objid,subobjname,thisct,conid,containerid,
                containername,elementid);
        // The after snippet is emitted right after the Ext.ajaxrequest call inside the "yes"
        // branch of the confirm dialog, so it runs only when the user confirms.
        String after=parseElementListener.getListenerValue(dt,listeners, ListenerTimeTypes.after,"jsscript",
                prodid,windowid,
                actionid,objid,subobjname,thisct,conid,containerid,
                containername,elementid);
        // Set by both branches; the emitted code finds the master container with Ext.getCmp on
        // this id.
        String dataconid=null;
        ContainerTypes ct = null;
        // Grid row action or grid button: the data container is the control's own container, so no
        // layout lookup is needed.
        if(gridcolbtn){//表格行操作或按钮
            // Checked before anything is appended, so a rejected call leaves cb unchanged.
            if(!ismaster){
                throw new Exception("提交审批动作必须绑定在主对象上！");
            }
            dataconid=conid;
            ct=thisct;
            // A button gets its row from the widget on PC (btn.getWidgetRecord) or from its owner
            // component elsewhere (btn.ownerCmp.getRecord).
            if(isbutton){
                //表格按钮
                cb.append("    ").append(eventName).append(": function(btn) {").append(ls).
                        append("     var record = ").append(dt==DeviceTypes.PC
                        ?"btn.getWidgetRecord()"
                        :"btn.ownerCmp.getRecord()").append(";").append(ls);
            }else{
                //表格行
                if(dt==DeviceTypes.PC){
                    // The PC action-column signature passes the record as the sixth argument; btn
                    // is aliased to view so the name exists in every variant.
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls).
                            append("    var btn=view;").append(ls);
                }else{
                    // On other devices the row comes from item.record.
                    cb.append("    ").append(eventName).append(": function(view, item) {").append(ls).
                            append("     var record = item.record,btn=view;").append(ls);
                }
            }
            // selection holds only the clicked row, so the success callback updates just that
            // record. The before snippet runs after rec is set, so it can read or change the data.
            // For subobjname "order", datas becomes [{'order': rec}].
            cb.append("   var mastercon = Ext.getCmp('").append(dataconid)
                    .append("'),rec,datas=[],selection=[record],").append(ls).
                    append("       failprocesstype = 0,failconfirminfo='', _action = {},dtfldlist = mastercon.getConfig('dtfldlist');").append(ls).
                    append("   rec= record.data;").append(ls).append(before).append(ls).
                    append("   var detailrecords = {'").append(subobjname).append("':rec};").append(ls);
            cb.append("   datas.push(detailrecords);").append(ls);
        }else{//按钮
            // A plain button has no container of its own, so a target container name is required.
            if(StringUtils.isBlank(datacontainer)){
                throw new Exception("提交审批动作必须指定数据容器！");
            }
            // Returns the layout row of the named container in this window, read below through the
            // keys containertype, subobjname, ismaster, conid and modelkey.
            Map<String,Object> datacon=nativeSQLService.
                    getWindowLayOutByName(windowid,datacontainer);
            if(datacon==null){
                throw new Exception(new StringBuilder("指定的数据容器").append(datacontainer).append("不存在，请检查！").toString());
            }
            // valueOf throws IllegalArgumentException when the stored type is not a ContainerTypes
            // constant.
            ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            String cosubobjname=datacon.get("subobjname")==null?
                    null:datacon.get("subobjname").toString();
            if(!(ct==ContainerTypes.form || ct==ContainerTypes.grid || ct==ContainerTypes.tree)){
                throw new Exception("提交审批动作指定数据容器必须为form或grid或tree！");
            }
            // A missing ismaster counts as false; Boolean.valueOf is true only for the text "true"
            // in any letter case.
            boolean coismaster=datacon.get("ismaster")==null?false
                    :Boolean.valueOf(datacon.get("ismaster").toString());
            if(!coismaster){
                throw new Exception("提交审批动作必须绑定在主对象上！");
            }
            dataconid=datacon.get("conid").toString();
            // The container's own modelkey replaces the argument only when one is stored;
            // otherwise the caller's value is kept.
            if(datacon.get("modelkey")!=null){
                modelkey=datacon.get("modelkey").toString();
            }
            // record starts undefined and selection empty; the switch below fills both for the
            // container type.
            cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls).
                    append("       var mastercon = Ext.getCmp('").append(dataconid)
                    .append("'),record,rec,datas=[],selection=[],_action = {},").append(ls).
                    append("           failprocesstype = 0,failconfirminfo='', dtfldlist = mastercon.getConfig('dtfldlist');").append(ls);
            switch (ct) {
                case form:
                    // Without a sub-object name there is no view-model record, so record stays
                    // undefined and is later wrapped as {data:rec}.
                    if(StringUtils.isNotBlank(cosubobjname)){
                        cb.append("        record = mastercon.getViewModel().data.")
                                .append(cosubobjname).append(";").append(ls);
                    }
                    // Form values win, and view-model fields fill only keys whose form value is
                    // falsy, so a form value of 0, '' or false is replaced. A defined isnew is
                    // always copied from the view model. A null cosubobjname is appended as the
                    // text null in the datas key.
                    cb.append("        rec = mastercon.getFormValues();").append(ls).
                            append("        if (record){").append(ls).
                            append("          var vmdata = record.data;").append(ls).
                            append("          if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls).
                            append("          for (var key in vmdata){").append(ls).
                            append("             if (!rec[key]){").append(ls).
                            append("                rec[key] = vmdata[key];").append(ls).
                            append("             }").append(ls).
                            append("          }").append(ls).
                            append("        }else{").append(ls).
                            append("          record={data:rec};").append(ls).
                            append("        }").append(ls).
                            append(before).append(ls).
                            append("        selection = [record];").append(ls).
                            append("        var detailrecords = {'").append(cosubobjname).append("':rec};").append(ls);
                    cb.append("        datas.push(detailrecords);").append(ls);
                    break;
                case grid:
                case tree:
                    // PC reads the grid's selection model. Other devices use getSelections and
                    // fall back to the container's activerecord config.
                    if(dt==DeviceTypes.PC ){
                        cb.append("        selection=mastercon.getSelectionModel().getSelection();").append(ls);
                    }else{
                        cb.append("        selection=mastercon.getSelections();").append(ls).
                                append("        if (!selection && mastercon.getConfig('activerecord')){").append(ls).
                                append("           selection=[mastercon.getConfig('activerecord')];").append(ls).
                                append("        }").append(ls);
                    }
                    // With no selection the handler warns and returns. Otherwise each row runs the
                    // before snippet and is checked for isnew (true or 'true'). One unsaved row
                    // returns from the whole handler, so with three rows where the second is new,
                    // nothing is submitted.
                    cb.append("        if (!selection || selection.length==0){").append(ls).
                            append("            Ext.showmsg('").append(dt.name())
                            .append("','系统信息','请选择记录再进行操作!','OK','WARNING');").append(ls).
                            append("            return;").append(ls).
                            append("        }").append(ls).
                            append("        if (selection && selection.length>0){").append(ls).
                            append("            for (var i=0;i<selection.length;i++){").append(ls).
                            append("               record = selection[i];").append(ls).
                            append("               rec = record.data;").append(ls).
                            append(before).append(ls).
                            append("               if (rec['isnew']===true || rec['isnew']==='true'){").append(ls).
                            append("                   Ext.showmsg('").append(dt.name())
                            .append("','系统信息','请先保存记录!','OK','WARNING');").append(ls).
                            append("                   return;").append(ls).
                            append("               }").append(ls).
                            append("               var detailrecords = {'").append(cosubobjname).append("':rec};").append(ls);
                    cb.append("               datas.push(detailrecords);").append(ls).
                            append("            }").append(ls).
                            append("        }").append(ls);
                    break;
                default:
                    break;
            }
        }
        //判断提交审批东西是否存在
        List<Map<String,Object>> appset=nativeSQLService.
                NativeSelect(new StringBuilder("select id,submitelement,submitvalue " +
                        "from tb_object_approval where objid=").append(objid).toString());
        // At this point cb already holds the start of the handler, so throwing here leaves partial
        // text in the caller's builder.
        if(appset==null || appset.size()==0
                || appset.get(0)==null){
            throw new Exception("当前对象未作审批设置！");
        }
        Map<String,Object> mp = appset.get(0);
        String submitelement=mp.get("submitelement")==null?
                null:mp.get("submitelement").toString();
        String submitvalue=mp.get("submitvalue")==null?
                null:mp.get("submitvalue").toString();
        // The emitted isnew check tests the rec left by the branch above, which for grid/tree is
        // the last selected row. slavename comes from searchParams.request_slavename, is replaced
        // by record.data[dataSourceFieldName] when that field is set, and falls back to the
        // datasource config when still empty. tbname follows the same order. With prodid 5, objid
        // 12, windowid 30 and modelkey "id", the URL starts
        // jsonreq.action?code=submitapproval&request_prodid=5&objid=12&request_windowid=30&objkey=id.
        cb.append("     if (rec['isnew']===true || rec['isnew']==='true'){").append(ls).
                append("         Ext.showmsg('").append(dt.name())
                .append("','系统信息','请先保存记录!','OK','WARNING');").append(ls).
                append("         return;").append(ls).
                append("     }").append(ls).
                append("  Ext.Msg.confirm('询问', '确定要提交审批吗？', function(choice) {").append(ls).
                append("  if (choice=='yes') {").append(ls).
                append("     var slavename,tbname;").append(ls).
                append("     _action = {data:datas};").append(ls).
                append("     if (mastercon){").append(ls).
                append("        slavename = mastercon.getConfig('searchParams')['request_slavename'];").append(ls).
                append("        tbname = mastercon.getConfig('searchParams')['request_tablename'];").append(ls).
                append("        var customdsfield=mastercon.getConfig('").append("dataSourceFieldName").append("');").append(ls).
                append("        var customtbfield=mastercon.getConfig('").append("tableNameFieldName").append("');").append(ls).
                append("        if (customdsfield && record && record.data[customdsfield]){").append(ls).
                append("            slavename=record.data[customdsfield];").append(ls).
                append("        }").append(ls).
                append("        if (!slavename && mastercon.getConfig('datasource')){").append(ls).
                append("            slavename=mastercon.getConfig('datasource');").append(ls).
                append("        }").append(ls).
                append("        if (customtbfield && record && record.data[customtbfield]){").append(ls).
                append("            tbname=record.data[customtbfield];").append(ls).
                append("        }").append(ls).
                append("        if (!tbname && mastercon.getConfig('tablename')){").append(ls).
                append("            tbname=mastercon.getConfig('tablename');").append(ls).
                append("        }").append(ls).
                append("     }").append(ls).
                append("     if (tbname && _action){").append(ls).
                append("        _action['tablename']=tbname;").append(ls).
                append("     }").append(ls).
                append("     var submiturl = 'jsonreq.action?code=submitapproval&request_prodid=").append(prodid)
                .append("&objid=").append(objid).append("&request_windowid=").append(windowid)
                .append("&objkey=").append(modelkey).append("';").append(ls).
                append("     if (slavename){").append(ls).
                append("        submiturl = submiturl + '&request_slavename=' + slavename;").append(ls).
                append("     }").append(ls);
        //获取审批动作设置，绑定窗体
        Integer bindpcwindowid=null;
        // The current window id fills the slot for the current device; the other device's slot can
        // only come from the action settings.
        Integer bindwapwindowid=null;
        if(dt==DeviceTypes.PC){
            bindpcwindowid=windowid;
        }else{
            bindwapwindowid=windowid;
        }
        Map<String,Object> submp=nativeSQLService.
                getElementActionSubmitApproval(actionid);
        // Settings supply only the opposite device's window, never overriding the current one. On
        // PC with windowid 30 and bindwapwindowid 41, the URL gains
        // &pc_windowid=30&wap_windowid=41.
        if(submp!=null){
            if(dt==DeviceTypes.PC && submp.get("bindwapwindowid")!=null
            ){bindwapwindowid=Integer.valueOf(submp.get("bindwapwindowid").toString());
            }
            if(dt!=DeviceTypes.PC && submp.get("bindpcwindowid")!=null
            ){
                bindpcwindowid=Integer.valueOf(submp.get("bindpcwindowid").toString());
            }
        }
        if(bindpcwindowid!=null){
            cb.append("     submiturl = submiturl + '&pc_windowid=").append(bindpcwindowid)
                    .append("';").append(ls);
        }
        if(bindwapwindowid!=null){
            cb.append("     submiturl = submiturl + '&wap_windowid=").append(bindwapwindowid)
                    .append("';").append(ls);
        }
        // The POST body is the JSON of _action, holding data (the datas array), tablename when
        // found, and localuserincid.
        cb.append("     _action['localuserincid']=Ext.vglobal.userincid;").append(ls).
                append("     Ext.ajaxrequest(submiturl,").append(ls).
                append("                     JSON.stringify(_action),").append(ls).
                append("                     false,").append(ls).
                append("                     'POST',").append(ls).
                append("                     function(json) {").append(ls);
        // Both settings must be non-blank; the success callback then sets the field on every
        // record in selection, quoting the value as a string literal.
        if(StringUtils.isNotBlank(submitelement) && StringUtils.isNotBlank(submitvalue)){
            cb.append("        if (selection && selection.length>0){").append(ls).
                    append("            for (var i=0;i<selection.length;i++){").append(ls).
                    append("               selection[i].set('").append(submitelement).append("','").append(submitvalue).append("');").append(ls).
                    append("            }").append(ls).
                    append("        }").append(ls);
        }
        // The owning window is searched by windowname, then by any enclosing window, then by the
        // id "window_" + winid. Its datarecord config is cleared when present.
        cb.append("                          if (mastercon){").append(ls).
                append("                            var ownwindow=mastercon.up('").append(windowname).append("');").append(ls).
                append("     if (!ownwindow){").append(ls).
                append("        ownwindow = mastercon.up('window');").append(ls).
                append("     }").append(ls).
                append("     if (!ownwindow){").append(ls).
                append("        ownwindow=Ext.getCmp('window_").append(winid).append("');").append(ls).
                append("     }").append(ls).
                append("                            if (ownwindow){").append(ls).
                append("                              var windatarecord=ownwindow.getConfig('datarecord');").append(ls).
                append("                              if (windatarecord){").append(ls).
                append("                                 ownwindow.setConfig('datarecord',undefined);").append(ls).
                append("                              }").append(ls).
                append("                            }").append(ls);
        // Also writes the approval field through the master container's active-record setter,
        // under the same non-blank condition as the selection update.
        if(StringUtils.isNotBlank(submitelement) && StringUtils.isNotBlank(submitvalue)){
            cb.append("                            mastercon.setActiveRecordFieldValue('").
                    append(submitelement).append("','").append(submitvalue).append("');").append(ls);
        }
        cb.append("                          }").append(ls);
        //刷新附属容器-windowlayout
        for(Map<String,Object> sublay:sublays){
            // containertype and conid are required; a missing value throws while generating, after
            // cb is partly written.
            ContainerTypes subct=ContainerTypes.valueOf(sublay.get("containertype").toString());
            String subconid = sublay.get("conid").toString();
            String cosubobjname = sublay.get("subobjname") == null ?
                    null : sublay.get("subobjname").toString();
            boolean subismaster = sublay.get("ismaster") == null ?
                    false : Boolean.valueOf(sublay.get("ismaster").toString());
            Integer cosubobjid = sublay.get("subobjid") == null ?
                    null : Integer.valueOf(sublay.get("subobjid").toString());
            String submodelkey = sublay.get("modelkey") == null ?
                    null : sublay.get("modelkey").toString();
            cb.append("                      var subcon = Ext.getCmp('").
                    append(subconid).append("');").append(ls);
            // Forms commit their view-model record without notifying, clear dirty flags and drop
            // datarecord before reloading. Grids and trees only reload through initParams.
            if (subct == ContainerTypes.form) {
                if (StringUtils.isNotBlank(cosubobjname)) {
                    cb.append("                      var subvm=subcon.getViewModel().data.").
                            append(cosubobjname).append(";").append(ls).
                            append("                      subvm.commit(false);").append(ls);
                }
                cb.append("                      subcon.clearalldirty();").append(ls).
                        append("                      if (subcon.getConfig('datarecord')!=undefined)" +
                                "{subcon.setConfig('datarecord',undefined);}").append(ls);
                if (subismaster) {
                    // The filter is emitted only when the model key and sub-object id exist and
                    // the key is a field of that sub-object. For submodelkey "orderid" it becomes
                    // [{'name':'orderid','value':subvm.data['orderid'],'op':'eq'}].
                    if (StringUtils.isNotBlank(submodelkey) && cosubobjid != null) {
                        boolean cosubmodelkeyext = nativeSQLService.
                                checkSubObjectElementExisted(cosubobjid, submodelkey);
                        if (cosubmodelkeyext) {
                            cb.append("                      subcon.getConfig('searchParams')" +
                                    "['searchfilter'] = [{'name':'").
                                    append(submodelkey).append("','value':subvm.data['").
                                    append(submodelkey).append("'],'op':'eq'}];").append(ls);
                        }
                    }
                }
                cb.append("                      subcon.initParams();").append(ls);
            } else if (subct == ContainerTypes.grid
                    || subct == ContainerTypes.tree) {
                cb.append("                      subcon.initParams();").append(ls);
            }
            // Master layouts of any type also recompute visibility and status after the reload.
            if (subismaster) {
                cb.append("                      subcon.visiblecontrol();")
                        .append(ls).append("                      subcon.statuscontrol();")
                        .append(ls);
            }
        }
        //后续
        cb.append(returnok).append(ls).
                append("                       Ext.showmsg('").append(dt.name())
                .append("','提交成功',json.message,'OK','INFO');").append(ls).
                append("                     },").append(ls).
                append("                     function(json) {").append(ls).
                append(returnfail).append(ls).
                append("                       Ext.showmsg('").append(dt.name())
                .append("','提交失败',json.message,'OK','ERROR');").append(ls).
                append("                     });").append(ls).append(after).append(ls).
                append("       }});").append(ls).
                append("\t   },").append(ls);
    }
}
