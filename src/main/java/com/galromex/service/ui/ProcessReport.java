/*
 * Generates Ext JS controller source for report events by appending JavaScript text to a
 * caller-supplied StringBuilder. Both public generators read an optional "before" listener script
 * and window layout rows from NativeSQLService, emit a handler named after the event, and then
 * emit a companion "<eventName>_process" member through reportProcess. The generated handler asks
 * the server for a signed print-server URL and lists the window's templates. It then picks or
 * prompts for a template and either posts the collected data through the companion member or opens
 * a report URL. generalJsonReport sends full record data keyed by subobject name, while
 * generalDsReport sends only key-field values. processElement emits date formatting for the
 * collected rows and is shared by the JSON path.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no per-call state: every generator writes only into the cb it is given, so
 * one instance can serve concurrent builds as long as each call has its own builder.
 */
@Service
public class ProcessReport extends BaseService {
    /**
     * Appended after each generated statement, so the emitted script uses the server platform's
     * line ending; JavaScript treats either ending the same.
     */
    private final String ls = System.lineSeparator();
    /**
     * Source of every database-driven input here: listener scripts, window layout rows, subobject
     * element metadata and the window datasource name.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Emits the companion member that the generated handlers call as
     * mastercon.controller.<eventName>_process, so it must land in the same controller object
     * right after the handler's closing "},". For eventName "onPrint" it produces
     * "onPrint_process: function(printserverurl,jsondata)". That function posts jsondata
     * synchronously to printserverurl + '/jsonreq.action'. It opens json.reporturl in a new window
     * when json.result is strictly true, and otherwise shows json.message in an error box.
     */
    private void reportProcess(String eventName, StringBuilder cb) {
        cb.append("    ").append(eventName).append("_process: function(printserverurl,jsondata) {").append(ls)
                .append("       Ext.corsajaxrequest(printserverurl+'/jsonreq.action',false,'POST',jsondata,").append(ls)
                .append("                           function(json) {").append(ls)
                .append("                              if (json.result===true){").append(ls)
                .append("                                   window.open(json.reporturl);").append(ls)
                .append("                              }else{").append(ls)
                .append("                                 Ext.MessageBox.show({title: '报表处理失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                              }").append(ls)
                .append("                           },").append(ls)
                .append("                           function(json) {").append(ls)
                .append("                              Ext.MessageBox.show({title: '失败',msg: '报表处理失败，请联系技术人员查明原因！',icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                           });").append(ls)
                .append("    },").append(ls);
    }

    /**
     * Emits, for each element row, JavaScript that replaces vals[elementname] with a formatted
     * string, and only for DATETIME and TIME field types. Rows with any other type or no fieldtype
     * emit nothing. The generated lines assume a variable named vals holding the current record
     * copy is in scope, which every caller sets up before calling this.
     */
    private void processElement(List<LinkedHashMap<String, Object>> objeles, StringBuilder cb) {
        for (LinkedHashMap<String, Object> obj : objeles) {
            // elementname is required on every row; a missing value fails here with a
            // NullPointerException before anything is emitted for that row.
            String elementname = obj.get("elementname").toString();
            // The stored text must match a DataTypes constant name exactly, or valueOf throws
            // IllegalArgumentException and generation stops.
            DataTypes fieldtype = obj.get("fieldtype") == null ? null : DataTypes.valueOf(obj.get("fieldtype").toString());
            if (fieldtype != null) {
                if (fieldtype == DataTypes.DATETIME) {
                    String submitformat = obj.get("submitformat") == null ? null : obj.get("submitformat").toString();
                    // A missing or blank submitformat falls back to the Ext date pattern of
                    // four-digit year, month, day and 24-hour time with seconds.
                    if (StringUtils.isBlank(submitformat)) {
                        submitformat = "Y-m-d H:i:s";
                    }
                    // For elementname "billdate" with the default pattern this emits:
                    // vals['billdate']=Ext.util.Format.date(vals['billdate'], 'Y-m-d H:i:s');
                    cb.append("      vals['").append(elementname)
                            .append("']=Ext.util.Format.date(vals['")
                            .append(elementname)
                            .append("'], '")
                            .append(submitformat)
                            .append("');")
                            .append(ls);
                } else if (fieldtype == DataTypes.TIME) {
                    // TIME fields default to hours, minutes and seconds only when no submitformat
                    // is configured.
                    String submitformat = obj.get("submitformat") == null ? null : obj.get("submitformat").toString();
                    if (StringUtils.isBlank(submitformat)) {
                        submitformat = "H:i:s";
                    }
                    // The generated guard converts the value only when it is a non-null object
                    // such as a Date, so a time already held as a string is sent unchanged.
                    // Redeclaring var thistimevalue for several TIME elements is legal because
                    // JavaScript var is function-scoped.
                    cb.append("      var thistimevalue = vals['")
                            .append(elementname)
                            .append("'];")
                            .append(ls)
                            .append("      if (thistimevalue && typeof thistimevalue=='object') {")
                            .append("         vals['")
                            .append(elementname)
                            .append("']=Ext.util.Format.date(thistimevalue, '")
                            .append(submitformat)
                            .append("');")
                            .append(ls)
                            .append("      }")
                            .append(ls);
                }
            }
        }
    }

