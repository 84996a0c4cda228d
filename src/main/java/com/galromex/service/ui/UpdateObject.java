/*
 * Builds the text of an Ext JS event handler for an add-object or update-object button and appends
 * it to cb as a `name: function(...) {...},` member. The popup window must be set, must differ
 * from the current window and must be bound to the same object, and the event must be on the
 * master object; otherwise an exception is thrown. Popup window metadata and its container layouts
 * come from nativeSQLService, and the before/after listener scripts come from
 * parseElementListener. The emitted handler finds the source container and record, builds a modal
 * window around the popup view, and adds a close listener. It then runs the before script, passes
 * the data source and table name to the popup's containers, binds the record for updates, and
 * finally shows the window.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 增加/更新对象事件代码生成
 */
@Service
public class UpdateObject extends BaseService {
    /**
     * Appended after each generated line; it only splits the output into lines.
     */
    private final String ls = System.lineSeparator();

    /**
     * DAO服务
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * 监听器解析服务
     */
    @Autowired
    private ParseElementListener parseElementListener;

    /**
     * 生成增加/更新对象事件的前端脚本，追加到 cb。
     *
     * @param refreshmainonclose 为 true 时在弹出窗口关闭时刷新来源数据容器
     */
    public void generateUpdateObject(Integer actionid, boolean gridcolbtn, boolean isbutton, boolean ismaster, Integer prodid, Integer versionid, Integer windowid, Integer objid, String conid, String datacontainer, String storeClassName, Integer btnwindowid, String btnwindowname, Integer btnobjid, ActionTypes eventType, String eventName, StringBuilder cb, List<LinkedHashMap<String, Object>> listeners, boolean refreshmainonclose) throws Exception {
        // Any event that is not on the master object goes to the exception in the final else
        // branch, and nothing is appended.
        if (ismaster) {
            if (btnwindowid == null) {
                throw new Exception("增加/更新对象事件必须指定弹出窗口！");
            }
            // btnwindowid is known to be non-null here, so a null windowid simply compares unequal
            // and passes.
            if (btnwindowid.equals(windowid)) {
                throw new Exception("增加/更新对象弹出窗口不能为当前窗口！");
            }
            // Objects.equals lets two null object ids pass, while one null and one non-null id are
            // rejected.
            if (!Objects.equals(objid, btnobjid)) {
                throw new Exception("增加/更新对象弹出窗口绑定对象不正确(必须与当前对象一致)！");
            }
            // The before script is inserted after the window is created, and the after script goes
            // inside the window's close handler.
            String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript", prodid, windowid, actionid);
            String after = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript", prodid, windowid, actionid);
            //获取弹出窗口功能控件对象
            LinkedHashMap<String, Object> btnwin = nativeSQLService.getWindowById(btnwindowid);
            // If the popup window record is not found, the method returns without appending
            // anything, so the caller's object gets no handler for eventName.
            if (btnwin == null) {
                return;
            }
            // For a button in a grid column, the record comes from the handler's own arguments: a
            // widget button reads it with getWidgetRecord, and an action column receives it as the
            // sixth parameter. mastercon is the column's container conid.
            if (gridcolbtn) {
                //需要处理grid columns里按钮 rec和record对象。
                if (isbutton) {
                    cb.append("    ").append(eventName).append(": function(btn) {").append(ls).append("    var record = btn.getWidgetRecord();").append(ls);
                } else {
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls);
                }
                cb.append("    var mastercon = Ext.getCmp('").append(conid).append("');").append(ls);
            } else {
                // For a toolbar button, mastercon and record start undefined and are filled from
                // the configured data container below.
                cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls).append("    var mastercon,record;").append(ls);
            }
            // rec defaults to an empty object and is replaced only on the update path.
            cb.append("    var slavename = null,tbname = null,grid,selected,rec={};").append(ls);
            String dataconid = null;
            // dataconid stays null in the grid-column path until the update branch sets it to
            // conid, so an add from a grid column never emits the refresh-on-close code.
            if (!gridcolbtn) {
                if (StringUtils.isBlank(datacontainer)) {
                    throw new Exception("增加/更新对象按钮必须指定数据容器！");
                }
                //如果指定来源容器，才处理相关事宜。
                ContainerTypes ct = null;
                if (StringUtils.isNotBlank(datacontainer)) {
                    LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
                    dataconid = datacon.get("conid").toString();
                    ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
                }
                //如果指定grid/tree，赋值记录。
                if (ct == ContainerTypes.grid || ct == ContainerTypes.tree) {
                    cb.append("    mastercon = Ext.getCmp('").append(dataconid).append("');").append(ls);
                } else {
                    throw new Exception("增加/更新对象按钮指定数据容器必须为grid或tree！");
                }
            }
            if (eventType == ActionTypes.UpdateObject) {
                if (gridcolbtn) {
                    // For a grid-column update, the container to refresh on close is the column's
                    // own container.
                    dataconid = conid;
                    cb.append("    grid = mastercon;").append(ls);
                    cb.append("    rec = record;").append(ls);
                } else {
                    cb.append("    grid = mastercon;").append(ls);
                    // Only the first selected record is used. With no selection, the handler shows
                    // a warning and returns before any popup is built.
                    cb.append("    selected = grid.getSelectionModel().getSelection();").append(ls);
                    cb.append("    if (selected && selected.length>0 && selected[0]){").append(ls);
                    cb.append("       record = selected[0];").append(ls);
                    cb.append("       rec = record;").append(ls);
                    cb.append("    }else{").append(ls);
                    cb.append("       Ext.MessageBox.show({title: '系统信息',msg: '请先选择要操作的记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls);
                    cb.append("       return;").append(ls);
                    cb.append("    }").append(ls);
                }
                // This check runs on both update paths, so a record still flagged isnew, meaning
                // not yet saved, never opens the update popup.
                cb.append("    if (rec.data.isnew===true){").append(ls);
                cb.append("      Ext.MessageBox.show({title: '系统信息',msg: '请先保存记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls);
                cb.append("      return;").append(ls);
                cb.append("    }").append(ls);
            }
            // The view class name repeats btnwindowname. For example, prodid 3, versionid 1 and
            // btnwindowname orderEdit give 'Admin.view.p3.v1.orderEdit.orderEdit'.
            cb.append("    var popview = Ext.create('Admin.view.p").append(prodid).append(".v").append(versionid).append(".").append(btnwindowname).append(".").append(btnwindowname).append("', {}),").append(ls);
            cb.append("        popmastercon,").append(ls);
            // The stored size is written as a raw JS number and clamped below to the browser body
            // size. For example, a width of 1200 in a 1024-pixel-wide body becomes 1024.
            cb.append("        windowwidth=").append(btnwin.get("windowwidth").toString()).append(",").append(ls);
            cb.append("        windowheight=").append(btnwin.get("windowheight").toString()).append(",").append(ls);
            cb.append("        bodyWidth = document.body.clientWidth,").append(ls);
            cb.append("        bodyHeight = document.body.clientHeight;").append(ls);
            cb.append("    if (windowwidth>bodyWidth){").append(ls);
            cb.append("        windowwidth=bodyWidth;").append(ls);
            cb.append("    }").append(ls);
            cb.append("    if (windowheight>bodyHeight){").append(ls);
            cb.append("        windowheight=bodyHeight;").append(ls);
            cb.append("    }").append(ls);
            cb.append("    var win = Ext.create('Ext.window.Window', {").append(ls);
            // The window title from the metadata is placed inside single quotes.
            cb.append("                          title: '").append(btnwin.get("windowtitle").toString()).append("',").append(ls);
            cb.append("                          width: windowwidth,").append(ls);
            cb.append("                          height: windowheight,").append(ls);
            cb.append("                          layout:'fit',").append(ls);
            cb.append("                          modal : true,").append(ls);
            cb.append("                          bodyPadding : '10 5',").append(ls);
            // The window stays hidden until win.show() at the end, after every container has been
            // configured.
            cb.append("                          hidden : true,").append(ls);
            cb.append("                          items:{").append(ls);
            cb.append("                             xtype: popview").append(ls);
            cb.append("                          },").append(ls);
            cb.append("                          listeners : {").append(ls);
            cb.append("                              close: function(panel, eOpts){").append(ls);
            // popmastercon is assigned later by the container loops. On close, the chosen master
            // container is saved with silentsave(true), and nothing is saved if no master
            // container was found.
            cb.append("                                    if (popmastercon){popmastercon.controller.silentsave(true);}").append(ls);
            // Refreshing the source container on close needs all three conditions: the flag, an
            // add or update event, and a known source container id.
            if (refreshmainonclose) {
                if (eventType == ActionTypes.AddObject || eventType == ActionTypes.UpdateObject) {
                    if (StringUtils.isNotBlank(dataconid)) {
                        cb.append("                                 var refcon = Ext.getCmp('").append(dataconid).append("');").append(ls);
                        cb.append("                                 refcon.initParams();").append(ls);
                    }
                }
            }
            // The after script runs inside the close listener, after the save and the optional
            // refresh.
            cb.append(after).append(ls);//添加后事件
            cb.append("                              }").append(ls);
            cb.append("                          }").append(ls);
            // The before script runs once the window exists but before the popup containers are
            // configured and shown, so it can use win, popview, mastercon and record.
            cb.append("              });").append(ls).append(before).append(ls);//添加前事件
            ContainerTypes subct = null;
            String coname = null;
            String subconid = null;
            String cosubobjname = null;
            Boolean coismaster = null;
            String cosubobjfilter = null;
            JSONArray subfilter = null;
            // This is every container in the popup window, and both branches below loop over it.
            List<LinkedHashMap<String, Object>> sublays = nativeSQLService.getWindowSubLayOut(btnwindowid);//取得弹出窗口所有容器集合。
            // A record field named by mastercon.dataSourceFieldName takes priority over
            // mastercon.datasource. For example, with dataSourceFieldName 'ds' and record.data.ds
            // 'db2', slavename becomes 'db2'. The table name is resolved the same way.
            cb.append("        if (mastercon){").append(ls);
            cb.append("           var customdsfield=mastercon.").append("dataSourceFieldName").append(";").append(ls);
            cb.append("           var customtbfield=mastercon.").append("tableNameFieldName").append(";").append(ls);
            cb.append("           if (customdsfield && record && record.data[customdsfield]){").append(ls);
            cb.append("               slavename=record.data[customdsfield];").append(ls);
            cb.append("           }").append(ls);
            cb.append("           if (!slavename && mastercon.datasource){").append(ls);
            cb.append("               slavename=mastercon.datasource;").append(ls);
            cb.append("           }").append(ls);
            cb.append("           if (customtbfield && record && record.data[customtbfield]){").append(ls);
            cb.append("               tbname=record.data[customtbfield];").append(ls);
            cb.append("           }").append(ls);
            cb.append("           if (!tbname && mastercon.tablename){").append(ls);
            cb.append("               tbname=mastercon.tablename;").append(ls);
            cb.append("           }").append(ls);
            cb.append("        }").append(ls);
            // The update path makes two passes. The first binds the record into the form, grid and
            // tree containers. The second calls visibility and status control on every container.
            if (eventType == ActionTypes.UpdateObject) {
                for (LinkedHashMap<String, Object> sublay : sublays) {
                    subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                    // In the first pass, containers of other types are skipped entirely, including
                    // the datasource copy.
                    if (subct == ContainerTypes.form || subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
                        subconid = sublay.get("conid").toString();
                        coname = sublay.get("containername").toString();
                        cosubobjname = sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
                        // Boolean.valueOf yields true only for the text "true", ignoring case.
                        coismaster = Boolean.valueOf(sublay.get("ismaster").toString());
                        cosubobjfilter = sublay.get("subobjfilter") == null ? null : sublay.get("subobjfilter").toString();
                        // The JS variable is named after containername, so each container name
                        // must be a valid JS identifier.
                        cb.append("    var ").append(coname).append("=Ext.getCmp('").append(subconid).append("');").append(ls);//对应容器对象
                        cb.append("    if (slavename){").append(ls);
                        cb.append("      ").append(coname).append(".datasource=slavename;").append(ls);
                        cb.append("    }").append(ls);
                        cb.append("    if (tbname){").append(ls);
                        cb.append("      ").append(coname).append(".tablename=tbname;").append(ls);
                        cb.append("    }").append(ls);
                        switch (subct) {
                            case form:
                                // A master form is bound to rec and becomes popmastercon. Its
                                // isnew flag is mirrored into the form config, the form field and
                                // the view-model record named by subobjname.
                                if (coismaster) {
                                    cb.append("\t   ").append(coname).append(".setConfig('datarecord',rec);").append(ls);
                                    cb.append("    popmastercon=").append(coname).append(";").append(ls);
                                    cb.append("\t   if (rec.data.isnew===true){").append(ls);
                                    cb.append("\t\t ").append(coname).append(".setConfig('isnew',true);").append(ls);
                                    cb.append("      ").append(coname).append(".getForm().findField('isnew').setValue(true);").append(ls);
                                    cb.append("      ").append(coname).append(".getViewModel().data.").append(cosubobjname).append(".set('isnew',true);").append(ls);
                                    cb.append("\t   }else{").append(ls);
                                    cb.append("\t\t ").append(coname).append(".setConfig('isnew',false);").append(ls);
                                    cb.append("      ").append(coname).append(".getForm().findField('isnew').setValue(false);").append(ls);
                                    cb.append("      ").append(coname).append(".getViewModel().data.").append(cosubobjname).append(".set('isnew',false);").append(ls);
                                    cb.append("\t   }").append(ls);
                                    // Only the isnew field is committed, so setting the flag does
                                    // not leave the view-model record showing a pending change.
                                    cb.append("    ").append(coname).append(".getViewModel().data.").append(cosubobjname).append(".commit(false,['isnew']);").append(ls);
                                    cb.append("\t   ").append(coname).append(".initParams();").append(ls);
                                    // The grid's date-field names are merged into the form's list.
                                    // indexOf prevents duplicates, and the copyfromgriddatefields
                                    // flag stops the merge from running again when the popup is
                                    // reopened.
                                    cb.append("    if (!").append(coname).append(".copyfromgriddatefields){").append(ls);
                                    cb.append("       for (var i=0;i<grid.dtfldlist.length;i++){").append(ls);
                                    cb.append("          if (").append(coname).append(".dtfldlist.indexOf(grid.dtfldlist[i])==-1){").append(ls);
                                    cb.append("            ").append(coname).append(".dtfldlist.push(grid.dtfldlist[i]);").append(ls);
                                    cb.append("          }").append(ls);
                                    cb.append("       }").append(ls);
                                    cb.append("       ").append(coname).append(".copyfromgriddatefields=true;").append(ls);
                                    cb.append("    }").append(ls);
                                    //将记录所有字段值传递给form，将相关数据赋值控件值。
                                    cb.append("            for (var key in rec.data){").append(ls);
                                    // Every field of the record is copied into the form's
                                    // localvars before the combo-box stores are refreshed.
                                    cb.append("               ").append(coname).append(".localvars[key] = rec.data[key];").append(ls);
                                    cb.append("            }").append(ls);
                                    cb.append("    ").append(coname).append(".refreshcomboboxstore();").append(ls);
                                } else {
                                    // A non-master form only reinitialises its parameters and gets
                                    // no copy of the record.
                                    cb.append("    ").append(coname).append(".initParams();").append(ls);
                                }
                                break;
                            case grid:
                            case tree:
                                cb.append("    var ").append(coname).append("Store=").append(coname).append(".getStore();").append(ls);
                                if (coismaster) {
                                    // A master grid or tree receives the selected record itself
                                    // into its store and becomes popmastercon.
                                    cb.append("    ").append(coname).append("Store.add(rec);").append(ls);
                                    cb.append("    popmastercon=").append(coname).append(";").append(ls);
                                } else {
                                    cb.append("    ").append(coname).append(".initParams();").append(ls);
                                    // Reset for each container so one container's filter cannot
                                    // carry over to the next.
                                    subfilter = null;
                                    if (StringUtils.isNotBlank(cosubobjfilter)) {//指定字段过滤根据。
                                        // Each filter entry with type object sets a default value
                                        // from the record. For example,
                                        // {"type":"object","name":"orderid","value":"id"} emits
                                        // defvalues.orderid=rec.data.id. ParamsTypes.valueOf
                                        // throws for an unknown type name.
                                        subfilter = JSON.parseArray(cosubobjfilter);
                                        if (subfilter != null) {
                                            for (Object obj : subfilter) {
                                                JSONObject fo = (JSONObject) obj;
                                                ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
                                                if (pt == ParamsTypes.object) {
                                                    cb.append("    ").append(coname).append(".defvalues.").append(fo.getString("name")).append("=rec.data.").append(fo.getString("value")).append(";").append(ls);
                                                }
                                            }
                                        } else {
                                            // This fallback applies only when the filter text is
                                            // non-blank but parses to null; it links on the
                                            // record's code field.
                                            cb.append("    ").append(coname).append(".defvalues.code=rec.data.code;");
                                        }
                                    }
                                }
                                // Both master and non-master grids and trees get the record's
                                // fields in localvars and then refresh their combo-box stores.
                                cb.append("            for (var key in rec.data){").append(ls);
                                cb.append("               ").append(coname).append(".localvars[key] = rec.data[key];").append(ls);
                                cb.append("            }").append(ls);
                                cb.append("    ").append(coname).append(".refreshcomboboxstore();").append(ls);
                                break;
                        }
                    }
                }
                //刷新弹出窗口所有容器的可见性和状态控制。
                for (LinkedHashMap<String, Object> sublay : sublays) {
                    subconid = sublay.get("conid").toString();
                    coname = sublay.get("containername").toString();
                    cb.append("    var ").append(coname).append("=Ext.getCmp('").append(subconid).append("');").append(ls);//对应容器对象
                    cb.append("    ").append(coname).append(".visiblecontrol();").append(ls);
                    cb.append("    ").append(coname).append(".statuscontrol();").append(ls);
                }
            } else {
                // The add path binds no record. It only passes on the data source and table name
                // and picks the master container. When several containers are masters, the last
                // one in layout order becomes popmastercon.
                for (LinkedHashMap<String, Object> sublay : sublays) {
                    subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                    coname = sublay.get("containername").toString();
                    // A missing ismaster value counts as false.
                    coismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString());
                    subconid = sublay.get("conid").toString();
                    cb.append("    var ").append(coname).append("=Ext.getCmp('").append(subconid).append("');").append(ls);//对应容器对象
                    cb.append("    if (slavename){").append(ls);
                    cb.append("      ").append(coname).append(".datasource=slavename;").append(ls);
                    cb.append("    }").append(ls);
                    cb.append("    if (tbname){").append(ls);
                    cb.append("      ").append(coname).append(".tablename=tbname;").append(ls);
                    cb.append("    }").append(ls);
                    if (coismaster) {
                        switch (subct) {
                            case form:
                            case grid:
                            case tree:
                                cb.append("    popmastercon=").append(coname).append(";").append(ls);
                                break;
                        }
                    }
                }
            }
            // The window is shown last, so the before script and all container setup have already
            // run.
            cb.append("\t\twin.show();").append(ls);
            // Closes the handler with a trailing comma, so the output must sit among the members
            // of an enclosing object literal.
            cb.append("    },").append(ls);
        } else {
            // The add/update event may only be bound to the master object.
            throw new Exception("增加/更新对象事件必须绑定在主对象上！");
        }
    }

}
