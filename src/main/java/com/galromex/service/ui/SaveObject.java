/*
 * Generates the ExtJS handler source for a save action and appends it to the caller's
 * StringBuilder. generateSaveObject first settles which container holds the master data: either
 * the grid or tree whose row carries the button, or the container named by datacontainer. It loads
 * the window's layout rows through NativeSQLService and emits JavaScript that gathers master data
 * into an _action map of creates, updates and deletes keyed by sub-object name, then adds one
 * entry per non-master form, grid or tree. It posts _action with Ext.ajaxrequest and emits success
 * and failure callbacks that write back ids, clear dirty state and refresh containers.
 * processElement runs wherever a vals payload is built, and listener scripts from
 * ParseElementListener are spliced in before gathering, on success, on failure and after the
 * request.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.GridDataSubmitTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveObject extends BaseService {
	/**
	 * Separator appended after every emitted JavaScript line; it only shapes the layout of the
	 * generated source, not its behaviour.
	 */
	private final String ls = System.lineSeparator();
	/**
	 * Supplies the window layout rows and the sub-object element rows that decide which JavaScript
	 * is emitted.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;
	/**
	 * Resolves the before, returnok, returnfail and after listener scripts, which are pasted
	 * verbatim into the generated handler.
	 */
	@Autowired
	private ParseElementListener parseElementListener;

	/**
	 * Appends one object-literal member, eventName: function(...) {...}, to cb and closes it with
	 * '},', so cb must be positioned inside an enclosing JavaScript object literal. thisct and
	 * conid describe the container owning the button when it is a grid or tree row action;
	 * datacontainer names the data container for any other button. Throws Exception when the
	 * action type does not match the master or sub binding, when datacontainer is blank or unknown
	 * or not a form, grid or tree, when a container has no sub-object, or when a subobjfilter is
	 * not a JSON array.
	 */
	public void generateSaveObject(
			Integer actionid,
			Integer prodid,
			Integer elementid,
			boolean isbutton,
			boolean ismaster,
			Integer windowid,
			ContainerTypes thisct,
			String conid,
			String datacontainer,
			String objname,
			Integer subobjid,
			String subobjname,
			String modelkey,
			Integer tableid,
			String slaveset,
			EventTypes eventtype,
			ActionTypes actionType,
			String eventName,
			String title,
			StringBuilder cb,
			Integer tag,
			boolean addNew,
			boolean saverefresh,
			boolean closeaftersave,
			boolean checkchange,
			boolean savenotify,
			List<LinkedHashMap<String, Object>> listeners) throws Exception {

		// True for a grid or tree row action; this selects the branch where the record comes from
		// the clicked row rather than from a named container.
		boolean gridcolbtn = false;
		// These start from the arguments but are overwritten from the master layout row once one
		// is resolved; everything emitted later reads these copies, never the raw arguments.
		String mastermodelkey = modelkey;
		Integer datasubobjid = subobjid;
		Integer datatableid = tableid;
		String datasubobjname = subobjname;
		String request_slaveset = slaveset;
		// Stays null until a master layout row is resolved; the grid/tree submit switch below
		// needs it set.
		GridDataSubmitTypes datasubmitrange = null;
		// Each lookup returns script text that is appended unmodified at its point in the handler,
		// so it must be valid JavaScript in that scope and can use variables such as record, vals,
		// _action and masterid.
		String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript",prodid,windowid,actionid);
		String returnok = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnok, "jsscript",prodid,windowid,actionid);
		String returnfail = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnfail, "jsscript",prodid,windowid,actionid);
		String after = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript",prodid,windowid,actionid);
		if (thisct == ContainerTypes.grid || thisct == ContainerTypes.tree) {
			gridcolbtn = true;
		}
		// This list is changed in place: the SaveSub paths remove entries from it, and every later
		// loop (detail gathering, success callback, visibility refresh) walks the trimmed list.
		List<LinkedHashMap<String, Object>> sublays = nativeSQLService
				.getWindowSubLayOut(windowid);
		ContainerTypes subct = null;
		String cosubobjname = null;
		String subcontainername = null;
		String submodelkey = null;
		String subconid = null;
		Boolean subismaster = null;
		Integer cosubobjid = null;
		Integer cotableid = null;
		JSONArray subobjfilter = null;
		String laymodelkey = null;

		String dataconid = null;
		ContainerTypes ct = null;
		if (gridcolbtn) {
			// A master row saves its own container, so a SaveSub action bound here is rejected.
			if (ismaster) {
				if (actionType == ActionTypes.SaveSub) {
					throw new Exception("保存动作必须绑定在主对象上！");
				}
				dataconid = conid;
				ct = thisct;
			} else {
				if (!ismaster) {
					// A row action on a non-master container has to be SaveSub; any other action
					// type is rejected.
					if (actionType != ActionTypes.SaveSub) {
						throw new Exception("保存(子表)动作必须绑定在非主对象上！");
					}
					// Walks backwards so that sublays.remove(i) does not shift the next unvisited
					// element. The master form, grid or tree found first from the end becomes the
					// data container (the ct == null guard keeps only that one), and non-master
					// containers other than the clicked one are dropped. Example: layouts
					// [masterForm, detailGridA, detailGridB] with conid = detailGridA leave
					// [masterForm, detailGridA].
					for (int i = sublays.size() - 1; i >= 0; i--) {
						LinkedHashMap<String, Object> sublay = sublays.get(i);
						subconid = sublay.get("conid").toString();
						subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
						if (subct == ContainerTypes.form 
								|| subct == ContainerTypes.grid
								|| subct == ContainerTypes.tree) {
							// A missing ismaster counts as false; the value is parsed from its
							// string form, so boolean and text columns both work.
							boolean coismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()).booleanValue();
							if (coismaster &&	ct == null) {
								ct = subct;
								dataconid = subconid;
								mastermodelkey = sublay.get("modelkey") == null ? null : sublay.get("modelkey").toString();
								datasubobjname = sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
								request_slaveset = sublay.get("slaveset") == null ? null : sublay.get("slaveset").toString();
								datasubobjid = sublay.get("subobjid") == null ? null : Integer.valueOf(sublay.get("subobjid").toString());
								datatableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
								// datasubmitrange has to be present on a master layout row; a null
								// value would throw NullPointerException at toString.
								datasubmitrange = GridDataSubmitTypes.valueOf(sublay.get("datasubmitrange").toString());
							}
							if (!coismaster) {
								// Only the container the button belongs to survives among the
								// non-master containers, so the save touches just the master and
								// that detail.
								if (!subconid.equals(conid)) {
									sublays.remove(i);
								}
							}
						}
					}
				}
			}
			// A widget button reaches its row through getWidgetRecord; an action-column handler
			// receives the record as a parameter and aliases view as btn, so later emitted code
			// that refers to btn still resolves.
			if (isbutton) {
				cb.append("    ").append(eventName).append(": function(btn) {").append(ls);
				cb.append("     var record =btn.getWidgetRecord();").append(ls);
			} else {
				cb.append("    ").append(eventName)
						.append(": function(view, recIndex, cellIndex, item, e, record) {").append(ls);
				cb.append("   var btn=view;").append(ls);
			}
			// For each form bound to the same sub-object as the data container, copies the form's
			// dirty field values into the row record and clears their dirty flag; the model key
			// field is skipped so the record id is not overwritten.
			for (LinkedHashMap<String, Object> sublay : sublays) {
				subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
				if (subct == ContainerTypes.form
						|| subct == ContainerTypes.grid
						|| subct == ContainerTypes.tree) {
					subconid = sublay.get("conid").toString();
					cosubobjname = sublay.get("subobjname").toString();
					laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
					if (subct == ContainerTypes.form
							&& cosubobjname.equals(datasubobjname)) {
						cb.append("     var editform= Ext.getCmp('").append(subconid).append("'),fields=editform.getForm().getFields().items;").append(ls);
						cb.append("     if (record){").append(ls);
						cb.append("       Ext.each(fields, function(e) {").append(ls);
						cb.append("          if (e.dirty && e.name!='").append(laymodelkey).append("'){").append(ls);
						cb.append("             record.set(e.name,e.value);").append(ls);
						cb.append("             e.dirty=false;").append(ls);
						cb.append("          }").append(ls);
						cb.append("       });").append(ls);
						cb.append("     }").append(ls);
					}
				}
			}
			// Tree nodes have their expanded flag cleared before the data is copied into the
			// payload.
			if (ct == ContainerTypes.tree) {
				cb.append("     record.data['expanded']=false;").append(ls);
			}
			// Element metadata of the resolved master sub-object, consumed by processElement
			// below.
			List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(datasubobjid, datatableid);
			// Declares every variable that the shared tail emitted after this branch relies on,
			// such as slavename, tbname, _action, masterid and datachange.
			cb.append("     var slavename=null,tbname=null,val,vals={},fields,mdata,isnew=false,_action,subcon,_mstore,_store,removed,updated,newed,datachange=false,masterid,").append(ls);
			cb.append("         saverefresh=").append(saverefresh).append(",").append(ls);
			cb.append("         checkchange = ").append(checkchange).append(",").append(ls);
			cb.append("         _create = new Array(),").append(ls);
			cb.append("         _update = new Array(),").append(ls);
			cb.append("         _delete = new Array(),").append(ls);
			cb.append("         mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls);
			// datachange starts true when the record has pending changes; with checkchange on, an
			// unchanged save is refused later.
			cb.append("         changes = record.getChanges(),chglen = Object.keys(changes).length,rec=record.data;").append(ls);
			cb.append("     if (chglen>0){").append(ls);
			cb.append("         datachange=true;").append(ls);
			cb.append("     }").append(ls);
			// An invalid record ends the handler silently, before the before-listener runs.
			cb.append("     if  (!record.isValid()) {").append(ls);
			cb.append("         return;").append(ls);
			cb.append("     }").append(ls);
			cb.append(before).append(ls);
			// A record without an isNewRecord flag is treated as new and receives the container's
			// masterkeys, linking it to its parent.
			cb.append("     if (record.data.isNewRecord === undefined || record.data.isNewRecord) {").append(ls);
			cb.append("         isnew = true;").append(ls);
			cb.append("          for (var key in mastercon.masterkeys){").append(ls);
			cb.append("            record.data[key]=mastercon.masterkeys[key];").append(ls);
			cb.append("          }").append(ls);
			cb.append("     }").append(ls);
			// originalid carries the client-side id so the server response can be matched back to
			// this record.
			cb.append("     masterid=record.data.").append(mastermodelkey).append(";").append(ls);
			cb.append("     record.data.originalid=record.data.").append(mastermodelkey).append(";").append(ls);
			cb.append("     val = record.data;").append(ls);
			// vals is a shallow copy, so the fields processElement deletes disappear only from the
			// payload, not from the record.
			cb.append("     for (var key in val){").append(ls);
			cb.append("        vals[key] = val[key];").append(ls);
			cb.append("     }").append(ls);
			// Dates listed in dtfldlist are sent as epoch milliseconds via getTime.
			cb.append("     for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls);
			cb.append("        if (record.data[mastercon.dtfldlist[i]]) {").append(ls);
			cb.append("          vals[mastercon.dtfldlist[i]] = record.data[mastercon.dtfldlist[i]].getTime();").append(ls);
			cb.append("        }").append(ls);
			cb.append("     }").append(ls);
				
			processElement(objeles, "mastercon", cb);
			cb.append("     mdata=[vals];").append(ls);
			// A row action sends a single record, placed under creates or updates of the data
			// sub-object according to isnew.
			cb.append("     if (isnew){").append(ls);
			cb.append("       _action ={").append(ls);
			cb.append("\t\t\t\t\t'").append(datasubobjname).append("' : {").append(ls);
			cb.append("\t\t\t\t\t\t'creates' : mdata").append(ls);
			cb.append("\t\t\t\t\t }").append(ls);
			cb.append("\t\t\t\t   };").append(ls);
			cb.append("\t\t}else{").append(ls);
			cb.append("\t\t  _action ={").append(ls);
			cb.append("\t\t\t\t\t'").append(datasubobjname).append("' : {").append(ls);
			cb.append("\t\t\t\t\t\t'updates' : mdata").append(ls);
			cb.append("\t\t\t\t\t }").append(ls);
			cb.append("\t\t\t\t   };").append(ls);
			cb.append("\t\t}").append(ls);
		} else {
			// Buttons outside a grid row must name their data container; it is looked up among the
			// window layouts by containername.
			if (StringUtils.isBlank(datacontainer)) {
				throw new Exception("保存按钮必须指定数据容器！");
			}
			LinkedHashMap<String, Object> datacon = null;
			// The first layout with a matching name wins.
			for (LinkedHashMap<String, Object> sublay : sublays) {
				if (sublay.get("containername").toString().equals(datacontainer)) {
					datacon = sublay;
					break;
				}
			}
			if (datacon == null) {
				throw new Exception(new StringBuilder("指定的数据容器")
						.append(datacontainer).append("不存在，请检查！").toString());
			}
			subct = ContainerTypes.valueOf(datacon.get("containertype").toString());
			// The empty then-block means only form, grid and tree fall through; any other type is
			// rejected.
			if (subct == ContainerTypes.form
					|| subct == ContainerTypes.grid
					|| subct == ContainerTypes.tree) {

			} else {
				throw new Exception("保存按钮指定数据容器必须为form或grid或tree！");
			}
			boolean coismaster = datacon.get("ismaster") == null ? false : Boolean.valueOf(datacon.get("ismaster").toString()).booleanValue();
			subconid = datacon.get("conid").toString();
			// A master data container is itself the save target, so SaveSub is rejected and its
			// layout row fills the master values.
			if (coismaster) {
				if (actionType == ActionTypes.SaveSub) {
					throw new Exception("保存动作必须绑定在主对象上！");
				}
				ct = subct;
				dataconid = subconid;
				mastermodelkey = datacon.get("modelkey") == null ? null : datacon.get("modelkey").toString();
				datasubobjname =datacon.get("subobjname") == null ? null : datacon.get("subobjname").toString();
				request_slaveset = datacon.get("slaveset") == null ? null : datacon.get("slaveset").toString();
				datasubobjid = datacon.get("subobjid") == null ? null : Integer.valueOf(datacon.get("subobjid").toString());
				datatableid = datacon.get("tableid") == null ? null : Integer.valueOf(datacon.get("tableid").toString());
				datasubmitrange = GridDataSubmitTypes.valueOf(datacon.get("datasubmitrange").toString());
			} else {
				if (!coismaster) {
					if (actionType != ActionTypes.SaveSub) {
						throw new Exception("保存(子表)动作必须绑定在非主对象上！");
					}
					// Same backward trim as the row action: the first master met from the end
					// becomes the data container, and non-master containers other than the named
					// one are removed. If the window has no master layout, ct stays null, and the
					// switch below requires a non-null ct.
					for (int i = sublays.size() - 1; i >= 0; i--) {
						LinkedHashMap<String, Object> sublay = sublays.get(i);
						String subobjconid = sublay.get("conid").toString();
						subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
						if (subct == ContainerTypes.form
								|| subct == ContainerTypes.grid
								|| subct == ContainerTypes.tree) {
							boolean subobjismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()).booleanValue();
							if (subobjismaster && ct == null) {
								ct = subct;
								dataconid = subobjconid;
								mastermodelkey = sublay.get("modelkey") == null ? null : sublay.get("modelkey").toString();
								datasubobjname = sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
								request_slaveset = sublay.get("slaveset") == null ? null : sublay.get("slaveset").toString();
								datasubobjid = sublay.get("subobjid") == null ? null : Integer.valueOf(sublay.get("subobjid").toString());
								datatableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
								datasubmitrange = GridDataSubmitTypes.valueOf(sublay.get("datasubmitrange").toString());
							}
							if (!subobjismaster) {
								if (!subconid.equals(subobjconid)) {
									sublays.remove(i);
								}
							}
						}
					}
				}
			}

			// Element metadata of the master sub-object, used each time the master payload is
			// built.
			List<LinkedHashMap<String, Object>> objeles = nativeSQLService
					.getSubObjectElement(datasubobjid, datatableid);
			// btn is the clicked component; the record variable starts as null and is filled by
			// the form or grid branch below.
			cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls);
			cb.append("     var slavename=null,tbname=null,mastercon = Ext.getCmp('")
					.append(dataconid).append("'),record=null,").append(ls);
			cb.append("         fields,val,vals={},mdata,isnew=false,_action,subcon,_mstore,_store,removed,updated,newed,datachange=false,masterid,rec,").append(ls);
			cb.append("         saverefresh=").append(saverefresh).append(",").append(ls);
			cb.append("         checkchange = ").append(checkchange).append(",").append(ls);
			cb.append("         _create = new Array(),").append(ls);
			cb.append("         _update = new Array(),").append(ls);
			cb.append("         _delete = new Array();").append(ls);

			// Form masters send a single record; grid and tree masters send rows taken from the
			// store.
			switch (ct) {
				case form:
					// A failing form validation stops the handler before anything is collected.
					cb.append("     if (!mastercon.isValid()) {").append(ls);
					cb.append("         return;").append(ls);
					cb.append("     }").append(ls);
					cb.append("     fields = mastercon.getForm().getFields().items;").append(ls);
					// The record is the view-model entry named after the sub-object, so the form's
					// view model has to expose datasubobjname.
					cb.append("     record = mastercon.getViewModel().data.").append(datasubobjname).append(";").append(ls);
					cb.append("     rec = record.data;").append(ls);
					cb.append("     if (record.isDirty()){datachange=true;}").append(ls);
					cb.append("     var vmdata = record.data;").append(ls);
					cb.append(before).append(ls);
					// Form values win, and view-model fields only fill keys whose form value is
					// falsy. Example: a form value of 0 or '' for qty is replaced by the
					// view-model's qty.
					cb.append("     val = mastercon.getValues();").append(ls);
					cb.append("     for (var key in val){").append(ls);
					cb.append("        vals[key] = val[key];").append(ls);
					cb.append("     }").append(ls);
					cb.append("     if (vmdata.isnew!=undefined) {vals['isnew'] = vmdata.isnew;}").append(ls);
					cb.append("     for (var key in vmdata){").append(ls);
					cb.append("        if (!vals[key]){").append(ls);
					cb.append("           vals[key] = vmdata[key];").append(ls);
					cb.append("           if (mastercon.dtfldlist.includes(key) && vals[key]){").append(ls);
					cb.append("             vals[key] = vals[key].getTime();").append(ls);
					cb.append("           }").append(ls);
					cb.append("        }").append(ls);
					cb.append("     }").append(ls);
					// masterkeys are applied last, so they override any form or view-model value
					// under the same key.
					cb.append("     for (var key in mastercon.masterkeys){").append(ls);
					cb.append("        vals[key]=mastercon.masterkeys[key];").append(ls);
					cb.append("     }").append(ls);
					cb.append("     var elementname,elementype;").append(ls);
					cb.append("     masterid = vals.").append(mastermodelkey).append(";").append(ls);
					cb.append("     vals.originalid = vals.").append(mastermodelkey).append(";").append(ls);

					// Other forms bound to the same sub-object, excluding the data container
					// itself, add their non-empty values except isnew and the model key. Their
					// dirty view model also sets datachange, and a pending tempobjid moves to the
					// master container once.
					for (LinkedHashMap<String, Object> sublay : sublays) {
						subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
						subcontainername = sublay.get("containername").toString();
						if (subct == ContainerTypes.form) {
							subconid = sublay.get("conid").toString();
							cosubobjname = sublay.get("subobjname").toString();
							laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
							if (subct == ContainerTypes.form
									&& cosubobjname.equals(datasubobjname) && !datacontainer.equals(subcontainername)) {
								cb.append("     var editform= Ext.getCmp('").append(subconid).append("'),").append(ls);
								cb.append("         editformvm = editform.getViewModel().data.").append(cosubobjname).append(",").append(ls);
								cb.append("         editformdata = editformvm.data;").append(ls);
								cb.append("     val = editform.getValues();").append(ls);
								cb.append("     for (var key in val){").append(ls);
								cb.append("       if (key!='isnew' && key!='").append(laymodelkey).append("' && val[key]!=null && val[key]!='') {vals[key] = val[key];}").append(ls);
								cb.append("     }").append(ls);
								cb.append("     for (var key in editformdata){").append(ls);
								cb.append("        if (!vals[key]){").append(ls);
								cb.append("           vals[key] = editformdata[key];").append(ls);
								cb.append("           if (mastercon.dtfldlist.includes(key) && vals[key]){").append(ls);
								cb.append("             vals[key] = vals[key].getTime();").append(ls);
								cb.append("           }").append(ls);
								cb.append("        }").append(ls);
								cb.append("     }").append(ls);
								cb.append("     if (editform.tempobjid && !mastercon.tempobjid) {").append(ls);
								cb.append("       mastercon.tempobjid = editform.tempobjid;").append(ls);
								cb.append("       editform.tempobjid = undefined;").append(ls);
								cb.append("     }").append(ls);
								cb.append("     if (editformvm.isDirty()){").append(ls);
								cb.append("       datachange=true;").append(ls);
								cb.append("     }").append(ls);
							}
						}
					}
					processElement(objeles, "mastercon", cb);
					cb.append("     mdata = [vals];").append(ls);
					// isnew becomes true only when vals.isnew is strictly true; any other value
					// sends the record as an update.
					cb.append("     if (vals['isnew']===true){").append(ls);
					cb.append("         isnew = true;").append(ls);
					cb.append("     }").append(ls);

					cb.append("     if (isnew){").append(ls);
					cb.append("       _action ={").append(ls);
					cb.append("\t\t\t\t\t'").append(datasubobjname).append("' : {").append(ls);
					cb.append("\t\t\t\t\t\t'creates' : mdata").append(ls);
					cb.append("\t\t\t\t\t }").append(ls);
					cb.append("\t\t\t\t   };").append(ls);
					cb.append("\t\t}else{").append(ls);
					cb.append("\t\t  _action ={").append(ls);
					cb.append("\t\t\t\t\t'").append(datasubobjname).append("' : {").append(ls);
					cb.append("\t\t\t\t\t\t'updates' : mdata").append(ls);
					cb.append("\t\t\t\t\t }").append(ls);
					cb.append("\t\t\t\t   };").append(ls);
					cb.append("\t\t}").append(ls);
					break;
				case tree:
				case grid:
					// The first selected row, if any, becomes the reference record and supplies
					// masterid, which detail rows are later linked to.
					cb.append("     if (mastercon.selModel.getSelection() && mastercon.selModel.getSelection().length>0){").append(ls);
					cb.append("         record=mastercon.selModel.getSelection()[0];").append(ls);
					cb.append("         rec = record.data;").append(ls);
					cb.append("         if (record){").append(ls);
					cb.append("            masterid = record.data.").append(mastermodelkey).append(";").append(ls);
					cb.append("         }").append(ls);
					cb.append("     }").append(ls);
					cb.append(before).append(ls);
					for (LinkedHashMap<String, Object> sublay : sublays) {
						subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
						if (subct == ContainerTypes.form
								|| subct == ContainerTypes.grid
								|| subct == ContainerTypes.tree) {
							subconid = sublay.get("conid").toString();
							cosubobjname = sublay.get("subobjname").toString();
							laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
							if (subct == ContainerTypes.form
									&& cosubobjname.equals(datasubobjname)) {
								cb.append("     var editform= Ext.getCmp('").append(subconid).append("'),fields=editform.getForm().getFields().items;").append(ls);
								cb.append("     if (record){").append(ls);
								cb.append("       Ext.each(fields, function(e) {").append(ls);
								cb.append("          if (e.dirty && e.name!='").append(laymodelkey).append("'){").append(ls);
								cb.append("             record.set(e.name,e.value);").append(ls);
								cb.append("             e.dirty=false;").append(ls);
								cb.append("          }").append(ls);
								cb.append("       });").append(ls);
								cb.append("     }").append(ls);
							}
						}
					}
					// Removed store records always go to deletes, whatever datasubmitrange says;
					// when no row is selected, the first removed record becomes the reference
					// record.
					cb.append("     _mstore=mastercon.getStore();").append(ls);
					cb.append("     removed = _mstore.getRemovedRecords();").append(ls);
					cb.append("     _delete=[];").append(ls);
					cb.append("     _update=[];").append(ls);
					cb.append("     _create=[];").append(ls);
					cb.append("     Ext.each(removed, function(rec) {").append(ls);
					cb.append("          if (!record){record = rec;}").append(ls);
					cb.append("\t        _delete.push(rec.data);").append(ls);
					cb.append("\t    });").append(ls);

					// datasubmitrange picks the rows sent: selected rows, all store rows, or only
					// the store's updated and new rows.
					switch (datasubmitrange) {
						case selected:
						case all:
							cb.append("     var datas;").append(ls);
							if (datasubmitrange == GridDataSubmitTypes.selected) {
								cb.append("     datas=mastercon.selModel.getSelection();").append(ls);
							} else {
								cb.append("     datas=_mstore.data.items;").append(ls);
							}
							cb.append("     Ext.each(datas, function(rec) {").append(ls);
							cb.append("          if (!record){record = rec;}").append(ls);
							cb.append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls);
							cb.append("          val = rec.data;vals={};").append(ls);
							cb.append("          for (var key in val){").append(ls);
							cb.append("             vals[key] = val[key];").append(ls);
							cb.append("          }").append(ls);

							processElement(objeles, "mastercon", cb);
							// In selected or all mode rows are sorted by their isnew flag; a row
							// whose isnew is neither true nor false is sent in neither list.
							cb.append("          if (rec.data.isnew===false){").append(ls);
							cb.append("             _update.push(vals);").append(ls);
							cb.append("          }else if (rec.data.isnew===true){").append(ls);
							cb.append("             _create.push(vals);").append(ls);
							cb.append("          }").append(ls);
							cb.append("\t    });").append(ls);
							break;
						case changed:
							// changed mode relies on the store's own dirty tracking, and new
							// records also receive the container's masterkeys.
							cb.append("     updated = _mstore.getUpdatedRecords();").append(ls);
							cb.append("     newed = _mstore.getNewRecords();").append(ls);
							cb.append("\t    Ext.each(updated, function(rec) {").append(ls);
							cb.append("          if (!record){record = rec;}").append(ls);
							cb.append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls);
							cb.append("          val = rec.data;vals={};").append(ls);
							cb.append("          for (var key in val){").append(ls);
							cb.append("             vals[key] = val[key];").append(ls);
							cb.append("          }").append(ls);

							processElement(objeles, "mastercon", cb);
							cb.append("\t        _update.push(vals);").append(ls);
							cb.append("\t    });").append(ls);

							cb.append("\t    Ext.each(newed, function(rec) {").append(ls);
							cb.append("          for (var key in mastercon.masterkeys){").append(ls);
							cb.append("            rec.data[key]=mastercon.masterkeys[key];").append(ls);
							cb.append("          }").append(ls);
							cb.append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls);
							cb.append("          val = rec.data;vals={};").append(ls);
							cb.append("          for (var key in val){").append(ls);
							cb.append("             vals[key] = val[key];").append(ls);
							cb.append("          }").append(ls);

							processElement(objeles, "mastercon", cb);
							cb.append("\t        _create.push(vals);").append(ls);
							cb.append("\t    });").append(ls);
							break;
					}
					// Dates are converted after the rows are sorted. The _create and _update
					// entries are copied vals objects, while _delete entries are the records' own
					// data objects, so converting those changes the record data too.
					cb.append("     Ext.each(_create, function(rec) {").append(ls);
					cb.append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls);
					cb.append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls);
					cb.append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls);
					cb.append("           }").append(ls);
					cb.append("        }").append(ls);
					cb.append("\t    });").append(ls);
					cb.append("     Ext.each(_update, function(rec) {").append(ls);
					cb.append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls);
					cb.append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls);
					cb.append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls);
					cb.append("           }").append(ls);
					cb.append("        }").append(ls);
					cb.append("\t    });").append(ls);
					cb.append("     Ext.each(_delete, function(rec) {").append(ls);
					cb.append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls);
					cb.append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls);
					cb.append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls);
					cb.append("           }").append(ls);
					cb.append("        }").append(ls);
					cb.append("\t    });").append(ls);
					// For grid and tree masters the entry always carries all three arrays, even
					// when they are empty.
					cb.append("\t\t_action ={").append(ls);
					cb.append("\t\t\t\t'").append(datasubobjname).append("' : {").append(ls);
					cb.append("             'creates' : _create,").append(ls);
					cb.append("\t\t        'deletes' : _delete,").append(ls);
					cb.append("\t\t\t\t'updates' : _update").append(ls);
					cb.append("\t\t\t\t }").append(ls);
					cb.append("\t\t};").append(ls);
					// Any created, updated or deleted row counts as a change for the checkchange
					// test.
					cb.append("     if (_delete.length>0 || _update.length>0 || _create.length>0){").append(ls);
					cb.append("       datachange=true;").append(ls);
					cb.append("     }").append(ls);
					break;
			}
		}
		
		// Datasource name: a value in the record field named by dataSourceFieldName beats
		// searchParams, which beats the container's datasource. Table name follows the same order
		// with tableNameFieldName, searchParams and tablename.
		cb.append("     if (mastercon){").append(ls);
		cb.append("        slavename = mastercon.searchParams['request_slavename'];").append(ls);			
		cb.append("        tbname = mastercon.searchParams['request_tablename'];").append(ls);
		cb.append("        var customdsfield=mastercon.").append("dataSourceFieldName").append(";").append(ls);
		cb.append("        var customtbfield=mastercon.").append("tableNameFieldName").append(";").append(ls); 
		cb.append("        if (customdsfield && record && record.data[customdsfield]){").append(ls);	
		cb.append("            slavename=record.data[customdsfield];").append(ls);	
		cb.append("        }").append(ls); 
		cb.append("        if (!slavename && mastercon.datasource){").append(ls); 
		cb.append("            slavename=mastercon.datasource;").append(ls); 
		cb.append("        }").append(ls);
		cb.append("        if (customtbfield && record && record.data[customtbfield]){").append(ls);	
		cb.append("            tbname=record.data[customtbfield];").append(ls);	
		cb.append("        }").append(ls); 
		cb.append("        if (!tbname && mastercon.tablename){").append(ls); 
		cb.append("            tbname=mastercon.tablename;").append(ls); 
		cb.append("        }").append(ls); 
		cb.append("     }").append(ls);		

		// The table name is attached only when the master entry exists in _action.
		cb.append("     if (tbname && _action && _action['").append(datasubobjname).append("']){").append(ls);
		cb.append("        _action['").append(datasubobjname).append("']['tablename']=tbname;").append(ls); 
		cb.append("     }").append(ls);


		
		// Adds one _action entry per remaining non-master form, grid or tree; the master is
		// skipped because it was gathered above.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct == ContainerTypes.form || subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
			} else {
				continue;
			}
			subcontainername = sublay.get("containername").toString();

			cosubobjname = sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
			// Every form, grid or tree layout, the master included, needs a sub-object name; this
			// check runs before the master skip.
			if (StringUtils.isBlank(cosubobjname)) {
				throw new Exception(new StringBuilder("容器：").append(subcontainername).append("未绑定子对象！").toString());
			}
			// subobjid is read without a null check, so each such layout row must carry one.
			cosubobjid = Integer.valueOf(sublay.get("subobjid").toString());
			cotableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
			subconid = sublay.get("conid").toString();
			subismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()).booleanValue();
			if (subismaster) {
				continue;
			}
			// Without a model key, originalid is taken from the id field.
			submodelkey = sublay.get("modelkey") == null ? "id" : sublay.get("modelkey").toString();
			// var inside the generated function is function-scoped, so every container's
			// declaration reuses the same two variables and resets them to null.
			cb.append("     var dcustomtbfield = null,dtbname = null;").append(ls);

			List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(cosubobjid, cotableid);
			if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				datasubmitrange = GridDataSubmitTypes.valueOf(sublay.get("datasubmitrange").toString());
				cb.append("     subcon = Ext.getCmp('").append(subconid).append("'),").append(ls);
				cb.append("     _store=subcon.getStore();").append(ls);
				cb.append("     removed = _store.getRemovedRecords();").append(ls);
				cb.append("     _delete=[];").append(ls);
				cb.append("     _update=[];").append(ls);
				cb.append("     _create=[];").append(ls);
				cb.append("     dcustomtbfield=subcon.").append("tableNameFieldName").append(";").append(ls); 
				// Deleted detail rows carry masterid so the server can relate them to the master
				// record.
				cb.append("     Ext.each(removed, function(rec) {").append(ls);
				cb.append("         rec.data.masterid=masterid;").append(ls);		
				cb.append("         if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls);		
				cb.append("            dtbname=rec.data[dcustomtbfield];").append(ls);		
				cb.append("         }").append(ls);
				cb.append("\t        _delete.push(rec.data);").append(ls);
				cb.append("\t    });").append(ls);
				
				
				// Forms bound to the same sub-object as this grid, other than the grid itself,
				// write their dirty fields into the grid's first selected row before rows are
				// collected.
				for (LinkedHashMap<String, Object> slay : sublays) {
					ContainerTypes thssubct = ContainerTypes.valueOf(slay.get("containertype").toString());
					String thscontainername = slay.get("containername").toString();
					if (thssubct == ContainerTypes.form) {						
					} else {
						continue;
					}
					String thssubconid = slay.get("conid").toString();
					String thsubobjname = slay.get("subobjname").toString();
					laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
					if (cosubobjname.equals(thsubobjname) && !thscontainername.equals(subcontainername)) {
						cb.append("     var editform= Ext.getCmp('").append(thssubconid).append("'),fields=editform.getForm().getFields().items,dgridrecord;").append(ls);
						cb.append("     if (subcon.selModel.getSelection() && subcon.selModel.getSelection().length>0){").append(ls);
						cb.append("       dgridrecord=subcon.selModel.getSelection()[0];").append(ls);
						cb.append("     }").append(ls);		
						cb.append("     if (dgridrecord){").append(ls);
						cb.append("       Ext.each(fields, function(e) {").append(ls);
						cb.append("          if (e.dirty && e.name!='").append(laymodelkey).append("'){").append(ls);
						cb.append("             dgridrecord.set(e.name,e.value);").append(ls);
						cb.append("             e.dirty=false;").append(ls);
						cb.append("          }").append(ls);
						cb.append("       });").append(ls);
						cb.append("     }").append(ls);		
					}
				}					
				// Same row modes as for the master, but each row also takes masterid and the
				// container's masterkeys, and the first row with a value in the tableNameFieldName
				// field sets dtbname.
				switch (datasubmitrange) {
					case selected:
					case all:
						cb.append("     var datas;").append(ls);
						if (datasubmitrange == GridDataSubmitTypes.selected) {
							cb.append("     datas=subcon.selModel.getSelection();").append(ls);
						} else {
							cb.append("     datas=_store.data.items;").append(ls);
						}
						cb.append("     Ext.each(datas, function(rec) {").append(ls);
						cb.append("          for (var key in subcon.masterkeys){").append(ls);
						cb.append("            rec.data[key]=subcon.masterkeys[key];").append(ls);
						cb.append("          }").append(ls);						
						cb.append("          rec.data.masterid=masterid;").append(ls);
						cb.append("          rec.data.originalid=rec.data.").append(submodelkey).append(";").append(ls);
						cb.append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls);		
						cb.append("             dtbname=rec.data[dcustomtbfield];").append(ls);		
						cb.append("          }").append(ls);
						cb.append("          val = rec.data;vals={};").append(ls);
						cb.append("          for (var key in val){").append(ls);
						cb.append("             vals[key] = val[key];").append(ls);
						cb.append("          }").append(ls);
						processElement(objeles, "subcon", cb);
						cb.append("          if (rec.data.isnew===false){").append(ls);
						cb.append("              _update.push(vals);").append(ls);
						cb.append("          }else if (rec.data.isnew===true){").append(ls);
						cb.append("             rec.data.masterid=masterid;").append(ls);
						cb.append("             _create.push(vals);").append(ls);
						cb.append("          }").append(ls);
						cb.append("\t    });").append(ls);
						break;
					case changed:
						cb.append("     updated = _store.getUpdatedRecords();").append(ls);
						cb.append("     newed = _store.getNewRecords();").append(ls);
						cb.append("\t    Ext.each(updated, function(rec) {").append(ls);
						cb.append("          rec.data.masterid=masterid;").append(ls);
						cb.append("          rec.data.originalid=rec.data.").append(submodelkey).append(";").append(ls);
						cb.append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls);		
						cb.append("             dtbname=rec.data[dcustomtbfield];").append(ls);		
						cb.append("          }").append(ls);
						cb.append("          val = rec.data;vals={};").append(ls);
						cb.append("          for (var key in val){").append(ls);
						cb.append("             vals[key] = val[key];").append(ls);
						cb.append("          }").append(ls);
						processElement(objeles, "subcon", cb);
						cb.append("\t        _update.push(vals);").append(ls);
						cb.append("\t    });").append(ls);

						cb.append("\t    Ext.each(newed, function(rec) {").append(ls);
						cb.append("          for (var key in subcon.masterkeys){").append(ls);
						cb.append("            rec.data[key]=subcon.masterkeys[key];").append(ls);
						cb.append("          }").append(ls);
						cb.append("          rec.data.masterid=masterid;").append(ls);
						cb.append("          rec.data.originalid=rec.data.").append(submodelkey).append(";").append(ls);
						cb.append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls);		
						cb.append("             dtbname=rec.data[dcustomtbfield];").append(ls);		
						cb.append("          }").append(ls);
						cb.append("          val = rec.data;vals={};").append(ls);
						cb.append("          for (var key in val){").append(ls);
						cb.append("             vals[key] = val[key];").append(ls);
						cb.append("          }").append(ls);
						processElement(objeles, "subcon", cb);
						cb.append("\t        _create.push(vals);").append(ls);
						cb.append("\t    });").append(ls);
						break;
				}

				// The detail entry and datachange are set only when at least one row is created,
				// updated or deleted. The entry is declared as a JavaScript var named after the
				// sub-object, so that name must be a valid identifier.
				cb.append("     if (_create.length>0 || _update.length>0 || _delete.length>0){").append(ls);
				cb.append("        Ext.each(_create, function(rec) {").append(ls);
				cb.append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls);
				cb.append("              if (rec[subcon.dtfldlist[i]]) {").append(ls);
				cb.append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls);
				cb.append("              }").append(ls);
				cb.append("           }").append(ls);
				cb.append("\t       });").append(ls);
				cb.append("        Ext.each(_update, function(rec) {").append(ls);
				cb.append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls);
				cb.append("              if (rec[subcon.dtfldlist[i]]) {").append(ls);
				cb.append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls);
				cb.append("              }").append(ls);
				cb.append("           }").append(ls);
				cb.append("\t       });").append(ls);
				cb.append("        Ext.each(_delete, function(rec) {").append(ls);
				cb.append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls);
				cb.append("              if (rec[subcon.dtfldlist[i]]) {").append(ls);
				cb.append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls);
				cb.append("              }").append(ls);
				cb.append("           }").append(ls);
				cb.append("\t       });").append(ls);
				cb.append("\t       var ").append(cosubobjname).append("={").append(ls);
				cb.append("          'creates':_create,").append(ls);
				cb.append("\t\t     'deletes':_delete,").append(ls);
				cb.append("\t\t     'updates':_update").append(ls);
				cb.append("        }").append(ls);
				cb.append("        _action['").append(cosubobjname).append("']=").append(cosubobjname).append(";").append(ls);
				cb.append("        datachange=true;").append(ls);
				cb.append("     }").append(ls);
			} else if (subct == ContainerTypes.form) {
				// An invalid detail form ends the whole save; the form contributes only when its
				// view-model record is dirty.
				cb.append("     subcon = Ext.getCmp('").append(subconid).append("');").append(ls);
				cb.append("     if (!subcon.isValid()) {").append(ls);
				cb.append("         return;").append(ls);
				cb.append("     }").append(ls);
				cb.append("     dcustomtbfield=subcon.").append("tableNameFieldName").append(";").append(ls);
				cb.append("     var subdatachange=false,elementname,elementype;").append(ls);
				cb.append("     fields = subcon.getForm().getFields().items;").append(ls);
				cb.append("     if (subcon.getViewModel().data.").append(cosubobjname).append(".isDirty()){subdatachange=true;}").append(ls);
				cb.append("     if (subdatachange){").append(ls);
				cb.append("          val = subcon.getValues();vals={};").append(ls);
				cb.append("          for (var key in val){").append(ls);
				cb.append("             vals[key] = val[key];").append(ls);
				cb.append("          }").append(ls);
				// As for the master form, view-model fields fill only keys whose form value is
				// falsy, and dtfldlist dates become milliseconds.
				cb.append("        var vmdata = subcon.getViewModel().data.").append(cosubobjname).append(".data;").append(ls);
				cb.append("        if (vmdata.isnew!=undefined) {vals['isnew'] = vmdata.isnew;}").append(ls);
				cb.append("        for (var key in vmdata){").append(ls);
				cb.append("           if (!vals[key]){").append(ls);
				cb.append("              vals[key] = vmdata[key];").append(ls);
				cb.append("              if (subcon.dtfldlist.includes(key) && vals[key]){").append(ls);
				cb.append("                vals[key] = vals[key].getTime();").append(ls);
				cb.append("              }").append(ls);
				cb.append("           }").append(ls);
				cb.append("        }").append(ls);
				// masterid and originalid are set before masterkeys, so a masterkey of the same
				// name overrides them.
				cb.append("        vals.masterid=masterid;").append(ls);
				cb.append("        vals.originalid=vals.").append(submodelkey).append(";").append(ls);
				cb.append("        for (var key in subcon.masterkeys){").append(ls);
				cb.append("          vals[key]=subcon.masterkeys[key];").append(ls);
				cb.append("        }").append(ls);
				
				// Other forms sharing this detail's sub-object merge their non-empty values, pass
				// on a pending tempobjid, and mark datachange when dirty.
				for (LinkedHashMap<String, Object> slay : sublays) {
					ContainerTypes thssubct = ContainerTypes.valueOf(slay.get("containertype").toString());
					String thscontainername = slay.get("containername").toString();
					if (thssubct == ContainerTypes.form) {						
					} else {
						continue;
					}
					String thssubconid = slay.get("conid").toString();
					String thsubobjname = slay.get("subobjname").toString();
					laymodelkey = sublay.get("modelkey")==null?"":sublay.get("modelkey").toString();
					if (cosubobjname.equals(thsubobjname) && !thscontainername.equals(subcontainername)) {
						cb.append("     var subeditform = Ext.getCmp('").append(thssubconid).append("'),").append(ls);
						cb.append("         subeditformvm = subeditform.getViewModel().data.").append(thsubobjname).append(",").append(ls);
						cb.append("         subeditformdata = subeditformvm.data;").append(ls);
						cb.append("     val = subeditform.getValues();").append(ls);
						cb.append("     for (var key in val){").append(ls);
						cb.append("       if (key!='isnew' && key!='").append(laymodelkey).append("' && val[key]!=null && val[key]!='') {vals[key] = val[key];}").append(ls);
						cb.append("     }").append(ls);
						cb.append("     for (var key in subeditformdata){").append(ls);
						cb.append("        if (!vals[key]){").append(ls);
						cb.append("           vals[key] = subeditformdata[key];").append(ls);
						cb.append("           if (subcon.dtfldlist.includes(key) && vals[key]){").append(ls);
						cb.append("             vals[key] = vals[key].getTime();").append(ls);
						cb.append("           }").append(ls);
						cb.append("        }").append(ls);
						cb.append("     }").append(ls);
						cb.append("     if (subeditform.tempobjid && !subcon.tempobjid) {").append(ls);
						cb.append("       subcon.tempobjid = subeditform.tempobjid;").append(ls);
						cb.append("       subeditform.tempobjid = undefined;").append(ls);
						cb.append("     }").append(ls);
						cb.append("     if (subeditformvm.isDirty()){").append(ls);
						cb.append("       datachange=true;").append(ls);
						cb.append("     }").append(ls);
					}
				}	
				// The table name comes from the tableNameFieldName field of the merged values when
				// one is present.
				cb.append("          if (!dtbname && dcustomtbfield && vals[dcustomtbfield]){").append(ls);		
				cb.append("             dtbname=vals[dcustomtbfield];").append(ls);		
				cb.append("          }").append(ls);
				processElement(objeles, "subcon", cb);
				cb.append("        mdata = [vals];").append(ls);
				// isnew is reset for each detail form because the variable is shared with the
				// master step and with other detail forms.
				cb.append("        isnew = false;").append(ls);
				cb.append("        if (vals['isnew']===true){").append(ls);
				cb.append("            isnew = true;").append(ls);
				cb.append("        }").append(ls);
				cb.append("        _delete=[];").append(ls);
				cb.append("        _update=[];").append(ls);
				cb.append("        _create=[];").append(ls);
				cb.append("        if (isnew){").append(ls);
				cb.append("          _create = mdata;").append(ls);
				cb.append("\t\t   }else{").append(ls);
				cb.append("\t\t     _update = mdata;").append(ls);
				cb.append("\t\t   }").append(ls);
				cb.append("        var ").append(cosubobjname).append("={").append(ls);
				cb.append("          'creates' : _create,").append(ls);
				cb.append("\t\t     'deletes' : _delete,").append(ls);
				cb.append("\t\t     'updates' : _update").append(ls);
				cb.append("        }").append(ls);
				cb.append("        _action['").append(cosubobjname).append("']=").append(cosubobjname).append(";").append(ls);
				cb.append("        datachange=true;").append(ls);
				cb.append("     }").append(ls);
			}
			// Detail table name falls back to the container's tablename, then to the master's
			// tbname.
			cb.append("     if (!dtbname && subcon.tablename){").append(ls); 
			cb.append("         dtbname=subcon.tablename;").append(ls); 
			cb.append("     }").append(ls);
			cb.append("     if (tbname && !dtbname){").append(ls); 
			cb.append("        dtbname=tbname;").append(ls); 
			cb.append("     }").append(ls);
			
			cb.append("     if (dtbname && _action && _action['").append(cosubobjname).append("']){").append(ls);
			cb.append("        _action['").append(cosubobjname).append("']['tablename']=dtbname;").append(ls); 
			cb.append("     }").append(ls);

		}
		// tag is always set, even when _action holds no data entries.
		cb.append("            _action['tag']=").append(tag).append(";").append(ls);
		// With checkchange on, a save with no changes shows a warning and returns before any
		// request is sent.
		cb.append("            if (checkchange && !datachange){").append(ls);
		cb.append("              Ext.MessageBox.show({title: '提示',msg: '数据未作改动！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls);
		cb.append("              return;").append(ls);
		cb.append("            }").append(ls);
		// slavename is decided at run time and added only when resolved; request_slaveset is
		// decided here at generation time.
		cb.append("            var submiturl = 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&objname=").append(objname).append("&request_windowid=").append(windowid).append("';").append(ls);
		cb.append("            if (slavename){").append(ls);
		cb.append("               submiturl = submiturl + '&request_slavename=' + slavename;").append(ls);
		cb.append("            }").append(ls);
		if (StringUtils.isNotBlank(request_slaveset)){
			cb.append("            submiturl = submiturl + '&request_slaveset=").append(request_slaveset).append("';").append(ls);
		}
		// Masks the master container while the request is pending; both callbacks remove the mask.
		cb.append("            var saveask = new Ext.LoadMask({msg: '正在保存数据...',target : mastercon});").append(ls);
		cb.append("            saveask.mask('正在保存数据...');").append(ls);
		// Posts _action as a JSON string; the first callback handles success and the second
		// handles failure.
		cb.append("            Ext.ajaxrequest(submiturl,").append(ls);
		cb.append("                            JSON.stringify(_action),").append(ls);
		cb.append("                            false,").append(ls);
		cb.append("                            'POST',").append(ls);
		cb.append("                            function(json) {").append(ls);
		cb.append("                               var addNew=").append(addNew).append(";").append(ls);
		// Form master on success: addNew resets it for a new entry; otherwise it is marked as no
		// longer new and gets the first returned id in its id field and view model. The reload
		// filter is that id, or the model key's value when no id comes back.
		if (ct == ContainerTypes.form) {
			cb.append("                               var vm = mastercon.getViewModel().data.").append(datasubobjname).append(";").append(ls);
			cb.append("                               if (addNew){").append(ls);
			cb.append("                                 mastercon.newrecord();").append(ls);
			cb.append("                               }else{").append(ls);
			cb.append("                                 mastercon.getForm().findField('isnew').setValue(false);").append(ls);
			cb.append("                                 mastercon.setConfig('isnew',false);").append(ls);
			cb.append("                                 vm.set('isnew',false);").append(ls);
			cb.append("                                 if (json.id){").append(ls);
			cb.append("                                   if (mastercon.getForm().findField('id')!=undefined){").append(ls);
			cb.append("                                       mastercon.getForm().findField('id').setValue(json.id[0]);").append(ls);
			cb.append("                                   }").append(ls);
			cb.append("                                   if (vm.data.id!=undefined){").append(ls);
			cb.append("                                      vm.set('id',json.id[0]);").append(ls);
			cb.append("                                   }").append(ls);
			cb.append("                                   mastercon.searchParams['searchfilter'] = [{'name':'id','value':json.id[0],'op':'eq'}];").append(ls);
			cb.append("                                 }else{").append(ls);
			if (StringUtils.isNotBlank(mastermodelkey)) {
				cb.append("                                   mastercon.searchParams['searchfilter'] = [{'name':'").append(mastermodelkey)
						.append("','value':vm.data['").append(mastermodelkey).append("'],'op':'eq'}];").append(ls);
			}
			cb.append("                                 }").append(ls);
			cb.append("                                 if (saverefresh){").append(ls);
			cb.append("                                   if (mastercon.datarecord!=undefined){mastercon.datarecord=undefined;}").append(ls);
			cb.append("                                   mastercon.initParams();").append(ls);
			cb.append("                                 }").append(ls);
			cb.append("                                 vm.commit(false);").append(ls);
			cb.append("                               }").append(ls);
			cb.append("                               mastercon.clearalldirty();").append(ls);
		} else if (ct == ContainerTypes.grid || ct == ContainerTypes.tree) {
			// A row action updates only the clicked record with the first returned id and marks it
			// as not new.
			if (gridcolbtn) {
				cb.append("                               if (json.id){").append(ls);
				cb.append("                                  record.data.id = json.id[0];").append(ls);
				cb.append("                                  record.set('id',json.id[0]);").append(ls);
				cb.append("                               }").append(ls);
				cb.append("                               record.set('isnew',false);").append(ls);
			} else {
				// A toolbar save over a grid maps each returned {originalid, id} back to the store
				// record whose id equals originalid, then commits. findRecord's arguments ask for
				// an exact, case-sensitive match from index 0.
				cb.append("                               _mstore=mastercon.getStore();").append(ls);
				cb.append("                               if (json.").append(datasubobjname).append("){").append(ls);
				cb.append("                                  var subids = json.").append(datasubobjname).append(";").append(ls);
				cb.append("                                  Ext.each(subids, function(e) {").append(ls);
				cb.append("                                    var findrec = _mstore.findRecord('id',e.originalid, 0, false, true, true);").append(ls);
				cb.append("                                    if (findrec){").append(ls);
				cb.append("                                      findrec.set('id',e.id);").append(ls);
				cb.append("                                      findrec.set('isnew',false);").append(ls);
				cb.append("                                    }").append(ls);
				cb.append("                                  });").append(ls);
				cb.append("                               }").append(ls);
				cb.append("                               _mstore.commitChanges();").append(ls);
				cb.append("                               if (saverefresh){").append(ls);
				cb.append("                                  _mstore.reload();").append(ls);
				cb.append("                               }").append(ls);
			}
		}
		// Refreshes the detail containers after a successful save; subobjfilter is parsed before
		// the master skip, so a malformed filter on any layout stops generation.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct == ContainerTypes.form
					|| subct == ContainerTypes.grid
					|| subct == ContainerTypes.tree) {
			} else {
				continue;
			}
			subconid = sublay.get("conid").toString();
			cosubobjname = sublay.get("subobjname").toString();
			subismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()).booleanValue();
			try {
				// subobjfilter is a JSON array of {name, type}. Entries of type object are copied
				// from the returned item onto the saved record; for example
				// [{name:'parentid',type:'object'}] emits a line setting parentid from e.parentid.
				subobjfilter = sublay.get("subobjfilter") == null || StringUtils.isBlank(sublay.get("subobjfilter").toString()) ? null : JSON.parseArray(sublay.get("subobjfilter").toString());
			} catch (JSONException e) {
				throw new Exception(new StringBuilder("对象[")
						.append(objname).append("]下子对象[").append(cosubobjname)
						.append("]与主对象关联条件JSON数组格式错误，请检查！").toString());
			}
			if (subismaster) {
				continue;
			}

			// Detail grid: addNew empties the store, saverefresh reloads through initParams,
			// otherwise returned ids are mapped back as for the master and the store is committed.
			if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				cb.append("                               subcon = Ext.getCmp('").append(subconid).append("'),").append(ls);
				cb.append("                               _store=subcon.getStore();").append(ls);
				cb.append("                               if (addNew){").append(ls);
				cb.append("                                  _store.removeAll(false);").append(ls);
				cb.append("                                  _store.commitChanges();").append(ls);
				cb.append("                               }else{").append(ls);
				cb.append("                                  if (saverefresh){").append(ls);
				cb.append("                                     subcon.initParams();").append(ls);
				cb.append("                                  }else{").append(ls);
				cb.append("                                     if (json.").append(cosubobjname).append("){").append(ls);
				cb.append("                                        var subids = json.").append(cosubobjname).append(";").append(ls);
				cb.append("                                        Ext.each(subids, function(e) {").append(ls);
				cb.append("                                          var findrec = _store.findRecord('id',e.originalid, 0, false, true, true);").append(ls);
				cb.append("                                          if (findrec){").append(ls);
				cb.append("                                            findrec.set('id',e.id);").append(ls);				
				cb.append("                                            findrec.set('isnew',false);").append(ls);
				if (subobjfilter != null) {
					for (Object obj : subobjfilter) {
						JSONObject fo = (JSONObject) obj;
						String elementname = fo.getString("name");
						// type must name a ParamsTypes constant; ParamsTypes.valueOf throws
						// IllegalArgumentException for anything else.
						ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
						if (pt == ParamsTypes.object) {
							cb.append("                                            findrec.set('").append(elementname)
									.append("',e.").append(elementname).append(");").append(ls);
						}
					}
				}

				cb.append("                                          }").append(ls);
				cb.append("                                        });").append(ls);
				cb.append("                                     }").append(ls);
				cb.append("                                     _store.commitChanges();").append(ls);
				cb.append("                                  }").append(ls);
				cb.append("                               }").append(ls);
			} else if (subct == ContainerTypes.form) {
				// Detail form: addNew starts a new entry; otherwise the form is marked as not new
				// and either reloads or takes the returned id and the object-type filter fields.
				cb.append("                               subcon = Ext.getCmp('").append(subconid).append("');").append(ls);
				cb.append("                               if (addNew){").append(ls);
				cb.append("                                 subcon.newrecord();").append(ls);
				cb.append("                               }else{").append(ls);
				cb.append("                                 var subvm = subcon.getViewModel().data.").append(cosubobjname).append(";").append(ls);
				cb.append("                                 subcon.getForm().findField('isnew').setValue(false);").append(ls);
				cb.append("                                 subvm.set('isnew',false);").append(ls);
				cb.append("                                 subcon.setConfig('isnew',false);").append(ls);
				cb.append("                                 if (saverefresh){").append(ls);
				cb.append("                                   if (subcon.datarecord!=undefined){subcon.datarecord=undefined;}").append(ls);
				cb.append("                                   subcon.initParams();").append(ls);
				cb.append("                                 }else{").append(ls);
				cb.append("                                   if (json.").append(cosubobjname).append("){").append(ls);
				cb.append("                                     var subids = json.").append(cosubobjname).append(";").append(ls);
				cb.append("                                     Ext.each(subids, function(e) {").append(ls);
				cb.append("                                        if (subcon.getForm().findField('id')!=undefined){").append(ls);
				cb.append("                                           subcon.getForm().findField('id').setValue(e.id);").append(ls);
				cb.append("                                        }").append(ls);
				cb.append("                                        if (subvm.data.id!=undefined){").append(ls);
				cb.append("                                           subvm.set('id',e.id);").append(ls);
				cb.append("                                        }").append(ls);

				if (subobjfilter != null) {
					for (Object obj : subobjfilter) {
						JSONObject fo = (JSONObject) obj;
						String elementname = fo.getString("name");
						ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
						if (pt == ParamsTypes.object) {
							cb.append("                                        subvm.set('").append(elementname)
									.append("',e.").append(elementname).append(");").append(ls);
						}
					}
				}
				cb.append("                                     });").append(ls);
				cb.append("                                   }").append(ls);
				cb.append("                                 }").append(ls);
				cb.append("                                 subvm.commit(false);").append(ls);
				cb.append("                               }").append(ls);
				cb.append("                               subcon.clearalldirty();").append(ls);
			}
			// Called for each detail container after its own refresh, and for the master just
			// below.
			cb.append("                               subcon.updateFileSvrTempId();").append(ls);
		}
		cb.append("                               mastercon.updateFileSvrTempId();").append(ls);
		cb.append("                               saveask.unmask();").append(ls);
		cb.append(returnok).append(ls);
		// Every non-window layout left in sublays, the master included, reruns its visibility and
		// status control after a successful save.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subconid = sublay.get("conid").toString();
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct == ContainerTypes.window) {
			} else {
				cb.append("                               var subcon = Ext.getCmp('").append(subconid).append("');").append(ls);
				cb.append("                               subcon.visiblecontrol();").append(ls);
				cb.append("                               subcon.statuscontrol();").append(ls);
			}
		}
		// The success message shows the server's json.message under the action title.
		if (savenotify) {
			cb.append("                               Ext.MessageBox.show({title: '").append(title)
					.append("成功',msg: json.message,icon: Ext.MessageBox.INFO,buttons: Ext.Msg.OK});").append(ls);
		}
		// closeaftersave closes the nearest enclosing window of the button, if there is one.
		if (closeaftersave) {
			cb.append("                               if (btn){").append(ls);
			cb.append("                                  var win = btn.up('window');").append(ls);
			cb.append("                                  if (win){win.close();}").append(ls);
			cb.append("                               }").append(ls);
		}
		cb.append("                            },").append(ls);
		// The failure callback unmasks, runs the returnfail script, then shows json.message as an
		// error.
		cb.append("                            function(json) {").append(ls);
		cb.append("                               saveask.unmask();").append(ls);
		cb.append(returnfail).append(ls);
		cb.append("                                 Ext.MessageBox.show({title: '").append(title)
				.append("失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls);
		cb.append("                            });").append(ls);
		// The after script is emitted after the ajaxrequest call, outside both callbacks.
		cb.append(after).append(ls);
		cb.append("    },").append(ls);

	}

	/**
	 * Emits per-element changes to the JavaScript variable vals: elements whose issubmit is false
	 * are deleted from the payload, and submitted TIME elements holding an object value are
	 * formatted with submitformat, which defaults to H:i:s. Example: a TIME element start with no
	 * submitformat emits code that turns a Date in vals['start'] into a string such as 08:30:00.
	 */
	private void processElement(List<LinkedHashMap<String, Object>> objeles, String con,StringBuilder cb) {
		for (LinkedHashMap<String, Object> obj : objeles) {
			String elementname = obj.get("elementname").toString();
			// issubmit must be present on every element row; a null value throws
			// NullPointerException at toString.
			boolean issubmit = Boolean.valueOf(obj.get("issubmit").toString());
			if (!issubmit) {
				cb.append("      delete vals['").append(elementname).append("'];").append(ls);
			} else {
				// fieldtype is optional, but when present it must name a DataTypes constant or
				// valueOf throws.
				if (obj.get("fieldtype") != null && DataTypes.valueOf(obj.get("fieldtype").toString()) == DataTypes.TIME) {
					String submitformat = obj.get("submitformat") == null ? null : obj.get("submitformat").toString();
					if (StringUtils.isBlank(submitformat)) {
						submitformat = "H:i:s";
					}
					cb.append("      var thistimevalue = vals['").append(elementname).append("'];").append(ls);
					// thistimevalue is redeclared with var for every TIME element, which in
					// JavaScript reuses one variable; each use reads it immediately after
					// assigning it.
					cb.append("      if (thistimevalue && typeof thistimevalue=='object') {").append("         vals['").append(elementname).append("']=Ext.util.Format.date(thistimevalue, '").append(submitformat).append("');").append(ls).append("      }").append(ls);
				}
			}
		}
	}

}
