/*
 * Appends an ExtJS handler that asks for confirmation and removes rows from a grid or tree on the
 * client only, without sending any request. A button inside a grid row removes its own record,
 * while any other button looks up the named container through NativeSQLService and removes every
 * selected row. In a tree, a node that still has children is refused, and a parent left without
 * children is marked as a leaf.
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
public class RemoveLine extends BaseService{
	private final String ls = System.lineSeparator();
	
	@Autowired
	private NativeSQLService nativeSQLService;

    /**
     *  删除
     */
    public void generateRemoveLine(boolean gridcolbtn, boolean isbutton, Integer windowid,String datacontainer, ContainerTypes contype, String eventName,StringBuilder cb) throws Exception {
        LinkedHashMap<String,Object> datacon=null;
    	// The record comes from the widget for an embedded button, or from the sixth handler
    	// argument otherwise; contype decides whether the tree handling is written.
    	if (gridcolbtn) {
        	if (isbutton) {
 	        	cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
 	        	.append("     var record = btn.getWidgetRecord();").append(ls);
        	}else{
    			cb.append("    ").append(eventName).append(": function (view, recIndex, cellIndex, item, e, record) {").append(ls);
    		}
 	    	cb.append("     var parentnode=null;").append(ls)
			.append("    	Ext.MessageBox.confirm('系统信息', '确定要删除此记录吗？', function(choice) {").append(ls)
	    	.append("    		if (choice == 'yes') {").append(ls);
	    	// The parent is read before drop so it can be checked once the node is gone; a node
	    	// with children triggers a warning and a return from the confirm callback, leaving it
	    	// in place.
	    	if (contype == ContainerTypes.tree) {
	    		cb.append("                     parentnode=record.parentNode;").append(ls)
	    		.append("        				if (record.data.children && record.data.children.length>0){").append(ls)
	    		.append("                       Ext.MessageBox.show({title: '系统信息',msg: '还存在下级节点，请先删除下级节点!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
	    		.append("                       return;").append(ls)
	    		.append("                     }").append(ls);
	    	}	
	    	cb.append("    			record.drop();").append(ls);
	    	// After the drop, a parent with no remaining childNodes gets leaf set to true.
	    	if (contype == ContainerTypes.tree) {
	    		cb.append("    			if (parentnode && parentnode.childNodes.length==0){").append(ls)
	    		.append("               parentnode.set('leaf',true);").append(ls)
	    		.append("             }").append(ls);
	    	}	
	    	cb.append("    		}").append(ls)
	    	.append("    	});").append(ls)
	    	.append("    },").append(ls);
 	    }
 	    else{
 	    	 if (StringUtils.isBlank(datacontainer)) {
 	    		throw new Exception("删除行按钮必须指定数据容器！");
 	    	}else{
 	    		 // The named container supplies the component id and type. Only grid and tree are
 	    		 // accepted, and an unknown containertype makes valueOf throw.
 	    		 datacon=nativeSQLService.getWindowLayOutByName(windowid,datacontainer); String dataconid=datacon.get("conid").toString();
 	    		 ContainerTypes ct=ContainerTypes.valueOf(datacon.get("containertype").toString());
 	    		 if (ct!=ContainerTypes.grid && ct!=ContainerTypes.tree){
 	 	    		throw new Exception("数据容器必须为grid或tree！");
 	 	    	}
 	    		 // With no selection, the handler only warns; otherwise, after confirmation, each
 	    		 // selected record is dropped in selection order.
 	    		 cb.append("    ").append(eventName).append(": function() {").append(ls)
 					.append("     var grid = Ext.getCmp('").append(dataconid).append("'),").append(ls)
 					.append("                selArr = grid.getSelectionModel().getSelection(),").append(ls)
 					.append("                record = null,parentnode=null;").append(ls)
 					.append("     if(selArr && selArr.length > 0) {").append(ls)
 			    	.append("        	Ext.MessageBox.confirm('系统信息', '确定要删除选择的记录吗？', function(choice) {").append(ls)
 			    	.append("        		if (choice == 'yes') {").append(ls)
 			    	.append("        			for (var i=0;i < selArr.length;i++){").append(ls)
 			    	.append("        				record = selArr[i];").append(ls);
 			    	// In a tree, reaching a node with children returns from the callback, so rows
 			    	// earlier in the selection stay dropped and the rest are skipped.
 			    	if (ct==ContainerTypes.tree) {
 			    		cb.append("                     parentnode=record.parentNode;").append(ls)
 			    		.append("        				if (record.data.children && record.data.children.length>0){").append(ls)
 			    		.append("                       Ext.MessageBox.show({title: '系统信息',msg: '还存在下级节点，请先删除下级节点!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
 			    		.append("                       return;").append(ls)
 			    		.append("                     }").append(ls);
 			    	}
 			    	cb.append("        				record.drop();").append(ls);
 			    	if (contype==ContainerTypes.tree) {
 			    		cb.append("        				if (parentnode && parentnode.childNodes.length==0){").append(ls)
 			    		.append("                        parentnode.set('leaf',true);").append(ls)
 			    		.append("        				}").append(ls);
 			    	}
 			    	cb.append("        			}").append(ls)
 			    	.append("        		}").append(ls)
 			    	.append("        	});").append(ls)
 			    	.append("     }else{").append(ls)
 			    	.append("        	Ext.MessageBox.show({title: '系统信息',msg: '未选择记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
 			    	.append("     }").append(ls)
 			    	.append("    },").append(ls);
 	    	}
 	    }
   }
}