    /**
     * Emits a handler that gathers complete row data from the master container and every
     * non-master detail container into _action, then runs the template and print flow. Throws when
     * the event is not bound to the master object, or in the non-grid path when datacontainer is
     * blank, unknown, or not a form, grid or tree. These explicit checks all run before anything
     * is appended, so those failures leave cb unchanged.
     */
    public void generalJsonReport(Integer prodid, Integer elementid, boolean isbutton, boolean ismaster, Integer windowid, ContainerTypes thisct, String conid, String datacontainer, String objname, Integer subobjid, String subobjname, Integer tableid,
                                  EventTypes eventtype, ActionTypes actionType, String eventName, boolean isdefault, StringBuilder cb) throws Exception {
        // When the event belongs to a grid or tree, the handler works on the single clicked row
        // instead of looking up a named data container.
        boolean gridcolbtn = false;
        // Starts as the event's own subobject name; the non-grid path replaces it with the data
        // container's subobjname. It becomes the top-level key of _action and the view-model
        // property read for forms.
        String datasubobjname = subobjname;
        if (thisct == ContainerTypes.grid || thisct == ContainerTypes.tree) {
            gridcolbtn = true;
        }
        LinkedHashMap<String, Object> listenermp = null;
        String before = "";
        Integer beforekind = null;
        // The before listener's jsscript is pasted verbatim as the first statements of the
        // generated handler; with no listener row it stays an empty string and only a blank line
        // is emitted. A row lacking scriptkind or jsscript would throw here.
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.before.name());
        if (listenermp != null) {
            beforekind = Integer.valueOf(listenermp.get("scriptkind").toString());
            before = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.after.name());
        String after = "";
        Integer afterkind = null;
        if (listenermp != null) {
            afterkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            after = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.returnok.name());
        String returnok = "";
        Integer returnokkind = null;
        if (listenermp != null) {
            returnokkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            returnok = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.returnfail.name());
        String returnfail = "";
        Integer returnfailkind = null;
        if (listenermp != null) {
            returnfailkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            returnfail = listenermp.get("jsscript").toString();
        }
        // Layout rows of the window are loaded once and scanned twice: first to count detail
        // containers for the grid/tree master case, then to emit the detail collection code.
        List<LinkedHashMap<String, Object>> sublays = nativeSQLService.getWindowSubLayOut(windowid);
        ContainerTypes subct = null;
        String cosubobjname = null;
        String subconid = null;
        Boolean subismaster = null;
        Integer cosubobjid = null;
        Integer cotableid = null;
        // Only events bound to the master object are supported; any other binding reaches the
        // exception at the end after the listener lookups.
        if (ismaster) {
            String dataconid = null;
            ContainerTypes ct = null;
            if (gridcolbtn) {
                dataconid = conid;
                ct = thisct;
                // A widget-column button handler receives the button and gets its row from
                // getWidgetRecord, while the other signature matches an action-column handler with
                // the row as the sixth argument. Both define a local named record for the code
                // that follows.
                if (isbutton) {
                    cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
                            .append(before).append(ls)
                            .append("     var record =btn.getWidgetRecord();").append(ls);
                } else {
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                            .append(before).append(ls);
                }
                // Element metadata for the event's own subobject and table decides which fields of
                // the row get date formatting.
                List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(subobjid, tableid);
                // The generated code names the grid or tree mastercon and stops with a warning if
                // the row has unsaved changes. It then copies record.data into a fresh vals object
                // so formatting does not alter the store record.
                cb.append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls)
                        .append("         val,vals={},fields,mdata=[],_action,subgrid,subform,_mstore,_store,").append(ls)
                        .append("         changes = record.getChanges(),chglen = Object.keys(changes).length;").append(ls)
                        .append("     if (chglen>0){").append(ls)
                        .append("         Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
                        .append("         return;").append(ls)
                        .append("     }").append(ls)
                        .append("     val = record.data;").append(ls)
                        .append("     for (var key in val){").append(ls)
                        .append("        vals[key] = val[key];").append(ls)
                        .append("     }").append(ls);
                processElement(objeles, cb);
                // Wraps the single row in an array under the event's subobject name, e.g.
                // subobjname "order" gives _action ={'order':[vals]}. No line separator follows,
                // so the next emitted statement continues on the same line, which JavaScript
                // accepts.
                cb.append("     mdata=[vals];").append(ls)
                        .append("     _action ={'")
                        .append(datasubobjname)
                        .append("':mdata};");
            } else {
                // Outside grid/tree columns the data must come from an explicitly named container
                // of the same window.
                if (StringUtils.isBlank(datacontainer)) {
                    throw new Exception("打印报表必须指定主数据容器！");
                }
                // Looks the container up by name within windowid; its conid, subobjname and
                // containertype drive everything emitted below.
                LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
                if (datacon == null) {
                    throw new Exception(new StringBuilder("指定的数据容器").append(datacontainer).append("不存在，请检查！").toString());
                }
                dataconid = datacon.get("conid").toString();
                datasubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
                // An unrecognised containertype makes valueOf throw; after that only form, grid
                // and tree pass the check.
                ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
                if (!(ct == ContainerTypes.form || ct == ContainerTypes.grid || ct == ContainerTypes.tree)) {
                    throw new Exception("打印报表指定数据容器必须为form或grid或tree！");
                }
                // Element metadata still comes from the event's own subobjid and tableid, not from
                // the data container's row.
                List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(subobjid, tableid);
                cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
                        .append(before).append(ls)
                        .append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls)
                        .append("         fields,val,vals={},mdata=[],ddata=[],_action,subgrid,subform,_mstore,_store;").append(ls);
                // ct can only be form, grid or tree here because of the check above.
                switch (ct) {
                    case form: {
                        // The form branch takes getValues() and then fills in keys from the
                        // view-model record under datasubobjname, so record fields that have no
                        // form field are still sent. Because the test is !vals[key], a form value
                        // of 0, false or '' is also replaced by the view-model value, e.g. a form
                        // value 0 and a stored value 5 send 5.
                        cb.append("     fields = mastercon.getForm().getFields().items;").append(ls)
                                .append("     Ext.each(fields, function(e) {").append(ls)
                                .append("       if (e.dirty){").append(ls)
                                .append("          Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
                                .append("          return;").append(ls)
                                .append("       }").append(ls)
                                .append("     });").append(ls)
                                .append("     val = mastercon.getValues();").append(ls)
                                .append("     for (var key in val){").append(ls)
                                .append("        vals[key] = val[key];").append(ls)
                                .append("     }").append(ls)
                                .append("     var vmdata = mastercon.getViewModel().data.")
                                .append(datasubobjname)
                                .append(".data;").append(ls)
                                .append("     for (var key in vmdata){").append(ls)
                                .append("        if (!vals[key]){").append(ls)
                                .append("           vals[key] = vmdata[key];").append(ls)
                                .append("        }").append(ls)
                                .append("     }").append(ls);
                        processElement(objeles, cb);
                        cb.append("     mdata = [vals];").append(ls);
                        break;
                    }
                    case grid:
                    case tree: {
                        // with non-master detail containers only the selected master rows are reported
                        int subcnt = 0;
                        // Counts detail containers, meaning form, grid or tree rows whose ismaster
                        // flag is false or missing; other container types are ignored.
                        for (LinkedHashMap<String, Object> sublay : sublays){
                            subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                            if (subct != ContainerTypes.form && subct != ContainerTypes.grid && subct != ContainerTypes.tree){
                                continue;
                            }
                            // A missing ismaster column counts as a detail container.
                            subismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString());
                            switch(subct){
                                case form:
                                case grid:
                                case tree: {
                                    if (!subismaster){subcnt++;}
                                    break;
                                }
                            }
                        }
                        cb.append("     var datas,_mstore=mastercon.getStore();").append(ls);
                        // Example: two detail grids give subcnt 2 and only the selected rows are
                        // sent; with subcnt 0 every row loaded in the master store is sent.
                        if (subcnt>0){
                            cb.append("     datas=mastercon.selModel.getSelection();").append(ls);
                        }else{
                            cb.append("     datas=_mstore.data;").append(ls);
                        }
                        // Each row gets its own vals copy, is formatted, and is appended to mdata,
                        // so mdata ends up with one entry per collected row.
                        cb.append("     Ext.each(datas, function(rec) {").append(ls)
                                .append("          val = rec.data;vals={};").append(ls)
                                .append("          for (var key in val){").append(ls)
                                .append("             vals[key] = val[key];").append(ls)
                                .append("          }").append(ls);
                        processElement(objeles, cb);
                        cb.append("          mdata.push(vals);").append(ls)
                                .append("\t    });").append(ls);
                        break;
                    }
                }
                // The key is the data container's subobjname; if that column is null,
                // StringBuilder appends the text "null" and that becomes the key.
                cb.append("     _action ={'")
                        .append(datasubobjname)
                        .append("':mdata};");
            }
            // Second pass: every non-master form, grid or tree container of the window adds its
            // data to _action under its own subobjname. Master containers are skipped because
            // their data is already under the first key.
            for (LinkedHashMap<String, Object> sublay : sublays) {
                subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                if (!(subct == ContainerTypes.form || subct == ContainerTypes.grid || subct == ContainerTypes.tree)) {
                    continue;
                }
                cosubobjid = Integer.valueOf(sublay.get("subobjid").toString());
                // tableid may be null and is passed to getSubObjectElement as is; subobjid and
                // conid are required and throw if missing.
                cotableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
                subconid = sublay.get("conid").toString();
                cosubobjname = sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
                subismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString());
                if (subismaster) {
                    continue;
                }
                // ddata is reassigned per detail container so each _action entry gets its own
                // array.
                cb.append("     ddata=[];").append(ls);
                List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(cosubobjid, cotableid);
                if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
                    // Detail grids and trees always send every row in their store, regardless of
                    // selection.
                    cb.append("     subgrid = Ext.getCmp('").append(subconid).append("'),").append(ls)
                            .append("     _store=subgrid.getStore(),datas=_store.data;").append(ls)
                            .append("     Ext.each(datas, function(rec) {").append(ls)
                            .append("          val = rec.data;vals={};").append(ls)
                            .append("          for (var key in val){").append(ls)
                            .append("             vals[key] = val[key];").append(ls)
                            .append("          }").append(ls);
                    processElement(objeles, cb);
                    cb.append("          ddata.push(vals);").append(ls)
                            .append("\t    });").append(ls);

                } else if (subct == ContainerTypes.form) {
                    // Detail forms use the same value-plus-view-model merge as the master form,
                    // reading the view-model entry named by this container's subobjname.
                    cb.append("     subform = Ext.getCmp('").append(subconid).append("');").append(ls)
                            .append("     fields = subform.getForm().getFields().items;").append(ls)
                            .append("     Ext.each(fields, function(e) {").append(ls)
                            .append("       if (e.dirty){").append(ls)
                            .append("          Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
                            .append("          return;").append(ls)
                            .append("       }").append(ls)
                            .append("     });").append(ls)
                            .append("     val = subform.getValues();").append(ls)
                            .append("     for (var key in val){").append(ls)
                            .append("        vals[key] = val[key];").append(ls)
                            .append("     }").append(ls)
                            .append("     var vmdata = subform.getViewModel().data.")
                            .append(cosubobjname)
                            .append(".data;").append(ls)
                            .append("     for (var key in vmdata){").append(ls)
                            .append("        if (!vals[key]){").append(ls)
                            .append("           vals[key] = vmdata[key];").append(ls)
                            .append("        }").append(ls)
                            .append("     }").append(ls);
                    processElement(objeles, cb);
                    cb.append("     ddata = [vals];").append(ls);
                }
                // If two detail containers share a subobjname, the later one overwrites the
                // earlier entry in _action.
                cb.append("     _action['")
                        .append(cosubobjname)
                        .append("']=ddata;").append(ls);
            }
            // Bakes isdefault, prodid, windowid and the action name into the script as literals
            // and builds the request with code 'processjsonrpt'. A signed print-server URL is then
            // fetched, and tenant and user ids are added to jsondata before the window's templates
            // are listed. A template flagged isdefault, or the only template, becomes
            // defaulttempname. Example: isdefault true and one flagged template out of three posts
            // directly; isdefault false shows a picker with that template preselected; an empty
            // list shows a warning and sends nothing.
            cb.append("            var isdefault=").append(isdefault)
                    .append(",defaulttempname,prodid=").append(prodid)
                    .append(",windowid=").append(windowid).append(",actiontype='")
                    .append(actionType.name()).append("';").append(ls)
                    .append("            var jsondata={data:_action,code:'processjsonrpt',prodid:prodid,windowid:windowid,actiontype:actiontype};").append(ls)
                    .append("            Ext.ajaxrequest('jsonreq.action?code=printsignurl',").append(ls)
                    .append("                            JSON.stringify({}),").append(ls)
                    .append("                            false,").append(ls)
                    .append("                            'POST',").append(ls)
                    .append("                            function(json) {").append(ls)
                    .append("                                var printserverurl=json.printserverurl+'/jsonreq.action?timestamp='+json.timestamp+'&nonce='+json.nonce+'&signature='+json.signature;").append(ls)
                    .append("                                jsondata.tenantid=json.tenantid;").append(ls)
                    .append("                                jsondata.userid=json.userincid;").append(ls)
                    .append("                                Ext.corsajaxrequest(printserverurl,false,'POST',{'code':'gettemps','windowid':windowid},").append(ls)
                    .append("                                function(json) {").append(ls)
                    .append("                                  if (json.data && json.data.length>=1){").append(ls)
                    .append("                                     Ext.each(json.data, function(rec) {").append(ls)
                    .append("\t                                       if (rec.isdefault===true || json.data.length==1){defaulttempname=rec.templatename;}").append(ls)
                    .append("\t                                    });").append(ls)
                    .append("                                     if ((isdefault===true || json.data.length==1) && defaulttempname){").append(ls)
                    .append("                                        jsondata.templatename=defaulttempname;").append(ls)
                    .append("                                        mastercon.controller.")
                    .append(eventName)
                    .append("_process(printserverurl,jsondata);").append(ls)
                    .append("                                     }else{").append(ls)
                    .append("                                        Ext.selectbox('选择报表模板',").append(ls)
                    .append("                                                      'templatename',").append(ls)
                    .append("                                                      'templatename',").append(ls)
                    .append("                                                      json.data,").append(ls)
                    .append("                                                      defaulttempname,").append(ls)
                    .append("                                                      function(returntmp){").append(ls)
                    .append("                                                        jsondata.templatename=returntmp;").append(ls)
                    .append("                                                        mastercon.controller.")
                    .append(eventName)
                    .append("_process(printserverurl,jsondata);").append(ls)
                    .append("                                                      }").append(ls)
                    .append("                                                     );").append(ls)
                    .append("                                     }").append(ls)
                    .append("                                  }else{").append(ls)
                    .append("                                     Ext.MessageBox.show({title: '提示',msg: '未设置报表模板！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("                                     return;").append(ls)
                    .append("                                  }").append(ls)
                    .append("                                },").append(ls)
                    .append("                                function(json) {").append(ls)
                    .append("                                    Ext.MessageBox.show({title: '获取报表模板列表失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                    .append("                                });").append(ls)
                    .append("                            },").append(ls)
                    .append("                            function(json) {").append(ls)
                    .append("                                 Ext.MessageBox.show({title: '获取报表地址失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                    .append("                            });").append(ls)
                    .append("    },").append(ls);
            // The companion member is emitted only after the handler closes with "},", keeping
            // both as sibling members of the controller object.
            reportProcess(eventName, cb);
        } else {
            throw new Exception("报表事件必须绑定在主对象上！");
        }
    }

    /**
     * Emits a handler that sends only keyfield values instead of full rows, then either opens a
     * report URL for 'ureport' templates or posts through the companion member for 'jasper'
     * templates. Validation and exceptions match generalJsonReport. The explicit checks again run
     * before anything is appended, and detail containers play no part here.
     */
    public void generalDsReport(Integer prodid, Integer elementid, boolean isbutton, boolean ismaster, Integer windowid, ContainerTypes thisct, String conid, String datacontainer, String objname, Integer subobjid, String subobjname, Integer tableid,
                                EventTypes eventtype, ActionTypes actionType, String eventName, boolean isdefault, String keyfield, StringBuilder cb) throws Exception {
        // Grid or tree events again work on the clicked row rather than a named data container.
        boolean gridcolbtn = false;
        String datasubobjname = subobjname;
        if (thisct == ContainerTypes.grid || thisct == ContainerTypes.tree) {
            gridcolbtn = true;
        }
        LinkedHashMap<String, Object> listenermp = null;
        String before = "";
        Integer beforekind = null;
        // The before listener script is placed verbatim at the start of the generated handler,
        // exactly as in the JSON generator.
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.before.name());
        if (listenermp != null) {
            beforekind = Integer.valueOf(listenermp.get("scriptkind").toString());
            before = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.after.name());
        String after = "";
        Integer afterkind = null;
        if (listenermp != null) {
            afterkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            after = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.returnok.name());
        String returnok = "";
        Integer returnokkind = null;
        if (listenermp != null) {
            returnokkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            returnok = listenermp.get("jsscript").toString();
        }
        listenermp = null;
        listenermp = nativeSQLService.getElementListener(elementid, eventtype.name(), actionType.name(), ListenerTimeTypes.returnfail.name());
        String returnfail = "";
        Integer returnfailkind = null;
        if (listenermp != null) {
            returnfailkind = Integer.valueOf(listenermp.get("scriptkind").toString());
            returnfail = listenermp.get("jsscript").toString();
        }
        if (ismaster) {
            String dataconid = null;
            ContainerTypes ct = null;
            if (gridcolbtn) {
                dataconid = conid;
                ct = thisct;
                if (isbutton) {
                    cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
                            .append(before).append(ls)
                            .append("     var record =btn.getWidgetRecord();").append(ls);
                } else {
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                            .append(before).append(ls);
                }
                // keys and reportkeys always exist in the generated code but are filled only for
                // PreviewReport. Other actions, such as DesignReport, send an empty keys array and
                // add no key parameter to the report URL.
                cb.append("     var keys=[],reportkeys='',changes = record.getChanges(),chglen = Object.keys(changes).length;").append(ls);
                if (actionType == ActionTypes.PreviewReport) {
                    // Example: keyfield "id" and a clicked row with id 42 give keys [42] and
                    // reportkeys "id=42". A row with unsaved changes stops before any key is read.
                    cb.append("     if (chglen>0){").append(ls)
                            .append("         Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
                            .append("         return;").append(ls)
                            .append("     }").append(ls)
                            .append("     keys.push(record.data['").append(keyfield).append("']);").append(ls)
                            .append("     reportkeys='").append(keyfield).append("='+keys[0];").append(ls);
                }
            } else {
                // Same container validation as the JSON generator: blank name, unknown container
                // or a type other than form, grid or tree throws before any output.
                if (StringUtils.isBlank(datacontainer)) {
                    throw new Exception("打印报表必须指定主数据容器！");
                }
                LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
                if (datacon == null) {
                    throw new Exception(new StringBuilder("指定的数据容器").append(datacontainer).append("不存在，请检查！").toString());
                }
                dataconid = datacon.get("conid").toString();
                datasubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
                ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
                if (!(ct == ContainerTypes.form || ct == ContainerTypes.grid || ct == ContainerTypes.tree)) {
                    throw new Exception("打印报表指定数据容器必须为form或grid或tree！");
                }
                // In this path mastercon is the named data container, and keys and reportkeys
                // start empty.
                cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
                        .append(before).append(ls)
                        .append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),fields,keys=[],reportkeys='';").append(ls);
                // Key collection runs only for previews; for other actions the handler goes
                // straight to template selection.
                if (actionType == ActionTypes.PreviewReport) {
                    switch (ct) {
                        case form: {
                            // The form key is read from the view-model record under the data
                            // container's subobjname, not from a form field.
                            cb.append("     fields = mastercon.getForm().getFields().items;").append(ls)
                                    .append("     Ext.each(fields, function(e) {").append(ls)
                                    .append("       if (e.dirty){").append(ls)
                                    .append("          Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
                                    .append("          return;").append(ls)
                                    .append("       }").append(ls)
                                    .append("     });").append(ls)
                                    .append("     var vmdata = mastercon.getViewModel().data.").append(datasubobjname).append(";").append(ls)
                                    .append("     keys.push(vmdata.data['").append(keyfield).append("']);").append(ls)
                                    .append("     reportkeys='").append(keyfield).append("='+keys[0];").append(ls);

                            break;
                        }
                        case grid:
                        case tree: {
                            // The generated code requires at least one selected row. Its keys are
                            // joined as one parameter, e.g. keyfield "id" with selected ids 1, 2
                            // and 3 gives reportkeys "id=1,2,3" and keys [1,2,3].
                            cb.append("     datas=mastercon.selModel.getSelection();").append(ls)
                                    .append("     if (datas.length==0){").append(ls)
                                    .append("        Ext.MessageBox.show({title: '提示',msg: '请选择记录！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                                    .append("        return;").append(ls)
                                    .append("     }").append(ls)
                                    .append("     Ext.each(datas, function(rec) {").append(ls)
                                    .append("          var keyval = rec.data['").append(keyfield).append("'];").append(ls)
                                    .append("          keys.push(keyval);").append(ls)
                                    .append("          if (reportkeys==''){").append(ls)
                                    .append("             reportkeys='").append(keyfield).append("='+keyval;").append(ls)
                                    .append("          }else{").append(ls)
                                    .append("             reportkeys=reportkeys+','+keyval;").append(ls)
                                    .append("          }").append(ls)
                                    .append("\t    });").append(ls);

                            break;
                        }
                    }
                }
            }
            // The window's datasource name is embedded in the report identifier passed in the _u
            // parameter.
            String dsname = nativeSQLService.getWindowDatasource(windowid);
            // The tenant id comes from the client-side global and the request code is
            // 'processdsrpt'. A non-empty reportkeys gets a leading '&' so it can be appended as a
            // query parameter. For a 'ureport' template the URL is the print server's '/ureport/'
            // plus 'designer' for DesignReport or 'preview' otherwise, then the signature query,
            // then '&_u=ext.ureport:' plus dsname, tenant id and template id joined by
            // underscores, then reportkeys. Example: dsname "erp", tenant 5, template 9 and
            // reportkeys "&id=1,2" end in "_u=ext.ureport:erp_5_9&id=1,2". The selection box uses
            // template ids as values, and its callback looks up the chosen template's name and
            // type before the same dispatch. A reporttype other than these two values does
            // nothing.
            cb.append("            var tenantid = Ext.vglobal.tenantid;").append(ls)
                    .append("            var isdefault=").append(isdefault)
                    .append(",defaulttempname,tempid,reporttype,prodid=").append(prodid)
                    .append(",windowid=").append(windowid).append(",actiontype='")
                    .append(actionType.name()).append("';").append(ls)
                    .append("            var jsondata={data:keys,code:'processdsrpt',prodid:prodid,windowid:windowid,actiontype:actiontype};").append(ls)
                    .append("            if (reportkeys!=''){reportkeys = '&' + reportkeys;}").append(ls)
                    .append("            Ext.ajaxrequest('jsonreq.action?code=printsignurl',").append(ls)
                    .append("                            JSON.stringify({}),").append(ls)
                    .append("                            false,").append(ls)
                    .append("                            'POST',").append(ls)
                    .append("                            function(json) {").append(ls)
                    .append("                                var signuri='?timestamp='+json.timestamp+'&nonce='+json.nonce+'&signature='+json.signature;").append(ls)
                    .append("                                var printserverurl=json.printserverurl+'/jsonreq.action'+signuri;").append(ls)
                    .append("                                var ureporturl=json.printserverurl+'/ureport/';").append(ls)
                    .append("                                jsondata.tenantid=json.tenantid;").append(ls)
                    .append("                                jsondata.userid=json.userincid;").append(ls)
                    .append("                                Ext.corsajaxrequest(printserverurl,false,'POST',{'code':'gettemps','windowid':windowid},").append(ls)
                    .append("                                function(json) {").append(ls)
                    .append("                                  if (json.data && json.data.length>=1){").append(ls)
                    .append("                                     Ext.each(json.data, function(rec) {").append(ls)
                    .append("\t                                       if (rec.isdefault===true || json.data.length==1){").append(ls)
                    .append("                                           tempid=rec.id;").append(ls)
                    .append("                                           defaulttempname=rec.templatename;").append(ls)
                    .append("                                           reporttype=rec.reporttype;").append(ls)
                    .append("                                           return;").append(ls)
                    .append("                                        }").append(ls)
                    .append("\t                                    });").append(ls)
                    .append("                                     if ((isdefault===true || json.data.length==1) && defaulttempname){").append(ls)
                    .append("                                        jsondata.templatename=defaulttempname;").append(ls)
                    .append("                                        if (reporttype=='ureport'){").append(ls)
                    .append("                                           if (actiontype=='DesignReport'){").append(ls)
                    .append("                                              ureporturl = ureporturl + 'designer';").append(ls)
                    .append("                                           }else{").append(ls)
                    .append("                                              ureporturl = ureporturl + 'preview';").append(ls)
                    .append("                                           }").append(ls)
                    .append("                                           ureporturl = ureporturl + signuri + '&_u=ext.ureport:' + '").append(dsname).append("_'+tenantid+'_'+tempid+reportkeys;").append(ls)
                    .append("                                           window.open(ureporturl);").append(ls)
                    .append("                                        }else if (reporttype=='jasper'){").append(ls)
                    .append("                                           mastercon.controller.").append(eventName).append("_process(printserverurl,jsondata);").append(ls)
                    .append("                                        }").append(ls)
                    .append("                                     }else{").append(ls)
                    .append("                                        Ext.selectbox('选择报表模板',").append(ls)
                    .append("                                                      'id',").append(ls)
                    .append("                                                      'templatename',").append(ls)
                    .append("                                                      json.data,").append(ls)
                    .append("                                                      tempid,").append(ls)
                    .append("                                                      function(returntmpid){").append(ls)
                    .append("                                                        Ext.each(json.data, function(rec) {").append(ls)
                    .append("\t                                                          if (rec.id==returntmpid){").append(ls)
                    .append("                                                              tempid=rec.id;").append(ls)
                    .append("                                                              defaulttempname=rec.templatename;").append(ls)
                    .append("                                                              reporttype=rec.reporttype;").append(ls)
                    .append("                                                              return;").append(ls)
                    .append("                                                           }").append(ls)
                    .append("\t                                                       });").append(ls)
                    .append("                                                        jsondata.templatename=defaulttempname;").append(ls)
                    .append("                                                        if (reporttype=='ureport'){").append(ls)
                    .append("                                                           if (actiontype=='DesignReport'){").append(ls)
                    .append("                                                              ureporturl = ureporturl + 'designer';").append(ls)
                    .append("                                                           }else{").append(ls)
                    .append("                                                              ureporturl = ureporturl + 'preview';").append(ls)
                    .append("                                                           }").append(ls)
                    .append("                                                           ureporturl = ureporturl + signuri + '&_u=ext.ureport:' + '").append(dsname).append("_'+tenantid+'_'+tempid+reportkeys;").append(ls)
                    .append("                                                           window.open(ureporturl);").append(ls)
                    .append("                                                        }else if (reporttype=='jasper'){").append(ls)
                    .append("                                                           mastercon.controller.").append(eventName).append("_process(printserverurl,jsondata);").append(ls)
                    .append("                                                        }").append(ls)
                    .append("                                                      }").append(ls)
                    .append("                                                     );").append(ls)
                    .append("                                     }").append(ls)
                    .append("                                  }else{").append(ls)
                    .append("                                     Ext.MessageBox.show({title: '未设置报表模板，请先设置报表模板！',msg: json.message,icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("                                  }").append(ls)
                    .append("                                },").append(ls)
                    .append("                                function(json) {").append(ls)
                    .append("                                    Ext.MessageBox.show({title: '获取报表模板列表失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                    .append("                                });").append(ls)
                    .append("                            },").append(ls)
                    .append("                            function(json) {").append(ls)
                    .append("                                 Ext.MessageBox.show({title: '获取报表地址失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                    .append("                            });").append(ls)
                    .append("    },").append(ls);
            // As in the JSON generator, the companion member follows the closed handler so the
            // 'jasper' branch can call it.
            reportProcess(eventName, cb);
        } else {
            // Non-master bindings are rejected after the listener lookups; nothing has been
            // appended to cb at this point.
            throw new Exception("报表事件必须绑定在主对象上！");
        }
    }
}
