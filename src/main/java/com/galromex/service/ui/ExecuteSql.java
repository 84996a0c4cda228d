/*
 * Generates the body of an Ext JS event handler as JavaScript text appended to cb, for an element
 * that runs a server-side SQL script. It first fetches four listener scripts (before, returnok,
 * returnfail, after) through ParseElementListener, then emits code that finds the source record
 * from a grid-column widget, a named data container or the element's own container. The emitted
 * code can wrap the request in a text, password or confirm prompt, then posts the record and the
 * container's local variables to the executesql endpoint. On success it writes returned fields
 * back, refreshes a container, re-runs sub-layout controls and can close the window. Every
 * container name is resolved through NativeSQLService.getWindowLayOutByName for the window, and
 * the second inputbox switch must close exactly the callbacks the first one opened.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExecuteSql extends BaseService {

    /**
     * The platform line separator ends every emitted line, so the generated script's line breaks
     * follow the server's platform.
     */
    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    @Autowired
    private ParseElementListener parseElementListener;


    /**
     * The emitted code refers to btn, and in the grid-column non-button case to record, without
     * declaring them, so cb must already be inside a handler function that supplies these names.
     */
    public void generateExecuteSql(Integer id, Integer itemid, Integer prodid, Integer actionid, Integer elementid, String elementname,
                                   boolean gridcolbtn, boolean isbutton, Integer windowid, String containername, ContainerTypes ct,
                                   String conid, String datacontainer, String subobjname, EventTypes eventtype, ActionTypes actionType, String eventName,
                                   String  writebkflds, int inputbox, String inputtipinfo, String inputvarname, String importdatacon,
                                   String ukfields, Boolean multiselect, String refreshdatacon, boolean opaftersave, String successinfo,
                                   boolean closeaftersuccess, List<LinkedHashMap<String, Object>> sublays, StringBuilder cb,
                                   List<LinkedHashMap<String, Object>> listeners) throws Exception {
        // This starts as the element's own subobjname and may be replaced by the data container's
        // or the import container's subobjname; its final value decides whether write-back also
        // updates a view-model record.
        String datasubobjname = subobjname;
        String dataconid = null;
        // Each listener script is inserted verbatim at a fixed point: before once the record is
        // located, returnok and returnfail inside the two request callbacks, and after at the very
        // end.
        String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript", prodid, windowid, actionid);
        String returnok = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnok, "jsscript", prodid, windowid, actionid);
        String returnfail = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnfail, "jsscript", prodid, windowid, actionid);
        String after = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript", prodid, windowid, actionid);
        cb.append("     var itemid=").append(itemid).append(";").append(ls);
        // For a grid-column element the column's own container is the data source; a widget button
        // reads its row with btn.getWidgetRecord(), while any other column element relies on a
        // record argument already in scope.
        if (gridcolbtn) {
            dataconid = conid;
            if (isbutton) {
                cb.append("     var record=btn.getWidgetRecord(), rec = record.data;").append(ls);
            } else {
                cb.append("     var rec = record.data;").append(ls);
            }
            cb.append("     var contype = 'grid',mastercon = Ext.getCmp('").append(dataconid).append("');").append(ls).append(before).append(ls);
        } else {
            ContainerTypes thisct1 = null;
            // A button outside a grid column must name a data container, and that container must
            // exist and be a form, grid or tree; each failure throws an Exception naming the
            // element.
            if (isbutton) {
                if (StringUtils.isBlank(datacontainer)) {
                    throw new Exception("执行SQL脚本元素'" + elementname + "'必须指定数据容器！");
                }
                LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
                if (datacon == null) {
                    throw new Exception("执行SQL脚本元素'" + elementname + "'指定的数据容器" + datacontainer + "不存在，请检查！");
                }
                dataconid = datacon.get("conid").toString();
                // Enum.valueOf throws IllegalArgumentException when the stored containertype text
                // matches no ContainerTypes constant.
                thisct1 = ContainerTypes.valueOf(datacon.get("containertype").toString());
                if (!(thisct1 == ContainerTypes.form || thisct1 == ContainerTypes.grid || thisct1 == ContainerTypes.tree)) {
                    throw new Exception("执行SQL脚本元素'" + elementname + "'指定的数据容器必须为form或grid或tree！");
                }
                datasubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
            } else {
                // Without a button the element's own container, sub-object name and container type
                // are used directly.
                dataconid = conid;
                datasubobjname = subobjname;
                thisct1 = ct;
            }
            // record, rec, contype and vmdata are declared up front so the request and callback
            // code can use them whichever container branch ran.
            cb.append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),record,rec,contype,vmdata;").append(ls);
            switch (thisct1) {
                case form:
                    // Form values come first; with a sub-object name, view-model fields only fill
                    // keys that are falsy in rec. For example form {name:'A', qty:''} and vmdata
                    // {qty:5, id:7} give rec {name:'A', qty:5, id:7}. isnew is copied explicitly
                    // whenever vmdata defines it.
                    cb.append("     rec = mastercon.getValues();").append(ls);
                    if (StringUtils.isNotBlank(datasubobjname)) {
                        cb.append("     var vm = mastercon.getViewModel();").append(ls).
                                append("     record = vm.data.").append(datasubobjname).append(";").append(ls).append(before).append(ls).
                                append("     vmdata = record.data;").append(ls).
                                append("     if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls).
                                append("     for (var key in vmdata){").append(ls).
                                append("        if (!rec[key]){").append(ls).append("           rec[key] = vmdata[key];").append(ls).append("        }").append(ls).append("     }").append(ls);
                    } else {
                        cb.append(before).append(ls);
                    }
                    cb.append("     contype = 'form';").append(ls);
                    break;
                case grid:
                case tree:
                    // Grid and tree take the first selected row; the before script runs after
                    // record is assigned but before rec is set, and rec stays undefined when
                    // nothing is selected.
                    cb.append("     if (mastercon.selModel.getSelection()){").append(ls).
                            append("         record=mastercon.selModel.getSelection()[0];").append(ls).append(before).append(ls).
                            append("         if (record){").append(ls).append("            rec = record.data;").append(ls).append("         }").append(ls).
                            append("     }").append(ls).append("     contype = 'grid';").append(ls);
                    break;
                // Other container types emit no record lookup, so rec and contype stay undefined
                // in the generated code.
                default:
                    break;
            }
        }
        // With opaftersave a record still flagged isnew===true shows a warning and returns before
        // any request is sent.
        if (opaftersave) {
            cb.append("     if (rec.isnew===true){").append(ls).
                    append("        Ext.MessageBox.show({title: '系统信息',msg: '请先保存数据!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").
                    append(ls).append("        return;").append(ls).append("     }").append(ls);
        }
        // inputbox: 1 text prompt, 2 password prompt, 3 confirmation dialog
        switch (inputbox) {
            case 1:
            case 2:
            case 3:
                String tipinfo = inputtipinfo;
                String inputtext = inputvarname;
                String inputtype = "text";
                // Prompts get a default tip when none is given; the confirm dialog (3) keeps the
                // supplied text as is.
                if (inputbox != 3 && StringUtils.isBlank(tipinfo)) {
                    tipinfo = "请输入";
                }
                if (inputbox == 2) {
                    inputtype = "password";
                }
                if (inputbox == 1 || inputbox == 2) {
                    if (StringUtils.isBlank(inputtext)) {
                        inputtext = "inputboxtext";
                    } else {
                        // The variable name has '@' removed, so "@qty" stores the typed text in
                        // mastercon.localvars['qty']; a blank name falls back to 'inputboxtext'.
                        // Empty input returns without sending the request.
                        inputtext = inputtext.replace("@", "");
                    }
                    cb.append("     Ext.inputbox('").append(tipinfo).append("','").append(inputtype).append("','',function(text){").append(ls).
                            append("       if (!text || text==''){return;}").append(ls).
                            append("       mastercon.localvars['").append(inputtext).append("']=text;").append(ls);
                } else {
                    // The confirm variant opens two blocks, the callback and the yes test, so the
                    // request only runs on 'yes'; both are closed after the request code.
                    cb.append("     Ext.MessageBox.confirm('询问', '").append(tipinfo).append("', function(choice) {").append(ls).
                            append("       if (choice=='yes') {").append(ls);
                }
                break;
            default:
                break;
        }
        // The URL identifies the script by product, window, action and this element's id as
        // request_exesqlid; the body is JSON holding rec as data plus the container's localvars.
        cb.append("       var submiturl = 'jsonreq.action?code=executesql&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).
                append("&request_actionid=").append(actionid).append("&request_exesqlid=").append(id).append("';").append(ls).
                append("       Ext.ajaxrequest(submiturl,").append(ls).
                append("                       JSON.stringify({'data':rec,'localvars':mastercon.localvars}),").append(ls).
                append("                       false,").append(ls).
                append("                       'POST',").append(ls).
                append("                       function(json) {").append(ls);
        // writebkflds is a comma list of target=source pairs; a pair without '=' uses one name for
        // both sides, and a source containing '$' writes the text after the first '$' as a
        // literal. For "total=amount,flag=$1" total gets the returned amount and flag gets '1'.
        if (StringUtils.isNotBlank(writebkflds)) {
            cb.append("                            var writebkflds = '").append(writebkflds).
                    append("'.split(','),wbflds=[],str,leftfld,rightfld,samecon=true,store,wbrecord,retds;").append(ls);
            // When an import container differs from the data container, the emitted code retargets
            // mastercon and contype to it and sets samecon false; a grid or tree store is emptied
            // and committed first so the returned rows replace its contents.
            if (StringUtils.isNotBlank(importdatacon)) {
                LinkedHashMap<String,Object> datacon = nativeSQLService.getWindowLayOutByName(windowid,importdatacon);
                ContainerTypes importct = ContainerTypes.valueOf(datacon.get("containertype").toString());
                String refcontype = importct.name();
                String refconid = datacon.get("conid").toString();
                if (!(importct == ContainerTypes.form || importct == ContainerTypes.grid || importct == ContainerTypes.tree)) {
                    throw new Exception("导入数据容器必须为form或grid或tree！");
                }
                // From here the import container's sub-object name drives the view-model
                // write-back.
                datasubobjname =  datacon.get("subobjname")==null?null:datacon.get("subobjname").toString();
                if (!dataconid.equals(refconid)) {
                    cb.append("                               mastercon = Ext.getCmp('").append(refconid).append("');").append(ls).
                            append("                               contype = '").append(refcontype).append("';").append(ls).
                            append("                               samecon=false;").append(ls).
                            append("                               if (contype == 'grid' || contype == 'tree'){").append(ls).
                            append("                                  store=mastercon.getStore();").append(ls).
                            append("                                  store.removeAll(false);").append(ls).
                            append("                                  store.commitChanges();").append(ls).
                            append("                               }else if (contype = 'form'){").append(ls).
                            append("                                  mastercon.newrecord();").append(ls).
                            append("                               }").append(ls);
                }
            }
            // A single returned object is wrapped into an array, and a missing or empty result
            // becomes [{'a':0}] so the loop runs once. Literal '$' fields are still written then,
            // while other targets receive null.
            cb.append("                            retds = json.data;").append(ls).
                    append("                            if (retds && !Array.isArray(retds)){").append(ls).
                    append("                               retds=[retds];").append(ls).
                    append("                            }").append(ls).
                    append("                            if (!retds || (retds && retds.length==0)){").append(ls).append("                               retds=[{'a':0}];").append(ls).append("                            }").append(ls).
                    append("                            if (retds && retds.length>0){").append(ls).
                    append("                               Ext.each(retds, function(rec) {").append(ls).
                    append("                                  if ((contype == 'grid' || contype == 'tree') && !samecon && store){").append(ls).
                    append("                                     record = store.add({'isnew':true});").append(ls).
                    append("                                  }").append(ls).
                    append("                                  for(var j=0;j<writebkflds.length;j++){").append(ls).
                    append("                                    str = writebkflds[j];").append(ls).
                    append("                                    wbflds=[];").append(ls).
                    append("                                    wbflds = str.split('=');").append(ls).
                    append("                                    leftfld = wbflds[0];").append(ls).
                    append("                                    rightfld = leftfld;").append(ls).
                    append("                                    if (wbflds.length>1){").append(ls).
                    append("                                      rightfld = wbflds[1];").append(ls).
                    append("                                    }").append(ls).
                    append("                                    var recvalue=null;").append(ls).
                    append("                                    if (rightfld.indexOf('$')>-1){").append(ls).
                    append("                                       var recvalues=rightfld.split('$');").append(ls).
                    append("                                       recvalue = recvalues[1];").append(ls).
                    append("                                    } else if (rec[rightfld]){").append(ls).
                    append("                                       recvalue=rec[rightfld];").append(ls).
                    append("                                       if (recvalue===undefined){").append(ls).append("                                           Ext.MessageBox.show({title: '提示',msg: '回填字段'+rightfld+'不存在！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls).
                    append("                                           continue;").append(ls).append("                                       }").append(ls).
                    append("                                    }").append(ls).
                    append("                                    if (contype == 'grid' || contype == 'tree'){").append(ls).
                    append("                                       if (record && samecon){").append(ls).
                    append("                                          record.set(leftfld,recvalue);").append(ls).
                    append("                                       } else if (record && record.length>0){").append(ls).
                    append("                                          record[0].set(leftfld,recvalue);").append(ls).append("                                       }").append(ls).
                    append("                                    }else if (contype == 'form'){").append(ls).
                    append("                                       if (mastercon.getForm().findField(leftfld)){").append(ls).
                    append("                                          mastercon.getForm().findField(leftfld).setValue(recvalue);").append(ls).
                    append("                                       }").append(ls);
            // With a sub-object name the form branch also picks the view-model record, so each
            // value is set on the form field and on that record.
            if (StringUtils.isNotBlank(datasubobjname)) {
                cb.append("                                       wbrecord = mastercon.getViewModel().data.").append(datasubobjname).append(";").append(ls);
            }
            cb.append("                                    }").append(ls).
                    append("                                    if (wbrecord){").append(ls).
                    append("                                        wbrecord.set(leftfld,recvalue);").append(ls).
                    append("                                    }").append(ls).
                    append("                                  }").append(ls).
                    append("                               });").append(ls).
                    append("                            }").append(ls);
        }
        // The refresh container must exist and be a form, grid or tree; its initParams() is called
        // in the success callback after the write-back.
        if (StringUtils.isNotBlank(refreshdatacon)) {
            LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, refreshdatacon);
            if (datacon == null) {
                throw new Exception("元素'" + elementname + "'执行SQL脚本成功后刷新数据容器" + refreshdatacon + "不存在，请检查！");
            }
            String refreshdataconid = datacon.get("conid").toString();
            ContainerTypes preloadct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            if (!(preloadct == ContainerTypes.form || preloadct == ContainerTypes.grid || preloadct == ContainerTypes.tree)) {
                throw new Exception("元素'" + elementname + "'执行SQL脚本成功后刷新数据容器" + refreshdatacon + "'必须为form或grid或tree！");
            }
            cb.append("                            var refreshcon = Ext.getCmp('").append(refreshdataconid).append("');").append(ls).append("                            refreshcon.initParams();").append(ls);
        }
        // Each sub-layout's component is looked up by conid and has visiblecontrol() and
        // statuscontrol() re-run after a successful call; sublays must not be null, because the
        // enhanced for loop dereferences it.
        for (LinkedHashMap<String, Object> sublay : sublays) {
            String subconid = sublay.get("conid").toString();
            cb.append("                            var subcon = Ext.getCmp('").append(subconid).append("');").append(ls).
                    append("                            subcon.visiblecontrol();").append(ls).
                    append("                            subcon.statuscontrol();").append(ls);
        }
        if (StringUtils.isNotBlank(returnok)) {
            cb.append(returnok).append(ls);
        }
        if (StringUtils.isNotBlank(successinfo)) {
            cb.append("                            Ext.MessageBox.show({title: '提示',msg: '").append(successinfo).append("',icon: Ext.MessageBox.INFO,buttons: Ext.Msg.OK});").append(ls);
        }
        // Closing is skipped when no btn is in scope or the button has no enclosing window.
        if (closeaftersuccess){
            cb.append("                               if (btn){").append(ls).
                    append("                                  var win = btn.up('window');").append(ls).
                    append("                                  if (win){win.close();}").append(ls).
                    append("                               }").append(ls);
        }
        // This ends the success callback and opens the failure one; a returnfail script replaces
        // the default error box showing json.message.
        cb.append("                       },").append(ls).
                append("                       function(json) {").append(ls);
        if (StringUtils.isNotBlank(returnfail)) {
            cb.append(returnfail).append(ls);
        } else {
            cb.append("                            Ext.MessageBox.show({title: '失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls);
        }
        // This closes the Ext.ajaxrequest call.
        cb.append("                       });").append(ls);
        // close the callbacks opened for the input box or confirmation
        switch (inputbox) {
            case 1:
            case 2:
            case 3:
                // Only the confirm variant opened the extra yes block, so it needs one more
                // closing brace before the shared callback close.
                if (inputbox == 3) {
                    cb.append("       }").append(ls);
                }
                cb.append("     });").append(ls);
                break;
            default:
                break;
        }
        // The after script is appended once the request call and any prompt wrapper are closed, at
        // the handler's top level.
        cb.append(after).append(ls);

    }
}
