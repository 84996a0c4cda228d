/*
 * Emits the JavaScript of one Ext JS button handler that adds a row to a grid or starts a new
 * record in a form, appending it to a builder the caller supplies. The target container's layout
 * row is read through NativeSQLService by window id and container name. When that container is a
 * master, the grids and forms in the window's sub-layout are also reset or rebound in the same
 * handler. The handler text ends with a comma so it can sit among other members of an object
 * literal.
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

/**
 * 添加行代码
 */
@Service
public class AddLine extends BaseService {

    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Throws before writing anything to cb when the container name is blank or its type is neither
     * grid nor form.
     */
    public void generateAddLine(Integer windowid,String datacontainer,String eventName,StringBuilder cb) throws Exception {
        if (StringUtils.isBlank(datacontainer)) {
            throw new Exception("增加行按钮必须指定数据容器！");
        }
        LinkedHashMap<String,Object> datacon = this.nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
        // Layout values are read through toString, so a missing containerid, conid, datamodelname
        // or containertype throws NullPointerException, and a non-numeric id throws
        // NumberFormatException.
        Integer containerid = Integer.valueOf(datacon.get("containerid").toString());
        Integer subobjid = datacon.get("subobjid")==null?null:Integer.valueOf(datacon.get("subobjid").toString());
        String dataconid = datacon.get("conid").toString();
        String datamodelname = datacon.get("datamodelname").toString();
        // valueOf throws IllegalArgumentException when the stored type is not the name of a
        // ContainerTypes constant.
        ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
        // A missing ismaster counts as false; Boolean.valueOf gives true only for the text true,
        // in any letter case.
        Boolean ismaster = datacon.get("ismaster")==null?false:Boolean.valueOf(datacon.get("ismaster").toString());
        if (ct!=ContainerTypes.grid && ct!=ContainerTypes.form){
            throw new Exception("数据容器必须为grid或form！");
        }
        cb.append("    ").append(eventName).append(": function (btn, eventObj) {").append(ls);
        // Variable names carry the container id, for example mastercon12 for container 12, so
        // master and detail variables stay distinct within one handler.
        cb.append("      var mastercon").append(containerid).append(" = Ext.getCmp('").append(dataconid).append("');").append(ls);
        switch (ct) {
            // The new record is created with isnew true, and the grid's addingrecord flag is true
            // only while that record is added to the store and selected.
            case grid:
                cb.append("      var store=mastercon").append(containerid).append(".getStore(),").append(ls)
                        .append("          rowcnt = store.data.items.length,").append(ls)
                        .append("          rec = new ").append(datamodelname).append("({'isnew':true});").append(ls)
                        .append("      mastercon").append(containerid).append(".addingrecord=true;").append(ls)
                        .append("      store.add(rec);").append(ls)
                        .append("      mastercon").append(containerid).append(".selModel.select(rec);").append(ls)
                        .append("      mastercon").append(containerid).append(".addingrecord=false;").append(ls);
                break;
            case form:
                cb.append("          mastercon").append(containerid).append(".newrecord();").append(ls);
        }
        if (ismaster){
            List<LinkedHashMap<String, Object>> sublays = this.nativeSQLService.getWindowSubLayOut(windowid);
            for (LinkedHashMap<String, Object> sublay : sublays) {
                Integer subcontainerid = Integer.valueOf(sublay.get("containerid").toString());
                Integer detailsubobjid = sublay.get("subobjid")==null?null:Integer.valueOf(sublay.get("subobjid").toString());
                String subconid = sublay.get("conid").toString();
                String subconame = sublay.get("containername").toString();
                ContainerTypes subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                Boolean subismaster = sublay.get("ismaster")==null?false:Boolean.valueOf(sublay.get("ismaster").toString());
                // Sub-layout containers other than forms and grids get no variable and no code.
                if (subct!=ContainerTypes.form && subct!=ContainerTypes.grid){
                    continue;
                }
                cb.append("      var detailcon").append(subcontainerid).append(" = Ext.getCmp('").append(subconid).append("');").append(ls);
                // Only containers that are neither the target itself nor another master are reset,
                // so the new master row starts with empty details.
                if (!subconame.equals(datacontainer) && !subismaster) {
                    switch (subct) {
                        case grid:
                            // removeAll(false) empties the store with events fired, and
                            // commitChanges then clears the store's pending changes.
                            cb.append("      var store=detailcon").append(subcontainerid).append(".getStore();").append(ls)
                                    .append("      store.removeAll(false);").append(ls)
                                    .append("      store.commitChanges();").append(ls);
                            break;
                        case form:
                            cb.append("          detailcon").append(subcontainerid).append(".newrecord();").append(ls);
                    }
                }
                // Binds a detail form to the master grid's selected row when both have the same
                // non-null subobjid; for example a master grid and a detail form both with
                // subobjid 5 make the form load the row just added and clear its dirty marks. The
                // ids are compared through intValue because == on two Integer objects compares
                // references.
                if (subobjid!=null && detailsubobjid!=null && (detailsubobjid.intValue()==subobjid.intValue())
                    && ct==ContainerTypes.grid && subct==ContainerTypes.form
                ) {
                    cb.append("      var mastercon").append(containerid).append(" = Ext.getCmp('").append(dataconid).append("'),").append(ls)
                            .append("      selected = mastercon").append(containerid).append(".selModel.getSelection(),record;").append(ls)
                            .append("      if (selected  && selected.length>0){").append(ls)
                            .append("        record=selected[0];").append(ls)
                            .append("        if (record){").append(ls)
                            .append("          detailcon").append(subcontainerid).append(".setConfig('datarecord',record || null);").append(ls)
                            .append("          detailcon").append(subcontainerid).append(".loadRecord(detailcon").append(subcontainerid).append(".datarecord);").append(ls)
                            .append("          detailcon").append(subcontainerid).append(".clearalldirty();").append(ls)
                            .append("        }").append(ls)
                            .append("      }").append(ls);
                }
            }
        }
        cb.append("\t   },").append(ls);
    }


}
