/*
 * Emits two ExtJS grid listener functions, selectionchange and beforedeselect, that keep the other
 * data containers of an object in step with the grid identified by conid. Both are built by
 * scanning the window's sub-layout rows and acting only on rows whose objid equals the grid's
 * objid. The form showing the grid's own sub-object receives the selected record and hands edits
 * back on deselect. When this grid is master, other non-master containers are cleared. Output
 * starts with a comma, so sb must already end with earlier members of a listeners object literal.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefineGridLayOutListener extends BaseService {

    private final String ls = System.lineSeparator();

    /**
     * Supplies the window's sub-layout rows that both generated handlers are built from.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Nothing is written when objid is null or the window has no sub-layout rows. subobjid is the
     * grid's own sub-object, and ismaster says whether the grid is the master container.
     */
    public void generateListener(Integer windowid, String conid, Integer objid, Integer subobjid, Boolean ismaster, StringBuilder sb) throws Exception {

        if (objid==null){
            return;
        }
        List<LinkedHashMap<String, Object>> sublays = nativeSQLService.getWindowSubLayOut(windowid);
        // These hold the current layout row's values and are reassigned for each matching row in
        // both loops below.
        Integer layobjid=null, laysubobjid=null;
        String laysubobjname=null;
        Boolean laysmaster=null;
        String laymodelkey=null;
        String layconid=null;
        ContainerTypes subct = null;
        String scrollevent="";
        if (sublays!=null && sublays.size()>0){
            sb.append("    ,").append(ls);
            //selectionchange
            sb.append("    selectionchange: function(selModel, selected) {").append(ls)
                    .append("      var thisgrid = Ext.getCmp('").append(conid).append("'),subcon,masterrec={},store,fields;").append(ls);
            for (LinkedHashMap<String, Object> sublay : sublays) {
                layobjid = sublay.get("objid")==null ? null :Integer.valueOf(sublay.get("objid").toString());
                // Only rows of the same object are handled; the Integers are compared by int
                // value, not by reference.
                if (layobjid!=null && (objid.intValue()==layobjid.intValue()) ){
                    laysubobjid = sublay.get("subobjid")==null ? null :Integer.valueOf(sublay.get("subobjid").toString());
                    laysubobjname = sublay.get("subobjname")==null ? null : sublay.get("subobjname").toString();
                    laysmaster = sublay.get("ismaster")==null?false:Boolean.valueOf(sublay.get("ismaster").toString());
                    layconid = sublay.get("conid").toString();
                    subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                    scrollevent = sublay.get("scrollevent")==null?"":sublay.get("scrollevent").toString();
                    // Rows of any other container type produce no code.
                    if (subct==ContainerTypes.form || subct==ContainerTypes.grid || subct==ContainerTypes.tree){
                        sb.append("      subcon=Ext.getCmp('").append(layconid).append("');").append(ls);
                        // The form bound to the grid's own sub-object mirrors the selection: it is
                        // reset, then loaded with the first selected record, which is also kept as
                        // its datarecord.
                        if (subct==ContainerTypes.form && laysubobjid.intValue()==subobjid.intValue()){
                            sb.append("      subcon.resetForm();").append(ls)
                                    .append("      if (selected && selected.length>0){").append(ls)
                                    .append("         masterrec = selected[0].data || {};").append(ls)
                                    .append("         subcon.setConfig('datarecord',selected[0] || null);").append(ls)
                                    .append("         subcon.loadRecord(subcon.datarecord);").append(ls);
                            // Without a sub-object name there is no view model entry to copy into.
                            // The copied values are then committed to that entry.
                            if (StringUtils.isNotBlank(laysubobjname)){
                                sb.append("         var vmdata = subcon.getViewModel().data.").append(laysubobjname).append(";").append(ls)
                                        .append("         for (var key in masterrec){").append(ls)
                                        .append("              vmdata.set(key,masterrec[key]);").append(ls)
                                        .append("         }").append(ls)
                                        .append("         vmdata.commit(false);").append(ls);
                            }
                            // The grid's date field names are merged into the form's dtfldlist,
                            // skipping duplicates. The copyfromgriddatefields flag stops later
                            // selections from repeating the merge.
                            sb.append("         subcon.clearalldirty();").append(ls)
                                    .append("         if (!subcon.copyfromgriddatefields){").append(ls)
                                    .append("           for (var i=0;i<thisgrid.dtfldlist.length;i++){").append(ls)
                                    .append("              if (subcon.dtfldlist.indexOf(thisgrid.dtfldlist[i])==-1){").append(ls)
                                    .append("                subcon.dtfldlist.push(thisgrid.dtfldlist[i]);").append(ls)
                                    .append("              }").append(ls)
                                    .append("           }").append(ls)
                                    .append("           subcon.copyfromgriddatefields=true;").append(ls)
                                    .append("         }").append(ls)
                                    .append("      }").append(ls);
                        }
                        // When this grid is master, other non-master forms, grids and trees of the
                        // object are emptied on each selection change. Grids and trees drop all
                        // rows and commit, so the removals are not left as pending changes; forms
                        // start a new record. All of them then re-init their params and refresh
                        // their combo box stores.
                        if ((subct==ContainerTypes.grid || subct==ContainerTypes.tree || subct==ContainerTypes.form)
                                && laysubobjid.intValue()!=subobjid.intValue()
                                && ismaster && laysmaster==false){
                            if (subct==ContainerTypes.grid || subct==ContainerTypes.tree){
                                sb.append("    store=subcon.getStore();").append(ls)
                                        .append("    store.removeAll(false);").append(ls)
                                        .append("    store.commitChanges();").append(ls);
                            }else if (subct==ContainerTypes.form){
                                sb.append("    subcon.newrecord();").append(ls);
                            }
                            sb.append("    subcon.initParams();").append(ls)
                                    .append("    subcon.refreshcomboboxstore();").append(ls);
                            if (subct==ContainerTypes.form){
                                sb.append("      subcon.clearalldirty();").append(ls);
                            }
                        }
                        // scrollevent is raw script from the layout row, inserted unchanged into
                        // the handler body for the grid's own sub-object.
                        if (laysubobjid.intValue()==subobjid.intValue() && StringUtils.isNotBlank(scrollevent)){
                            sb.append(scrollevent).append(ls);
                        }
                    }
                }
            }
            sb.append("    },").append(ls);
            //beforedeselect
            sb.append("    beforedeselect: function(me, record, index, eOpts ){").append(ls)
                    .append("      var subcon,fields;").append(ls);
            // A second pass over the same rows builds beforedeselect, which writes the edits of
            // the same-sub-object form back into the record being deselected.
            for (LinkedHashMap<String, Object> sublay : sublays) {
                layobjid = sublay.get("objid")==null ? null :Integer.valueOf(sublay.get("objid").toString());
                if (layobjid!=null && (objid.intValue()==layobjid.intValue()) ){
                    laysubobjid = sublay.get("subobjid")==null ? null :Integer.valueOf(sublay.get("subobjid").toString());
                    laysmaster = sublay.get("ismaster")==null?false:Boolean.valueOf(sublay.get("ismaster").toString());
                    laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
                    layconid = sublay.get("conid").toString();
                    subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                    if ((subct==ContainerTypes.form || subct==ContainerTypes.grid || subct==ContainerTypes.tree)){
                        if (subct==ContainerTypes.form && laysubobjid.intValue()==subobjid.intValue()){
                            // Each dirty form field except the one named by modelkey is copied
                            // into the record. Example: modelkey 'id' copies every edited field
                            // but id; an empty modelkey excludes none.
                            sb.append("      subcon=Ext.getCmp('").append(layconid).append("');").append(ls)
                                    .append("      fields = subcon.getForm().getFields().items;").append(ls)
                                    .append("      Ext.each(fields, function(e) {").append(ls)
                                    .append("          if (e.dirty && e.name!='").append(laymodelkey).append("'){").append(ls)
                                    .append("             record.set(e.name,e.value);").append(ls)
                                    .append("          }").append(ls)
                                    .append("      });").append(ls);
                        }
                    }
                }
            }
            // A master grid saves silently before the selection leaves a row, except while a
            // record is being added.
            if (ismaster){
                sb.append("      var thisgrid = Ext.getCmp('").append(conid).append("');").append(ls)
                        .append("      if (!thisgrid.addingrecord){").append(ls)
                        .append("         thisgrid.controller.silentsave(false);").append(ls)
                        .append("      }").append(ls);
            }
            // Returning true lets the deselection always proceed.
            sb.append("      return true;").append(ls)
                    .append("    }").append(ls);
        }
    }

}
