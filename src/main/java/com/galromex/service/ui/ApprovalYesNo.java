/*
 * Generates the JavaScript source of an Ext JS event handler that opens a yes/no approval window
 * for the chosen master records, and appends it to a caller-supplied StringBuilder. It first
 * fetches four listener script fragments (before, returnok, returnfail, after) from
 * ParseElementListener. It then decides where records come from: either the row of a grid column
 * button on the current container, or a named data container looked up in the window layout, which
 * must be a master form, grid or tree. The emitted code collects the records into selection, runs
 * before on them, joins their instancepersonid values and hands them, with the returnok and
 * returnfail callbacks, to the approval window, running after when it closes.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.ListenerTimeTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApprovalYesNo extends BaseService {

    /**
     * Platform line separator placed after each emitted line; it only shapes the layout of the
     * generated script.
     */
    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    @Autowired
    private ParseElementListener parseElementListener;

    /**
     * Appends one "eventName: function(...) {...}," entry to cb, so cb is the body of an object
     * literal that the caller keeps building. gridcolbtn picks the in-row path, and isbutton
     * together with dt picks the handler signature.
     */
    public void Approval(DeviceTypes dt, String eventName, boolean gridcolbtn, boolean isbutton,
                         Integer prodid, Integer windowid, Integer actionid, String conid, ContainerTypes thisct,String datacontainer,
                         Integer objid, Integer subobjid, String subobjname,
                         boolean ismaster, List<Map<String, Object>> listeners,
                         String modelkey, StringBuilder cb,List<Map<String, Object>> sublays,Integer containerid, String containername,
                         Integer elementid) throws Exception {
        // Each fragment is spliced verbatim into the generated function: before runs once per
        // record, returnok and returnfail become callback bodies, and after runs when the window
        // closes.
        String before = parseElementListener.getListenerValue(dt,listeners,ListenerTimeTypes.before,"jsscript",prodid,windowid,actionid,
                objid,subobjname,thisct,conid,containerid,containername,elementid);
        String returnok = parseElementListener.getListenerValue(dt,listeners,ListenerTimeTypes.returnok,"jsscript",prodid,windowid,actionid,
                objid,subobjname,thisct,conid,containerid,containername,elementid);
        String returnfail = parseElementListener.getListenerValue(dt,listeners,ListenerTimeTypes.returnfail,"jsscript",prodid,windowid,actionid,
                objid,subobjname,thisct,conid,containerid,containername,elementid);
        String after = parseElementListener.getListenerValue(dt,listeners,ListenerTimeTypes.after,"jsscript",prodid,windowid,actionid,
                objid,subobjname,thisct,conid,containerid,containername,elementid);

        String dataconid = null;
        ContainerTypes ct = null;
        // Grid column path: the record is the row holding the button, so the current container
        // conid doubles as the data container and the action must sit on the master object.
        if (gridcolbtn) {
            if (!ismaster) throw new Exception("审批动作必须绑定在主对象上！");
            dataconid = conid;
            ct=thisct;
            // A PC widget button reads its row through getWidgetRecord; on other devices the
            // button's owner component supplies getRecord.
            if (isbutton){
                cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
                        .append("     var record = ").append(dt==DeviceTypes.PC?"btn.getWidgetRecord()":"btn.ownerCmp.getRecord()").append(";").append(ls);
            } else {
                // Action-column handlers already receive record on PC, or item.record elsewhere;
                // btn is aliased to the view so later emitted code can use one name.
                if (dt==DeviceTypes.PC){
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                            .append("    var btn=view;").append(ls);
                }else{
                    cb.append("    ").append(eventName).append(": function(view, item) {").append(ls)
                            .append("     var record = item.record,btn=view;").append(ls);
                }
            }
            // selection holds only this row's record, before runs once against rec, and
            // isbuttonclick is set on the master container first.
            cb.append("   var mastercon = Ext.getCmp('").append(dataconid).append("'),rec,datas=[],selection=[record],_action = {},").append(ls)
                    .append("       dtfldlist = mastercon.getConfig('dtfldlist'),instancepersonid = mastercon.getConfig('instancepersonid'),").append(ls).append("       failprocesstype = 0,failconfirminfo='';").append(ls)
                    .append("   mastercon.isbuttonclick = true;").append(ls)
                    .append("   rec= record.data;").append(ls).append(before).append(ls);
        } else{
            // Toolbar path: datacontainer must name an existing layout entry of type form, grid or
            // tree that is flagged as master; each failed check throws before anything is
            // appended.
            if (StringUtils.isBlank(datacontainer)) throw new Exception("审批动作必须指定数据容器！");
            Map<String,Object> datacon = nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
            if (datacon==null) throw new Exception("指定的数据容器"+datacontainer+"不存在，请检查！");
            ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            String cosubobjname = datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
            if (ct!=ContainerTypes.form && ct!=ContainerTypes.grid && ct!=ContainerTypes.tree)
                throw new Exception("审批动作指定数据容器必须为form、grid、tree！");
            // A missing ismaster value counts as false, so such a container is rejected.
            boolean coismaster=datacon.get("ismaster")==null?false:Boolean.valueOf(datacon.get("ismaster").toString());
            if (!coismaster) throw new Exception("审批动作必须绑定在主对象上！");
            dataconid = datacon.get("conid").toString();

            cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
                    .append("       var mastercon = Ext.getCmp('").append(dataconid).append("'),record,rec,datas=[],selection=[], _action = {},").append(ls)
                    .append("           dtfldlist = mastercon.getConfig('dtfldlist'),instancepersonid = mastercon.getConfig('instancepersonid'),").append(ls).append("           failprocesstype = 0,failconfirminfo='';").append(ls);

            // The check above leaves only form, grid or tree for ct, so the default branch does
            // nothing.
            switch (ct){
                case form:
                    // With a subobjname, the form's view-model record for that subobject fills
                    // every field that is absent or falsy in the form values and supplies isnew.
                    // Without one, the form values are wrapped as {data: rec}, so later code can
                    // read record.data the same way in both cases.
                    if (StringUtils.isNotBlank(cosubobjname)){
                        cb.append("        record = mastercon.getViewModel().data.").append(cosubobjname).append(";").append(ls);
                    }
                    cb.append("        rec = mastercon.getFormValues();").append(ls)
                            .append("        if (record){").append(ls)
                            .append("          var vmdata = record.data;").append(ls)
                            .append("          if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls)
                            .append("          for (var key in vmdata){").append(ls)
                            .append("             if (!rec[key]){").append(ls)
                            .append("                rec[key] = vmdata[key];").append(ls)
                            .append("             }").append(ls)
                            .append("          }").append(ls)
                            .append("        }else{").append(ls)
                            .append("          record={data:rec};").append(ls)
                            .append("        }").append(ls)
                            .append(before).append(ls)
                            .append("        selection = [record];").append(ls);
                    break;
                case grid:
                case tree:
                    // PC grids and trees read the selection model; other devices call
                    // getSelections and fall back to the container's activerecord when nothing is
                    // returned.
                    if (dt==DeviceTypes.PC)
                        cb.append("        selection=mastercon.getSelectionModel().getSelection();").append(ls);
                    else {
                        cb.append("        selection=mastercon.getSelections();").append(ls)
                                .append("        if (!selection && mastercon.getConfig('activerecord')){").append(ls)
                                .append("           selection=[mastercon.getConfig('activerecord')];").append(ls)
                                .append("        }").append(ls);
                    }
                    // An empty selection shows a warning and returns before any approval window is
                    // built. Otherwise before runs once for each selected record, with record and
                    // rec set to that record.
                    cb.append("        if (!selection || selection.length==0){").append(ls)
                            .append("            Ext.showmsg('").append(dt.name()).append("','系统信息','请选择记录再进行操作!','OK','WARNING');").append(ls)
                            .append("            return;").append(ls)
                            .append("        }").append(ls).append("        if (selection && selection.length>0){").append(ls)
                            .append("            for (var i=0;i<selection.length;i++){").append(ls)
                            .append("               record = selection[i];").append(ls)
                            .append("               rec = record.data;").append(ls)
                            .append(before).append(ls)
                            .append("            }").append(ls).append("        }").append(ls);
                    break;
                default:
                    break;
            }
        }
        // the object must have an approval configuration
        List<LinkedHashMap<String, Object>> appset=nativeSQLService.NativeSelect("select id from tb_object_approval where objid="+objid);
        if (appset==null || appset.size()==0 || appset.get(0)==null)
            throw new Exception("当前对象未作审批设置！");
        // returnok and returnfail are wrapped as functions so the approval window can call the
        // matching one after the decision.
        cb.append("    var returnok = function(){").append(ls)
                .append(returnok).append(ls)
                .append("     };").append(ls);
        cb.append("    var returnfail = function(){").append(ls)
                .append(returnfail).append(ls)
                .append("     };").append(ls);
        // A container-level instancepersonid takes precedence. Otherwise every selected record
        // must carry its own instancepersonid and must not be new (isnew true as a boolean or a
        // string), and the ids are comma-joined, e.g. 12 then 15 give "12,15". The window gets
        // refconid set to the data container, and after sits in its close listener so it runs on
        // every close.
        cb.append("    var persionids = null;").append(ls)
                .append("    if (instancepersonid){").append(ls)
                .append("        persionids = instancepersonid;").append(ls)
                .append("    }else{").append(ls)
                .append("      for (var i=0;i<selection.length;i++){").append(ls)
                .append("         record = selection[i];").append(ls)
                .append("         rec = record.data;").append(ls)
                .append("         if (!rec['instancepersonid']){").append(ls)
                .append("           Ext.showmessage('系统信息','当前表单未绑定审批流程节点!','OK','WARNING');").append(ls)
                .append("           return;").append(ls)
                .append("         }").append(ls)
                .append("         if (rec['isnew']===true || rec['isnew']==='true'){").append(ls)
                .append("           Ext.showmessage('系统信息','请先保存记录!','OK','WARNING');").append(ls)
                .append("           return;").append(ls)
                .append("         }").append(ls)
                .append("         if (!persionids){persionids=rec['instancepersonid'];}else{persionids=persionids+','+rec['instancepersonid'];}").append(ls)
                .append("       }").append(ls)
                .append("     }").append(ls).append("     var win = Ext.create('Admin.view.common.approvalwindowYesNo', {").append(ls)
                .append("                 refconid:'").append(dataconid).append("',").append(ls)
                .append("                 instancepersonid:persionids,").append(ls)
                .append("                 returnok:returnok,").append(ls)
                .append("                 returnfail:returnfail,").append(ls)
                .append("                 listeners : {").append(ls)
                .append("                    close: function(panel, eOpts){").append(ls)
                .append(after).append(ls)
                .append("                           }").append(ls)
                .append("                 }").append(ls)
                .append("              });").append(ls).append("     win.show();").append(ls)
                .append("\t }" + "," + ls);
    }
}
