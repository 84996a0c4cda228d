/*
 * Builds the text of an ExtJS button handler that downloads files bound to a record, and appends
 * it to the caller's StringBuilder. The handler first locates its data container and record. For a
 * grid column button these come from the clicked row; otherwise they come from a named window
 * container whose layout row is fetched through NativeSQLService. The handler then works out an
 * object name and id, posts them to getfiles and opens each returned file URL. Listener scripts
 * from ParseElementListener are inserted at the before, returnok, returnfail and after points.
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
 * 输出按钮对应JS文件下载处理内容
 */
@Service
public class DownloadFile extends BaseService {

	/**
	 * Appended after every emitted JavaScript line.
	 */
	private final String ls = System.lineSeparator();

	@Autowired
	private NativeSQLService nativeSQLService;
	
	@Autowired
	private ParseElementListener parseElementListener;
	
	/**
	 * Writes one property of the form eventName: function(...) {...}, into cb, followed by the
	 * after script, and returns nothing. It throws when the container has no bound object, the
	 * container type is not form, grid or tree, or bindkey names no element.
	 */
	public void generateDownload(Integer actionid,Integer prodid,boolean gridcolbtn,boolean isbutton,boolean ismaster,String prodcode,Integer windowid,String conid,String datacontainer,String objname,Integer subobjid,String subobjname,
			String title,String eventName,String filetype,String bindkey, String specobjname, String specobjid, StringBuilder cb,List<LinkedHashMap<String, Object>> listeners) throws Exception{
		// These start as the caller's values and are replaced by the container's values in the
		// non-grid-column branch.
		String fileobjname=objname;
		Integer filesubobjid=subobjid;
		// Each listener script is inserted verbatim, so an empty result adds only a line break.
		String before =parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript",prodid,windowid, actionid);
		String returnok =parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnok, "jsscript",prodid,windowid, actionid);
		String returnfail =parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnfail, "jsscript",prodid,windowid, actionid);
		String after =parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript",prodid,windowid, actionid);
	 	String dataconid=null;
	 	ContainerTypes ct=null;
		if (gridcolbtn){
			if (StringUtils.isBlank(subobjname)){throw new Exception("["+title+"]所在容器未绑定对象！");}
			// A non-master sub-object is qualified by its master: objname "order" with subobjname
			// "lines" becomes "order.lines".
			if (!ismaster){fileobjname+="."+subobjname;}
			dataconid=conid;
			ct=ContainerTypes.grid;
			// A widget button gets its record from btn.getWidgetRecord(), while an action column
			// receives it as the sixth handler argument.
			if (isbutton) {
				cb.append("    ").append(eventName).append(": function(btn) {").append(ls)
						.append("     var record = btn.getWidgetRecord(),rec=record.data,isnew = rec.isNewRecord;") .append(ls);
			}else {
				cb.append("    ").append(eventName).append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls)
				.append("     var rec = record.data,isnew = rec.isNewRecord;") .append(ls);
			}
			cb.append("     var mastercon = Ext.getCmp('").append(dataconid).append("');") .append(ls);
		}else {
			if (StringUtils.isBlank(datacontainer)) {throw new Exception(title+"按钮必须指定数据容器！");}
			LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, datacontainer);
			// valueOf throws when containertype matches no enum constant name.
			ct=ContainerTypes.valueOf(datacon.get("containertype").toString());
			if(!(ct==ContainerTypes.form || ct==ContainerTypes.grid || ct==ContainerTypes.tree)) {throw new Exception(title+"按钮指定数据容器必须为form或grid或tree！");}
			fileobjname=datacon.get("objname")==null?null:datacon.get("objname").toString();
			String cosubobjname=datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
			if (StringUtils.isBlank(cosubobjname)){throw new Exception("["+title+"]指定数据容器未绑定对象！");}
			// ismaster, subobjid and conid are read with toString, so a missing value raises
			// NullPointerException.
			Boolean coismaster=Boolean.valueOf(datacon.get("ismaster").toString());
			filesubobjid=Integer.valueOf(datacon.get("subobjid").toString());
			dataconid=datacon.get("conid").toString();
			if (!coismaster){fileobjname+="."+cosubobjname;}
			cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
			.append("     var mastercon = Ext.getCmp('").append(dataconid).append("'),contype='").append(ct.name()).append("',record;").append(ls);
			// A form reads its record from the view model property named by the sub-object. Grid
			// and tree use the first selected row and stop with a warning when nothing is
			// selected.
			switch (ct) {
			case form:
				cb.append("     record = mastercon.getViewModel().data.").append(cosubobjname).append(";").append(ls)
				.append("     var rec = record.data,isnew = rec.isnew === true;").append(ls);
				break;
			case grid:
			case tree:
				cb.append("     if (mastercon.getSelectionModel().getSelection().length==0){").append(ls)
				.append("           Ext.MessageBox.show({title: '系统信息',msg: '未选择记录!',buttons: Ext.MessageBox.OK,scope: this,icon: Ext.MessageBox.WARNING});").append(ls)
				.append("           return;").append(ls)
				.append("     }").append(ls)
				.append("     record = mastercon.getSelectionModel().getSelection()[0];").append(ls)
				.append("     var rec = record.data,isnew = rec.isNewRecord;").append(ls);
				break;
			default:
				break;
			}
		}
		// The before script runs ahead of the objname, objid and data declarations.
		cb.append(before).append(ls).append("       var objname='").append(fileobjname).append("',objid,data;").append(ls);
		if (StringUtils.isNotBlank(specobjname)) {
			fileobjname=specobjname;
			cb.append("       objname='").append(specobjname).append("';").append(ls);
		}
		// A fixed specobjid is emitted as a literal; otherwise the id is chosen at runtime from
		// the record.
		if (StringUtils.isNotBlank(specobjid)) {
			cb.append("       objid='").append(specobjid).append("';").append(ls);
		}else {
			if (StringUtils.isNotBlank(bindkey)) {
				// The check only confirms that bindkey is an element of the sub-object, and fails
				// early when it is not.
				LinkedHashMap<String, Object> emp=nativeSQLService.getSubObjectElementByName(filesubobjid, bindkey);
				if (emp==null) {throw new Exception("文件上传设置中指定的KEY值绑定元素:"+ bindkey +"不存在！");}
			}
			// Fallback order is rec[bindkey], then rec.id, rec.code and mastercon.tempobjid. If
			// none is set, the handler returns without sending a request.
			cb.append("       if (rec.").append(bindkey).append("){objid=rec.").append(bindkey).append(";} else if (rec.id){objid=rec.id;} else if (rec.code) {objid=rec.code;} else if (mastercon.tempobjid) {objid = mastercon.tempobjid;} else {return;}") .append(ls);
		}
		cb.append("       data = {'appid':'").append(prodcode).append("','objname':objname,'objid':objid,'getfiledata':false};").append(ls);
		// The literal string "null" is treated like a missing filetype.
		if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)) {
			cb.append("       data['filetype'] = '").append(filetype).append("';").append(ls);
		}
		// On success, returnok runs inside the loop once per opened file, not once per request. On
		// failure, returnfail runs before the error box that shows json.message. The closing "},"
		// ends the handler property, so the after script is emitted outside the function.
		cb.append("    Ext.ajaxrequest('jsonreq.action?code=getfiles',").append(ls)
		.append("                    JSON.stringify(data),").append(ls)
		.append("                    false,").append(ls)
		.append("                    'POST',").append(ls)
		.append("                    function(json) {").append(ls)
		.append("                      if (json.recordset && json.recordset.length>0){").append(ls)
		.append("                         Ext.each(json.recordset, function(e) {").append(ls)
		.append("                           window.open(e.fileurl);").append(ls)
		.append(returnok).append(ls)
		.append("                         });").append(ls)
		.append("                      }else{").append(ls)
		.append("                         Ext.MessageBox.show({title: '提示',msg: '没有可下载的文件',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
		.append("                      }").append(ls)
		.append("                    },").append(ls)
		.append("                    function(json) {").append(ls)
		.append(returnfail).append(ls)
		.append("                         Ext.MessageBox.show({title: '获取文件失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
		.append("                    });").append(ls)
		.append("    },").append(ls)
		.append(after).append(ls);
	}

}
