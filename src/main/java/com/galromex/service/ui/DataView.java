/*
 * Builds the Ext JS source for a data view container by appending text to a caller-supplied
 * StringBuilder, so the output order follows the call order. generateDataViews first writes the
 * component class and store settings. It then writes a config block whose filter strings come from
 * JSON arrays passed in, and hands the same builder to NativeSQLService.iniFilterFromMaster. Last
 * it writes a selectionrecordchange handler built from the sublays rows: each row with the same
 * objid as this view adds code that pushes the selected record into a matching container, clears
 * and reloads detail containers, or runs a scroll script.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.galromex.common.service.BaseService;
import com.galromex.ds1.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.WindowTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataView extends BaseService {
    /**
     * Platform line separator written after each generated line; it only changes the layout of the
     * emitted script, not its meaning.
     */
    private final String	ls=System.lineSeparator();
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Appends to sb and returns nothing. objid must be non-null because every sublays row is
     * compared with it, subobjid must be non-null whenever a matching row carries a subobjid, and
     * ismaster is unboxed so it must be non-null too. Text arguments such as conid, objname,
     * storeId and storeAlais are written between single quotes exactly as given.
     */
    public void generateDataViews(DeviceTypes dt,Integer prodid,Boolean ismaster,WindowTypes wt,Integer windowid,
            ContainerTypes ct,Integer containerid,String conid,String containername,String containerdesc,String controlName,
            Integer objid, String objname,
            Integer subobjid,String subobjname,
            String storeId,String storeAlais,
            String layoutfilter,String layoutfiltersql,
            String objfilter,String windowfilter,Map<String,Object> mastercon,
            StringBuilder sb,List<Map<String,Object>> sublays,Integer pagesize) throws Exception{
        // PC output uses Ext.view.View, whose itemSelector marks elements with class timeline-item
        // as the selectable items; other devices get Ext.dataview.DataView with a plugins object.
        if (dt==DeviceTypes.PC){
              sb.append("'Ext.view.View',").append(ls);
              sb.append("cls: 'timeline-items-wrap',").append(ls);
              sb.append("itemSelector:'.timeline-item',").append(ls);
              sb.append("scrollable:true,").append(ls);
        }else{
              sb.append("'Ext.dataview.DataView',").append(ls);
              List<String> plugins = new ArrayList<>();
              plugins.add("othdcfunplugin:true");
              // The loop leaves a comma after the last entry, which the delete removes: with the
              // single entry the text becomes plugins: {othdcfunplugin:true},
              if (plugins.size()>0){
                  sb.append("plugins: {");
                  for (String s:plugins){
                    sb.append(s).append(",");
                  }
                  sb.delete(sb.length()-1, sb.length());
                  sb.append("},").append(ls);
              }
        }
        // autoLoad is false, so the store does not query when it is created. pageSize comes
        // straight from pagesize, so a null writes pageSize:null.
        sb.append("    store: {type:'").append(storeAlais).append("',pageSize:").append(pagesize).append(",autoLoad: false},").append(ls);
        sb.append("    id: '").append(conid).append("',").append(ls);
        // Runtime flags start idle (not rendered, no data source, empty masterkeys, defvalues and
        // localvars); the generated selection handler later writes into localvars of detail
        // containers.
        sb.append("    config:{").append(ls);
        sb.append("      containertype:'").append(ct.name()).append("',").append(ls);
        sb.append("      ismaster:").append(ismaster).append(",").append(ls);
        sb.append("      ").append("dataSourceFieldName").append(":null,").append(ls);
        sb.append("      ").append("tableNameFieldName").append(":null,").append(ls);
        sb.append("      isrendered:false,").append(ls);
        sb.append("      forbitautoloadonrender:false,").append(ls);
        sb.append("      autoloadonrender:false,").append(ls);
        sb.append("      oninidata:false,").append(ls);
        sb.append("      datasource:null,").append(ls);
        sb.append("      istransinds:false,").append(ls);
        sb.append("      tablename:null,").append(ls);
        sb.append("    \t objname:'").append(objname).append("',").append(ls);
        sb.append("    \t storeId:'").append(storeId).append("',").append(ls);
        sb.append("      masterisnew:false,").append(ls);
        sb.append("      masterkeys:{},").append(ls);
        sb.append("      defvalues:{},").append(ls);
        sb.append("      localvars:{},").append(ls);

        // The searchParams object literal stays open until the four filter keys are appended
        // below.
        sb.append("    \t searchParams:{'containerid':").append(containerid).append(",");
        // Each filter defaults to the quoted text '[]', an empty JSON array held as a JavaScript
        // string; otherfilter never leaves this default.
        String layfilter="'[]'";
        String subfilter="'[]'";
        String winfilter="'[]'";
        String othfilter="'[]'";
        // A malformed layout filter is rethrown as a plain Exception naming the container
        // description and name and quoting the filter text; parse errors of objfilter and
        // windowfilter below propagate as fastjson's JSONException.
        if (StringUtils.isNotBlank(layoutfilter)){
            JSONArray ja=null;
            try{
                ja=JSON.parseArray(layoutfilter);
            }catch(JSONException e){
                throw new Exception("容器"+containerdesc+"["+containername+"]过滤条件JSON数组格式错误："+ls+layoutfilter);
            }
            // Re-serializing writes the array as compact JSON before wrapping it in single quotes,
            // e.g. [ {"a" : 1} ] becomes '[{"a":1}]'.
            layfilter=new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
        }
        if (StringUtils.isNotBlank(objfilter)){
            JSONArray ja=JSON.parseArray(objfilter);
            subfilter=new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
        }
        // Only the master container takes the window filter; a detail container keeps '[]'.
        if (ismaster && StringUtils.isNotBlank(windowfilter)){
            JSONArray ja=JSON.parseArray(windowfilter);
            winfilter=new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
        }
        sb.append("'layoutfilter':").append(layfilter).append(",");
        sb.append("'subobjfilter':").append(subfilter).append(",");
        sb.append("'windowfilter':").append(winfilter).append(",");
        sb.append("'otherfilter':").append(othfilter).append("},").append(ls);

        // The same four filter strings are also written as top-level config keys, so they exist
        // both inside searchParams and on their own.
        sb.append("    \t containerid:").append(containerid).append(",").append(ls);
        sb.append("    \t layoutfilter:").append(layfilter).append(",").append(ls);
        sb.append("    \t subobjfilter:").append(subfilter).append(",").append(ls);
        sb.append("    \t windowfilter:").append(winfilter).append(",").append(ls);
        sb.append("    \t otherfilter:").append(othfilter).append(ls);
        sb.append("    },").append(ls);

        // Called after the config block is closed, with the raw filter strings and the master
        // condition map, and it writes to the same builder, so anything it emits lands between
        // config and the selection handler.
        nativeSQLService.iniFilterFromMaster(sb, ismaster, mastercon, objfilter, layoutfilter,layoutfiltersql,
                                          containerid, containername, conid, ct, windowid, objid, subobjname);
        
        // The emitted handler runs with the newly selected record; when selected is null,
        // masterrec stays {} and activerecord is left unchanged.
        sb.append("    selectionrecordchange: function(selected) {").append(ls);
        sb.append("      var thisgrid = Ext.getCmp('").append(conid).append("'),subcon,masterrec={},store,fields;").append(ls);
        sb.append("      if (selected){").append(ls);
        sb.append("        masterrec=selected.data;").append(ls);
        sb.append("        thisgrid.setConfig('activerecord',selected);").append(ls);
        sb.append("      }").append(ls);
        
        // Declared outside the loop and reassigned for each matching row; rows whose objid differs
        // produce no code.
        Integer layobjid =null;
        Integer laysubobjid=null;
        String laysubobjname=null;
        Boolean laysmaster = false;
        String layconid=null;
        ContainerTypes subct=null;
        String scrollevent=null;
        
        for (Map<String,Object> sublay:sublays){
            // objid is compared through its string form turned into an Integer, so a stored 12 or
            // "12" both match objid 12; a row without objid is skipped.
            layobjid=sublay.get("objid")==null ? null : Integer.valueOf(sublay.get("objid").toString());
            if (layobjid!=null && objid.intValue() == layobjid.intValue()){
                laysubobjid=sublay.get("subobjid")==null ? null : Integer.valueOf(sublay.get("subobjid").toString());
                laysubobjname=sublay.get("subobjname")==null ? null : sublay.get("subobjname").toString();
                // Boolean.valueOf yields true only for the text true in any letter case; anything
                // else counts as not master.
                laysmaster=sublay.get("ismaster")==null ? false : Boolean.valueOf(sublay.get("ismaster").toString()).booleanValue();
                // conid and containertype are required: a missing conid throws
                // NullPointerException and a containertype that is not an exact ContainerTypes
                // constant name throws IllegalArgumentException.
                layconid=sublay.get("conid").toString();
                subct=ContainerTypes.valueOf(sublay.get("containertype").toString());
                scrollevent=sublay.get("scrollevent")==null ? "" : sublay.get("scrollevent").toString();
                
                // Only form, grid, tree, chart and dataview containers get code; any other matched
                // type is ignored.
                if (subct==ContainerTypes.form || subct==ContainerTypes.grid || subct==ContainerTypes.tree ||
                    subct==ContainerTypes.chart || subct==ContainerTypes.dataview){
                    sb.append("      subcon=Ext.getCmp('").append(layconid).append("');").append(ls);
                    // On non-PC devices rendercontainer is invoked before isrendered is read; PC
                    // output skips that call.
                    if (dt != DeviceTypes.PC){
                        sb.append("      subcon.rendercontainer();").append(ls);
                    }
                    sb.append("      var isrendered = subcon.getConfig('isrendered');").append(ls);

                    // Detail case: the row belongs to another sub-object, this view is the master
                    // and the row is not a master. The master fields are copied into the detail's
                    // localvars before the isrendered check, so the copy also happens on a detail
                    // that is not rendered yet; the type test repeats the outer one and always
                    // holds here.
                    if ((subct==ContainerTypes.grid || subct==ContainerTypes.tree || subct==ContainerTypes.form ||
                         subct==ContainerTypes.chart || subct==ContainerTypes.dataview) && 
                        laysubobjid!=null && 
                        laysubobjid.intValue()!=subobjid.intValue() && ismaster && !laysmaster){
                        sb.append("         for (var key in masterrec){").append(ls);
                        sb.append("            subcon.getConfig('localvars')[key] = masterrec[key];").append(ls);
                        sb.append("         }").append(ls);
                    }
                    sb.append("      if (isrendered){").append(ls);
                    
                    // When the row is this view's own master layout, visibility and status rules
                    // are re-run for the new selection.
                    if (laysmaster && layconid.equals(conid)){
                    	sb.append("      subcon.visiblecontrol();").append(ls);
                        sb.append("      subcon.statuscontrol();").append(ls);
                    }
                    // A form on the same sub-object is reset and then, only if a record is
                    // selected, filled from it.
                    if (subct==ContainerTypes.form && laysubobjid!=null && laysubobjid.intValue()==subobjid.intValue()){
                        sb.append("      subcon.resetForm();").append(ls);
                        sb.append("      if (selected){").append(ls);
                        sb.append("         subcon.setConfig('datarecord',selected || null);").append(ls);
                        if (dt==DeviceTypes.PC){
                            sb.append("         subcon.loadRecord(subcon.getConfig('datarecord'));").append(ls);
                            sb.append("        subcon.updateFormDataFromModel(subcon.getConfig('datarecord'));").append(ls);
                        }else{
                            sb.append("         var formvalues = subcon.getFormValues();").append(ls);
                            sb.append("         for (var key in masterrec){").append(ls);
                            sb.append("           if (formvalues[key]!==undefined){").append(ls);
                            sb.append("              formvalues[key] = masterrec[key];").append(ls);
                            sb.append("           }").append(ls);
                            sb.append("         }").append(ls);
                            sb.append("         for (var key in formvalues){").append(ls);
                            sb.append("           if (masterrec[key]===undefined){").append(ls);
                            sb.append("              delete formvalues[key];").append(ls);
                            sb.append("           }").append(ls);
                            sb.append("         }").append(ls);
                            sb.append("         subcon.setValues(formvalues);").append(ls);
                        }
                        // With a sub-object name, each master field is also set on that view-model
                        // record, then commit makes those values the unmodified state.
                        if (StringUtils.isNotBlank(laysubobjname)){
                            sb.append("         var vmdata = subcon.getViewModel().data.").append(laysubobjname).append(";").append(ls);
                            sb.append("         for (var key in masterrec){").append(ls);
                            sb.append("              vmdata.set(key,masterrec[key]);").append(ls);
                            sb.append("         }").append(ls);
                            sb.append("         vmdata.commit(false);").append(ls);
                        }
                        sb.append("         subcon.clearalldirty();").append(ls);
                        // This view's dtfldlist entries are merged into the form's dtfldlist once,
                        // skipping duplicates, and the copyfromgriddatefields flag on the form
                        // stops later selections from repeating it. Example: ['d1','d2'] merged
                        // into ['d2'] gives ['d2','d1'].
                        sb.append("         if (!subcon.copyfromgriddatefields){").append(ls);
                        sb.append("           for (var i=0;i<thisgrid.getConfig('dtfldlist').length;i++){").append(ls);
                        sb.append("              if (subcon.getConfig('dtfldlist').indexOf(thisgrid.getConfig('dtfldlist')[i])==-1){").append(ls);
                        sb.append("                subcon.getConfig('dtfldlist').push(thisgrid.getConfig('dtfldlist')[i]);").append(ls);
                        sb.append("              }").append(ls);
                        sb.append("           }").append(ls);
                        sb.append("           subcon.copyfromgriddatefields=true;").append(ls);
                        sb.append("         }").append(ls);
                        sb.append("         subcon.refreshUploadFiles(subcon.getConfig('datarecord'));").append(ls);
                        sb.append("         subcon.formatsearch('R');").append(ls);
                        sb.append("         subcon.visiblecontrol();").append(ls);
                        sb.append("         subcon.statuscontrol();").append(ls);
                        sb.append("      }").append(ls);
                    }
                    // Same detail condition as above: the detail is cleared (grid and tree stores
                    // emptied and committed, a form given a new record) and reloaded through
                    // initParams only for a selected record that is not new, meaning isnew is
                    // falsy or the string 'false'.
                    if ((subct==ContainerTypes.grid || subct==ContainerTypes.tree || subct==ContainerTypes.form ||
                         subct==ContainerTypes.chart || subct==ContainerTypes.dataview) &&
                        laysubobjid!=null &&
                        laysubobjid.intValue()!=subobjid.intValue() && ismaster && !laysmaster){
                        if (subct==ContainerTypes.grid || subct==ContainerTypes.tree){
                            sb.append("    store=subcon.getStore();").append(ls);
                            sb.append("    store.removeAll(false);").append(ls);
                            sb.append("    store.commitChanges();").append(ls);
                        }else if (subct==ContainerTypes.form){
                            sb.append("    subcon.newrecord();").append(ls);
                        }
                        sb.append("    if (selected && (!masterrec['isnew'] || masterrec['isnew']==='false')){").append(ls);
                        sb.append("       subcon.initParams();").append(ls);
                        sb.append("    }").append(ls);
                        // Chart and dataview containers get no combobox refresh.
                        if (subct!=ContainerTypes.chart && subct!=ContainerTypes.dataview){
                            sb.append("    subcon.refreshcomboboxstore();").append(ls);
                        }
                        if (subct==ContainerTypes.form){
                            sb.append("      subcon.clearalldirty();").append(ls);
                        }
                    }

                    // Closes the if (isrendered) block, so form filling and detail clearing only
                    // run on rendered containers.
                    sb.append("      }").append(ls);
                    // A non-blank scrollevent from this view's own row is appended verbatim as
                    // script, outside the isrendered check.
                    if (layconid.equals(conid) && StringUtils.isNotBlank(scrollevent)){
                        sb.append(scrollevent).append(ls);
                    }
                }
            }
        }
        // Closes selectionrecordchange with a trailing comma so further members can follow in the
        // same object literal.
        sb.append("    },").append(ls);
    }

}
