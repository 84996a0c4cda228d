/*
 * Generates the JavaScript source of an Ext JS event handler that opens a file-upload window for a
 * record, and appends it to a StringBuilder the caller supplies. The one method first decides
 * where the record comes from: a grid row when the handler sits in a grid column, or a form, grid
 * or tree container looked up by name in the window layout through NativeSQLService. It then emits
 * code that resolves the object name and id, asks the server for a signed file-server URL and
 * shows that URL in an iframe inside a modal window. Listener scripts fetched through
 * ParseElementListener are spliced in before the id lookup, on window close and on request
 * failure.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Its only own state is the line separator, so each call writes all of its output into the
 * caller's builder.
 */
@Service
public class UploadFile extends BaseService {
	
	/**
	 * Ends every generated line so the emitted script stays line-oriented and readable.
	 */
	private final String ls = System.lineSeparator();
	
	@Autowired
	private NativeSQLService nativeSQLService;
	
	@Autowired
	private ParseElementListener parseElementListener;
	
	/**
	 * Appends exactly one "eventName: function(...) {...}," member to cb, so the caller must place
	 * it inside an object literal. Binding problems are thrown as plain Exceptions with a message
	 * built from title. savebeforeup and uploadable must be non-null, because the code unboxes or
	 * negates them.
	 */
	public void generateUpload(Integer actionid, Integer prodid, Integer elementid, 
			String elementname, String objelement, boolean gridcolbtn, 
			boolean isbutton, boolean ismaster, String prodcode, Integer windowid,
			String conid,String datacontainer,String objname,Integer subobjid,
			String subobjname,String title,String eventName,String filetype,
			Boolean singlefile,Boolean ismobile,Boolean uploadable,
			Boolean savebeforeup,StringBuilder cb,String bindkey,
			String specobjname,String specobjid,
			List<LinkedHashMap<String, Object>> listeners) throws Exception{

		// These start from the caller's values and are replaced only in the data-container branch,
		// where the container's own binding wins.
		String fileobjname = objname;
		Integer filesubobjid = subobjid;
		// Each listener script lands at a different spot: before goes ahead of the object-id
		// lookup, after into the window close handler, and returnfail into the failure callback of
		// the signature request.
		String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before,
				"jsscript", prodid, windowid, actionid);
		String returnfail = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnfail,
				"jsscript", prodid, windowid, actionid);
		String after      = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after,
				"jsscript", prodid, windowid, actionid);
		String dataconid = null;
		ContainerTypes ct= null;
		// In a grid column the record is the clicked row, so the data container is the grid itself
		// (conid). A non-master binding qualifies the name, e.g. objname "order" with subobjname
		// "lines" becomes "order.lines".
		if(gridcolbtn){
			if(StringUtils.isBlank(subobjname)){
				throw new Exception("["+title+"]所在容器未绑定对象！");
			}
			if(!ismaster) {
				fileobjname = fileobjname+"."+subobjname;
			}
			dataconid = conid;
			ct = ContainerTypes.grid;
			// A widget-column button only receives the button, so the row comes from
			// getWidgetRecord. An action column instead passes the record as its sixth argument.
			if(isbutton){
				cb.append("    ")
				.append(eventName).append(": function(btn) {")
				.append(ls).append("     var record = btn.getWidgetRecord(),rec=record.data,isnew = rec.isNewRecord;")
				.append(ls);
		  }else{
				cb.append("    ")
				.append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {")
				.append(ls).append("     var rec = record.data,isnew = rec.isNewRecord;")
				.append(ls);
		  }
			cb.append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),contype='grid';")
			  .append(ls);
		}else{
			if (StringUtils.isBlank(datacontainer)){
				throw new Exception(title+"按钮必须指定数据容器！");
			}
			// The named container's layout row supplies the container type, the object binding and
			// the component id used in Ext.getCmp.
			LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer); 
			// valueOf throws IllegalArgumentException when the stored type is not a ContainerTypes
			// constant, and toString throws on a missing value. Both fail before the type check
			// below.
			ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
			if (ct!=ContainerTypes.form && ct!= ContainerTypes.grid && ct!=ContainerTypes.tree) {
				throw new Exception(title+"按钮指定数据容器必须为form或grid或tree！");
			}
			fileobjname = (datacon.get("objname")==null ? null: datacon.get("objname").toString());
			String cosubobjname = (datacon.get("subobjname")==null ? null: datacon.get("subobjname").toString());
			if(StringUtils.isBlank(cosubobjname)){
				throw new Exception("["+title+"]指定数据容器未绑定对象！");
			}
			// Boolean.valueOf yields true only for the text "true", in any case. Any other value
			// treats the binding as non-master and qualifies the name.
			Boolean coismaster =  Boolean.valueOf(datacon.get("ismaster").toString());
			// A subobjid that is not numeric throws NumberFormatException. This id is later used
			// to check bindkey.
			filesubobjid = Integer.valueOf(datacon.get("subobjid").toString());
			dataconid = datacon.get("conid").toString();
			if(!coismaster) {
				fileobjname = fileobjname+"."+cosubobjname;
			}
			
			cb.append("    ")
			.append(eventName).append(": function(btn, eventObj) {")
			.append(ls).append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),contype='")
					.append(ct.name()).append("',record,vmdata;")
			.append(ls);
 			switch(ct){
			  // For a form, rec starts from the field values. Every key whose form value is falsy
			  // is then filled from the view-model record, and isnew comes from the view model's
			  // isnew flag.
			  case form:
				  cb.append("         var rec = mastercon.getValues(),isnew,vm = mastercon.getViewModel();")
				    .append(ls);
				  if(StringUtils.isNotBlank(cosubobjname)){
		            cb.append("     record=vm.data.").append(cosubobjname).append(";")
		              .append(ls).append("     vmdata = record.data;")
		              .append(ls).append("     if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}")
		              .append(ls).append("     isnew = rec.isnew ===true;")
		              .append(ls).append("     for (var key in vmdata){")
		              .append(ls).append("        if (!rec[key]){")
		              .append(ls).append("          rec[key] = vmdata[key];")
		              .append(ls).append("        }")
		              .append(ls).append("     }")
		              .append(ls);
				  }
				  break;
			  case grid:
			  // Grid and tree share one path. Without a selection the handler warns and returns
			  // before any request; otherwise only the first selected record is used.
			  case tree:
				  cb.append("     if (mastercon.getSelectionModel().getSelection().length==0){")
				    .append(ls).append("           Ext.MessageBox.show({title: '系统信息',msg: '未选择记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});")
				    .append(ls).append("           return;")
				    .append(ls).append("     }")
				    .append(ls).append("     record = mastercon.getSelectionModel().getSelection()[0];")
				    .append(ls).append("     var rec=record.data,isnew = rec.isNewRecord;")
				    .append(ls);
		  }
		}
		// After the before script runs, a new record's rec is reloaded from record.data and isnew
		// is re-read as a strict true. Changes the script made to the record are then seen by the
		// lookup below.
		if(StringUtils.isNotBlank(before)){
		  cb.append(before).append(ls).append("       if (isnew) {")
		    .append(ls).append("          rec=record.data;")
		    .append(ls).append("          isnew = rec.isnew ===true;")
		    .append(ls).append("       }")
		    .append(ls);
		}
		// The JS objname is emitted from the bound name first. specobjname then overrides both the
		// JS value and fileobjname, which the getfiles request below also uses.
		cb.append("       var objname='").append(fileobjname).append("',objid;")
          .append(ls);
		if(StringUtils.isNotBlank(specobjname)) {
		  fileobjname = specobjname;
		  cb.append("       objname='").append(specobjname).append("';")
	      .append(ls);
		}
		// A fixed specobjid skips the record lookup entirely. Otherwise objid falls back in order:
		// the bindkey field, then rec.id, then rec.code.
		if(StringUtils.isNotBlank(specobjid)) {
		  cb.append("       objid='").append(specobjid).append("';")
	      .append(ls);
		}else{
		  if(StringUtils.isNotBlank(bindkey)) {
			// Fails generation early when bindkey names no element of the bound sub-object, rather
			// than emitting code that reads an absent field.
			LinkedHashMap<String, Object> emp = nativeSQLService.getSubObjectElementByName(filesubobjid, bindkey);
			if(emp==null) {
			  throw new Exception("文件上传设置中指定的KEY值绑定元素:"+bindkey+"不存在！");
			}
		  }
		  cb.append("       if (rec.").append(bindkey).append("){objid=rec.").append(bindkey).append(";} else if (rec.id){objid=rec.id;} else if (rec.code) {objid=rec.code;}")
      	    .append(ls);
		}
		// For a new record, or one with no resolved id, the handler stops with a "save first"
		// warning, so files are never attached to an unsaved record.
		if (savebeforeup){
			cb.append("     if (isnew || !objid){")
				.append(ls).append("       Ext.MessageBox.show({title: '提示',msg: '请保存后再上传！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});")
				.append(ls).append("       return;")
				.append(ls).append("     }")
			    .append(ls);
			}
		// The signature request is sent with an empty JSON body. Its response carries the
		// fileserverurl, tenantid, userincid, tempobjid, timestamp, nonce and signature used
		// below.
		cb.append("       Ext.ajaxrequest('jsonreq.action?code=filesignurl',").append(ls)
          .append("                       JSON.stringify({}),").append(ls)
          .append("                       false,").append(ls)
          .append("                       'POST',").append(ls)
          .append("                       function(json) {").append(ls);
        // Only when the key is "id" is the server's temporary id also stored on the record itself,
        // and only once per record.
        if("id".equals(bindkey)) {
        	cb.append("                         if (isnew && record && !record.tempobjid){").append(ls)
        	  .append("                           record.tempobjid = json.tempobjid;").append(ls)
        	  .append("                         }").append(ls);
        }
          
        // A new record takes the container's temporary id the first time. Once set, that id
        // replaces objid on every later call, even for saved records.
        cb.append("                         if (isnew && mastercon.tempobjid === undefined){").append(ls)
          .append("                           mastercon.tempobjid = json.tempobjid;").append(ls)
          .append("                         }").append(ls)
          .append("                         if (mastercon.tempobjid != undefined){").append(ls)
          .append("                           objid = mastercon.tempobjid;").append(ls)
          .append("                         }").append(ls)
          .append("                         var fileserverurl=json.fileserverurl + '/listfiles/' + json.tenantid + '/' +objname + '/' + objid + '/' + ")
          .append("json.userincid + '/").append(ismobile).append("/").append(!uploadable).append("?singlefile=").append(singlefile).append("&appid=").append(prodcode);
         // A literal "null" string counts as no file type, the same as blank.
         if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)){
         	cb.append("&filetype=").append(filetype);
         }
         // timestamp, nonce and signature are copied from the response so the file server can
         // check the request.
         cb.append("&timestamp=' + json.timestamp + '&nonce=' + json.nonce + '&signature=' + json.signature;").append(ls)
          .append("                         var win = Ext.create('Ext.window.Window', {").append(ls)
          .append("                                                 title: '文件上传',").append(ls)
          .append("                                                 width: 1000,").append(ls)
          .append("                                                 height: 600,").append(ls)
          .append("                                                 layout:'fit',").append(ls)
          .append("                                                 modal : true,").append(ls)
          .append("                                                 hidden : true,").append(ls)
          .append("                                                 items:[").append(ls)
          .append("                                                   {xtype:'panel',").append(ls)
          .append("                                                    header:false,").append(ls)
          .append("                                                    flex:1,").append(ls)
          .append("                                                    html:'<iframe scrolling=\"auto\" frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"' + fileserverurl + '\"></iframe>'").append(ls)
          .append("                                                    }],").append(ls)
          .append("                                                 bbar:['->',{xtype:'button',ui:'default',text:'关闭',iconCls:'x-fa fa-close',handler:function(btn){btn.up('window').close();}},'->'],").append(ls)
          .append("                                                 listeners : {").append(ls)
          .append("                                                     close: function(panel, eOpts){").append(ls)
          .append(after).append(ls)
          .append("                                                         if (contype=='form'){mastercon.refreshUploadFiles(record);}").append(ls);
          // With objelement set, closing the window fetches the file list and writes each file's
          // url into that field. With three files the field ends up holding the third url, and a
          // saved record is silently saved once because filecnt is 3.
          if(StringUtils.isNotBlank(objelement)) {
          	cb.append("                                                         var data = {'appid':'").append(prodcode).append("','objname':'").append(fileobjname).append("','objid':objid,'getfiledata':false};").append(ls);
        	  if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)){
          		cb.append("                                                         data['filetype'] = '").append(filetype).append("';").append(ls);
          	  }
        	  
        	  cb.append("                                                         Ext.ajaxrequest('jsonreq.action?code=getfiles',").append(ls)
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
        	    .append("                                                                             }").append(ls)
        	    .append("                                                                           });").append(ls)
        	    .append("                                                                           if (filecnt>0 && !isnew){").append(ls)
        	    .append("                                                                              mastercon.controller.silentsave(false);").append(ls)
        	    .append("                                                                           }").append(ls)
        	    .append("                                                                         },").append(ls)
        	    .append("                                                                         function(json) {").append(ls)
        	    .append("                                                                         });").append(ls);
          }
          // Closes the listeners block and the window config. Showing the window happens only in
          // the success callback, so a failed signature request opens no window.
          cb.append("                                                     }").append(ls)
          .append("                                                 }").append(ls)
          .append("                                             });").append(ls)
          .append("                         win.show();").append(ls)
          .append("                       },").append(ls)
          .append("                       function(json) {").append(ls)
          .append(returnfail).append(ls)
          .append("                            Ext.MessageBox.show({title: '").append(title).append("失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
          .append("                       });").append(ls)
          .append("    },").append(ls);
	}

}
