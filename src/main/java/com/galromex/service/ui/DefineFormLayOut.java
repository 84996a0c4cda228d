/*
 * Builds, as text appended to a caller-supplied StringBuilder, the body of an Ext JS form panel
 * class: fixed panel properties, a config block and, for windows of type S only, a view model,
 * search parameters and client-side methods. The Java side checks the three JSON filter strings
 * and inlines them as quoted JSON text. For a detail (non-master) form it also reads the master
 * container's layout from the database, so the generated initParams can take the current master
 * record from that container by its id. At runtime initParams loads one row through a getlist
 * request or shows a given datarecord, and falls back to newrecord or resetForm when there is
 * nothing to load.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.WindowTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * JS类初始化代码
 */
@Service
public class DefineFormLayOut extends BaseService {

    /**
     * Line separator placed after every generated line, so the line endings of the emitted
     * JavaScript follow the platform the server runs on.
     */
    private final String ls = System.lineSeparator();

    /**
     * Read only when the form is not the master, to find which container shows the master object
     * in the same window.
     */
    @Autowired
    private NativeSQLService nativeSQLService;


    /**
     * Appends a fragment to sb and returns nothing; on invalid filter JSON or a master object with
     * no bound container it throws before the fragment is complete, leaving sb partly written. The
     * fragment begins with a quoted class name followed by a comma and never closes the object
     * literal, so the caller's text must come before and after it. windowid is used both for the
     * master-layout query and in the generated request URL.
     */
    public void generateDefineFormLayOut(Integer prodid, Boolean ismaster, WindowTypes wt, Integer windowid, Integer containerid, String containername, String containerdesc, String conid,
                                 String controlName, String objname, String subobjname, String modelkey, String storeId, String storeClassName, String modelClassName,
                                 String layoutfilter, String objfilter,String windowfilter, StringBuilder sb) throws Exception {


              // The panel id is conid, which other generated code can look up with Ext.getCmp, as
              // the detail-form branch below does for its master container.
              sb.append("'Ext.form.Panel',").append(ls)
                .append("    id: '").append(conid).append("',").append(ls)
                .append("    header: false,").append(ls)
                .append("    scrollable: true,").append(ls)
                .append("    controller: '").append(controlName).append("',").append(ls)
                .append("    bodyPadding: 10,").append(ls)
                .append("    defaults: {").append(ls)
                .append("        anchor: '100%',").append(ls)
                .append("        labelWidth: 50,").append(ls)
                .append("        labelAlign: 'right'").append(ls)
                .append("    },").append(ls);
              // Any window type other than S gets only a minimal config with empty lists and maps:
              // no view model, no search parameters and none of the methods generated below.
              if (wt != WindowTypes.S){
                  // Same flags and empty collections as the S-type config but without objname,
                  // storeId, search parameters or filters, because nothing that would read them is
                  // generated on this path.
                  sb.append("    config:{").append(ls)
                    .append("      ").append("dataSourceFieldName").append(":null,").append(ls)
                    .append("      ").append("tableNameFieldName").append(":null,").append(ls)
                    .append("      newreconrender:true,").append(ls)
                    .append("      firekeyin:false,").append(ls)
                    .append("      datasource:null,").append(ls)
                    .append("      tablename:null,").append(ls)
                    .append("      localvars:{},").append(ls)
                    .append("      selectstorelist:[],").append(ls)
                    .append("      notblanklst:[],").append(ls)
                    .append("      defvalues:{}").append(ls)
                    .append("    },").append(ls);
                  // Early return: for these window types the fragment ends right after the config
                  // block.
                  return;
              }
              // The view model links the name subobjname to a new instance of modelClassName
              // (create: true), so later generated code reaches the bound record as
              // getViewModel().data.<subobjname>.
              sb.append("    viewModel: {").append(ls)
                .append("         links: {").append(ls)
                .append("                 ").append(subobjname).append(":{").append(ls)
                .append("                   type:'").append(modelClassName).append("',").append(ls)
                .append("                   create: true").append(ls)
                .append("                   }").append(ls)
                .append("         }").append(ls)
                .append("    },").append(ls)
                .append("    trackResetOnLoad:true,").append(ls)
                .append("    config:{").append(ls)
                .append("      ").append("dataSourceFieldName").append(":null,").append(ls)
                .append("      ").append("tableNameFieldName").append(":null,").append(ls)
                .append("      newreconrender:true,").append(ls)
                .append("      firekeyin:false,").append(ls)
                .append("      datasource:null,").append(ls)
                .append("      tablename:null,").append(ls)
                .append("    \t objname:'").append(objname).append("',").append(ls)
                .append("    \t storeId:'").append(storeId).append("',").append(ls)
                .append("      uploadfiles:[],").append(ls)
                .append("      elelist:[],").append(ls)
                .append("      dtfldlist:[],").append(ls)
                .append("      masterkeys:{},").append(ls)
                .append("      defvalues:{},").append(ls)
                .append("      localvars:{},").append(ls)
                .append("      selectstorelist:[],").append(ls)
                .append("      notblanklst:[],").append(ls)
                .append("    \t searchParams:{'containerid':").append(containerid).append(",");
              // Each filter defaults to the JS string literal '[]'; otherfilter is never changed,
              // so it is always '[]' in the output.
              String layfilter = "'[]'",subfilter="'[]'",winfilter="'[]'",othfilter="'[]'";
              // The layout filter is validated by parsing it as a JSON array and re-serialising
              // it, so the emitted text is compact JSON wrapped in single quotes and becomes a JS
              // string, not an array.
              if (StringUtils.isNotBlank(layoutfilter)){
                  JSONArray ja = null;
                  try {
                      ja = JSON.parseArray(layoutfilter);
                  } catch (JSONException e) {
                      // Invalid JSON is turned into a checked Exception that names the container
                      // and repeats the raw filter text; fastjson's JSONException is not passed
                      // on.
                      throw new Exception("容器" + containerdesc + "[" + containername+ "]过滤条件JSON数组格式错误：" + ls + layoutfilter);
                  }
                  layfilter = "'"+ja.toJSONString()+"'";
              }
              // The link filter between sub-object and master object only applies to detail forms;
              // for a master form it stays '[]' even if objfilter is set.
              if (!ismaster && StringUtils.isNotBlank(objfilter)){
                  JSONArray ja = null;
                  try {
                      ja = JSON.parseArray(objfilter);
                  } catch (JSONException e) {
                      // The message names both the object and its sub-object, because this filter
                      // describes how the detail rows link to the master.
                      throw new Exception("对象[" + objname + "]下子对象[" + subobjname + "]与主对象关联条件JSON数组格式错误：" + ls + objfilter);
                  }
                  // For example an objfilter of [ {"name":"pid","type":"object","value":"id"} ]
                  // comes out as the JS string '[{"name":"pid","type":"object","value":"id"}]'.
                  subfilter = "'"+ja.toJSONString()+"'";
              }
              // The window filter is the counterpart for master forms: it is inlined only when
              // ismaster is true, so detail forms always get '[]'.
              if (ismaster && StringUtils.isNotBlank(windowfilter)){
                  JSONArray ja = null;
                  try {
                      ja = JSON.parseArray(windowfilter);
                  } catch (JSONException e) {
                      throw new Exception("窗口过滤条件JSON数组格式错误：" + ls + windowfilter);
                  }
                  winfilter = "'"+ja.toJSONString()+"'";
              }
              // The same three filter strings are emitted twice, once inside searchParams and once
              // as separate config entries; initParams copies the separate entries back into
              // searchParams before querying, so the config values take precedence at runtime.
              sb.append("'layoutfilter':").append(layfilter).append(",")
                .append("'subobjfilter':").append(subfilter).append(",")
                .append("'windowfilter':").append(winfilter).append(",")
                .append("'otherfilter':").append(othfilter).append("},").append(ls)
                .append("      containerid:").append(containerid).append(",").append(ls)
                .append("      layoutfilter:").append(layfilter).append(",").append(ls)
                .append("      subobjfilter:").append(subfilter).append(",").append(ls)
                .append("      windowfilter:").append(winfilter).append(",").append(ls)
                .append("      otherfilter:").append(othfilter).append(",").append(ls)
                .append("    \t datarecord: undefined").append(ls)
                .append("    },").append(ls);



        // initParams sets firekeyin to true for the whole run and back to false at the end, and
        // clears newreconrender when done. The querying block only runs when no datarecord has
        // been given; a given datarecord is loaded directly by a second block further down.
        sb.append("    initParams: function(){").append(ls)
                .append("    \tvar me = this,").append(ls)
                .append("         vm = me.getViewModel(),masterrec={},masterisnew = false;").append(ls)
                .append("     me.firekeyin=true;").append(ls)
                .append("    \tif (!me.datarecord && me.searchParams){").append(ls)
                .append("            me.searchParams['containerid']=me.containerid;").append(ls)
                .append("            me.searchParams['layoutfilter']=me.layoutfilter;").append(ls)
                .append("            me.searchParams['windowfilter']=me.windowfilter;").append(ls)
                .append("            me.searchParams['otherfilter']=me.otherfilter;").append(ls);
        // Only detail forms derive their query from a master record; for a master form this part
        // is skipped, so masterisnew stays false and the form always queries.
        if (!ismaster){
            // The first row returned is taken as the master container; its conid, containertype
            // and subobjname columns decide what JavaScript is generated next.
            List<LinkedHashMap<String,Object>> masterconlst = nativeSQLService.getMasterWindowLayOut(windowid);
            // Stops generation when the master object has no container in this window, since the
            // detail form would have no record to read keys from.
            if (masterconlst.size()==0){
                throw new Exception("主对象还未绑定容器！");
            }
            String dataconid = masterconlst.get(0).get("conid").toString();
            // valueOf throws IllegalArgumentException if the stored type text is not the exact
            // name of a ContainerTypes constant.
            ContainerTypes masterct = ContainerTypes.valueOf(masterconlst.get(0).get("containertype").toString());
            // A null subobjname column is kept as null rather than being converted to the text
            // "null".
            String mastersubobjname = masterconlst.get(0).get("subobjname")==null?null:masterconlst.get(0).get("subobjname").toString();
            // The line ends with a comma so the grid and tree branch can continue the same var
            // statement when it declares selected.
            sb.append("            var mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls);
            switch (masterct){
                // Grid and tree masters yield the first selected row's data; with no selection
                // masterrec stays {} and every key lookup below finds nothing.
                case grid :
                case tree:
                    sb.append("            selected = mastercon.getSelectionModel().getSelection();").append(ls)
                      .append("            if (selected && selected.length>0) {").append(ls)
                      .append("                 masterrec = selected[0].data;").append(ls)
                      .append("                 if (masterrec.isnew===true){").append(ls)
                      .append("                    masterisnew=true;").append(ls)
                      .append("                 }").append(ls)
                      .append("            }").append(ls);
                    break;
                // Form masters combine the form's current values with the master's view-model
                // data: any key whose form value is falsy (empty, 0, null) is filled from the view
                // model, and the view model's isnew flag wins when it is defined.
                case form :
                case searchform:
                    sb.append("            masterrec = mastercon.getValues();").append(ls)
                      .append("            var vmdata = mastercon.getViewModel().data.").append(mastersubobjname).append(".data;").append(ls)
                      .append("            if (vmdata.isnew!=undefined) {masterrec['isnew'] = vmdata.isnew;}").append(ls)
                      .append("            for (var key in vmdata){").append(ls)
                      .append("               if (!masterrec[key]){").append(ls)
                      .append("                  masterrec[key] = vmdata[key];").append(ls)
                      .append("               }").append(ls)
                      .append("            }").append(ls)
                      .append("            if (masterrec['isnew']===true){").append(ls)
                      .append("              masterisnew=true;").append(ls)
                      .append("            }").append(ls);
                    break;
            }
            // Every master field is copied into localvars, or set to null when the master is a new
            // unsaved record, so a new master never passes stale key values to the detail query.
            // Example: masterrec {code:'A1', isnew:true} gives localvars {code:null, isnew:null}.
            sb.append("            for (var key in masterrec){").append(ls)
                .append("                 if (masterisnew){").append(ls)
                .append("                    me.localvars[key] = null;").append(ls)
                .append("                 }else{").append(ls)
                .append("                    me.localvars[key] = masterrec[key];").append(ls)
                .append("                 }").append(ls)
                .append("            }").append(ls);
            // This parse cannot fail here: the same non-blank objfilter was already parsed under
            // the same non-master condition above, so the earlier check has already rejected bad
            // JSON.
            if (StringUtils.isNotBlank(objfilter)) {
                JSONArray ja = JSON.parseArray(objfilter);
                // Each filter entry is resolved by type. object takes the master field named in
                // value and records it in defvalues and masterkeys, or null when the master is new
                // or the field is empty. constant copies value into defvalues. global reads
                // Ext.vglobal using the text after '@' if there is one, else the whole value.
                // local reads localvars. Example: {name:'pid',type:'object',value:'id'} with
                // masterrec.id 7 sets value, defvalues.pid and masterkeys.pid to 7.
                sb.append("            var subobjfilter = ").append(ja.toJSONString()).append(",").append(ls)
                        .append("                filtername,filtervalue;").append(ls)
                        .append("            for(var i=0;i<subobjfilter.length;i++){").append(ls)
                        .append("              filtername=subobjfilter[i]['name'];").append(ls)
                        .append("              filtervalue=subobjfilter[i]['value'];").append(ls)
                        .append("              if (subobjfilter[i]['type']=='object'){").append(ls)
                        .append("                 if (masterisnew){").append(ls)
                        .append("                    subobjfilter[i]['value']=null;").append(ls)
                        .append("                    me.defvalues[filtername]=null;").append(ls)
                        .append("                    me.masterkeys[filtername]=null;").append(ls)
                        .append("                 }").append(ls)
                        .append("                 if (masterrec[filtervalue] && masterrec[filtervalue]!=''){").append(ls)
                        .append("                    subobjfilter[i]['value']=masterrec[filtervalue];").append(ls)
                        .append("                    me.defvalues[filtername]=masterrec[filtervalue];").append(ls)
                        .append("                    me.masterkeys[filtername]=masterrec[filtervalue];").append(ls)
                        .append("                 }else{").append(ls)
                        .append("                     subobjfilter[i]['value']=null;").append(ls)
                        .append("                 }").append(ls)
                        .append("              }else if (subobjfilter[i]['type']=='constant'){").append(ls)
                        .append("                 me.defvalues[filtername]=filtervalue;").append(ls)
                        .append("              }else if (subobjfilter[i]['type']=='global'){").append(ls)
                        .append("                 var ps=filtervalue.split('@'),getParamName = ps[0];").append(ls)
                        .append("                 if (ps.length>1){getParamName = ps[1];}").append(ls)
                        .append("                 me.defvalues[filtername]=Ext.vglobal[getParamName];").append(ls)
                        .append("              }else if (subobjfilter[i]['type']=='local'){").append(ls)
                        .append("                 subobjfilter[i]['value']=me.localvars[filtervalue];").append(ls)
                        .append("                 me.defvalues[filtername]=me.localvars[filtervalue];").append(ls)
                        .append("              }").append(ls)
                        .append("            }").append(ls)
                        .append("            me.searchParams['subobjfilter']=JSON.stringify(subobjfilter);").append(ls);
            }
            else{
                // Without a link filter the detail form links on the master's code field only; if
                // the master has no truthy code, no subobjfilter is set and the query runs with
                // the config default.
                sb.append("            if (masterrec['code']){").append(ls)
                        .append("               var subobjfilter = [{'code':masterrec['code']}];").append(ls)
                        .append("               me.defvalues.code=masterrec['code'];").append(ls)
                        .append("               me.searchParams['subobjfilter']=JSON.stringify(subobjfilter);").append(ls)
                        .append("            }").append(ls);
            }
        }
        // Runs for master and detail forms alike; for a master form localvars is whatever the
        // config holds when initParams is called.
        sb.append("            me.searchParams['localvars']=JSON.stringify(me.localvars);").append(ls);
        // A new master record has no saved children, so the detail form is reset instead of
        // queried.
        sb.append("          if (masterisnew){").append(ls)
                .append("             me.resetForm();").append(ls)
                .append("          }else{").append(ls)
                .append("             var slavename = me.searchParams['request_slavename'],").append(ls)
                .append("                 tbname = me.searchParams['request_tablename'],").append(ls)
                .append("                 vals=me.getValues();").append(ls);
        // Form values that are empty are filled from the bound view-model record, and fields
        // listed in dtfldlist are changed from Date to milliseconds with getTime. The vals built
        // here is not read again by the code generated below.
        if (StringUtils.isNotBlank(subobjname)) {
            sb.append("             var vmdata=me.getViewModel().data.").append(subobjname).append(".data;").append(ls)
                    .append("             for (var key in vmdata){").append(ls)
                    .append("                if (!vals[key]){").append(ls)
                    .append("                   vals[key] = vmdata[key];").append(ls)
                    .append("                   if (me.dtfldlist.includes(key) && vals[key]){").append(ls)
                    .append("                     vals[key] = vals[key].getTime();").append(ls)
                    .append("                   }").append(ls)
                    .append("                }").append(ls)
                    .append("             }").append(ls);
        }
        // Data source and table name come from searchParams first, then from the config datasource
        // and tablename. The request asks for page 1 with pageSize 1, so only json.data[0] is
        // used: dtfldlist fields become Date objects, the record is committed with those fields
        // and isnew, then loaded into the form and view model. No rows calls newrecord, which
        // resets the form, clears sub-filter stores, reapplies defaults and marks the record new.
        // getTextByValue maps comma-separated values to comma-joined display texts, skipping
        // values not found: '1,3' with 1→A, 3→C gives 'A,C'; null returns null.
        sb.append("             if (!slavename && me.datasource){").append(ls)
                .append("                slavename=me.datasource;").append(ls)
                .append("             }").append(ls)
                .append("             if (!tbname && me.tablename){").append(ls)
                .append("                tbname=me.tablename;").append(ls)
                .append("             }").append(ls)
                .append("             var data = {'data':me.searchParams,'currentPage':1,'pageSize':1};").append(ls)
                .append("             var requesturl = 'jsonreq.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("';").append(ls)
                .append("             if (slavename){").append(ls)
                .append("                requesturl = requesturl + '&request_slavename=' + slavename;").append(ls)
                .append("             }").append(ls)
                .append("             if (tbname){").append(ls)
                .append("                 requesturl = requesturl + '&request_tablename=' + tbname;").append(ls)
                .append("             }").append(ls)
                .append("             Ext.ajaxrequest(requesturl,").append(ls)
                .append("                            JSON.stringify(data),").append(ls)
                .append("                            false,").append(ls)
                .append("                            'POST',").append(ls)
                .append("                            function(json) {").append(ls)
                .append("                                 if (json.data && json.data.length>0){").append(ls)
                .append("                                    var thsdata = Ext.create('").append(modelClassName).append("');").append(ls)
                .append("                                    var updatefields = ['isnew'];").append(ls)
                .append("                                    thsdata.data = json.data[0];").append(ls)
                .append("                                    me.isnew=false;").append(ls)
                .append("                                    me.setConfig('isnew',false);").append(ls)
                .append("                                    thsdata.set('isnew',me.isnew);").append(ls)
                .append("                                    for (var i=0;i<me.dtfldlist.length;i++){").append(ls)
                .append("                                      if (thsdata.data[me.dtfldlist[i]]) {").append(ls)
                .append("                                        thsdata.data[me.dtfldlist[i]] = new Date(thsdata.data[me.dtfldlist[i]]);").append(ls)
                .append("                                        updatefields.push([me.dtfldlist[i]]);").append(ls)
                .append("                                      }").append(ls)
                .append("                                    }").append(ls)
                .append("                                    thsdata.commit(false,updatefields);").append(ls)
                .append("                                    me.getForm().loadRecord(thsdata);").append(ls)
                .append("                                    vm.data.").append(subobjname).append(".data=thsdata.data;").append(ls)
                .append("\t\t                               me.reInitDefvalue();").append(ls)
                .append("                                    me.refreshUploadFiles(thsdata);").append(ls)
                .append("                                    me.formatsearch('R');").append(ls)
                .append("                                 }else{").append(ls)
                .append("                                    me.newrecord();").append(ls)
                .append("                                 }").append(ls)
                .append("                            },").append(ls)
                .append("                            function(json) {").append(ls)
                .append("                                 Ext.MessageBox.show({title: '数据获取失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                            });").append(ls)
                .append("          }").append(ls)
                .append("    \t}").append(ls)
                .append("    \tif (me.datarecord){").append(ls)
                .append("    \t\tme.loadRecord(me.datarecord);").append(ls)
                .append("         vm.data.").append(subobjname).append(".data = me.datarecord.data;").append(ls)
                .append("         if (vm.data.").append(subobjname).append(".data['isnew']!=undefined){").append(ls)
                .append("            me.isnew=vm.data.").append(subobjname).append(".data['isnew'];").append(ls)
                .append("         }").append(ls)
                .append("         var updatefields = [];").append(ls)
                .append("         for (var i=0;i<me.dtfldlist.length;i++){").append(ls)
                .append("            if (vm.data.").append(subobjname).append(".data[me.dtfldlist[i]]) {").append(ls)
                .append("              vm.data.").append(subobjname).append(".data[me.dtfldlist[i]] = new Date(vm.data.").append(subobjname).append(".data[me.dtfldlist[i]]);").append(ls)
                .append("              updatefields.push([me.dtfldlist[i]]);").append(ls)
                .append("            }").append(ls)
                .append("         }").append(ls)
                .append("         if (updatefields.length>0){").append(ls)
                .append("              vm.data.").append(subobjname).append(".commit(false,updatefields);").append(ls)
                .append("         }").append(ls)
                .append("         me.refreshUploadFiles(me.datarecord);").append(ls)
                .append("         me.formatsearch('R');").append(ls)
                .append("    \t}").append(ls)
                .append("     me.firekeyin=false;").append(ls)
                .append("     me.newreconrender=false;").append(ls)
                .append("\t   },").append(ls)

                .append("    setFormFieldValue: function(fieldname,value){").append(ls)
                .append("      var me=this,form=me.getForm(),vm=me.getViewModel().data.").append(subobjname).append(";").append(ls)
                .append("      if (form && form.findField(fieldname)){").append(ls)
                .append("         form.findField(fieldname).setValue(value);").append(ls)
                .append("      }").append(ls)
                .append("      if (vm.data[fieldname]!==undefined){").append(ls)
                .append("         vm.set(fieldname,value);").append(ls)
                .append("      }").append(ls)
                .append("    },").append(ls)

                .append("    setActiveRecordFieldValue: function(fieldname,value){").append(ls)
                .append("       this.setFormFieldValue(fieldname,value);").append(ls)
                .append("    },").append(ls)

                .append("    refreshUploadFiles: function(rec){").append(ls)
                .append("      var me = this;").append(ls)
                .append("      for (var i=0;i<me.uploadfiles.length;i++){").append(ls)
                .append("         Ext.getCmp(me.uploadfiles[i]).getimages(rec);").append(ls)
                .append("      }").append(ls)
                .append("    },").append(ls)

                .append("    updateFileSvrTempId: function(){").append(ls)
                .append("      var me=this,form=me.getForm(),vm=me.getViewModel().data.").append(subobjname).append(";").append(ls)
                .append("      if (vm.data.id && me.tempobjid){").append(ls)
                .append("         Ext.ajaxrequest('jsonreq.action?code=uptfileobjid&objname=").append(objname).append(ismaster?"":".").append(ismaster?"":subobjname).append("',").append(ls)
                .append("                         JSON.stringify({'objid':me.tempobjid,'newobjid':vm.data.id}),").append(ls)
                .append("                         false,").append(ls)
                .append("                         'POST',").append(ls)
                .append("                         function(json) {").append(ls)
                .append("                             me.tempobjid = undefined;").append(ls)
                .append("                         },").append(ls)
                .append("                         function(json) {").append(ls)
                .append("                             Ext.MessageBox.show({title: '更新上传文件objid失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                         });").append(ls)
                .append("      }").append(ls)
                .append("    },").append(ls)

                .append("    resetForm: function() {").append(ls)
                .append("      var me = this,emptydata = Ext.create('").append(modelClassName).append("',{}),").append(ls)
                .append("          form = me.getForm();").append(ls)
                .append("      if (form){").append(ls)
                .append("        form.reset({});").append(ls)
                .append("        if (form.findField('").append(modelkey).append("')){").append(ls)
                .append("           emptydata.set('").append(modelkey).append("',null);").append(ls)
                .append("        }").append(ls)
                .append("        form.loadRecord(emptydata);").append(ls)
                .append("      }").append(ls)
                .append("    },").append(ls)

                // 清除form的dirty属性
                .append("    clearalldirty: function() {").append(ls)
                .append("      var me = this,form = me.getForm();").append(ls)
                .append("      if (form){").append(ls)
                .append("        var fields = form.getFields().items;").append(ls)
                .append("        Ext.each(fields, function(e) {").append(ls)
                .append("           e.dirty = false;").append(ls)
                .append("        });").append(ls)
                .append("      }").append(ls)
                .append("    },").append(ls)

                // 新增记录：重置form并设置初始值
                .append("    newrecord: function(){").append(ls)
                .append("      var me = this,vm = me.getViewModel().data.").append(subobjname).append(";").append(ls)
                .append("          me.resetForm();").append(ls)
                .append("          me.clearallsubfilterstore();").append(ls)
                .append("\t\t     me.reInitDefvalue();").append(ls)
                .append("          me.setActiveRecordFieldValue('isnew',true);").append(ls)
                .append("          vm.set('isnew',true);").append(ls)
                .append("          me.clearalldirty();").append(ls)
                .append("          me.setConfig('isnew',true);").append(ls)
                .append("          me.setConfig('tempobjid',undefined);").append(ls)
                .append("          me.formatsearch('C');").append(ls)
                .append("          vm.commit(false);").append(ls)
                .append("    },").append(ls)

                //根据值从store得到显示文本
                .append("    getTextByValue: function(store, valuefld, value, displayfld) {").append(ls)
                .append("      if (value==null){").append(ls)
                .append("    \t    return value;").append(ls)
                .append("      }").append(ls)
                .append("      var text='',record,str=''+value;").append(ls)
                .append("      if (str.indexOf(',')>-1){").append(ls)
                .append("         var vals=str.split(',');").append(ls)
                .append("         Ext.each(vals, function(val) {").append(ls)
                .append("           record = store.findRecord(valuefld, val, 0, false, true, true);").append(ls)
                .append("           if (record != null) {").append(ls)
                .append("             text = text=='' ?  record.get(displayfld) : text+','+record.get(displayfld);").append(ls)
                .append("           }").append(ls)
                .append("         });").append(ls)
                .append("      }else{").append(ls)
                .append("         record = store.findRecord(valuefld, value, 0, false, true, true);").append(ls)
                .append("         if (record != null) {").append(ls)
                .append("            text = record.get(displayfld);").append(ls)
                .append("         }").append(ls)
                .append("      }").append(ls)
                .append("      return text;").append(ls)
                .append("    },").append(ls);

    }


}
