/*
 * Generates the body of an ExtJS client-side handler into a caller-supplied StringBuilder, for an
 * action that submits window data to a registered server service. The public method first reads
 * the listener scripts and an optional message-translation template. It then passes over the
 * layout list in sublays: once to count detail containers, and once to emit code that gathers each
 * form, grid or tree into an _action map keyed by sub-object name. Next it emits the request
 * object and URL, an optional prompt or confirm around Ext.ajaxrequest, success-side write-back
 * and container reset, and failure handling. processElement is shared by every gathering branch to
 * drop non-submitted fields and format datetime values.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.EventTypes;
import com.galromex.enums.ListenerTimeTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.service.NativeSQLService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegisterService extends BaseService {

	/**
	 * Separator appended after each emitted statement, so the generated script comes out one
	 * statement per line.
	 */
	private final String ls = System.lineSeparator();

	@Autowired
	private NativeSQLService nativeSQLService;

	@Autowired
	private ParseElementListener parseElementListener;

	/**
	 * Appends script text to cb and returns nothing. cb must already hold the enclosing function
	 * header: the emitted code ends with "return result;" and refers to btn, and when gridcolbtn
	 * is set without isbutton it also uses a record variable it never declares. inputbox 1, 2 or 3
	 * wraps the request in a text prompt, password prompt or confirm dialog; any other value sends
	 * directly. Exceptions can be thrown after part of the script has already been appended.
	 */
	public void generateRegisterService(Integer id, Integer itemid, Integer prodid, String objname, String subobjname, ObjTypes objtype, Integer elementid,
			Integer actionid, boolean gridcolbtn, boolean isbutton, Integer windowid, String conid, Integer serviceid, boolean transparams, Integer messagetransid,
			boolean batchtrans, String actiontype, String title, EventTypes eventtype, String eventName, String bindevent, boolean checkvalue, String custvariables,
			String importdatacon, String ukfields, String writebkflds, List<LinkedHashMap<String, Object>> sublays, StringBuilder cb, int inputbox,
			String inputtipinfo, String inputvarname, boolean successnotify, boolean closeaftersuccess, boolean resetaftersuccess,
			List<LinkedHashMap<String, Object>> listeners) throws Exception {
		// Checked before any lookup or output, so a missing service number leaves cb untouched.
		if (serviceid == null) {
			throw new Exception("调用注册服务必须指定服务编号！");
		}
		String code = bindevent;
		String srctemplateid = null;

		// The four listener scripts are pasted verbatim: before inside the master container's
		// gathering code, returnok and returnfail in the request callbacks, and after at the very
		// end, outside the callbacks.
		String before = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.before, "jsscript", prodid, windowid, actionid);
		String returnok = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnok, "jsscript", prodid, windowid, actionid);
		String returnfail = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.returnfail, "jsscript", prodid, windowid, actionid);
		String after = parseElementListener.getListenerValue(listeners, ListenerTimeTypes.after, "jsscript", prodid, windowid, actionid);

		// When a translation template is given, its srctemplateid is later appended to the submit
		// URL; an unknown template number aborts generation.
		if (messagetransid != null) {
			LinkedHashMap<String, Object> temptrans = nativeSQLService.getTemplateTrans(messagetransid);
			if (temptrans == null) {
				throw new Exception("指定的报文转换模板编号不存在！");
			}
			srctemplateid = temptrans.get("srctemplateid").toString();
		}

		// mastercon is set either here from conid or later from the master container, and the
		// slavename lookup emitted after the loop reads it.
		cb.append("      var mastercon,itemid=").append(itemid).append(",rec;").append(ls);

		// For a button inside a grid column, the row being acted on becomes record/rec; otherwise
		// record starts undefined and is filled by whichever form container is gathered first.
		if (gridcolbtn) {
			if (isbutton) {
				cb.append("    var record = btn.getWidgetRecord();").append(ls);
			}
			cb.append("     rec=record.data,mastercon=Ext.getCmp('").append(conid).append("');").append(ls);
		} else {
			cb.append("    var record;").append(ls);
		}

		cb.append("      var slavename=null,subcon,vals={},val,mdata,elementname,elementype,_action={},data,master,subobjs=[],rowidx=0,result=false;").append(ls);

		ContainerTypes subct = null;
		Integer cosubobjid = null, cotableid = null;
		String cosubobjname = null;
		String subconid = null;
		Boolean subismaster = null;
		String modelkey = null;

		int subcnt = 0;
		// 统计从表容器数量
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			subismaster = (sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()));

			if (subct == ContainerTypes.form || subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				switch (subct) {
				case form:
				case grid:
				case tree:
					if (!subismaster) {
						subcnt++;
					}
					break;
				}
			}
		}

		// 组装各容器的提交数据
		List<String> sublist = new ArrayList<String>();
		// Second pass: per form, grid or tree container, emits code that leaves one _action entry
		// keyed by its sub-object name, an object for the master and an array for details.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct == ContainerTypes.form || subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				cosubobjid = Integer.valueOf(sublay.get("subobjid").toString());
				cotableid = sublay.get("tableid") == null ? null : Integer.valueOf(sublay.get("tableid").toString());
				subconid = sublay.get("conid").toString();

				cosubobjname = sublay.get("subobjname").toString();
				subismaster = Boolean.valueOf(sublay.get("ismaster").toString());
				modelkey = sublay.get("modelkey") == null ? null : sublay.get("modelkey").toString();

				// Only the first container for a given sub-object name is gathered; later ones are
				// skipped even if they are of another type.
				if (sublist.contains(cosubobjname)) {
					continue;
				}
				// For a grid-column button, a master container bound to the button's own
				// sub-object but living in another container is skipped without being recorded in
				// sublist, leaving that entry to the button's own container conid.
				boolean ss = (subismaster && gridcolbtn && !subconid.equals(conid) && (subobjname.equals(cosubobjname)));
				if (ss) {
					continue;
				}
				sublist.add(cosubobjname);
				cb.append("      subcon = Ext.getCmp('").append(subconid).append("');").append(ls);

				cb.append("      rowidx=0;").append(ls);
				// The request names the master object once in master and lists every detail object
				// in subobjs; a second master would overwrite the first in the emitted code.
				if (subismaster) {
					cb.append("      master = '").append(cosubobjname).append("',mastercon=subcon;").append(ls);
				} else {
					cb.append("      subobjs.push('").append(cosubobjname).append("');").append(ls);
				}

				// Element metadata for this table and container drives processElement's removal
				// and date formatting for this entry.
				List<LinkedHashMap<String, Object>> objeles = nativeSQLService.getElementActionServiceExcludes(cotableid, id, cosubobjid);

				switch (subct) {
				case form:
					// With checkvalue, an invalid form ends the whole handler before anything is
					// sent.
					if (checkvalue) {
						cb.append("      if (!subcon.isValid()) {").append(ls).append("         return;").append(ls).append("      }").append(ls);
					}

					// Values are merged in two passes where the first writer wins: record.data is
					// copied first, and getValues only fills keys still undefined. Example:
					// record.data {a:1} and getValues {a:2,b:3} give vals {a:1,b:3}.
					cb.append("      vals={};").append(ls).append("      rec = subcon.getValues();").append(ls);
					if (StringUtils.isNotBlank(cosubobjname)) {
						// When no record is in scope yet, the form's view-model record for this
						// sub-object becomes record and rec.
						cb.append("      if (!record){").append(ls).append("        record = subcon.getViewModel().data.").append(cosubobjname).append(",rec=record.data;")
								.append(ls).append("      }").append(ls);
						// before runs only for the master, after record and rec are set, so the
						// script can read them.
						if (subismaster) {
							cb.append(before).append(ls);
						}
						// 写入from客户端默认值
						cb.append("      val = record.data;").append(ls).append("      for (var key in val){").append(ls).append("        if (vals[key]===undefined){").append(ls)
								.append("           vals[key] = val[key];").append(ls).append("        }").append(ls).append("      }").append(ls);
					} else {
						if (subismaster) {
							cb.append(before).append(ls);
						}
					}
					// 写入from客户端的值
					cb.append("      var vmdata = subcon.getValues();").append(ls).append("      for (var key in vmdata){").append(ls).append("        if (vals[key]===undefined){")
							.append(ls).append("          vals[key] = vmdata[key];").append(ls).append("        }").append(ls).append("      }").append(ls);

					// A form row is marked created only when isnew is strictly true; any other
					// value, including missing, is sent as update 'U'.
					cb.append("      if (vals['isnew']===true){").append(ls).append("         vals['CurdStatus'] = 'C';").append(ls).append("      }else{").append(ls)
							.append("         vals['CurdStatus'] = 'U';").append(ls).append("      }").append(ls);

					// 处理日期格式
					processElement(objeles, cb);

					// The master sends a single object and a detail sends a one-element array.
					if (subismaster) {
						cb.append("      mdata = vals;").append(ls);
					} else {
						cb.append("      mdata = [vals];").append(ls);
					}
					cb.append("		 _action['").append(cosubobjname).append("']=mdata;").append(ls);
					break;

				case grid:
				case tree:
					// Three cases for grids and trees: the button's own row when clicked from a
					// column of this grid, every row when batch submission applies, or the single
					// selected row of a master grid.
					if (gridcolbtn && subconid.equals(conid)) {
						// 仅主表执行前置脚本
						if (subismaster) {
							cb.append(before).append(ls);
						}
						if (checkvalue) {
							cb.append("      if (!record.isValid()) {").append(ls).append("         Ext.MessageBox.show({title: '输入值不合法',")
									.append("msg: '当前记录存在不合法值，请检查',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
									.append("         return;").append(ls).append("      }").append(ls);
						}
						// Status comes from the ExtJS record's crudState. Example: crudState 'C'
						// with isnew false becomes 'U'; with isnew undefined it stays 'C'.
						cb.append("      val = record.data;vals={};").append(ls).append("      for (var key in val){").append(ls).append("         vals[key] = val[key];").append(ls)
								.append("      }").append(ls).append("      vals['CurdStatus'] = record.crudState;").append(ls)
								.append("      if (vals.isnew===false && vals['CurdStatus']=='C'){").append(ls).append("          vals['CurdStatus']='U';").append(ls).append("      }")
								.append(ls);

						// 处理日期格式
						processElement(objeles, cb);

						if (subismaster) {
							cb.append("	     mdata=vals;").append(ls);
						} else {
							cb.append("	     mdata=[vals];").append(ls);
						}
					} else if ((subismaster && subcnt == 0 && batchtrans) || !subismaster) {
						// 批量提交
						cb.append("      var _store=subcon.getStore(),removed = _store.getRemovedRecords();").append(ls).append("      mdata=[];").append(ls)
								.append("      data=subcon.getStore().getData().items;").append(ls).append("      Ext.each(data, function(r) {").append(ls).append("        rowidx++;")
								.append(ls).append("        record = r;").append(ls).append("        rec = record.data;").append(ls);

						// 仅主表执行前置脚本
						if (subismaster) {
							// before is emitted inside the per-row callback, so for a master grid
							// it runs once per row, with record and rec pointing at that row.
							cb.append(before).append(ls);
						}

						// rowidx is the 1-based row number shown in the message; it is reset to 0
						// for each container.
						if (checkvalue) {
							cb.append("      if (!r.isValid()) {").append(ls).append("         Ext.MessageBox.show({title: '输入值不合法',")
									.append("msg: '当前记录(第'+rowidx+'行)存在不合法值，请检查',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
									.append("         return;").append(ls).append("      }").append(ls);
						}

						// Status is written onto the store record's own data before copying, so
						// the row itself also carries CurdStatus.
						cb.append("        r.data['CurdStatus'] = r.crudState;").append(ls)
								.append("        if (r.data.isnew===false && r.data['CurdStatus']=='C'){").append(ls).append("          r.data['CurdStatus']='U';").append(ls)
								.append("        }").append(ls).append("        val = r.data;vals={};").append(ls).append("        for (var key in val){").append(ls)
								.append("           vals[key] = val[key];").append(ls).append("        }").append(ls);

						// 处理日期格式
						processElement(objeles, cb);

						// Removed records get the same status rule and their own exclusion and
						// date processing, and are appended after the current rows.
						cb.append("	       mdata.push(vals);").append(ls).append("	     });").append(ls).append("      Ext.each(removed, function(r) {").append(ls)
								.append("         r.data['CurdStatus'] = r.crudState;").append(ls).append("         if (r.data.isnew===false && r.data['CurdStatus']=='C'){").append(ls)
								.append("           r.data['CurdStatus']='U';").append(ls).append("         }").append(ls).append("        val = r.data;vals={};").append(ls)
								.append("        for (var key in val){").append(ls).append("           vals[key] = val[key];").append(ls).append("        }").append(ls);

						// 处理日期格式
						processElement(objeles, cb);

						cb.append("	        mdata.push(vals);").append(ls).append("	     });").append(ls);
					} else if (subismaster) { // 单笔提交
						// Single submission requires exactly one selected row; zero or several
						// selected rows shows a prompt and ends the handler without sending.
						cb.append("      data=subcon.getSelectionModel().getSelection();").append(ls).append("      if (data.length==1){").append(ls)
								.append("        record = data[0];").append(ls).append("        rec = record.data;").append(ls).append(before).append(ls);
						if (checkvalue) {
							cb.append("      if (!record.isValid()) {").append(ls).append("         Ext.MessageBox.show({title: '输入值不合法',")
									.append("msg: '当前记录存在不合法值，请检查',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
									.append("         return;").append(ls).append("      }").append(ls);
						}

						cb.append("        record.data['CurdStatus'] = record.crudState;").append(ls)
								.append("        if (record.data.isnew===false && record.data['CurdStatus']=='C'){").append(ls).append("          record.data['CurdStatus']='U';").append(ls)
								.append("        }").append(ls).append("        val = record.data;vals={};").append(ls).append("        for (var key in val){").append(ls)
								.append("           vals[key] = val[key];").append(ls).append("        }").append(ls);

						// 处理日期格式
						processElement(objeles, cb);

						cb.append("	       mdata=vals;").append(ls).append("      }else{").append(ls)
								.append("         Ext.MessageBox.show({title: '提示',msg: '请选择一条记录！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
								.append("         return;").append(ls).append("      }").append(ls);

					}
					// The grid or tree entry is written here once, for all three cases.
					cb.append("		 _action['").append(cosubobjname).append("']=mdata;").append(ls);
					break;
				}

				// For the four listed actions, a master with a model key also sends QueryParams
				// holding that key from rec, but only when rec's value is truthy. For a batch
				// grid, rec is the last row iterated.
				if (subismaster && StringUtils.isNotBlank(actiontype) && StringUtils.isNotBlank(modelkey)) {
					switch (actiontype) {
					case "CancelObject": // 废弃
					case "CloseObject": // 关闭
					case "UpdateObject": // 更新
					case "RemoveObject": // 删除
						cb.append("		 if (rec['").append(modelkey).append("']) {").append(ls).append("		   _action['QueryParams']={").append(modelkey).append(":rec['").append(modelkey)
								.append("']};").append(ls).append("      }").append(ls);
						break;
					}
				}
			}
		}
		// The slave name comes first from the record field named by the master container's
		// dataSourceFieldName, then from its datasource; if neither yields a value, no
		// request_slavename is added.
		cb.append("     var customdsfield=mastercon.").append("dataSourceFieldName").append(";").append(ls)
				.append("     if (!slavename && customdsfield && record && record.data[customdsfield]){").append(ls).append("         slavename=record.data[customdsfield];").append(ls)
				.append("     }").append(ls).append("     if (!slavename && mastercon.datasource){").append(ls).append("         slavename=mastercon.datasource;").append(ls)
				.append("     }").append(ls);

		// objname and objtype go in as quoted strings, while transparams and batchtrans become
		// JavaScript booleans.
		cb.append("      var requestdata = {'data':_action,'id':").append(id).append(",'objname':'").append(objname).append("','objtype':'").append(objtype.name())
				.append("','master':master,'subobjs':subobjs,'transparams':").append(transparams).append(",'batchtrans':").append(batchtrans).append("};").append(ls);

		if (StringUtils.isNotBlank(actiontype)) {
			cb.append("      requestdata['actiontype']='").append(actiontype).append("';").append(ls);
		}

		// custvariables must be JSON object text; fastjson parses and re-serializes it, so
		// malformed text makes parseObject throw during generation.
		if (StringUtils.isNotBlank(custvariables)) {
			cb.append("      requestdata['variables']=").append(JSON.parseObject(custvariables).toJSONString()).append(";").append(ls);
		} else {
			cb.append("      requestdata['variables']={};").append(ls);
		}

		// code comes from bindevent and is inserted as is, as are the ids; a null id appears as
		// the text null.
		cb.append("      var submiturl = 'jsonreq.action?code=").append(code).append("&request_prodid=").append(prodid).append("&request_windowid=").append(windowid)
				.append("&request_actionid=").append(actionid).append("&serviceid=").append(serviceid).append("';").append(ls);
		if (srctemplateid != null) {
			cb.append("      submiturl = submiturl + '&srctemplateid=").append(srctemplateid).append("';").append(ls);
		}
		// Added at run time, because slavename is only known on the client.
		cb.append("      if (slavename){").append(ls).append("         submiturl = submiturl + '&request_slavename=' + slavename;").append(ls).append("      }").append(ls);

		String varname = null;
		String inputtype = null;

		// Opens a wrapper whose callback holds the rest of the request code; the matching closing
		// braces are emitted after the failure callback.
		switch (inputbox) {
		case 1: // 文本输入框
		case 2: // 密码输入框
		case 3: // 确认框
			String tipinfo = inputtipinfo;
			String inputvar = inputvarname;
			inputtype = "text";
			// Confirm text is used as given, while the two prompts get a default tip when blank.
			if (inputbox != 3 && StringUtils.isBlank(tipinfo)) {
				tipinfo = "请输入";
			}

			if (inputbox == 2) {
				inputtype = "password";
			}
			if (inputbox == 1 || inputbox == 2) {
				if (StringUtils.isBlank(inputvar)) {
					varname = "inputboxtext";
				} else {
					// Every '@' is stripped to form the variable key, e.g. "@reason" puts the
					// entered text into requestdata.variables.reason; a blank name uses
					// inputboxtext.
					varname = inputvar.replace("@", "");
				}
				// An empty answer returns from the prompt callback, so nothing is submitted.
				cb.append("     Ext.inputbox('").append(tipinfo).append("','").append(inputtype).append("','',function(text){").append(ls)
						.append("       if (!text || text==''){return;}").append(ls).append("       if (requestdata['variables']){").append(ls)
						.append("         requestdata['variables']['").append(varname).append("']=text;").append(ls).append("       }").append(ls);
			} else {
				// Only the 'yes' choice runs the request; its if block is closed by the extra
				// brace emitted for inputbox 3 after the callbacks.
				cb.append("     Ext.MessageBox.confirm('询问', '").append(tipinfo).append("', function(choice) {").append(ls)
						.append("       if (choice=='yes') {").append(ls);
			}
			break;
		}

		// The success callback built next runs write-back, container reset, returnok, notification
		// and window closing, then sets result to true.
		cb.append("      Ext.ajaxrequest(submiturl,").append(ls).append("                      JSON.stringify(requestdata),").append(ls).append("                      false,")
				.append(ls).append("                      'POST',").append(ls).append("                      function(json) {").append(ls);

		// Write-back needs both a field list and a target container name. Entries have the form
		// left=right, and right defaults to left. A right side containing '$' supplies the text
		// after the first '$' as a literal, e.g. "status=$1" writes "1" into status.
		if (StringUtils.isNotBlank(writebkflds) && StringUtils.isNotBlank(importdatacon)) {
			// 返回后回写字段，多个按,分割，格式为left=right
			cb.append("                        var writebkflds = '").append(writebkflds)
					.append("'.split(','),wbflds=[],str,leftfld,rightfld,mastercon,contype,wbrecord,retds;").append(ls);
			// The target is looked up by name in this window's layout and must be a form, grid or
			// tree; otherwise generation aborts.
			LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, importdatacon);
			ContainerTypes importct = ContainerTypes.valueOf(datacon.get("containertype").toString());
			String refcontype = importct.name(), refconid = datacon.get("conid").toString();
			if (importct != ContainerTypes.form && importct != ContainerTypes.grid && importct != ContainerTypes.tree) {
				throw new Exception("回写数据容器必须为form或grid或tree！");
			}
			String isubobjname = datacon.get("subobjname").toString();
			// Response data is normalized to an array, and a missing or empty result becomes one
			// placeholder row, so literal '$' values are still written once. Grids and trees
			// update their first selected record; forms set the named field and the view-model
			// record of the target's sub-object.
			cb.append("                            mastercon = Ext.getCmp('").append(refconid).append("');").append(ls)
					.append("                            contype = '").append(refcontype).append("';").append(ls)
					.append("                            retds = json.data;").append(ls).append("                            if (retds && !Array.isArray(retds)){").append(ls)
					.append("                               retds=[retds];").append(ls).append("                            }").append(ls)
					.append("                            if (!retds || (retds && retds.length==0)){").append(ls).append("                               retds=[{'a':0}];").append(ls)
					.append("                            }").append(ls).append("                            if (retds && retds.length>0){").append(ls)
					.append("                               Ext.each(retds, function(r) {").append(ls).append("                                  for(var j=0;j<writebkflds.length;j++){")
					.append(ls).append("                                    str = writebkflds[j];").append(ls).append("                                    wbflds=[];").append(ls)
					.append("                                    wbflds = str.split('=');").append(ls).append("                                    leftfld = wbflds[0];").append(ls)
					.append("                                    rightfld = leftfld;").append(ls).append("                                    if (wbflds.length>1){").append(ls)
					.append("                                      rightfld = wbflds[1];").append(ls).append("                                    }").append(ls)
					.append("                                    var recvalue=null;").append(ls).append("                                    if (rightfld.indexOf('$')>-1){").append(ls)
					.append("                                       var recvalues=rightfld.split('$');").append(ls).append("                                       recvalue = recvalues[1];").append(ls)
					.append("                                    } else if (r[rightfld]){").append(ls)
					.append("                                       recvalue=r[rightfld];").append(ls).append("                                       if (recvalue===undefined){").append(ls)
					.append("                                           Ext.MessageBox.show({title: '提示',msg: '回填字段'+rightfld+'不存在！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
					.append("                                           continue;").append(ls).append("                                       }").append(ls)
					.append("                                    }").append(ls).append("                                    if (contype == 'grid' || contype == 'tree'){").append(ls)
					.append("                                       if (mastercon.selModel.getSelection()){").append(ls)
					.append("                                          wbrecord = mastercon.selModel.getSelection()[0];").append(ls).append("                                       }").append(ls)
					.append("                                    }else if (contype == 'form'){").append(ls)
					.append("                                       if (mastercon.getForm().findField(leftfld)){").append(ls)
					.append("                                          mastercon.getForm().findField(leftfld).setValue(recvalue);").append(ls).append("                                       }").append(ls)
					.append("                                       wbrecord = mastercon.getViewModel().data.").append(isubobjname).append(";").append(ls)
					.append("                                    }").append(ls).append("                                    if (wbrecord){").append(ls)
					.append("                                        wbrecord.set(leftfld,recvalue);").append(ls).append("                                    }").append(ls)
					.append("                                  }").append(ls).append("                               });").append(ls).append("                            }")
					.append(ls);
		}

		// Reset covers every layout entry, not only those gathered above, and each gets
		// visiblecontrol and statuscontrol after its type-specific reset.
		for (LinkedHashMap<String, Object> sublay : sublays) {
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			subconid = sublay.get("conid").toString();
			cosubobjname = (sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString());
			subismaster = (sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString()));

			cb.append("                          subcon = Ext.getCmp('").append(subconid).append("');").append(ls);
			// Forms are marked not new in their field, view-model record and config. With
			// resetaftersuccess they start a new record; otherwise detail forms re-init their
			// params and all dirty flags are cleared.
			if (subct == ContainerTypes.form) {
				// isnew:true/false
				cb.append("                          subcon.getForm().findField('isnew').setValue(false);").append(ls).append("                          subcon.getViewModel().data.")
						.append(cosubobjname).append(".set('isnew',false);").append(ls).append("                          subcon.setConfig('isnew',false);").append(ls);
				if (resetaftersuccess) {
					cb.append("                          subcon.newrecord();").append(ls);
				} else {
					if (!subismaster) {
						cb.append("                          subcon.initParams();").append(ls);
					}
					cb.append("                          subcon.clearalldirty();").append(ls);
				}
			} else if (subct == ContainerTypes.grid || subct == ContainerTypes.tree) {
				// Every store row is marked not new. With resetaftersuccess the store is emptied;
				// otherwise detail grids re-init params. commitChanges then commits the store's
				// pending changes.
				cb.append("                          var _store=subcon.getStore();").append(ls).append("                          for(var i=0;i<_store.data.length;i++){").append(ls)
						.append("                             _store.data.items[i].set('isnew',false);").append(ls).append("                          }").append(ls);

				if (resetaftersuccess) {
					cb.append("                                  _store.removeAll(false);").append(ls);
				} else {
					// 主表不初始化参数
					if (!subismaster) {
						cb.append("                          subcon.initParams();").append(ls);
					}
				}
				cb.append("                          _store.commitChanges();").append(ls);
			}
			cb.append("                               subcon.visiblecontrol();").append(ls).append("                               subcon.statuscontrol();").append(ls);
		}

		// returnok runs after the reset, so it sees the containers in their committed state.
		cb.append(returnok).append(ls);
		if (successnotify) {
			cb.append("                          Ext.MessageBox.show({title: '").append(title).append("成功',msg: json.message,icon: Ext.MessageBox.INFO,buttons: Ext.Msg.OK});").append(ls);
		}
		if (closeaftersuccess) {
			// Closes only when the handler has a btn that sits inside a window.
			cb.append("                               if (btn){").append(ls).append("                                  var win = btn.up('window');").append(ls)
					.append("                                  if (win){win.close();}").append(ls).append("                               }").append(ls);
		}

		// result is set only in the success callback, and it is the value the handler returns at
		// the end.
		cb.append("                          result=true;").append(ls).append("                      },").append(ls).append("                      function(json) {").append(ls)
				.append(returnfail).append(ls);
		// A custom failure script replaces the default error box rather than running alongside it.
		if (StringUtils.isBlank(returnfail)) {
			cb.append("                          Ext.MessageBox.show({title: '").append(title)
					.append("失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls);
		}
		cb.append("                      });").append(ls);

		// Closes the wrapper opened before the request; confirm needs one extra brace for its
		// 'yes' block.
		switch (inputbox) {
		case 1: // 文本输入框
		case 2: // 密码输入框
		case 3: // 确认框
			if (inputbox == 3) {
				cb.append("       }").append(ls);
			}
			cb.append("     });").append(ls);
			break;
		}

		// after runs outside the callbacks, just before the handler returns result.
		cb.append(after).append(ls).append("    return result;").append(ls);
	}

	/**
	 * Emits post-processing of vals from element metadata. Each entry needs elementname and
	 * issubmit, and fieldtype, when present, must be a DataTypes name.
	 */
	private void processElement(List<LinkedHashMap<String, Object>> objeles, StringBuilder cb) {
		for (LinkedHashMap<String, Object> obj : objeles) {
			String elementname = obj.get("elementname").toString();
			Boolean issubmit = Boolean.valueOf(obj.get("issubmit").toString());
			// Non-submitted elements are removed from vals and skip formatting.
			if (!issubmit) {
				cb.append("      delete vals['").append(elementname).append("'];").append(ls);
				continue;
			}

			// Datetime values are converted to text with Ext.util.Format.date, using the element's
			// submit format, or Y-m-d H:i:s when that is blank.
			if (obj.get("fieldtype") != null && DataTypes.valueOf(obj.get("fieldtype").toString()) == DataTypes.DATETIME) {
				String submitformat = obj.get("submitformat") == null ? null : obj.get("submitformat").toString();
				if (StringUtils.isBlank(submitformat)) {
					submitformat = "Y-m-d H:i:s";
				}
				cb.append("      vals['").append(elementname).append("']=Ext.util.Format.date(vals['").append(elementname).append("'], '").append(submitformat).append("');").append(ls);
			}
		}
	}
}
