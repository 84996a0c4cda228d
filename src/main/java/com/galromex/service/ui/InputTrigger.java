/*
 * Generates ExtJS source text for input fields with trigger buttons, appending widget class
 * definitions to one caller-supplied builder (tsb) and controller methods to another (cb). For a
 * lookup input, the popup window's metadata and sub-layout rows are read through the native SQL
 * service. The generated code can clear the field, open the popup with filters taken from the
 * current record, or check a typed value with a list request and write the matching row back. For
 * a multiline text field, the generated code opens a fixed-size editing window and copies its text
 * back to the form or the selected row when confirmed. Both builders are shared with the caller,
 * so the order in which these methods append to them shapes the final script.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.galromex.common.service.BaseService;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that keeps no per-call state; each method writes its output into the builders it
 * is given, and the lookup method also returns a short calling snippet.
 */
@Service
public class InputTrigger extends BaseService{
	/**
	 * Appended after each generated line, so the emitted JavaScript has one statement per line
	 * using the platform's line ending; it is never placed inside a generated string literal.
	 */
	private final String ls = System.lineSeparator();
	
	/**
	 * Supplies the popup window row (title, width, height) and the popup's sub-layout rows that
	 * drive the container loop in the lookup method.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;
	
	/**
	 * 生成输入框的弹出窗口触发器、清除函数和输入校验函数，返回调用输入校验的脚本
	 */
	@SuppressWarnings("unchecked")
	public String generateInputTrigger(Integer prodid,Integer versionid,Integer windowid,ContainerTypes ct,String conid,String subobjname,String xtype,
			Integer popwindowid,String inputwindowname,String objelement,String eleid,String popkeyfield,String writebackflds,String iptfilter,String keyinputsql,
			boolean allowerrorvalue,
			StringBuilder tsb,StringBuilder cb) throws Exception {
		
		// A window may not use itself as its own popup; Objects.equals also treats two null ids as
		// equal and rejects them.
		if (Objects.equals(popwindowid, windowid)){
			throw new Exception("弹出窗口不能为当前窗口！");
		}
		// Holds the generated other-filter script; the same text is copied into both the popup
		// function and the check function.
		StringBuilder othfilter = new StringBuilder();
		//获取弹出的button框架
		LinkedHashMap<String,Object> btnwin = this.nativeSQLService.getWindowById(popwindowid);
		// Without this row there is no title or size for the generated window, and the later
		// toString calls on its columns could not run.
		if (btnwin == null){
			throw new Exception("指定的弹出窗口不存在！");
		}
		// All three controller method names derive from eleid, so eleid 'price' gives
		// e_price_clear, e_price_popwin and e_price_input_check; the trigger handlers and the
		// returned snippet reach them through refcon.controller, so two elements sharing an eleid
		// in one controller would emit duplicate keys.
		String clearfun = new StringBuilder("e_").append(eleid).append("_clear").toString();
		String popwinfun = new StringBuilder("e_").append(eleid).append("_popwin").toString();
		// The clear function emitted next empties the bound element and every writeback target.
		// Each writeback entry is split on '=' and only its left part is cleared, so
		// 'custname=name,code' clears custname and code. Form and searchform containers are
		// reached through findField; grid and tree containers through the first selected record,
		// which must exist at run time.
		String inputcheck = new StringBuilder("e_").append(eleid).append("_input_check").toString();
		
		//JS
		cb.append("     ").append(clearfun).append(": function() {").append(ls)
          .append("                var contype = '").append(ct.name()).append("',").append(ls)
          .append("                    refcon = Ext.getCmp('").append(conid).append("'),").append(ls)
          .append("                    elementname='").append(objelement).append("',popkeyfield='").append(popkeyfield).append("',").append(ls)
          .append("                    writebackflds = '").append(writebackflds==null?"":writebackflds).append("'.split(','),wbflds=[],str;").append(ls)
		  .append("                if (contype=='form' || contype=='searchform'){").append(ls)
		  .append("                  refcon.getForm().findField(elementname).setValue(null);").append(ls)
          .append("                  for(var i=0;i<writebackflds.length;i++){").append(ls)
          .append("                    str = writebackflds[i];").append(ls)
          .append("                    wbflds=[];").append(ls)
          .append("                    wbflds = str.split('=');").append(ls)
          .append("                    refcon.getForm().findField(wbflds[0]).setValue(null);").append(ls)
          .append("                  }").append(ls)
		  .append("                }else if (contype=='grid' || contype=='tree'){").append(ls)
		  .append("                  var rec= refcon.getSelectionModel().getSelection()[0];").append(ls)
		  .append("                  rec.set(elementname,null);").append(ls)
		  .append("                  for(var i=0;i<writebackflds.length;i++){").append(ls)
		  .append("                    str = writebackflds[i];").append(ls)
		  .append("                    wbflds=[];").append(ls)
		  .append("                    wbflds = str.split('=');").append(ls)
		  .append("                    rec.set(wbflds[0],null);").append(ls)
		  .append("                  }").append(ls)
          .append("                }").append(ls)
          .append("     },").append(ls).append(ls);
		// Opens the popup function but leaves it unclosed: the container loop appends
		// per-container setup into its body, and win.show() plus the closing brace come after the
		// loop. The view class is built from product, version and window name, so prodid 3,
		// versionid 2 and 'custpick' give 'Admin.view.p3.v2.custpick.custpick'. The values stored
		// with setConfig (source container, element, key field, writeback list, single selection)
		// travel with the window. masterrec merges form values with the view-model data under
		// subobjname, filling only keys whose form value is falsy. The trigger class defined after
		// this extends the text field: its clear button calls the clear function and resets
		// itself, and its search button calls this function with a null filter.
		cb.append("     ").append(popwinfun).append(": function(searchfilter) {").append(ls)
          .append("\t \t \t\tvar contype='").append(ct.name()).append("',").append(ls)
          .append("                masterrec,mastercon = Ext.getCmp('").append(conid).append("'),").append(ls)
          .append("                popview = Ext.create('Admin.view.p").append(prodid).append(".v").append(versionid).append(".").append(inputwindowname).append(".").append(inputwindowname).append("', {}),").append(ls)
          .append("                win = Ext.create('Ext.window.Window', {").append(ls)
          .append("                          title: '").append(btnwin.get("windowtitle").toString()).append("',").append(ls)
          .append("                          width: ").append(btnwin.get("windowwidth").toString()).append(",").append(ls)
          .append("                          height: ").append(btnwin.get("windowheight").toString()).append(",").append(ls)
          .append("                          layout:'fit',").append(ls)
          .append("                          modal : true,").append(ls)
          .append("                          bodyPadding : '10 5',").append(ls)        
          .append("                          hidden : true,").append(ls)
          .append("                          items:{").append(ls)
          .append("                             xtype: popview").append(ls)
          .append("                          }").append(ls)
          .append("                        });").append(ls)
          .append("                win.setConfig('flag',2);").append(ls)
          .append("                win.setConfig('windowid',").append(windowid).append(");").append(ls)
          .append("                win.setConfig('refconid','").append(conid).append("');").append(ls)
          .append("                win.setConfig('elementname','").append(objelement).append("');").append(ls)
          .append("                win.setConfig('popkeyfield','").append(popkeyfield).append("');").append(ls)
          .append("                win.setConfig('writebackflds','").append(writebackflds==null?"":writebackflds).append("');").append(ls)
          .append("                win.setConfig('multiselect',false);").append(ls)
          .append("                if (contype=='form' || contype=='searchform') {").append(ls)
          .append("                    win.setConfig('contype','form');").append(ls)
          .append("                    masterrec = mastercon.getValues();").append(ls)
          .append("                    var vmdata = mastercon.getViewModel().data.").append(subobjname).append(".data;").append(ls)
          .append("                    if (vmdata.isnew!=undefined) {masterrec['isnew'] = vmdata.isnew;}").append(ls)
          .append("                    for (var key in vmdata){").append(ls)
          .append("                       if (!masterrec[key]){").append(ls)
          .append("                          masterrec[key] = vmdata[key];").append(ls)
          .append("                       }").append(ls)
          .append("                    }").append(ls)
          .append("                }else if (contype=='grid' || contype=='tree'){").append(ls)
          .append("                    win.setConfig('contype','grid');").append(ls)
          .append("                    masterrec = mastercon.getSelectionModel().getSelection()[0].data;").append(ls)
          .append("                }").append(ls);
        
        //Trigger
		tsb.append("Ext.define('").append(xtype).append("', {").append(ls)
		   .append("    extend: 'Ext.form.field.Text',").append(ls)
           .append("    alias: 'widget.").append(xtype).append("',").append(ls)
           .append("\ttriggers: {").append(ls)
           .append("\t\tclear: {").append(ls)
           .append("\t\t\tcls: 'x-form-clear-trigger',").append(ls)
           .append("\t\t\thandler: function() {").append(ls)
           .append("                var refcon = Ext.getCmp('").append(conid).append("');").append(ls)
           .append("                refcon.controller.").append(clearfun).append("();").append(ls)           
           .append("\t\t\t    this.setValue(null);").append(ls)
           .append("\t\t\t}").append(ls)
           .append("\t    },").append(ls)           
           .append("\t    popwin: {").append(ls)
           .append("\t    \tcls : 'x-form-search-trigger',").append(ls)
           .append("\t    \thandler: function (field,hd,btn) {").append(ls)
           .append("                var refcon = Ext.getCmp('").append(conid).append("');").append(ls)
           .append("                refcon.controller.").append(popwinfun).append("(null);").append(ls)
           .append("            }").append(ls)
           .append("        }").append(ls)
           .append("    }").append(ls)
           .append("});");
		
		//inputcheck
       StringBuilder ksb = new StringBuilder();
       // Starts the body of the check function, which receives the typed value and the field. A
       // null or empty value only calls the clear function and returns, so no request is sent.
       // masterrec is rebuilt exactly as in the popup function because the filter script appended
       // later reads its fields.
       ksb.append("     var refcon = Ext.getCmp('").append(conid).append("'),").append(ls)
          .append("         contype='").append(ct.name()).append("',masterrec,searchParams={},data={},").append(ls)
          .append("         elementname='").append(objelement).append("',").append(ls)
          .append("         popkeyfield='").append(popkeyfield).append("',").append(ls)
          .append("         writebackflds='").append(writebackflds==null?"":writebackflds).append("'.split(',');").append(ls)
          .append("     if (value==null || value==''){").append(ls)
          .append("       refcon.controller.").append(clearfun).append("();").append(ls)
          .append("       return;").append(ls)
          .append("     }").append(ls)
          .append("     if (contype=='form' || contype=='searchform') {").append(ls)
          .append("         masterrec = refcon.getValues();").append(ls)
          .append("         var vmdata = refcon.getViewModel().data.").append(subobjname).append(".data;").append(ls)
          .append("         if (vmdata.isnew!=undefined) {masterrec['isnew'] = vmdata.isnew;}").append(ls)
          .append("         for (var key in vmdata){").append(ls)
          .append("            if (!masterrec[key]){").append(ls)
          .append("               masterrec[key] = vmdata[key];").append(ls)
          .append("            }").append(ls)
          .append("         }").append(ls)
          .append("     }else if (contype=='grid' || contype=='tree'){").append(ls)
          .append("         masterrec = refcon.getSelectionModel().getSelection()[0].data;").append(ls)
          .append("     }").append(ls);
        
		//inputcheck && js
		ContainerTypes subct = null;
		// These per-container values are reassigned on each matching row and are always set before
		// they are read in the same iteration.
		String coname=null,popcontainerid=null,popwinconid=null;
		Boolean coismaster=null;
		String objname = null,popsubobjname=null;
		Boolean loaddata=null;
		// Each row describes one container of the popup window, and only form, searchform, grid
		// and tree rows add code. An empty list leaves the popup function with just window
		// creation and win.show(), and leaves the check function with only the empty-value
		// handling.
		List<LinkedHashMap<String,Object>> sublays = this.nativeSQLService.getWindowSubLayOut(popwindowid);
		for (LinkedHashMap<String,Object> sublay : sublays){
			// A null containertype column fails on toString, and a name the enum lacks makes
			// valueOf throw IllegalArgumentException, aborting generation.
			subct = ContainerTypes.valueOf(sublay.get("containertype").toString());
			if (subct==ContainerTypes.form || subct==ContainerTypes.searchform || subct==ContainerTypes.grid || subct==ContainerTypes.tree){	
				// Boolean.valueOf yields true only for the text 'true' in any case; any other
				// text, such as '1', counts as false. loaddata is read the same way.
				coismaster = Boolean.valueOf(sublay.get("ismaster").toString());
				popcontainerid = sublay.get("containerid").toString();
				popwinconid = sublay.get("conid").toString();
				coname = sublay.get("containername").toString();
				objname = sublay.get("objname").toString();
				popsubobjname = sublay.get("subobjname").toString();
				loaddata = Boolean.valueOf(sublay.get("loaddata").toString());
				// The switch repeats the enclosing test, so every row that reaches it falls into
				// the one shared case body.
				switch (subct){
				case form:
				case searchform:
				case grid:
				case tree:
				    // Declares a local variable named after containername inside the popup
				    // function, so that name must be a valid JavaScript identifier and distinct
				    // from the function's other locals.
				    cb.append("                var ").append(coname).append("=Ext.getCmp('").append(popwinconid).append("');").append(ls);
					// Filters and the key lookup apply only to master containers; non-master
					// containers get only the search-filter and load steps further down.
					if (coismaster) {
						JSONArray ja=null;
			 	 		// iptfilter is a JSON array of filter objects, and a blank value adds no
			 	 		// filter code. Entries whose type is 'container' or 'object' get their
			 	 		// value from the current record at run time, so
			 	 		// {'name':'deptid','type':'object'} ends up with value = masterrec.deptid.
			 	 		// Malformed JSON makes parseArray throw.
			 	 		if (StringUtils.isNotBlank(iptfilter)){	
			 	 		    ja = JSON.parseArray(iptfilter);//otherfilter(array)
						    othfilter.append("                var otherfilter = ").append(ja.toJSONString()).append(";").append(ls)
			                         .append("                var filtername;").append(ls)
			                         .append("                for(var i=0;i<otherfilter.length;i++){").append(ls)
			                         .append("                   filtername=otherfilter[i]['name'];").append(ls)
			                         .append("                   if (otherfilter[i]['type']=='container' || otherfilter[i]['type']=='object'){").append(ls)
			                         .append("                     otherfilter[i]['value']=masterrec[filtername];").append(ls)
			                         .append("                   }").append(ls)
			                         .append("                }").append(ls);
					            
							// The filled-in filters are attached to the popup container as a JSON
							// string under otherfilter.
							cb.append(othfilter.toString())
							  .append("                ").append(coname).append(".otherfilter=JSON.stringify(otherfilter);").append(ls);
							// Only grid and tree popups get a list request in the check function,
							// so only they need the filter in searchParams.
							if (subct==ContainerTypes.grid || subct==ContainerTypes.tree){
							    ksb.append(othfilter.toString())
							       .append("               searchParams.otherfilter=JSON.stringify(otherfilter);");
				            }
			 	 		}
						// Only a master grid or tree popup lets a typed value be checked on the
						// server; for a master form the check function ends after building
						// masterrec.
						if (subct==ContainerTypes.grid || subct==ContainerTypes.tree){									  
							ksb.append("               var searchfilter=[];").append(ls);
							// Without custom SQL the typed value must equal popkeyfield. With
							// keyinputsql, the 'cst' operator carries that SQL inside a
							// double-quoted JavaScript string, so the SQL must not contain
							// unescaped double quotes or line breaks.
							if (StringUtils.isBlank(keyinputsql)){
							  ksb.append("\t           searchfilter.push({'name':popkeyfield,'value':value,'op':'eq','sql':null});").append(ls);
							} else {
							  ksb.append("\t           searchfilter.push({'name':popkeyfield,'value':value,'op':'cst','sql':\"").append(keyinputsql).append("\"});").append(ls);
							}
							// popcontainerid is emitted without quotes, so it lands in the script
							// as a bare number or identifier. The request asks the getlist action
							// for rows of the popup's object and sub-object under the popup window
							// id, and the success callback reads json.data as an array of rows.
							ksb.append("               searchParams['containerid'] = ").append(popcontainerid).append(";").append(ls)
							   .append("               searchParams['searchfilter'] = JSON.stringify(searchfilter);").append(ls)
							   .append("               data = {'data':searchParams};").append(ls)
							   .append("               Ext.ajaxrequest('jsonreq.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(popwindowid).append("&objname=").append(objname).append("&subobjname=").append(popsubobjname).append("',").append(ls)
							   .append("                            JSON.stringify(data),").append(ls)
							   .append("                            false,").append(ls)
							   .append("                            'POST',").append(ls)
							   .append("                            function(json) {").append(ls);
							// When allowerrorvalue is false and nothing matches, the generated
							// code clears the element, its writeback fields and the field itself,
							// shows an error and returns. When allowerrorvalue is true, no match
							// leaves the typed value in place and neither branch below runs.
							if (!allowerrorvalue){   
							   ksb.append("                            if (json.data.length==0){").append(ls)
							      .append("                                if (contype=='form' || contype=='searchform'){").append(ls)
							      .append("                                    refcon.getForm().findField(elementname).setValue(null);").append(ls)
							      .append("                                }else if (contype=='grid' || contype=='tree'){").append(ls)
							      .append("                                    var rec= refcon.getSelectionModel().getSelection()[0];").append(ls)
							      .append("                                    rec.set(elementname,null);").append(ls)
							      .append("                                }").append(ls)
							      .append("                                refcon.controller.").append(clearfun).append("();").append(ls)
                                  .append("                                if (thisele) {").append(ls)
                                  .append("                                  thisele.setValue(null);").append(ls)
                                  .append("                                }").append(ls)
							      .append("                                Ext.MessageBox.show({title: '错误',msg: '输入的值不存在！',icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
							      .append("                                return;").append(ls)
							      .append("                            }").append(ls);
							 }
							   // Exactly one match writes its popkeyfield value into the field and
							   // the element, then fills each writeback target. For example,
							   // 'name=custname' sets name from the row's custname, and a bare
							   // 'code' sets code from the row's code. More than one match opens
							   // the popup with the same searchfilter so the user can pick a row.
							   // The second callback shows the server message when the request
							   // fails.
							   ksb.append("                                if (json.data.length==1){").append(ls)
                                  .append("                                    var thisdata = json.data[0];").append(ls)
                                  .append("                                    if (thisele) {").append(ls)
                                  .append("                                       thisele.setValue(thisdata[popkeyfield]);").append(ls)
                                  .append("                                    }").append(ls)
							      .append("                                    if (contype=='form' || contype=='searchform'){").append(ls)
							      .append("                                       refcon.getForm().findField(elementname).setValue(thisdata[popkeyfield]);").append(ls)
							      .append("                                       for(var i=0;i<writebackflds.length;i++){").append(ls)
							      .append("                                         str = writebackflds[i];").append(ls)
							      .append("                                         wbflds=[];").append(ls)
							      .append("                                         wbflds = str.split('=');").append(ls)
							      .append("                                         if (wbflds.length>1){").append(ls)
							      .append("                                           refcon.getForm().findField(wbflds[0]).setValue(thisdata[wbflds[1]]);").append(ls)
							      .append("                                         }else{").append(ls)
							      .append("                                           refcon.getForm().findField(wbflds[0]).setValue(thisdata[wbflds[0]]);").append(ls)
							      .append("                                         }").append(ls)
							      .append("                                       }").append(ls)
							      .append("                                    }else if (contype=='grid' || contype=='tree'){").append(ls)
							      .append("                                       var rec= refcon.getSelectionModel().getSelection()[0];").append(ls)
							      .append("                                       rec.set(elementname,thisdata[popkeyfield]);").append(ls)
							      .append("                                       for(var i=0;i<writebackflds.length;i++){").append(ls)
							      .append("                                         str = writebackflds[i];").append(ls)
							      .append("                                         wbflds=[];").append(ls)
							      .append("                                         wbflds = str.split('=');").append(ls)
							      .append("                                         if (wbflds.length>1){").append(ls)
							      .append("                                           rec.set(wbflds[0],thisdata[wbflds[1]]);").append(ls)
							      .append("                                         }else{").append(ls)
							      .append("                                           rec.set(wbflds[0],thisdata[wbflds[0]]);").append(ls)
							      .append("                                         }").append(ls)
							      .append("                                    }").append(ls)
							      .append("                                   }").append(ls)
							      .append("                                } else ").append(ls)
							      .append("                                if (json.data.length>1){").append(ls)
							      .append("                                  refcon.controller.").append(popwinfun).append("(searchfilter);").append(ls)
							      .append("                                }").append(ls)
							      .append("                            },").append(ls)
							      .append("                            function(json) {").append(ls)
							      .append("                                 Ext.MessageBox.show({title: '数据获取失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
							      .append("                            });").append(ls);
					    }
				    }
					// Runs for every listed container, master or not. A non-empty filter passed
					// into the popup function, as the check function does on multiple matches,
					// replaces that container's searchfilter; the trigger button passes null and
					// skips this step.
					cb.append("                if (searchfilter && searchfilter.length>0) { ").append(ls)
					  .append("                  ").append(coname).append(".searchParams['searchfilter'] = JSON.stringify(searchfilter);").append(ls)
					  .append("                }").append(ls);
					// Only containers flagged loaddata get initParams called before the window is
					// shown.
					if (loaddata){
					  cb.append("                ").append(coname).append(".initParams();").append(ls);
				    }
			        break;
				}
			}
		}
			// Closes the popup function after all container setup, so the window appears only once
			// every container is configured.
			cb.append("                win.show();").append(ls)
			  .append("     },").append(ls).append(ls);
			// The check function is emitted with the parameters value and thisele, which the body
			// built in ksb refers to; it is placed in cb after the popup function.
			cb.append("     ").append(inputcheck).append(": function(value,thisele) {").append(ls)
	 		  .append(ksb.toString())
	 		  .append("     },").append(ls).append(ls);
	 		// ksb is reused for the return value: two lines that find the container and call the
	 		// check function, so wherever the caller places them, value and thisele must already
	 		// be in scope.
	 		ksb.delete(0, ksb.length());
			ksb.append("     var refcon = Ext.getCmp('").append(conid).append("');").append(ls)
			   .append("     refcon.controller.").append(inputcheck).append("(value,thisele);").append(ls);
	 		
		return ksb.toString();
	}
	
	/**
	 * 生成文本域触发器及其弹出编辑窗口的控制器函数
	 */
	public void generateGridTextAreaTrigger(Integer windowid,ContainerTypes ct,String conid,String xtype,String objelement,String title,String eleid,StringBuilder tsb,StringBuilder cb) throws Exception {		
		// Follows the same e_<eleid>_popwin pattern as the lookup method, so if both generators
		// run for one eleid into the same controller, the generated object gets duplicate keys.
		String popwinfun = new StringBuilder("e_").append(eleid).append("_popwin").toString();
		//Trigger
		tsb.append("Ext.define('").append(xtype).append("', {").append(ls)
		   .append("    extend: 'Ext.form.field.TextArea',").append(ls)
           .append("    alias: 'widget.").append(xtype).append("',").append(ls)
           .append("\ttriggers: {").append(ls)
           .append("\t\tclear: {").append(ls)
           .append("\t\t\tcls: 'x-form-clear-trigger',").append(ls)
           .append("\t\t\thandler: function() {").append(ls)
           .append("\t\t\t    this.setValue(null);").append(ls)
           .append("\t\t\t}").append(ls)
           .append("\t    },").append(ls)           
           .append("\t    popwin: {").append(ls)
           .append("\t    \tcls : 'x-form-search-trigger',").append(ls)
           .append("\t    \thandler: function (field,hd,btn) {").append(ls)
           .append("                var refcon = Ext.getCmp('").append(conid).append("');").append(ls)
           .append("                refcon.controller.").append(popwinfun).append("('").append(ct.name()).append("','").append(conid).append("','").append(objelement).append("',this.getValue()").append(");").append(ls)
           .append("            }").append(ls)
           .append("        }").append(ls)
           .append("    }").append(ls)
           .append("});").append(ls);
		// The trigger passes the container type, id, element and current text as arguments, but
		// only contype and thisvalue are read here; the container id and element name are written
		// into the body as literals. The window is fixed at 800 by 600 and pre-filled with the
		// field's value. Confirm reads the textarea by itemId, writes it to the form field or the
		// first selected record, then closes. Cancel only closes, leaving the field unchanged. The
		// clear trigger defined above only empties the field and calls no controller function.
		cb.append("     ").append(popwinfun).append(": function(contype,conid,objelement,thisvalue) {").append(ls)
          .append("            var mastercon = Ext.getCmp('").append(conid).append("'),").append(ls)
          .append("                win = Ext.create('Ext.window.Window', {").append(ls)
          .append("                          title: '").append(title).append("',").append(ls)
          .append("                          width: 800,").append(ls)
          .append("                          height: 600,").append(ls)
          .append("                          layout:'fit',").append(ls)
          .append("                          modal : true,").append(ls)
          .append("                          bodyPadding : '10 5',").append(ls)        
          .append("                          hidden : true,").append(ls)
          .append("                          items:{").append(ls)
          .append("                             xtype: 'textarea',").append(ls)
          .append("                             itemId:'textarea',").append(ls)
          .append("                             value: thisvalue,").append(ls)
          .append("                             flex:1").append(ls)
          .append("                          },").append(ls)
          .append("                          bbar: [").append(ls)
          .append("                              {xtype: 'tbfill'},").append(ls)
          .append("                              {xtype: 'button',").append(ls)
          .append("                               text:'确定',").append(ls)
          .append("                               iconCls:'x-fa fa-check',").append(ls)
          .append("                               ui:'default',").append(ls)
          .append("                               handler:function(btn, eventObj) {").append(ls)
          .append("                                 var textvalue=btn.up('window').getComponent('textarea').getValue();").append(ls)
          .append("                                 if (contype=='form' || contype=='searchform') {").append(ls)
          .append("                                     mastercon.getForm().findField('").append(objelement).append("').setValue(textvalue);").append(ls)
          .append("                                 }else if (contype=='grid' || contype=='tree'){").append(ls)
          .append("                                     var masterrec = mastercon.getSelectionModel().getSelection()[0];").append(ls)
          .append("                                     masterrec.set('").append(objelement).append("',textvalue);").append(ls)
          .append("                                 }").append(ls)
          .append("                                 btn.up('window').close();").append(ls)
          .append("                               }").append(ls)
          .append("                              },").append(ls)
          .append("                              {xtype: 'tbspacer'},").append(ls)
          .append("                              {xtype: 'button',").append(ls)
          .append("                               text:'取消',").append(ls)
          .append("                               iconCls:'x-fa fa-close',").append(ls)
          .append("                               ui:'default',").append(ls)
          .append("                               handler:function(btn, eventObj) {").append(ls)
          .append("                                 btn.up('window').close();").append(ls)
          .append("                               }").append(ls)
          .append("                              },").append(ls)
          .append("                              {xtype: 'tbfill'}").append(ls)
          .append("                          ]").append(ls)
          .append("                        });").append(ls)
		  .append("                win.show();").append(ls)
		  .append("     },").append(ls).append(ls); 
		
	}
}
