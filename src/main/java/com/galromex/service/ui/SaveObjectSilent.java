/*
 * Generates, as JavaScript source text, a "silentsave" method for a window, working from the
 * layout rows and element metadata that NativeSQLService returns. A first pass over the layout
 * emits code that gathers the master container's data, then each detail container's creates,
 * updates and deletes, into one _action object keyed by sub-object name. Later passes emit the
 * success callback, which writes server ids back into forms and stores and refreshes container
 * state. The request code is built in its own builder and pasted into both branches of an optional
 * confirmation. processElement is called inside these blocks to strip fields that are not
 * submitted and to format time values in the generated vals object.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.GridDataSubmitTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveObjectSilent  extends BaseService{

	/**
	 * Each emitted JavaScript line ends with the platform line separator, so the generated text is
	 * multi-line on every platform.
	 */
	private final String ls = System.lineSeparator();
	/**
	 * Supplies both the window's sub-layout rows and the element metadata of each sub-object; this
	 * class only reads from it.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;

	// Appends the client-side "silentsave" function for the window's layout to cb
	public void generateSilentSaveObject(Integer prodid, Integer windowid, String objname, StringBuilder cb) throws Exception {

		// These locals are reused across loop iterations: the co* and sub* values are overwritten
		// for each layout row, while the master* values and request_slaveset keep what the first
		// master row set, for use when the response code is built after the loop.
		ContainerTypes masterct = null, subct = null;
		String subcontainername = null, subconid = null, cosubobjname = null, modelkey = null, mastersubobjname = null, mastermodelkey = null, request_slaveset = null, slaveset = null, thsubobjname = null, laymodelkey = null, conid = null;
		Integer cosubobjid = null, cotableid = null;
		Boolean subismaster = null;
		// Guards the master block so only the first row flagged ismaster is treated as master; any
		// later ismaster row is neither master nor detail in the first pass.
		boolean processmaster = false;
		GridDataSubmitTypes datasubmitrange = null;
		JSONArray subobjfilter = null;
		// The emitted locals live in one function body, so every later container block reads what
		// earlier blocks left there, such as masterid, record, tbname and _action; _create,
		// _update and _delete are reassigned per container.
		cb.append("    silentsave: function(asksave) {").append(ls)
				.append("     var slavename=null,tbname=null,mastercon,record=null,fields,val,vals={},mdata,isnew=false,_action,saverefresh=false,").append(ls)
				.append("         subcon,_mstore,_store,removed,updated,newed,datachange=false,masterid,result=true,").append(ls).append("         _create = new Array(),").append(ls)
				.append("         _update = new Array(),").append(ls).append("         _delete = new Array();").append(ls);
		// The row order decides the order of the emitted blocks; detail blocks write into _action
		// and read masterid, so they expect the master row's block to be emitted before them.
		List<LinkedHashMap<String, Object>> sublays = nativeSQLService.getWindowSubLayOut(windowid);
		for (LinkedHashMap<String, Object> sublay : sublays) {
			// Enum valueOf throws if containertype holds a name that ContainerTypes lacks, so
			// every layout row must carry a known container type.
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			// Only form, grid and tree containers take part in saving; other types, such as
			// window, get no save code here but are still handled in the last loop.
			if (subct != ContainerTypes.form && subct != ContainerTypes.grid && subct != ContainerTypes.tree) {
				continue;
			}
			cosubobjid = Integer.valueOf(sublay.get("subobjid").toString());
			// tableid may be absent; a null is passed on to getSubObjectElement as it is.
			cotableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
			slaveset = (sublay.get("slaveset") == null) ? null : sublay.get("slaveset").toString();
			subconid = sublay.get("conid").toString();
			subcontainername = sublay.get("containername").toString();
			cosubobjname = (sublay.get("subobjname") == null) ? null : sublay.get("subobjname").toString();
			// With no modelkey the key field is "id", so the emitted code reads masterid from
			// vals.id or rec.data.id.
			modelkey = (sublay.get("modelkey") == null) ? "id" : sublay.get("modelkey").toString();
			// Boolean.valueOf is true only for the text "true" in any letter case; a missing or
			// other value makes the row a detail.
			subismaster = (sublay.get("ismaster") == null) ? false : Boolean.valueOf(sublay.get("ismaster").toString());
			// datasubmitrange is required on every form, grid and tree row; a null value fails on
			// toString and an unknown name fails in valueOf.
			datasubmitrange = GridDataSubmitTypes.valueOf(sublay.get("datasubmitrange").toString());
			// Element metadata for this sub-object drives processElement, which removes fields not
			// submitted and formats TIME fields in each collected record.
			List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getSubObjectElement(cosubobjid, cotableid);
			// The master block must run before the detail blocks because it sets masterid, record
			// and _action in the generated code.
			if (!processmaster && subismaster) {
				masterct = subct;
				mastersubobjname = cosubobjname;
				mastermodelkey = modelkey;
				// Only the master row's slaveset reaches the request URL; slaveset values on
				// detail rows are read but not sent.
				request_slaveset = slaveset;
				// mastercon is looked up by component id at run time, so the conid in the layout
				// must match the id of the rendered component.
				cb.append("         mastercon = Ext.getCmp('").append(subconid).append("');").append(ls);
				switch (subct) {
				case form:
					// For a form master, an invalid form makes silentsave return false before
					// anything is collected. Form values are copied first, and the view-model
					// record then fills any key whose form value is falsy. For example, a field
					// showing 0 or '' is replaced by the record's value. Dates taken from the
					// record become millisecond numbers via getTime. masterkeys always override,
					// and originalid keeps the key value as it was before the save.
					cb.append("     if (!mastercon.isValid()) {").append(ls).append("         return false;").append(ls).append("     }").append(ls).append("     fields = mastercon.getForm().getFields().items;").append(ls).append("     val = mastercon.getValues();").append(ls).append("     for (var key in val){").append(ls).append("        vals[key] = val[key];").append(ls)
							.append("     }").append(ls).append("     record = mastercon.getViewModel().data.").append(cosubobjname).append(";").append(ls).append("     if (record.isDirty()){datachange=true;}").append(ls).append("     var vmdata = record.data;").append(ls).append("     if (vmdata.isnew!=undefined) {vals['isnew'] = vmdata.isnew;}").append(ls)
							.append("     for (var key in vmdata){").append(ls).append("        if (!vals[key]){").append(ls).append("           vals[key] = vmdata[key];").append(ls).append("           if (mastercon.dtfldlist.includes(key) && vals[key]){").append(ls)
							.append("             vals[key] = vals[key].getTime();").append(ls).append("           }").append(ls).append("        }").append(ls).append("     }").append(ls).append("     for (var key in mastercon.masterkeys){").append(ls).append("        vals[key]=mastercon.masterkeys[key];").append(ls).append("     }").append(ls)
							.append("     var elementname,elementype;").append(ls).append("     masterid = vals.").append(mastermodelkey).append(";").append(ls).append("     vals.originalid = vals.").append(mastermodelkey).append(";").append(ls);
					// Looks for other form containers bound to the same sub-object under a
					// different container name. Each one's non-empty values, except isnew and the
					// model key, overwrite vals, and a dirty record there also marks the data as
					// changed.
					for (LinkedHashMap<String, Object> datacon : sublays) {
						ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
						String containername = (datacon.get("containername").toString());
						if (ct != ContainerTypes.form)
							continue;
						conid = datacon.get("conid").toString();
						String subobjname = datacon.get("subobjname").toString();
						if (cosubobjname.equals(subobjname) && !containername.equals(subcontainername)) {
							cb.append("     var editform= Ext.getCmp('").append(conid).append("');").append(ls).append("     val = editform.getValues();").append(ls).append("     for (var key in val){").append(ls).append("       if (key!='isnew' && key!='").append(modelkey).append("' && val[key]!=null && val[key]!='') {vals[key] = val[key];}").append(ls).append("     }").append(ls).append("     if (editform.getViewModel().data.").append(subobjname).append(".isDirty()){").append(ls).append("       datachange=true;").append(ls).append("     }")
									.append(ls);
						}
					}
					// Runs after every source has been merged into vals, so fields not submitted
					// are removed from the final master values.
					processElement(objeles,"mastercon",cb);
					// The master form goes out as a one-element list under its sub-object name:
					// creates when vals.isnew is strictly true, otherwise updates. For example,
					// isnew 'true' as a string still yields updates.
					cb.append("     mdata = [vals];").append(ls).append("     if (vals['isnew']===true){").append(ls).append("         isnew = true;").append(ls).append("     }").append(ls).append("     if (isnew){").append(ls).append("       _action ={").append(ls).append("\t\t\t\t\t'").append(cosubobjname).append("' : {").append(ls).append("\t\t\t\t\t\t'creates' : mdata").append(ls).append("\t\t\t\t\t }").append(ls).append("\t\t\t\t   };").append(ls).append("\t\t}else{").append(ls).append("\t\t  _action ={").append(ls).append("\t\t\t\t\t'").append(cosubobjname).append("' : {").append(ls).append("\t\t\t\t\t\t'updates' : mdata").append(ls).append("\t\t\t\t\t }").append(ls).append("\t\t\t\t   };").append(ls).append("\t\t}").append(ls);
					break;
				case grid:
				case tree:
					// For a grid or tree master, masterid comes from the first selected row; with
					// no selection, record stays null and masterid stays undefined for the detail
					// blocks.
					cb.append("     if (mastercon.selModel.getSelection() && mastercon.selModel.getSelection().length>0){").append(ls).append("         record=mastercon.selModel.getSelection()[0];").append(ls).append("         if (record){").append(ls).append("            masterid = record.data.").append(mastermodelkey).append(";").append(ls).append("         }").append(ls).append("     }").append(ls);
					// Every form bound to the same sub-object copies its dirty fields, except the
					// model key, into the selected row before the store is read, so edits made in
					// a side form count as row changes; clearing e.dirty keeps them from being
					// copied twice.
					for (LinkedHashMap<String, Object> datacon : sublays) {
						ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
						if (ct != ContainerTypes.form)
							continue;
						conid = datacon.get("conid").toString();
						String subobjname = datacon.get("subobjname").toString();
						if (cosubobjname.equals(subobjname)) {
							cb.append("     var editform= Ext.getCmp('").append(conid).append("'),fields=editform.getForm().getFields().items;").append(ls).append("     if (record){").append(ls).append("       Ext.each(fields, function(e) {").append(ls).append("          if (e.dirty && e.name!='").append(modelkey).append("'){").append(ls).append("             record.set(e.name,e.value);").append(ls).append("             e.dirty=false;").append(ls).append("          }").append(ls)
									.append("       });").append(ls).append("     }").append(ls);
						}
					}

					// Removed rows go to deletes. record falls back to the first removed row, so
					// the data-source and table-name lookup below still has a row when nothing is
					// selected.
					cb.append("     _mstore=mastercon.getStore();").append(ls).append("     removed = _mstore.getRemovedRecords();").append(ls).append("     _delete=[];").append(ls).append("     _update=[];").append(ls).append("     _create=[];").append(ls).append("     Ext.each(removed, function(rec) {").append(ls).append("          if (!record){record = rec;}").append(ls).append("\t        _delete.push(rec.data);").append(ls).append("\t    });").append(ls);

					// The range picks which rows are sent: all takes every store row, selected
					// takes the selected rows, and changed takes the store's updated and new
					// lists; any other value sends deletes only.
					switch (datasubmitrange) {
					case all:
					case selected:
						cb.append("     var datas;").append(ls);
						if (datasubmitrange == GridDataSubmitTypes.selected) {
							cb.append("     datas=mastercon.selModel.getSelection();").append(ls);
						} else {
							cb.append("     datas=_mstore.data.items;").append(ls);
						}
						// Each row is copied key by key into a fresh vals, so processElement edits
						// the copy and not the row's own data; originalid is stamped on the row
						// first so the copy carries it.
						cb.append("     Ext.each(datas, function(rec) {").append(ls).append("          if (!record){record = rec;}").append(ls).append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls).append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls);
						processElement(objeles,"mastercon",cb);
						// Rows are sorted by a strict isnew test: false goes to updates, true goes
						// to creates, and a row whose isnew is missing or not a boolean is sent in
						// neither list.
						cb.append("          if (rec.data.isnew===false){").append(ls).append("             _update.push(vals);").append(ls).append("          }else if (rec.data.isnew===true){").append(ls).append("             _create.push(vals);").append(ls).append("          }").append(ls).append("\t    });").append(ls);
						break;
					case changed:
						// Under changed, every updated row is sent as an update whatever its isnew
						// flag, and every new row as a create after masterkeys are stamped onto
						// it.
						cb.append("     updated = _mstore.getUpdatedRecords();").append(ls).append("     newed = _mstore.getNewRecords();").append(ls).append("\t    Ext.each(updated, function(rec) {").append(ls).append("          if (!record){record = rec;}").append(ls).append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls).append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls);
						processElement(objeles,"mastercon",cb);
						cb.append("\t        _update.push(vals);").append(ls).append("\t    });").append(ls).append("\t    Ext.each(newed, function(rec) {").append(ls).append("          for (var key in mastercon.masterkeys){").append(ls).append("            rec.data[key]=mastercon.masterkeys[key];").append(ls).append("          }").append(ls).append("          rec.data.originalid=rec.data.").append(mastermodelkey).append(";").append(ls).append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls);
						processElement(objeles,"mastercon",cb);
						cb.append("\t        _create.push(vals);").append(ls).append("\t    });").append(ls);
						break;
					default:
						break;
					}
					// Fields listed in dtfldlist are turned into millisecond numbers in all three
					// lists before sending; the action always holds all three lists, and
					// datachange is set only if at least one is non-empty.
					cb.append("     Ext.each(_create, function(rec) {").append(ls).append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls).append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls).append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls).append("           }").append(ls).append("        }").append(ls).append("\t    });").append(ls).append("     Ext.each(_update, function(rec) {").append(ls).append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls).append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls).append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls).append("           }").append(ls).append("        }").append(ls).append("\t    });").append(ls).append("     Ext.each(_delete, function(rec) {").append(ls).append("        for (var i=0;i<mastercon.dtfldlist.length;i++){").append(ls).append("           if (rec[mastercon.dtfldlist[i]]) {").append(ls).append("             rec[mastercon.dtfldlist[i]] = rec[mastercon.dtfldlist[i]].getTime();").append(ls).append("           }").append(ls).append("        }").append(ls).append("\t    });").append(ls).append("\t\t_action ={").append(ls).append("\t\t\t\t'").append(cosubobjname).append("' : {").append(ls).append("             'creates' : _create,").append(ls).append("\t\t        'deletes' : _delete,").append(ls).append("\t\t\t\t'updates' : _update").append(ls).append("\t\t\t\t }").append(ls).append("\t\t};").append(ls).append("     if (_delete.length>0 || _update.length>0 || _create.length>0){").append(ls).append("       datachange=true;").append(ls).append("     }").append(ls);

					break;
				default:
					break;
				}
				// Set after the first master row's block, so no later row is handled as master.
				processmaster = true;
				// The data-source name comes first from the field named by dataSourceFieldName on
				// record, then from mastercon.datasource; the table name likewise comes from
				// tableNameFieldName, then mastercon.tablename. For example, tableNameFieldName
				// 'tbl' with record.data.tbl 'orders2' gives tbname 'orders2', which is then set
				// as tablename on the master's action entry.
				cb.append("     if (mastercon){").append(ls).append("        var customdsfield=mastercon.").append("dataSourceFieldName").append(";").append(ls).append("        var customtbfield=mastercon.").append("tableNameFieldName").append(";").append(ls).append("        if (!slavename && customdsfield && record && record.data[customdsfield]){").append(ls).append("            slavename=record.data[customdsfield];").append(ls).append("        }").append(ls).append("        if (!slavename && mastercon.datasource){").append(ls).append("            slavename=mastercon.datasource;").append(ls).append("        }").append(ls).append("        if (!tbname && customtbfield && record && record.data[customtbfield]){").append(ls).append("            tbname=record.data[customtbfield];").append(ls).append("        }").append(ls).append("        if (!tbname && mastercon.tablename){").append(ls).append("            tbname=mastercon.tablename;").append(ls).append("        }").append(ls).append("     }").append(ls).append("     if (tbname && _action && _action['").append(mastersubobjname).append("']){").append(ls).append("        _action['").append(mastersubobjname).append("']['tablename']=tbname;").append(ls).append("     }").append(ls);
			}
			// Every row not flagged ismaster is a detail; its block relies on masterid and _action
			// left by the master block.
			if (!subismaster) {
				// Resetting both names to null at the start of each detail block makes every
				// detail resolve its own table name, even though var-declared names in one
				// function share a single variable.
				cb.append("     var dcustomtbfield = null,dtbname = null;").append(ls);
				if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
					// Removed detail rows are stamped with masterid and originalid, and the first
					// one carrying the custom table-name field sets dtbname.
					cb.append("     subcon = Ext.getCmp('").append(subconid).append("'),").append(ls).append("     _store=subcon.getStore();").append(ls).append("     removed = _store.getRemovedRecords();").
							append(ls).append("     _delete=[];").append(ls).append("     _update=[];").append(ls).append("     _create=[];").append(ls)
							.append("     dcustomtbfield=subcon.").append("tableNameFieldName").append(";").append(ls).append("     Ext.each(removed, function(rec) {").append(ls).append("         rec.data.masterid=masterid;").append(ls).append("         rec.data.originalid=rec.data.").append(modelkey).
							append(";").append(ls).append("         if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls).append("            dtbname=rec.data[dcustomtbfield];").append(ls).append("         }").append(ls).append("\t        _delete.push(rec.data);").append(ls)
							.append("\t    });").append(ls);
					// A form bound to the same sub-object under another container name pushes its
					// dirty fields into the detail grid's selected row, so they are counted when
					// the store is read.
					for (LinkedHashMap<String, Object> slay : sublays) {
						ContainerTypes thssubct = ContainerTypes.valueOf(slay.get("containertype").toString());
						String thscontainername = slay.get("containername").toString();
						if (thssubct != ContainerTypes.form)
							continue;
						String thssubconid = slay.get("conid").toString();
						thsubobjname = slay.get("subobjname").toString();
						laymodelkey = (sublay.get("modelkey") == null) ? "" : sublay.get("modelkey").toString();
						if (cosubobjname.equals(thsubobjname) && !thscontainername.equals(subcontainername)) {
							cb.append("     var editform= Ext.getCmp('").append(thssubconid).append("'),fields=editform.getForm().getFields().items,dgridrecord;").
									append(ls).
									append("     if (subcon.selModel.getSelection() && subcon.selModel.getSelection().length>0){").append(ls).
									append("       dgridrecord=subcon.selModel.getSelection()[0];").append(ls).append("     }").append(ls).
									append("     if (dgridrecord){").append(ls).append("       Ext.each(fields, function(e) {").append(ls).append("          if (e.dirty && e.name!='").append(laymodelkey).append("'){").append(ls).append("             dgridrecord.set(e.name,e.value);").append(ls).append("             e.dirty=false;").append(ls).append("          }").append(ls).append("       });").append(ls).append("     }").append(ls);
						}
					}
					// Detail rows follow the same range rules as the master grid, but also get
					// masterkeys and masterid so the server can link them to the master record.
					switch (datasubmitrange) {
					case all:
					case selected:
						cb.append("     var datas;").append(ls);
						if (datasubmitrange == GridDataSubmitTypes.selected) {
							cb.append("     datas=subcon.selModel.getSelection();").append(ls);
						} else {
							cb.append("     datas=_store.data.items;").append(ls);
						}
						// The first row whose custom table-name field holds a value sets dtbname;
						// later rows do not change it.
						cb.append("     Ext.each(datas, function(rec) {").append(ls).append("          for (var key in subcon.masterkeys){").append(ls).append("            rec.data[key]=subcon.masterkeys[key];").append(ls).append("          }").append(ls).append("          rec.data.masterid=masterid;").append(ls).append("          rec.data.originalid=rec.data.").append(modelkey).append(";").append(ls).append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls).append("            dtbname=rec.data[dcustomtbfield];").append(ls).append("          }").append(ls)
								.append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls);
						processElement(objeles,"subcon",cb);
						// Only strict isnew values are sent: false goes to updates and true goes
						// to creates.
						cb.append("          if (rec.data.isnew===false){").append(ls).append("              _update.push(vals);").append(ls).append("          }else if (rec.data.isnew===true){").
						append(ls).append("             rec.data.masterid=masterid;").append(ls).append("             _create.push(vals);").append(ls).append("          }").append(ls).append("\t    });").append(ls);
						break;
					case changed:
						// Under changed, updated rows get masterid and originalid but not
						// masterkeys; new rows get all three in the next block.
						cb.append("     updated = _store.getUpdatedRecords();").append(ls).append("     newed = _store.getNewRecords();").append(ls)
								.append("\t    Ext.each(updated, function(rec) {").append(ls).append("          rec.data.masterid=masterid;").append(ls).append("          rec.data.originalid=rec.data.").append(modelkey).append(";").append(ls).append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls).append("            dtbname=rec.data[dcustomtbfield];").
								append(ls).append("          }").append(ls).append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").
								append(ls);
						processElement(objeles,"subcon",cb);
						cb.append("\t        _update.push(vals);").append(ls).append("\t    });").append(ls).append("\t    Ext.each(newed, function(rec) {").append(ls).append("          for (var key in subcon.masterkeys){").append(ls).append("            rec.data[key]=subcon.masterkeys[key];").append(ls)
							.append("          }").append(ls).append("          rec.data.masterid=masterid;").append(ls).append("          rec.data.originalid=rec.data.").append(modelkey).append(";").append(ls).append("          if (!dtbname && dcustomtbfield && rec.data[dcustomtbfield]){").append(ls).append("            dtbname=rec.data[dcustomtbfield];").append(ls).append("          }").append(ls)
								.append("          val = rec.data;vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls);
						processElement(objeles,"subcon",cb);
						cb.append("\t        _create.push(vals);").append(ls).append("\t    });").append(ls);
						break;
					default:
						break;
					}
					// A detail entry is added to _action only when one of its lists is non-empty,
					// so an unchanged detail sends nothing. The entry is assigned through a
					// JavaScript variable named after the sub-object, so that name must be a valid
					// identifier.
					cb.append("     if (_create.length>0 || _update.length>0 || _delete.length>0){").append(ls).append("        Ext.each(_create, function(rec) {").append(ls).append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls).append("              if (rec[subcon.dtfldlist[i]]) {").append(ls).append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls).append("              }").append(ls).append("           }").append(ls).append("\t       });").append(ls).append("        Ext.each(_update, function(rec) {").append(ls).append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls).append("              if (rec[subcon.dtfldlist[i]]) {").append(ls).append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls).append("              }").append(ls).append("           }").append(ls).
					append("\t       });").append(ls).append("        Ext.each(_delete, function(rec) {").append(ls).append("           for (var i=0;i<subcon.dtfldlist.length;i++){").append(ls).append("              if (rec[subcon.dtfldlist[i]]) {").append(ls).append("                rec[subcon.dtfldlist[i]] = rec[subcon.dtfldlist[i]].getTime();").append(ls).append("              }").append(ls).append("           }").append(ls).append("\t       });").append(ls).append("\t       var ").append(cosubobjname).append("={").append(ls).append("          'creates':_create,").append(ls).append("\t\t     'deletes':_delete,").append(ls).append("\t\t     'updates':_update").append(ls).append("        }").append(ls).append("        _action['").append(cosubobjname).append("']=").append(cosubobjname).append(";").append(ls).append("        datachange=true;").append(ls).append("     }").append(ls);
				}else if (subct == ContainerTypes.form) {
					// An invalid detail form makes silentsave return without submitting anything.
					// Values are collected only when the view-model record is dirty, and gaps are
					// filled from the record as in the master form. masterid and masterkeys are
					// then stamped on.
					cb.append("     subcon = Ext.getCmp('").append(subconid).append("');").append(ls).append("     if (!subcon.isValid()) {").append(ls).append("         return;").append(ls).append("     }").append(ls).append("     dcustomtbfield=subcon.").append("tableNameFieldName").append(";").append(ls).append("     var subdatachange=false,elementname,elementype;").append(ls).append("     fields = subcon.getForm().getFields().items;").append(ls).append("     if (subcon.getViewModel().data.").append(cosubobjname).append(".isDirty()){subdatachange=true;}").append(ls).append("     if (subdatachange){").append(ls).append("          val = subcon.getValues();vals={};").append(ls).append("          for (var key in val){").append(ls).append("             vals[key] = val[key];").append(ls).append("          }").append(ls).append("        var vmdata = subcon.getViewModel().data.").append(cosubobjname).append(".data;").append(ls).append("        if (vmdata.isnew!=undefined) {vals['isnew'] = vmdata.isnew;}").append(ls).append("        for (var key in vmdata){").append(ls).append("           if (!vals[key]){").append(ls).append("              vals[key] = vmdata[key];").append(ls).append("              if (subcon.dtfldlist.includes(key) && vals[key]){").append(ls).append("                vals[key] = vals[key].getTime();").append(ls).append("              }").append(ls).append("           }").append(ls).append("        }").append(ls).append("        vals.masterid=masterid;").append(ls).append("        vals.originalid=vals.").append(modelkey).append(";").append(ls).append("        for (var key in subcon.masterkeys){").append(ls).append("          vals[key]=subcon.masterkeys[key];").append(ls).append("        }").append(ls);
					// Same merge as in the master form: other forms bound to this sub-object add
					// their non-empty values, except isnew and the model key.
					for (LinkedHashMap<String, Object> slay : sublays) {
						ContainerTypes thssubct = ContainerTypes.valueOf(slay.get("containertype").toString());
						String thscontainername = slay.get("containername").toString();
						if (thssubct != ContainerTypes.form)
							continue;
						String thssubconid = slay.get("conid").toString();
						thsubobjname = slay.get("subobjname").toString();
						if (cosubobjname.equals(thsubobjname) && !thscontainername.equals(subcontainername)) {
							cb.append("     var subeditform= Ext.getCmp('").append(thssubconid).append("');").append(ls).append("     val = subeditform.getValues();").append(ls).append("     for (var key in val){").append(ls).append("       if (key!='isnew' && key!='").append(modelkey).append("' && val[key]!=null && val[key]!='') {vals[key] = val[key];}").append(ls).append("     }").append(ls).append("     if (subeditform.getViewModel().data.").append(thsubobjname).append(".isDirty()){").append(ls).append("       datachange=true;").append(ls).append("     }").append(ls);
						}
					}
					// For a detail form the table name comes from the collected values, so a value
					// edited in the form is used.
					cb.append("          if (!dtbname && dcustomtbfield && vals[dcustomtbfield]){").append(ls).append("            dtbname=vals[dcustomtbfield];").append(ls).append("          }").append(ls);
					processElement(objeles,"subcon",cb);
					// The detail form's record goes in creates when isnew is strictly true,
					// otherwise in updates; deletes is always empty for a form.
					cb.append("        mdata = [vals];").append(ls).append("        isnew = false;").append(ls).append("        if (vals['isnew']===true){").append(ls).append("            isnew = true;").append(ls).append("        }").append(ls).append("        _delete=[];").append(ls).append("        _update=[];").append(ls).append("        _create=[];").append(ls).append("        if (isnew){").append(ls).append("          _create = mdata;").append(ls).append("\t\t   }else{").append(ls).append("\t\t     _update = mdata;").append(ls).append("\t\t   }").append(ls).append("        var ").append(cosubobjname).append("={").append(ls).append("          'creates' : _create,").append(ls).append("\t\t     'deletes' : _delete,").append(ls).append("\t\t     'updates' : _update").append(ls).append("        }").append(ls).append("        _action['").append(cosubobjname).append("']=").append(cosubobjname).append(";").append(ls).append("        datachange=true;").append(ls).append("     }").append(ls);
				}
				// Table name fallback order: the custom field value, then subcon.tablename, then
				// the master's tbname. For example, with no custom field, no subcon.tablename and
				// tbname 'orders', the detail entry gets tablename 'orders'. The name is attached
				// only if this detail added an entry.
				cb.append("     if (!dtbname && subcon.tablename){").append(ls).append("         dtbname=subcon.tablename;").append(ls).append("     }").append(ls).append("     if (tbname && !dtbname){").append(ls).append("        dtbname=tbname;").append(ls).append("     }").append(ls).append("     if (dtbname && _action && _action['").append(cosubobjname).append("']){").append(ls).append("        _action['").append(cosubobjname).append("']['tablename']=dtbname;").append(ls).append("     }").append(ls);
			}
		}
		// The request code is built in its own builder because it is pasted twice, into the
		// confirm branch and into the direct branch.
		StringBuilder sb = new StringBuilder();
		// prodid, objname and windowid are fixed into the URL when the text is generated; for
		// example 3, 'order' and 12 give
		// 'jsonreq.action?code=commit&request_prodid=3&objname=order&request_windowid=12'.
		// slavename is added at run time only if it was resolved.
		sb.append("            var submiturl = 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&objname=").append(objname).append("&request_windowid=").append(windowid).append("';").append(ls).append("            if (slavename){").append(ls).append("               submiturl = submiturl + '&request_slavename=' + slavename;").append(ls).append("            }").append(ls);
		// Added only when the master row had a non-blank slaveset; it is a fixed string in the
		// generated code, unlike slavename.
		if (StringUtils.isNotBlank(request_slaveset)) {
			sb.append("            submiturl = submiturl + '&request_slaveset=").append(request_slaveset).append("';").append(ls);
		}
		// The whole _action object is sent as the JSON body of a POST; the first callback handles
		// success and the second handles failure.
		sb.append("            Ext.ajaxrequest(submiturl,").append(ls).append("                            JSON.stringify(_action),").append(ls).append("                            false,").append(ls).append("                            'POST',").append(ls).append("                            function(json) {").append(ls).append("                               var addNew=false;").append(ls);
		// After a form master is saved, its isnew flag is cleared in the form field, the component
		// config and the view model. When the response has an id list, its first element becomes
		// the record id and the search filter, so later reloads fetch the saved record.
		if (masterct == ContainerTypes.form) {
			sb.append("                               var vm = mastercon.getViewModel().data.").append(mastersubobjname).append(";").append(ls).append("                               if (addNew){").append(ls).append("                                 mastercon.newrecord();").append(ls).append("                               }else{").append(ls).append("                                 mastercon.getForm().findField('isnew').setValue(false);").append(ls).append("                                 mastercon.setConfig('isnew',false);").append(ls).
			append("                                 vm.set('isnew',false);").append(ls).append("                                 if (json.id){").append(ls).append("                                   if (mastercon.getForm().findField('id')!=undefined){").append(ls).append("                                       mastercon.getForm().findField('id').setValue(json.id[0]);").append(ls).append("                                   }").append(ls).append("                                   if (vm.data.id!=undefined){").append(ls).append("                                      vm.set('id',json.id[0]);").append(ls).append("                                   }").append(ls).append("                                   mastercon.searchParams['searchfilter'] = [{'name':'id','value':json.id[0],'op':'eq'}];").append(ls).append("                                 }else{").append(ls);
			// Without a returned id, the search filter uses the model key's current value in the
			// view model.
			if (StringUtils.isNotBlank(mastermodelkey)) {
				sb.append("                                   ").append("mastercon.searchParams['searchfilter'] = [{'name':'").append(mastermodelkey).append("','value':vm.data['").append(mastermodelkey).append("'],'op':'eq'}];").append(ls);
			}
			// Committing the view model and clearing dirty marks keeps the next silentsave from
			// seeing the same changes again.
			sb.append("                                 }").append(ls).append("                                 if (saverefresh){").append(ls).append("                                   if (mastercon.datarecord!=undefined){mastercon.datarecord=undefined;}").append(ls).append("                                   mastercon.initParams();").append(ls).append("                                 }").append(ls).append("                                 vm.commit(false);").append(ls).append("                               }").append(ls).append("                               mastercon.clearalldirty();").append(ls);
		} else if (masterct == ContainerTypes.grid || masterct == ContainerTypes.tree) {
			// Each returned entry maps a sent originalid to the stored id. For example,
			// {originalid:'ext-5', id:101} finds the row whose 'id' equals 'ext-5' by exact,
			// case-sensitive match and sets its id to 101 and isnew to false. commitChanges then
			// clears the store's updated, new and removed lists.
			sb.append("                               _mstore=mastercon.getStore();").append(ls).append("                               if (json.").append(mastersubobjname).append("){").append(ls).append("                                  var subids = json.").append(mastersubobjname).append(";").append(ls).append("                                  Ext.each(subids, function(e) {").append(ls).append("                                    var findrec = _mstore.findRecord('id',e.originalid, 0, false, true, true);").append(ls).append("                                    if (findrec){").append(ls).
			append("                                      findrec.set('id',e.id);").append(ls).append("                                      findrec.set('isnew',false);").append(ls).append("                                    }").append(ls).append("                                  });").append(ls).append("                               }").append(ls).append("                               _mstore.commitChanges();").append(ls);
			sb.append("                               if (saverefresh){").append(ls).
			append("                                  _mstore.reload();").append(ls).append("                               }").append(ls);
		}
		// A second pass over the layout emits response handling for each detail; the per-row
		// values are read again because the first pass left only the last row's values.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct != ContainerTypes.form && subct != ContainerTypes.grid && subct != ContainerTypes.tree) {
				continue;
			}
			subconid = sublay.get("conid").toString();
			// subobjname is read without a null check here, so each form, grid and tree row
			// reaching this line must carry one.
			cosubobjname = (sublay.get("subobjname").toString());
			subismaster = (sublay.get("ismaster") == null) ? false : Boolean.valueOf(sublay.get("ismaster").toString());
			// subobjfilter is parsed as a JSON array only when present and not blank; each element
			// is expected to be an object with name and type.
			subobjfilter =  ((sublay.get("subobjfilter") != null) && !StringUtils.isBlank(sublay.get("subobjfilter").toString())) ? JSON.parseArray(sublay.get("subobjfilter").toString()) :null;
			// Rows flagged ismaster are skipped here, including any beyond the first; the master
			// was handled above.
			if (subismaster) {
				continue;
			}

			// For a detail grid or tree, returned entries are matched by originalid against the
			// 'id' field as for the master; the store's changes are committed only in the branch
			// that does not refresh.
			if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				sb.append("                               subcon = Ext.getCmp('").append(subconid).append("'),").append(ls).append("                               _store=subcon.getStore();").append(ls).append("                               if (addNew){").append(ls).append("                                  _store.removeAll(false);").append(ls).append("                                  _store.commitChanges();").
				append(ls).append("                               }else{").append(ls).append("                                  if (saverefresh){").append(ls).append("                                     subcon.initParams();").append(ls).append("                                  }else{").append(ls).append("                                     if (json.").append(cosubobjname).append("){").append(ls).append("                                        var subids = json.").append(cosubobjname).append(";").append(ls).append("                                        Ext.each(subids, function(e) {").append(ls).append("                                          var findrec = _store.findRecord('id',e.originalid, 0, false, true, true);").append(ls).append("                                          if (findrec){").append(ls).append("                                            findrec.set('id',e.id);").append(ls).append("                                            findrec.set('isnew',false);").append(ls);
				// Each filter entry of type object copies a returned field onto the matched row.
				// For example, {"name":"deptid","type":"object"} emits
				// findrec.set('deptid',e.deptid).
				if(subobjfilter!= null) {
					for (Object obj : subobjfilter) {
						// A filter element that is not a JSON object fails this cast, and a type
						// outside ParamsTypes fails valueOf below.
						JSONObject fo = (JSONObject) obj;
						String elementname = fo.getString("name");
						ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
						
						if(pt == ParamsTypes.object) {
							sb.append("                                            findrec.set('").append(elementname).append("',e.").append(elementname).append(");").append(ls);
						}
					}
				}
				sb.append("                                          }").append(ls).append("                                        });").append(ls).append("                                     }").append(ls).append("                                     _store.commitChanges();").append(ls).append("                                  }").append(ls).append("                               }").append(ls);
			} else if (subct == ContainerTypes.form) {
				// A detail form has its isnew flag cleared, then takes the returned id into its id
				// field and view model when either exists, and gets object-typed filter fields
				// from each returned entry.
				sb.append("                               subcon = Ext.getCmp('").append(subconid).append("');").append(ls).append("                               if (addNew){").append(ls).append("                                 subcon.newrecord();").append(ls).append("                               }else{").append(ls).append("                                 var subvm = subcon.getViewModel().data.").append(cosubobjname).append(";").append(ls).append("                                 subcon.getForm().findField('isnew').setValue(false);").append(ls).append("                                 subvm.set('isnew',false);").append(ls).append("                                 subcon.setConfig('isnew',false);").append(ls).append("                                 if (saverefresh){").append(ls).append("                                   if (subcon.datarecord!=undefined){subcon.datarecord=undefined;}").append(ls).append("                                   subcon.initParams();").append(ls).append("                                 }else{").append(ls).append("                                   if (json.").append(cosubobjname).append("){").append(ls).append("                                     var subids = json.").append(cosubobjname).append(";").append(ls).append("                                     Ext.each(subids, function(e) {").append(ls).append("                                        if (subcon.getForm().findField('id')!=undefined){").append(ls).append("                                           subcon.getForm().findField('id').setValue(e.id);").append(ls).append("                                        }").append(ls).append("                                        if (subvm.data.id!=undefined){").append(ls).append("                                           subvm.set('id',e.id);").append(ls).append("                                        }").append(ls);
				if(subobjfilter!= null) {
					for (Object obj : subobjfilter) {
						JSONObject fo = (JSONObject) obj;
						String elementname = fo.getString("name");
						ParamsTypes pt = ParamsTypes.valueOf(fo.getString("type"));
						
						if(pt == ParamsTypes.object) {
							sb.append("                                        subvm.set('").append(elementname).append("',e.").append(elementname).append(");").append(ls);
						}
					}
				}
				// Committing the view model and clearing dirty marks stops the saved values from
				// counting as changes on the next call.
				sb.append("                                     });").append(ls).append("                                   }").append(ls).append("                                 }").append(ls).append("                                 subvm.commit(false);").append(ls).append("                               }").append(ls).append("                               subcon.clearalldirty();").append(ls);
			}
			// Runs for every form, grid and tree detail after its ids are updated.
			sb.append("                               subcon.updateFileSvrTempId();").append(ls);
		}

		// Runs after the detail blocks for the master container too, on success only.
		sb.append("                               mastercon.updateFileSvrTempId();").append(ls);
		// This pass covers every layout row except window containers, including types the save
		// passes skipped, and refreshes their visibility and status after a successful save.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subconid = sublay.get("conid").toString();
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if(subct!=ContainerTypes.window) {
				sb.append("                               var subcon = Ext.getCmp('").append(subconid).append("');").append(ls).append("                               subcon.visiblecontrol();").append(ls).append("                               subcon.statuscontrol();").append(ls);
			}
		}
		// On failure, result becomes false and the server's message is shown in an error box; no
		// store or form is committed, so the changes stay pending.
		sb.append("                            },").append(ls).append("                            function(json) {").append(ls).append("                                 result=false;").append(ls).append("                                 Ext.MessageBox.show({title: '保存失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls).append("                            });").append(ls);

		// With no detected change the function returns undefined without a request. With asksave,
		// the request is sent only if the user answers yes in the confirm dialog; otherwise it is
		// sent at once. The returned result turns false only if the failure callback has run
		// before this return.
		cb.append("            if (!datachange){return;}").append(ls).append("            if (asksave){").append(ls).append("              Ext.MessageBox.confirm('询问', '数据发生改变，要保存吗？', function(choice) {").append(ls).append("                if (choice=='yes') {").append(ls).append(sb.toString()).append("                }").append(ls).append("              });").append(ls).append("            }else{").append(ls).append(sb.toString()).append("            }").append(ls).
					append("      return result;").append(ls) .append("    },").append(ls);

	}
	/**
	 * Emits JavaScript that edits the vals variable already in scope where it is pasted, so it
	 * must be called after vals is filled and before vals is pushed into a list or wrapped in
	 * mdata.
	 */
	private void processElement(List<LinkedHashMap<String, Object>> objeles,String con, StringBuilder cb) {
		// Rows are handled in list order, and each produces at most one deletion or one time
		// conversion.
		for (LinkedHashMap<String, Object> obj : objeles) {
			String elementname = obj.get("elementname").toString();
			// issubmit must be present on every element row, since a null fails on toString; any
			// text other than "true", in any letter case, counts as not submitted.
			boolean issubmit = Boolean.valueOf(obj.get("issubmit").toString());
			if(!issubmit) {
				// Elements not submitted are deleted from vals, so the server never receives them
				// even if the form or row holds them.
				cb.append("      delete vals['").append(elementname).append("'];").append(ls);
				continue;
			}
			// Elements without a fieldtype are sent unchanged; only fieldtype TIME gets a
			// conversion here.
			if(obj.get("fieldtype") != null) {
				if (DataTypes.valueOf(obj.get("fieldtype").toString()) == DataTypes.TIME) {
					String submitformat = obj.get("submitformat") == null ? null : obj.get("submitformat").toString();
					if(StringUtils.isBlank(submitformat)){
						// A blank or missing submitformat falls back to "H:i:s"; for example, a
						// Date object at 14:05:09 is sent as '14:05:09'.
						submitformat="H:i:s";
					}
					// Only object values, such as Date, are formatted; values that are already
					// strings or are empty pass through unchanged.
					cb.append("      var thistimevalue = vals['").append(elementname).append("'];").append(ls).append("      if (thistimevalue && typeof thistimevalue=='object') {").append("         vals['").append(elementname).append("']=Ext.util.Format.date(thistimevalue, '").append(submitformat).append("');").append(ls).append("      }").append(ls);
				}
			}
		}		
	}

}
