/*
 * Builds the JavaScript for an ExtJS event handler that opens a file-upload window, and appends it
 * to the caller's StringBuilder. generateUpload first works out which container holds the record:
 * either the grid row the control sits in, or a data container looked up by name through
 * NativeSQLService. It then emits script that reads that record, runs the before-listener, settles
 * upload and delete rights and the object id the files attach to, and posts to filesignurl. The
 * success callback opens a plupload window. On close, that window can re-read the files and write
 * their URL back into the record and related containers before running the after-listener.
 * Configuration errors throw Exception and leave cb partly written.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.ListenerTimeTypes;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadFileExt extends BaseService {
    /**
     * Appended after every generated script line, so the emitted JavaScript uses the platform's
     * line ending.
     */
    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;
    @Autowired
    private ParseElementListener parseElementListener;

    /**
     * Emits one object-literal member of the form "eventName: function(...) {...}," into cb, so cb
     * must already be inside an object literal. gridcolbtn chooses between reading the clicked
     * grid row and reading a named data container. generrateobjid skips every step that reads a
     * record or resolves objid. listeners supplies the before, after and returnfail fragments.
     * sublays lists the window's other containers that may receive the file URL. mastercon is the
     * master container's layout row and is read only for detail containers that have a bindkey.
     */
    public void generateUpload(DeviceTypes dt, Integer actionid, Integer prodid, Integer elementid,
                               String elementname, String objelement, boolean gridcolbtn,
                               boolean isbutton, boolean ismaster, String prodcode, Integer windowid,
                               String conid, String datacontainer, String objname,
                               Integer subobjid, String subobjname,
                               String title, String eventName, String filetype, Boolean singlefile, Boolean ismobile,
                               Boolean uploadable, Boolean savebeforeup, StringBuilder cb,
                               String bindkey,String specobjname, String specobjid, List<Map<String, Object>> listeners,
                               List<Map<String, Object>> sublays, Map<String, Object> mastercon, String objfilter, Boolean generrateobjid,String uploadbindkey,
                               String exescriptafterok, Boolean deleteable,Integer objid,
                               ContainerTypes thsct, Integer containerid, String containername) throws  Exception{
        // Working copies of the caller's object settings. In grid-column mode they stay as passed.
        // In data-container mode they are replaced with the values of the named container.
        String fileobjname = objname;
        Integer filesubobjid = subobjid;
        boolean subobjismaster = ismaster;
        String subobjfilter = objfilter;

        // The three listener fragments are resolved once, up front. The before fragment goes in
        // after the record is read, the after fragment goes in the window's close handler, and the
        // returnfail fragment goes in the failure callback of the filesignurl request.
        String before = parseElementListener.getListenerValue(dt, listeners, ListenerTimeTypes.before,
                "jsscript", prodid, windowid, actionid, objid, subobjname, thsct, conid,
                containerid,containername,elementid),
                returnfail = parseElementListener.getListenerValue(dt, listeners, ListenerTimeTypes.returnfail,
                        "jsscript", prodid, windowid, actionid, objid, subobjname, thsct, conid,
                        containerid,containername, elementid),
                after = parseElementListener.getListenerValue(dt, listeners, ListenerTimeTypes.after,
                        "jsscript", prodid, windowid, actionid, objid, subobjname, thsct, conid,
                        containerid,containername, elementid);

        // Component id of the container whose record the script works on. It is set in both
        // branches and is later compared with sublayout ids, so the sublayout loop skips this
        // container.
        String dataconid = null;
        Map<String, Object> datacon;
        String cosubobjname;
        ContainerTypes ct = null;
        // Grid-column mode: the record is the row whose button or action icon was clicked, and the
        // container is the grid identified by conid.
        if (gridcolbtn) {
            if (StringUtils.isBlank(subobjname)){
                throw new Exception("["+title+"]所在容器未绑定对象！");
            }
            // A detail container addresses its files as "object.subobject"; for example, objname
            // "o" with subobjname "s" gives "o.s".
            if (!ismaster){fileobjname+="."+subobjname;}
            dataconid = conid;
            ct = ContainerTypes.grid;
            // A button column's handler receives only the button. On PC the row comes from
            // getWidgetRecord(); on other devices it comes from the button's owner component.
            if (isbutton) {
                cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
                        .append("     var record = ").
                        append(dt==DeviceTypes.PC?"btn.getWidgetRecord()":"btn.ownerCmp.getRecord()").append(",").append(ls)
                        .append("         rec=record.data,isnew = rec.isNewRecord;").append(ls);
            } else {
                // An action-column click on PC passes the record as the sixth argument; on other
                // devices the record is taken from the item argument.
                if (dt == DeviceTypes.PC) {
                    cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
                            .append("     var rec = record.data,isnew = rec.isNewRecord;").append(ls);
                } else {
                    cb.append("    ").append(eventName).append(": function(view, item) {").append(ls)
                            .append("     var record = item.record,rec = record.data,isnew = rec.isNewRecord;").append(ls);
                }
            }
            // Every grid-column variant then binds mastercon to the grid, fixes contype to 'grid',
            // and selects the clicked row in the grid.
            cb.append("     var mastercon = Ext.getCmp('").append(dataconid)
                    .append("'),contype='grid',dtfldlist = mastercon.getConfig('dtfldlist'),failprocesstype = 0,failconfirminfo='';").append(ls)
                    .append("     mastercon.setSelection(record);").append(ls);
        } else {
            // Data-container mode: the control is not inside a grid row, so it must name the
            // container that supplies the record.
            if (StringUtils.isBlank(datacontainer)){
                throw new Exception(title+"按钮必须指定数据容器！");
            }

            // The layout row must carry containertype, objname, subobjname, ismaster, subobjid and
            // conid. valueOf throws when containertype does not match a ContainerTypes constant,
            // and toString() on a missing ismaster, subobjid or conid throws NullPointerException.
            datacon = nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
            ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            if (ct==ContainerTypes.form || ct==ContainerTypes.grid || ct==ContainerTypes.tree){

                // The container's objname replaces the caller's objname, even when the container's
                // value is null.
                fileobjname = datacon.get("objname")==null?null:datacon.get("objname").toString();
                cosubobjname = datacon.get("subobjname")==null?null:datacon.get("subobjname").toString();
                if (StringUtils.isBlank(cosubobjname)) {
                    throw new Exception("["+title+"]指定数据容器未绑定对象！");
                }

                // Boolean.valueOf is true only for the text "true", ignoring case; any other
                // stored value makes the container a detail container.
                Boolean coismaster = Boolean.valueOf(datacon.get("ismaster").toString());
                subobjismaster = coismaster;
                filesubobjid = Integer.valueOf(datacon.get("subobjid").toString());
                dataconid = datacon.get("conid").toString();
                subobjfilter = datacon.get("subobjfilter")==null?null:datacon.get("subobjfilter").toString();
                // Same "object.subobject" composition as in grid mode, but using the data
                // container's own subobject name.
                if (!coismaster){
                    fileobjname+="."+cosubobjname;
                }
            } else {
                // Any other container type, such as searchform, is rejected here, before the
                // handler header is emitted.
                throw new Exception(title+"按钮指定数据容器必须为form或grid或tree！");
            }

            // The handler declares record and vmdata without values. The switch below fills them
            // in per container type, together with rec and isnew.
            cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
                    .append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),contype='").append(ct.name())
                    .append("',record,vmdata,dtfldlist = mastercon.getConfig('dtfldlist'),failprocesstype = 0,failconfirminfo='';").append(ls);
            switch (ct) {
                // For a form, rec starts from the form's field values. Any field whose form value
                // is falsy is then filled from the view-model record, so a form value of '' or 0
                // is replaced by the view model's value. isnew comes from the view model's isnew
                // flag.
                case form:
                    cb.append("         var rec = mastercon.getFormValues(),isnew,vm = mastercon.getViewModel();").append(ls);
                    // Always true at this point, because a blank cosubobjname threw above.
                    if (StringUtils.isNotBlank(cosubobjname)){
                        cb.append("     record=vm.data.").append(cosubobjname).append(";").append(ls)
                                .append("     vmdata = record.data;").append(ls)
                                .append("     if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls)
                                .append("     isnew = rec.isnew ===true;").append(ls)
                                .append("     for (var key in vmdata){").append(ls)
                                .append("        if (!rec[key]){").append(ls)
                                .append("          rec[key] = vmdata[key];").append(ls)
                                .append("        }").append(ls)
                                .append("     }").append(ls);
                    }
                    break;
                // For a grid or tree, an active record is required: without one the script shows a
                // warning and returns. When generrateobjid is set this block is skipped, and rec
                // and isnew are never declared; every later step that reads them is also skipped
                // in that case.
                case grid:
                case tree:
                    if (!generrateobjid){
                        cb.append("     if (!mastercon.getConfig('activerecord')){").append(ls)
                                .append("         Ext.showmsg('").append(dt.name()).append("','系统信息','未选择记录！','OK','WARNING');").append(ls)
                                .append("         return;").append(ls)
                                .append("     }").append(ls)
                                .append("     record = mastercon.getConfig('activerecord');").append(ls)
                                .append("     var rec=record.data,isnew = rec.isNewRecord;").append(ls);
                    }
                    break;
            }
        }
        // The before script runs after the record is read. For a new record, rec is then re-read
        // from record.data and isnew is recomputed from rec.isnew. In grid mode this replaces the
        // isNewRecord flag used until now with the isnew field.
        if (!generrateobjid){
            if (StringUtils.isNotBlank(before)) {
                cb.append(before).append(ls)
                        .append("       if (isnew) {").append(ls)
                        .append("          rec=record.data;").append(ls)
                        .append("          isnew = rec.isnew ===true;").append(ls)
                        .append("       }").append(ls);
            }
        }

        // The script's objname starts as the resolved file object name. uploadable and deleteable
        // start from the configured flags and are printed as JavaScript literals.
        cb.append("       var objname='").append(fileobjname).append("',objid,isbindok=false,uploadable=")
                .append(uploadable).append(",deleteable=").append(deleteable).append(";").append(ls);
        // specobjname overrides both the script variable and fileobjname, so the later getfiles
        // request uses the same name as the upload.
        if (StringUtils.isNotBlank(specobjname)){
            fileobjname = specobjname;
            cb.append("       objname='").append(specobjname).append("';").append(ls);
        }

        if (!generrateobjid){
            // The permission element must exist on the file subobject, or an exception is thrown.
            // At run time a truthy field keeps the configured upload right, while a falsy field
            // turns off both upload and delete. With uploadable configured false, a truthy field
            // leaves it false.
            if (StringUtils.isNotBlank(uploadbindkey)){
                Map<String,Object> emp = nativeSQLService.getSubObjectElementByName(filesubobjid, uploadbindkey);
                if (emp==null){
                    throw new Exception("文件上传设置中指定的维护权限绑定元素:"+uploadbindkey+"不存在！");
                }
                cb.append("       if (rec.").append(uploadbindkey).append("){").append(ls);
                if (uploadable){
                    cb.append("          uploadable = true;").append(ls);
                }
                cb.append("       }else{").append(ls)
                        .append("          uploadable = false;").append(ls)
                        .append("          deleteable = false;").append(ls)
                        .append("       }").append(ls);
            }
        }

        // A fixed specobjid is always treated as bound. This skips bindkey resolution, the
        // master-filter copy and the id/code fallback.
        if (StringUtils.isNotBlank(specobjid)){
            cb.append("       objid='").append(specobjid).append("';").append(ls)
                    .append("       isbindok = true;").append(ls);
        }else{
            if (!generrateobjid){
                // The key element must exist on the file subobject before any script that reads it
                // is emitted.
                if (StringUtils.isNotBlank(bindkey)){
                    Map<String,Object> emp = nativeSQLService.getSubObjectElementByName(filesubobjid, bindkey);
                    if (emp==null){
                        throw new Exception("文件上传设置中指定的KEY值绑定元素:"+bindkey+"不存在！");
                    }
                    // For a detail container the master record is needed to copy filter values
                    // into rec. This path reads the mastercon map, so that argument must be
                    // supplied whenever the container is not a master.
                    if (!subobjismaster){
                        String masterdataconid = mastercon.get("conid").toString(),
                                mastersubobjname;
                        // Form and searchform masters merge form values with their view-model data
                        // in the same falsy-gap way used above. Grid and tree masters use their
                        // active record. Other types emit nothing, which leaves filemasterrec
                        // undefined.
                        ContainerTypes masterct = ContainerTypes.valueOf(mastercon.get("containertype").toString());
                        mastersubobjname = mastercon.get("subobjname")==null?null:mastercon.get("subobjname").toString();
                        cb.append("            var filemastercon = Ext.getCmp('").append(masterdataconid).append("'),filemasterrec;").append(ls);
                        switch (masterct){
                            case form:
                            case searchform:
                                cb.append("            filemasterrec = filemastercon.getFormValues();").append(ls)
                                        .append("            var filevmdata = filemastercon.getViewModel().data.").append(mastersubobjname).append(".data;").append(ls)
                                        .append("            for (var key in filevmdata){").append(ls)
                                        .append("               if (!filemasterrec[key]){").append(ls)
                                        .append("                  filemasterrec[key] = filevmdata[key];").append(ls)
                                        .append("               }").append(ls)
                                        .append("            }").append(ls);
                                break;
                            case grid:
                            case tree:
                                cb.append("            var selected;").append(ls)
                                        .append("            if (filemastercon.getConfig('activerecord')){").append(ls)
                                        .append("               selected=[filemastercon.getConfig('activerecord')];").append(ls)
                                        .append("            }").append(ls)
                                        .append("            if (selected && selected.length>0) {").append(ls)
                                        .append("               filemasterrec = selected[0].data;").append(ls)
                                        .append("            }").append(ls);
                                break;
                        }

                        // subobjfilter is a JSON array of entries with name, value and type. It is
                        // parsed and re-serialized into a script literal, and parseArray throws on
                        // malformed text. Only 'object' entries are applied: the master field
                        // named by value is copied into rec and into the container's active record
                        // under name, and only when that field is non-empty. For example,
                        // {"name":"pid","value":"id","type":"object"} with master id 7 sets
                        // rec.pid to 7.
                        if (StringUtils.isNotBlank(subobjfilter)){
                            JSONArray ja = JSON.parseArray(subobjfilter);
                            cb.append("            var subobjfilter = ").append(ja.toJSONString()).append(",filtername,filtervalue;").append(ls)
                                    .append("            for(var i=0;i<subobjfilter.length;i++){").append(ls)
                                    .append("              filtername=subobjfilter[i]['name'];").append(ls)
                                    .append("              filtervalue=subobjfilter[i]['value'];").append(ls)
                                    .append("              if (subobjfilter[i]['type']=='object'){").append(ls)
                                    .append("                 if (filemasterrec[filtervalue] && filemasterrec[filtervalue]!=''){").append(ls)
                                    .append("                    rec[filtername]=filemasterrec[filtervalue];").append(ls)
                                    .append("                    mastercon.setActiveRecordFieldValue(filtername,filemasterrec[filtervalue]);").append(ls)
                                    .append("                 }").append(ls)
                                    .append("              }").append(ls)
                                    .append("            }").append(ls);
                        }
                    }
                    // objid takes the bindkey field when it is truthy or exactly 0. isbindok is
                    // set only when bindkey is not "id" in any letter case. For example, bindkey
                    // "ID" sets objid but leaves isbindok false, so a temporary id can still
                    // replace objid later.
                    cb.append("       if (rec.").append(bindkey).append(" || rec.").append(bindkey).append("===0){objid=rec.").append(bindkey).append(";}").append(ls)
                            .append("       if ((objid || objid===0) && 'id'!='").append(bindkey.toLowerCase()).append("'){").append(ls)
                            .append("          isbindok = true;").append(ls)
                            .append("       }").append(ls);
                }
                // Whenever objid is still falsy, it falls back to rec.id and then to rec.code.
                // This runs even without a bindkey. Because 0 is falsy, a bindkey value of 0 is
                // replaced here when rec.id exists.
                cb.append("       if (!objid){if (rec.id){objid=rec.id;} else if (rec.code) {objid=rec.code;}}").append(ls);
            }
        }

        // With save-before-upload set, the script stops with a notice when the record is new or no
        // objid was found.
        if (savebeforeup && !generrateobjid){
            cb.append("     if (isnew || !objid){").append(ls)
                    .append("       Ext.showmsg('").append(dt.name()).append("','提示','请保存后再上传！','OK','WARNING');").append(ls)
                    .append("       return;").append(ls)
                    .append("     }").append(ls);
        }

        // Requests the file server URL and tenant data, sending the current user id. The success
        // callback builds and shows the window. The failure callback runs the returnfail fragment
        // and then shows the server's message under the control's title.
        cb.append("       Ext.ajaxrequest('jsonreq.action?code=filesignurl',").append(ls)
                .append("                       JSON.stringify({'localuserincid':Ext.vglobal.userincid}),").append(ls)
                .append("                       false,").append(ls)
                .append("                       'POST',").append(ls)
                .append("                       function(json) {").append(ls);
        if (!generrateobjid){
            // This comparison is case-sensitive, unlike the one in the script above. For bindkey
            // exactly "id", a new record keeps the first tempobjid it receives.
            if ("id".equals(bindkey)){
                cb.append("                         if (isnew && record && !record.tempobjid){").append(ls)
                        .append("                           record.tempobjid = json.tempobjid;").append(ls)
                        .append("                         }").append(ls);
            }
            // A container keeps the first tempobjid issued while a new record is open. Later
            // uploads reuse it, and whenever objid was not bound, that temporary id is the objid
            // passed to the uploader.
            cb.append("                         if (isnew && mastercon.tempobjid === undefined){").append(ls)
                    .append("                           mastercon.tempobjid = json.tempobjid;").append(ls)
                    .append("                         }").append(ls)
                    .append("                         if (!isbindok && mastercon.tempobjid !== undefined){").append(ls)
                    .append("                           objid = mastercon.tempobjid;").append(ls)
                    .append("                         }").append(ls);
        }
        cb.append("                         var fileserverurl=json.fileserverurl,filetype;").append(ls);
        // A blank filetype or the literal text "null" both produce an empty filetype in the
        // script.
        if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)){
            cb.append("                         filetype='").append(filetype).append("';").append(ls);
        }else{
            cb.append("                         filetype='';").append(ls);
        }
        // Uploader settings for the browse button. multi_selection is the inverse of singlefile.
        // The object, permission and tenant values come from the script variables and the
        // filesignurl response. exescriptafterok is inserted verbatim as the body of fileuploaded;
        // when it is blank, that body is left empty.
        cb.append("                      var gridid = 'uploadgrid").append(elementid).append("';").append(ls)
                .append("                      var browsebtncfg = {").append(ls)
                .append("                         text: '选择文件',").append(ls)
                .append("                         iconCls:'x-fa fa-folder-open',").append(ls)
                .append("                         uploader:{").append(ls)
                .append("                           url: fileserverurl,").append(ls)
                .append("                           fileserverurl: fileserverurl,").append(ls)
                .append("                           runtimes : 'gears,flash,silverlight,browserplus,html5',").append(ls)
                .append("                           autoStart: false,").append(ls)
                .append("                           max_file_size: '10240Mb',").append(ls)
                .append("                           chunk_size : '2mb',").append(ls)
                .append("                           unique_names: true,").append(ls)
                .append("                           resize : {quality:100 },").append(ls)
                .append("                           multi_selection: ").append(!singlefile).append(",").append(ls)
                .append("                           flash_swf_url : '/plupload-2.1.8/Moxie.swf',").append(ls)
                .append("                           silverlight_xap_url : '/plupload-2.1.8/Moxie.xap',").append(ls)
                .append("                           statusQueuedText: '准备上传',").append(ls)
                .append("                           statusUploadingText: '上传中... ({0}%)',").append(ls)
                .append("                           statusFailedText: '<span style=\"color: red\">错误</span>',").append(ls)
                .append("                           statusDoneText: '<span style=\"color: green\">完成</span>',").append(ls)
                .append("                           statusInvalidSizeText: '文件超长',").append(ls)
                .append("                           statusInvalidExtensionText: '无效的文件类型',").append(ls)
                .append("                           tenantid: json.tenantid,").append(ls)
                .append("                           objname: objname,").append(ls)
                .append("                           objid: objid,").append(ls)
                .append("                           userincid: json.userincid,").append(ls)
                .append("                           uploadable: uploadable,").append(ls)
                .append("                           deleteable: deleteable,").append(ls)
                .append("                           singlefile: ").append(singlefile).append(",").append(ls)
                .append("                           appid: '").append(prodcode).append("',").append(ls)
                .append("                           filetype: filetype,").append(ls)
                .append("                           generrateobjid: ").append(generrateobjid).append("").append(ls)
                .append("                         },").append(ls)
                .append("                         listeners:{").append(ls)
                .append("                           filesadded: function(uploader, files){").append(ls)
                .append("                              return true;").append(ls)
                .append("                           },").append(ls)
                .append("                           beforeupload: function(uploader, file){").append(ls)
                .append("                        \t  },").append(ls)
                .append("                           fileuploaded: function(uploader, file){").append(ls)
                .append(StringUtils.isNotBlank(exescriptafterok)?exescriptafterok:"")
                .append("                           },").append(ls)
                .append("                           uploadcomplete: function(uploader, success, failed){").append(ls)
                .append("                           },").append(ls)
                .append("                           scope: this").append(ls)
                .append("                         }").append(ls)
                .append("                      };").append(ls);

        // The window gets the same values as the uploader. After render it starts a TaskRunner
        // that calls keepSession, which issues a GET to healthcheck at the configured interval.
        // The runner is stored in the window config so that destroy can stop and release it. On
        // close, a form container refreshes its file list for the current record.
        cb.append("                         var win = Ext.create('Admin.view.common.plupload.Window', {").append(ls)
                .append("                                                 browsebtncfg:browsebtncfg,").append(ls)
                .append("                                                 fileserverurl:fileserverurl,").append(ls)
                .append("                                                 tenantid : json.tenantid,").append(ls)
                .append("                                                 objname : objname,").append(ls)
                .append("                                                 objid : objid,").append(ls)
                .append("                                                 userincid : json.userincid,").append(ls)
                .append("                                                 uploadable : uploadable,").append(ls)
                .append("                                                 deleteable : deleteable,").append(ls)
                .append("                                                 singlefile : ").append(singlefile).append(",").append(ls)
                .append("                                                 appid : '").append(prodcode).append("',").append(ls)
                .append("                                                 filetype : filetype,").append(ls)
                .append("                                                 generrateobjid : ").append(generrateobjid).append(",").append(ls)
                .append("                                                 elementid : ").append(elementid).append(",").append(ls)
                .append("                                                 keepSession: function(){").append(ls)
                .append("                                                    Ext.ajaxrequest('healthcheck',").append(ls)
                .append("                                                                     null,").append(ls)
                .append("                                                                     false,").append(ls)
                .append("                                                                     'GET',").append(ls)
                .append("                                                                     function(json) {").append(ls)
                .append("                                                                     },").append(ls)
                .append("                                                                     function(json){").append(ls)
                .append("                                                                     });").append(ls)
                .append("                                                 },").append(ls)
                .append("                                                 listeners : {").append(ls)
                .append("                                                     afterrender:function(me, eOpts) {").append(ls)
                .append("                                                        var runner = new Ext.util.TaskRunner(),task;").append(ls)
                .append("                                                        task = runner.start({run: me.keepSession,interval:3600000});").append(ls)
                .append("                                                        me.setConfig('keepSessionRunner',runner);").append(ls)
                .append("                                                     },").append(ls)
                .append("                                                     destroy:function(me, eOpts) {").append(ls)
                .append("                                                        var keepSessionRunner = me.getConfig('keepSessionRunner');").append(ls)
                .append("                                                        if (keepSessionRunner){").append(ls)
                .append("                                                           keepSessionRunner.stopAll(true);").append(ls)
                .append("                                                           keepSessionRunner.destroy();").append(ls)
                .append("                                                        }").append(ls)
                .append("                                                     },").append(ls)
                .append("                                                     close: function(panel, eOpts){").append(ls)
                .append("                                                         if (contype=='form'){mastercon.refreshUploadFiles(record);}").append(ls);
        // With objelement set, closing the window re-reads the object's files through getfiles.
        // Each returned file writes its fileurl into the objelement field of the form's active
        // record or of the grid row, so the last file listed wins. For example, three files leave
        // the third URL in the field and filecnt at 3.
        if (StringUtils.isNotBlank(objelement)){
            cb.append("                                                         var data = {'appid':'").append(prodcode)
                    .append("','objname':'").append(fileobjname).append("','objid':objid,'getfiledata':false};").append(ls);
            // Same filetype rule as the uploader, so getfiles is filtered by the same type as the
            // upload.
            if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)){
                cb.append("                                                         data['filetype'] = '").append(filetype).append("';").append(ls);
            }
            cb.append("                                                         data['localuserincid']=Ext.vglobal.userincid;").append(ls)
                    .append("                                                         Ext.ajaxrequest('jsonreq.action?code=getfiles',").append(ls)
                    .append("                                                                         JSON.stringify(data),").append(ls)
                    .append("                                                                         false,").append(ls)
                    .append("                                                                         'POST',").append(ls)
                    .append("                                                                         function(json) {").append(ls)
                    .append("                                                                           var filecnt = 0;").append(ls)
                    .append("                                                                           Ext.each(json.recordset, function(e) {").append(ls)
                    .append("                                                                             filecnt++;").append(ls)
                    .append("                                                                             if (contype=='form'){").append(ls)
                    .append("                                                                                 mastercon.setActiveRecordFieldValue('").append(objelement).append("',e.fileurl);").append(ls)
                    .append("                                                                             }else if (record){").append(ls)
                    .append("                                                                                 record.set('").append(objelement).append("',e.fileurl);").append(ls)
                    .append("                                                                             }").append(ls);

            // The URL is also written into every other form, grid or tree on the layout that is
            // bound to the same subobject. The data container itself, layouts without a subobject,
            // and layouts with a different subobject are skipped.
            for (Map<String,Object> sublay : sublays) {
                String laysubconid = sublay.get("conid").toString();
                ContainerTypes laysubct = ContainerTypes.valueOf(sublay.get("containertype").toString());

                Integer laysubobjid = sublay.get("subobjid")==null?null:Integer.valueOf(sublay.get("subobjid").toString());
                if ((laysubct == ContainerTypes.form || laysubct == ContainerTypes.grid || laysubct == ContainerTypes.tree)){

                    // intValue() forces a numeric comparison rather than a comparison of Integer
                    // references, which can differ for equal values.
                    if (laysubconid.equals(dataconid) || laysubobjid==null || filesubobjid.intValue()!=laysubobjid){continue;}
                    cb.append("                                                                             var relatecon = Ext.getCmp('").append(laysubconid).append("');").append(ls)
                            .append("                                                                             relatecon.setActiveRecordFieldValue('")
                            .append(objelement).append("',e.fileurl);").append(ls);
                }
            }
            // After the loop, a record that is not new and received at least one file is saved
            // through the container's controller, and then the after fragment runs inside the
            // getfiles success callback.
            cb.append("                                                                           });").append(ls)
                    .append("                                                                           if (filecnt>0 && !isnew){").append(ls)
                    .append("                                                                              mastercon.controller.silentsave(false,false);").append(ls)
                    .append("                                                                           }").append(ls)
                    .append(after).append(ls)
                    .append("                                                                         },").append(ls)
                    .append("                                                                         function(json) {").append(ls)
                    .append("                                                                         });").append(ls);
        }else{
            // Without objelement, the after fragment runs directly in the close handler.
            cb.append(after).append(ls);
        }

        // Closes the close handler, the listeners and the window config, then shows the window.
        // Next comes the signing request's failure callback, and the trailing comma ends the
        // emitted object member.
        cb.append("                                                     }").append(ls)
                .append("                                                 }").append(ls)
                .append("                                             });").append(ls)
                .append("                         win.show();").append(ls)
                .append("                       },").append(ls)
                .append("                       function(json) {").append(ls)
                .append(returnfail).append(ls)
                .append("                            Ext.showmsg('").append(dt.name()).append("','")
                .append(title).append("失败',json.message,'OK','ERROR');").append(ls)
                .append("                       });").append(ls)
                .append("    },").append(ls);
    }


}
