/*
 * Generates an Ext JS button handler, appended to cb, that exports a grid or tree container to an
 * .xlsx file. The named data container is looked up through NativeSQLService and its type checked.
 * Its component id is then written into the handler, which calls the view's saveDocumentAs with an
 * excel07 config that includes groups and summaries.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportToXls extends BaseService {

    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * The output is an object property, "eventName: function(btn, eventObj) {...},", so cb must be
     * positioned inside an object literal; the file name is subobjname plus ".xlsx", e.g. "orders"
     * gives orders.xlsx.
     */
    public void exportToXls(Integer windowid, String conid, String datacontainer, String objname, String subobjname, String title,
                            String eventName, StringBuilder cb) throws Exception {
        String dataconid;
        ContainerTypes ct = null;
        if (StringUtils.isBlank(datacontainer)) {
            throw new Exception(title + "按钮必须指定数据容器！");
        }
        LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
        // Enum.valueOf throws IllegalArgumentException if the stored containertype matches no
        // ContainerTypes constant.
        ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
        if (!(ct == ContainerTypes.grid || ct == ContainerTypes.tree)) {
            throw new Exception(title + "按钮指定数据容器必须为grid或tree！");
        }
        dataconid = datacon.get("conid").toString();
        // contype is emitted as the enum name, so it is always 'grid' or 'tree' here.
        cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls).
                append("        var mastercon = Ext.getCmp('").append(dataconid).append("'),contype='").append(ct.name()).append("',").append(ls).
                append("            cfg = {type:'excel07',ext:'xlsx',includeGroups:true,includeSummary: true,fileName:'").append(subobjname).append(".xlsx'};").append(ls).
                append("        mastercon.getView().saveDocumentAs(cfg);").append(ls).
                append("     },").append(ls);
    }
}
