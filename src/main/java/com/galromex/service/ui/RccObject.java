/*
 * Builds, as text appended to a StringBuilder, one ExtJS event handler that sends the records of a
 * grid, tree or form to the server for an object action such as save or remove. generateRccObject
 * first works out which container holds the data. That is either the grid that owns a row button,
 * or a named layout container looked up through NativeSQLService, from which it reads the id,
 * sub-object name, master flag and slave set. It then writes JavaScript that collects the affected
 * records, converts date fields, asks the user to confirm, posts the records as JSON to
 * jsonreq.action and updates the container afterwards. Listener scripts from ParseElementListener
 * are spliced in before the confirm, in the success and failure callbacks, and after the request.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RccObject extends BaseService{
	private final String ls = System.lineSeparator();
	
	@Autowired
	private NativeSQLService nativeSQLService;
	@Autowired
	private ParseElementListener parseElementListener;
    /**
     *  产生对象按钮操作事件,如：保存，批量保存，删除，批量删除
     */
    public void generateRccObject(Integer actionid,Integer prodid,boolean gridcolbtn,boolean isbutton,boolean ismaster,Integer windowid,String conid,String datacontainer,String objname,String subobjname,String slaveset,String title,String eventName, String bindaction,StringBuilder cb,List<LinkedHashMap<String,Object>> listeners) throws Exception {
    	// These locals start from the parameters and are overwritten from the container's layout
    	// row when the button is not in a grid column, so later code reads them rather than the
    	// parameters.
    	LinkedHashMap<String,Object> datacon=null;
    	// valueOf throws IllegalArgumentException when bindaction names no ActionTypes constant,
    	// before anything is appended to cb.
    	ActionTypes actionType=ActionTypes.valueOf(bindaction);
    	boolean opismaster=ismaster; String request_slaveset=slaveset;
     	// Each listener phase is fetched once here and inserted unchanged into the generated code,
     	// so each string must be valid JavaScript for its spot.
     	String before=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.before, "jsscript",prodid,windowid,actionid);
    	String returnok=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.returnok, "jsscript",prodid,windowid,actionid);
    	String returnfail=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.returnfail, "jsscript",prodid,windowid,actionid);
    	String after=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.after, "jsscript",prodid,windowid,actionid);
    	String datasubobjname=subobjname;
    	String dataconid=null; 
    	ContainerTypes ct=null;
    	// A button inside a grid row acts on that row only: selArr and _update each hold just its
    	// record, and the container is the one given by conid.
    	if (gridcolbtn){
    		dataconid=conid;
    		ct=ContainerTypes.grid;
        	if (isbutton) {
 	        	cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
 	        	.append("     var record = btn.getWidgetRecord();").append(ls);
        	}else{
    			cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls);
    		}
  	        cb.append("     var slavename = null,tbname = null,mastercon = Ext.getCmp('").append(dataconid).append("'),selArr = [record],_update=[],rec=record.data;").append(ls)
	    	 .append("     _update = [rec];").append(ls);
  	    }else{
  	        if (StringUtils.isBlank(datacontainer)) {
  	    		throw new Exception(title+"对象按钮必须指定数据容器！");
  	    	}else{
  	    		 // The layout row's containertype, conid, subobjname, ismaster and slaveset
  	    		 // columns drive the rest of the generation.
  	    		 datacon=nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
  	    		 if (datacon==null){
  	    			throw new Exception("指定的数据容器"+datacontainer+"不存在，请检查！");
  	    		 }else{
  	    			ct=ContainerTypes.valueOf(datacon.get("containertype").toString());
  	    			if ( ct!=ContainerTypes.grid && ct!=ContainerTypes.tree && ct!=ContainerTypes.form ){
  	    				throw new Exception(title+"对象按钮指定数据容器必须为grid或tree或form！");
  	    			}else{
  	    				datasubobjname=datacon.get("subobjname")==null?null:datacon.get("subobjname").toString();
	    				if (StringUtils.isBlank(datasubobjname)) {
	  	    	    			throw new Exception("指定的数据容器"+datacontainer+"未绑定子对象，请检查！");
	  	    	    	}
  	    				dataconid=datacon.get("conid").toString();
  	    				// Boolean.valueOf yields true only for the text true, ignoring case, so
  	    				// any other stored value makes the container count as not master.
  	    				opismaster=Boolean.valueOf(datacon.get("ismaster").toString());
  	    				request_slaveset=datacon.get("slaveset")==null?null: datacon.get("slaveset").toString();
  	    				 cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
							 .append("     var slavename = null,tbname = null,mastercon = Ext.getCmp('").append(dataconid).append("'),_update = [],selArr,record,rec,vals;").append(ls);
  	    				 switch(ct) {
							case grid :
							case tree :
								// Every selected record is collected, and with no selection the
								// handler warns and returns before any listener script runs. After
								// the loop, record holds the last selected row, which the data
								// source lookup below reads.
								cb.append("     selArr = mastercon.getSelectionModel().getSelection();").append(ls)
								.append("     if(selArr && selArr.length>0) {").append(ls)
								.append("         for (var i=0;i < selArr.length;i++){").append(ls)
								.append("           record = selArr[i];").append(ls)
								.append("           rec = record.data;").append(ls)
								.append("           _update.push(rec);").append(ls)
								.append("        	}").append(ls)
								.append("     }else{").append(ls)
								.append("        	Ext.MessageBox.show({title: '系统信息',msg: '未选择记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
								.append("         return;").append(ls)
								.append("     }").append(ls);
								break;
							case form :
								// A form sends one row merged from its field values and the view
								// model record. Any view model key whose form value is falsy is
								// copied over, so a form without an id field still sends id, and a
								// form value of 0 or empty text is replaced by the view model
								// value.
								cb.append("    vals = mastercon.getValues();").append(ls)
								.append("    record = mastercon.getViewModel().data.").append(datasubobjname).append(";").append(ls)
								.append("    var vmdata = record.data;").append(ls)
								.append("    if (vmdata.isnew!=undefined) {vals['isnew'] = vmdata.isnew;}").append(ls) //保证表单中不含有isnew字段时，能够从viewmodel获取
								.append("    for (var key in vmdata){").append(ls)
								.append("      if (!vals[key]){").append(ls)
								.append("        vals[key] = vmdata[key];").append(ls) //保证表单中不含有id字段时，能够从viewmodel获取
								.append("      }").append(ls)
								.append("    }").append(ls)
								.append("    _update=[vals];").append(ls)
								;
								break;
							default:
								break;
  	    				 }
  	    			}
  	    		 }
  	    	}
  	    } 
  	    // The data source and table are resolved in the browser. The code starts from the
  	    // container's searchParams, replaces them with the record's value in the fields named by
  	    // dataSourceFieldName and tableNameFieldName when set, and falls back to datasource and
  	    // tablename only if still empty. For example, searchParams slave a, customdsfield ds and
  	    // record.data.ds b give slavename b.
  	    cb.append("     slavename = mastercon.searchParams['request_slavename'];").append(ls)
	  	.append("     tbname = mastercon.searchParams['request_tablename'];").append(ls)
		.append("     var customdsfield=mastercon.").append("dataSourceFieldName").append(";").append(ls)
		.append("     var customtbfield=mastercon.").append("tableNameFieldName").append(";").append(ls)
		.append("     if (customdsfield && record && record.data[customdsfield]){").append(ls)
		.append("         slavename=record.data[customdsfield];").append(ls)
		.append("     }").append(ls)
		.append("     if (!slavename && mastercon.datasource){").append(ls)
		.append("         slavename=mastercon.datasource;").append(ls)    	
		.append("     }").append(ls)
		.append("     if (customtbfield && record && record.data[customtbfield]){").append(ls)
		.append("         tbname=record.data[customtbfield];").append(ls)
		.append("     }").append(ls)
		.append("     if (!tbname && mastercon.tablename){").append(ls)
		.append("         tbname=mastercon.tablename;").append(ls) 
		.append("     }").append(ls)
		.append(before).append(ls); 
	    
  	    // Only RemoveObject may be bound to a non-master container; the handler header and
  	    // collection code are already in cb when this throws.
  	    if (!opismaster && actionType!=ActionTypes.RemoveObject) {
    		throw new Exception(title+"操作事件必须绑定在主对象上！");
    	} 
  	    String extmessage="";
  	    // Only RemoveObject, not BatchRemoveObject, adds the warning that deleted data cannot be
  	    // recovered to the confirm text.
  	    if (actionType==ActionTypes.RemoveObject) {
  	    	extmessage="数据删除后不可恢复，";
  	    }
  		// The generated code turns each non-empty field listed in mastercon.dtfldlist into epoch
  		// milliseconds with getTime. It blocks every action other than the two remove kinds while
  		// any record is still flagged isnew.
  		cb.append("         Ext.each(_update, function(r) {").append(ls)
	    .append("            for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls)
	    .append("               if (r[mastercon.dtfldlist[i]]) {").append(ls)
	    .append("                 r[mastercon.dtfldlist[i]] = r[mastercon.dtfldlist[i]].getTime();").append(ls)
	    .append("               }").append(ls)
	    .append("            }").append(ls)
	    .append("	        });").append(ls)
	    .append("         var bindevent='").append(bindaction).append("';").append(ls)
	    .append("         for (var i=0;i< _update.length;i++){").append(ls)
	    .append("            if (_update[i]['isnew']===true && bindevent!='RemoveObject' && bindevent!='BatchRemoveObject'){").append(ls)
	    .append("               Ext.MessageBox.show({title: '系统信息',msg: '请先保存数据!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
	    .append("               return;").append(ls)
	    .append("            }").append(ls)
	    .append("         }").append(ls)
	    .append("        	Ext.MessageBox.confirm('询问', '").append(extmessage).append("确定要").append(title).append("吗？', function(choice) {").append(ls)
	    .append("        		if (choice == 'yes') {").append(ls)
	    .append("                if (bindevent=='RemoveObject' || bindevent=='BatchRemoveObject'){").append(ls)
		.append("                  for (var i=_update.length-1;i>=0;i--){").append(ls)
		.append("                     if (_update[i]['isnew']===true){").append(ls)
		.append("                        _update.splice(i,1);").append(ls)
	    .append("                     }").append(ls)
	    .append("                  }").append(ls);
	    
	    // For removals, unsaved rows are spliced out of _update walking backwards, so splice does
	    // not shift indexes still to be visited. Those rows are then dropped locally, or a form
	    // holding an unsaved record is cleared with newrecord.
	    if (ct==ContainerTypes.grid || ct==ContainerTypes.tree){
	    	cb.append("                  for (var i=0;i < selArr.length;i++){").append(ls)
			.append("        			   record = selArr[i];").append(ls)
			.append("                    rec = record.data;").append(ls)
			.append("                    if (rec.isnew===true){").append(ls)
			.append("                       record.drop();").append(ls)
			.append("                    }").append(ls)
			.append("        		     }").append(ls);
	    }else if (ct==ContainerTypes.form){
	    	cb.append("                  if (vals['isnew']===true){").append(ls)
	    	.append("        		        mastercon.newrecord();").append(ls)
	    	.append("                  }").append(ls);
	    }
	   cb.append("                }").append(ls);
	    // If every row was unsaved, nothing remains to post. The body wraps the rows under the
	    // sub-object name, so subobjname lines gives {lines: [...]}.
	    cb.append("                if (_update.length==0){return;}").append(ls)
	    .append("\t\t\t       var _action = JSON.stringify({'").append(datasubobjname).append("' : _update});").append(ls)
	    .append("                var submiturl = 'jsonreq.action?code=").append(bindaction).append("&request_prodid=").append(prodid).append("&objname=").append(objname).append("&subobjname=").append(datasubobjname).append("&request_windowid=").append(windowid).append("';").append(ls)
	    .append("                if (slavename){").append(ls)
	    .append("                   submiturl = submiturl + '&request_slavename=' + slavename;").append(ls)
	    .append("                }").append(ls)
	    .append("                if (tbname){").append(ls)
	    .append("                   submiturl = submiturl + '&request_tablename=' + tbname;").append(ls)
	    .append("                }").append(ls);
	    // Unlike slavename and tbname, the slave set is fixed into the script at generation time
	    // and added only when not blank.
	    if (StringUtils.isNotBlank(request_slaveset)){
	    	cb.append("            submiturl = submiturl + '&request_slaveset=").append(request_slaveset).append("';").append(ls);	
		
	    }
	    
	    // The success handler is written first and the failure handler second; the failure handler
	    // runs returnfail, then shows the server message as an error.
	    cb.append("                Ext.ajaxrequest(submiturl,").append(ls)
	    .append("                                _action,").append(ls)
	    .append("                                 false,").append(ls)
	    .append("                                 'POST',").append(ls)
	    .append("                                 function(json) {").append(ls)
	    .append("                                    if (bindevent=='RemoveObject' || bindevent=='BatchRemoveObject'){").append(ls);
	    // After a successful removal, every selected row is dropped, or a form is cleared with
	    // newrecord.
	    if (ct==ContainerTypes.grid || ct==ContainerTypes.tree){
	    	cb.append("        \t\t                         for (var i=0;i < selArr.length;i++){").append(ls)
			.append("        \t\t\t                       record = selArr[i];").append(ls)
			.append("                                        rec = record.data;").append(ls)
			.append("                                        record.drop();").append(ls)
			.append("        \t\t                         }").append(ls);		
	    }else if (ct==ContainerTypes.form){
	    	cb.append("        \t\t                         mastercon.newrecord();").append(ls);
	    }
	    
	    // Other actions reload the container with initParams before returnok and the success box.
	    // The after script is written after the request call inside the confirm's yes branch, so
	    // it is skipped when the user declines or an earlier check returns.
	    cb.append("                                    }else{").append(ls)
	    .append("                                       mastercon.initParams();").append(ls)
	    .append("                                    }").append(ls)
	    .append(returnok).append(ls)
	    .append("                                    Ext.MessageBox.show({title: '").append(title).append("成功',").append("msg: json.message,").append("icon: Ext.MessageBox.INFO,").append("buttons: Ext.Msg.OK});").append(ls)
	    .append("                                 },").append(ls)
	    .append("                                 function(json) {").append(ls)
	    .append(returnfail).append(ls)
	    .append("                                     Ext.MessageBox.show({title: '").append(title).append("失败',").append("msg: json.message,").append("icon: Ext.MessageBox.ERROR,").append("buttons: Ext.Msg.OK});").append(ls)
	    .append("                                 });").append(ls)
	    .append(after).append(ls)
	    .append("        		}").append(ls)
	    .append("        	});").append(ls)
	    .append("    },").append(ls);
    }
}
