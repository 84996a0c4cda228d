/*
 * Generates the Ext JS click handler that opens a batch-edit window over a grid or tree container.
 * generateBatchUpdate resolves the named data container in the window layout to obtain its
 * component id and numeric container id, and rejects other container types. It then appends an
 * "eventName: function(...){...}," entry to cb that creates the batchuptdata window with that
 * container id and grid component and shows it.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.service.NativeSQLService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchUpdate extends BaseService {

    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * datacontainer must be non-blank. The layout lookup supplies containerid, conid and
     * containertype, and ContainerTypes.valueOf throws if containertype is not one of its names.
     */
    public void generateBatchUpdate(DeviceTypes dt, Integer windowid, String datacontainer, String eventName, StringBuilder cb)
        throws Exception {
        if (StringUtils.isBlank(datacontainer)) throw new Exception("批量修改动作必须指定数据容器！");
        Map<String,Object> datacon = nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
        Integer containerid=Integer.valueOf(datacon.get("containerid").toString());
        String dataconid = datacon.get("conid").toString();
        ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
        if (ct!=ContainerTypes.grid && ct!=ContainerTypes.tree) throw new Exception("数据容器必须为grid或tree！");
        // The entry ends with "}," so the caller can keep appending further handlers to the same
        // object literal.
        cb.append("    ").append(eventName).append(": function (btn, eventObj) {").append(ls);
        cb.append("      var mastercon = Ext.getCmp('").append(dataconid).append("');").append(ls)
                .append("      var win = Ext.create('Admin.view.common.batchuptdata', {").append(ls)
                .append("                  containerid:").append(containerid).append(",").append(ls)
                .append("                  grid:mastercon").append(ls)
                .append("                });").append(ls)
                .append("      win.show();").append(ls)
                .append("\t   },").append(ls);
    }
}
