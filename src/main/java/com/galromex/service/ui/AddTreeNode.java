/*
 * Emits the JavaScript of one Ext JS button handler that appends a new node to a tree container,
 * either under the selected node or beside it, into a builder the caller supplies. The
 * node-creation script is built first in its own builder. For a non-master tree that script is the
 * whole handler. For a master tree it is placed only where the same tree appears as a master in
 * the window's sub-layout, among resets of the window's forms and grids. The layout row supplies
 * the parent field, root parent value and key field, defaulting to parentid, -1 and id.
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
 * 添加树节点代码
 */
@Service
public class AddTreeNode extends BaseService {

    private final String ls = System.lineSeparator();

    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * ischild true adds the node under the selection and false adds it beside the selection;
     * throws before writing when the container name is blank or its type is not tree.
     */
    public void generateAddTreeNode(Integer windowid,String datacontainer,String eventName,StringBuilder cb,boolean ischild) throws Exception {
        if (StringUtils.isBlank(datacontainer)) {
            throw new Exception("增加节点按钮必须指定数据容器！");
        }
        LinkedHashMap<String,Object> datacon = this.nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
        // Each of these three values falls back to its default both when it is absent and when it
        // is blank.
        String parentfield = datacon.get("parentfield")==null?"parentid":datacon.get("parentfield").toString();
        String rootparentvalue = datacon.get("rootparentvalue")==null?"-1":datacon.get("rootparentvalue").toString();
        String modelkey = datacon.get("modelkey")==null?"id":datacon.get("modelkey").toString();
        if (StringUtils.isBlank(parentfield)) parentfield="parentid";
        if (StringUtils.isBlank(rootparentvalue)) rootparentvalue="-1";
        if (StringUtils.isBlank(modelkey)) modelkey="id";
        String dataconid = datacon.get("conid").toString();
        String datamodelname = datacon.get("datamodelname").toString();
        ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
        Boolean ismaster = datacon.get("ismaster")==null?false:Boolean.valueOf(datacon.get("ismaster").toString());
        if (ct!=ContainerTypes.tree){
            throw new Exception("数据容器必须为tree！");
        }
        StringBuilder tb = new StringBuilder("");
        // The emitted code targets the selected node, or the root node when nothing is selected,
        // and starts with parentid set to the root parent value as a quoted string and leaf set to
        // true, so a node added with no selection goes under the root.
        tb.append("      var grid = Ext.getCmp('").append(dataconid).append("'),").append(ls)
                .append("          store=grid.getStore(),").append(ls)
                .append("          selnode = grid.selModel.getSelection()[0],").append(ls)
                .append("          target = selnode || grid.getRootNode(),").append(ls)
                .append("          rec = new ").append(datamodelname).append("({text:'新节点','isnew':true}),").append(ls)
                .append("          parentid='").append(rootparentvalue).append("',leaf=true;").append(ls);
        // Child mode needs a selected node whose crudState is not C, and it uses that node's key
        // as parent; for example modelkey id and a selected node with id 7 give parentid 7, with
        // that node as the target.
        if (ischild) {
            tb.append("      if (!selnode){").append(ls)
                    .append("         Ext.MessageBox.show({title: '提示',msg: '请选择一个节点再增加下级！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("         return;").append(ls)
                    .append("      }").append(ls)
                    .append("      if (selnode.crudState=='C') {").append(ls)
                    .append("         Ext.MessageBox.show({title: '提示',msg: '请先保存当前节点再增加下级！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("         return;").append(ls)
                    .append("      }").append(ls)
                    .append("      parentid = selnode.data.").append(modelkey).append(";").append(ls);
        }
        else{
            // Sibling mode copies the selected node's parent field and moves the target up to the
            // selected node's parent node; with no selection, the root value and root node stay.
            tb.append("      if (selnode){").append(ls)
                    .append("         parentid = selnode.data.").append(parentfield).append(";").append(ls)
                    .append("         target=target.parentNode;").append(ls)
                    .append("      }").append(ls);
        }
        // The key field is set to null before appending, and appendChild receives the record's
        // data; rec is then reassigned to the node it returns, and that node gets the default
        // values, the selection and formatsearchrec. A collapsed target is expanded
        // non-recursively.
        tb.append("      rec.set('").append(parentfield).append("',parentid);").append(ls)
                .append("      rec.set('").append(modelkey).append("',null);").append(ls)
                .append("      rec.set('leaf',leaf);").append(ls)
                .append("      grid.addingrecord=true;").append(ls)
                .append("      rec = target.appendChild(rec.data);").append(ls)
                .append("      grid.reInitDefvalue(rec);").append(ls)
                .append("      if (!target.isExpanded()) {").append(ls)
                .append("        target.expand(false);").append(ls)
                .append("      }").append(ls)
                .append("      grid.selModel.select(rec);").append(ls)
                .append("      grid.addingrecord=false;").append(ls)
                .append("      grid.formatsearchrec(rec,'C');").append(ls);
        // In the master case, the sub-layout's forms, grids and trees all add code to one handler,
        // in sub-layout order.
        if (ismaster) {
            cb.append("    ").append(eventName).append(": function (btn, eventObj) {").append(ls);
            List<LinkedHashMap<String, Object>> sublays = this.nativeSQLService.getWindowSubLayOut(windowid);
            for (LinkedHashMap<String, Object> sublay : sublays) {
                String subconid = sublay.get("conid").toString();
                String subdatamodelname = sublay.get("datamodelname").toString();
                ContainerTypes subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
                Boolean subismaster = sublay.get("ismaster")==null?false:Boolean.valueOf(sublay.get("ismaster").toString());
                if (subct!=ContainerTypes.tree && subct!=ContainerTypes.form && subct!=ContainerTypes.grid){
                    continue;
                }
                switch(subct){
                    case form:
                        // Each form gets a new record, gets its leaf field set from the node
                        // script's leaf value when that field exists, and has its dirty marks
                        // cleared.
                        cb.append("      var mastercon = Ext.getCmp('").append(subconid).append("');").append(ls)
                                .append("      mastercon.newrecord();").append(ls)
                                .append("      if (mastercon.getForm().findField('leaf')){").append(ls)
                                .append("          mastercon.getForm().findField('leaf').setValue(leaf);").append(ls)
                                .append("      }").append(ls)
                                .append("      mastercon.clearalldirty();").append(ls);
                        break;
                    case grid:
                        cb.append("      var grid = Ext.getCmp('").append(subconid).append("'),").append(ls)
                                .append("          store=grid.getStore(),rowcnt = store.data.items.length;");
                        // A master grid gets a new isnew record, added and selected while
                        // addingrecord is on; any other grid is emptied and its pending changes
                        // committed.
                        if (subismaster)
                            cb.append("      var rec = new ").append(subdatamodelname).append("({'isnew':true});").append(ls)
                                    .append("      grid.addingrecord=true;").append(ls)
                                    .append("      store.add(rec);").append(ls)
                                    .append("      grid.selModel.select(rec);").append(ls)
                                    .append("      grid.addingrecord=false;").append(ls);
                        else
                            cb.append("      store.removeAll(false);").append(ls)
                                    .append("      store.commitChanges();").append(ls);
                        break;
                    case tree:
                        // The node script is emitted only for a tree that is a master and has the
                        // same component id as the target; other trees add nothing.
                        if (subismaster && subconid.equals(dataconid)){
                            cb.append(tb.toString());
                        }
                        break;
                }
            }
            cb.append("\t   },").append(ls);
        }
        else
            cb.append("    ").append(eventName).append(": function (btn, eventObj) {").append(ls).append(tb.toString())
            .append("\t   },").append(ls);
    }


}
