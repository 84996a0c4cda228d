/*
 * Generates the source of one client-side JavaScript method and appends it to the caller's
 * StringBuilder. The method is described by a JSON script and becomes one property of an object
 * literal. When run, the emitted method collects parameter values from forms, grid or tree rows,
 * local or global variables, or constants. It then computes a result, either with inline JS or
 * through a POST to jsonreq.action. For the formatsearch opcode, it writes that result back into
 * the named field of the owning container. Container and object parameters are resolved at
 * generation time through NativeSQLService, so the emitted code carries concrete component ids.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.ScriptTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FormatSearch extends BaseService {

	/**
	 * Appended after every emitted line; it only affects the layout of the generated source.
	 */
	private final String ls = System.lineSeparator();

	@Autowired
	private NativeSQLService nativeSQLService;

	/**
	 * The script must carry a "type" that names a ScriptTypes constant, and may carry a "params"
	 * array and a "result" key. The emitted text ends with "}," so several generated methods can
	 * be concatenated inside one object literal.
	 */
	public  void generateFormatSearch(String opcode,Integer prodid,Integer windowid,ContainerTypes ct,String conid,String containername,Integer objid,String subobjname,int elementidOrPopId,String elementname,String script,String availableat,StringBuilder cb) throws Exception{
		JSONObject json = JSON.parseObject(script);
		ScriptTypes scriptType = ScriptTypes.valueOf(json.getString("type"));
		String params = json.getString("params"),result = json.getString("result");
		JSONArray paramsja = null;
		// The JS method name joins the opcode and the id, e.g. opcode "formatsearch" with id 12
		// gives "formatsearch12".
		String funcname = opcode + elementidOrPopId;
		cb.append("    "+funcname+": function(record,recordstatus) {"+ls);
		cb.append("       var opcode='"+opcode+"',result = null,params=[],dsname=null,tbname=null,availableat='"+availableat+"',"+ls);
		cb.append("           owncontype = '"+ct.name()+"',"+ls);
		cb.append("           owncon=Ext.getCmp('"+conid+"'),"+ls);
		cb.append("           ownconid='"+conid+"';"+ls);
		// For formatsearch the emitted method returns null early unless availableat is 'A' or
		// equals the recordstatus argument, e.g. availableat 'N' with recordstatus 'E' returns
		// null.
		cb.append("       if (opcode=='formatsearch'){"+ls);
		cb.append("          if (availableat!='A' && recordstatus!=availableat){"+ls);
		cb.append("             return result;"+ls);
		cb.append("          }"+ls);
		cb.append("       }"+ls);
		// Each parameter object is enriched in place with subobjname, conid and contype, so the
		// array serialized below carries the ids the client needs.
		if (StringUtils.isNotBlank(params)){
			paramsja = JSON.parseArray(params);
			for (Object o:paramsja){
				JSONObject jo = (JSONObject)o;
				String paramName = jo.getString("name");
				// The parameter's "type" must name a ParamsTypes constant, or valueOf throws.
				ParamsTypes pt = ParamsTypes.valueOf(jo.get("type").toString());
				String subject = jo.getString("subject");
			    if (pt == ParamsTypes.container){
			    	if (StringUtils.isBlank(subject)){
			    		throw new Exception("请指定参数:'"+paramName+"'所在的容器(subject值)！"+ls+script);
			    	}
			    	// A parameter read from the container being generated reuses its own ids
			    	// without a layout lookup.
			    	if (containername.equals(subject)){
			    		jo.put("subobjname", subobjname);
						jo.put("conid", conid);
						jo.put("contype", ct.name());
			    	}else{
			    		// Any other container is looked up by name within the window. Only form,
			    		// grid or tree is accepted, because the emitted code reads values through
			    		// getValues or the row selection.
			    		LinkedHashMap<String,Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, subject);
						if (datacon==null){
							throw new Exception("参数:'"+paramName+"'指定的容器'"+subject+"'不存在！"+ls+script);
						}else{
							ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
							String consubobjname = datacon.get("subobjname").toString();
							if (datact == ContainerTypes.form || datact == ContainerTypes.grid || datact == ContainerTypes.tree){
								jo.put("subobjname", consubobjname);
								jo.put("conid", datacon.get("conid").toString());
								jo.put("contype", datact.name());
							}else{
								throw new Exception("参数:'"+paramName+"'指定的容器'"+subject+"'必须为form或grid或tree！"+ls+script);
							}
						}
			    	}
			    }else if (pt == ParamsTypes.object){
			    	if (StringUtils.isBlank(subject)){
			    		throw new Exception("请指定参数:'"+paramName+"'所在的子对象名！"+ls+script);
			    	}
			    	// For an object parameter, subject is a sub-object name, looked up within this
			    	// window and object.
			    	LinkedHashMap<String,Object> datacon = nativeSQLService.getWindowLayOutBySubobjname(windowid, objid, subject);
			    	if (datacon==null){
			    		throw new Exception("参数:'"+paramName+"'指定的子对象'"+subject+"'没有相应数据容器！"+ls+script);
			    	}else{
			    		ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
			    		if (datact == ContainerTypes.form || datact == ContainerTypes.grid || datact == ContainerTypes.tree){
							jo.put("subobjname", subject);
							jo.put("conid",datacon.get("conid").toString());
							jo.put("contype",datact.name());
						}else{
							throw new Exception("参数:'"+paramName+"'指定的子对象'"+subject+"'对应的数据容器必须为form或grid或tree！"+ls+script);
						}
			    	}
			    }
			}
			// Embeds the enriched parameter array as a JS literal in the generated method.
			cb.append("       params="+paramsja.toJSONString()+";"+ls);
			cb.append("       for(var i=0;i<params.length;i++){"+ls);
			cb.append("         var type=params[i]['type'];"+ls);
			// A value containing '@' uses the part after the first '@' as the field or variable
			// name, e.g. "@custname" gives "custname" and "a@b" gives "b".
			cb.append("         var ps=params[i]['value'].split('@'),value = ps[0];"+ls);
			cb.append("         if (ps.length>1){value = ps[1];}"+ls);
			cb.append("         if (type=='container' || type=='object'){"+ls);
			cb.append("            var contype = params[i]['contype'],"+ls);
			cb.append("                subobjname = params[i]['subobjname'],"+ls);
			cb.append("                conid = params[i]['conid'],"+ls);
			cb.append("                paramcon = Ext.getCmp(conid),rec;"+ls);
			// Form values are merged with the view-model data for subobjname. A view-model entry
			// is only copied where the form value is falsy.
			cb.append("            if (contype=='form'){"+ls);	
			cb.append("                rec = paramcon.getValues();"+ls);
			cb.append("                var vm = paramcon.getViewModel(),"+ls);
			cb.append("                    vmdata = vm.data[subobjname].data;"+ls);
			cb.append("                if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}"+ls);
			cb.append("                for (var key in vmdata){"+ls);
			cb.append("                    if (!rec[key]){"+ls);
			cb.append("                       rec[key] = vmdata[key];"+ls);
			cb.append("                    }"+ls);
			cb.append("                }"+ls);
			cb.append("                params[i]['value']=rec[value];"+ls);
			cb.append("            }else if (contype=='grid' || contype=='tree'){"+ls);
			// When the parameter container is the owning one and a record was passed, that record
			// is used; otherwise the first selected row is used. With neither, the value stays the
			// raw string.
			cb.append("                if (ownconid==conid && record){"+ls);
			cb.append("                   rec = record.data;"+ls);
			cb.append("                } else if (paramcon.selModel.getSelection() && paramcon.selModel.getSelection().length>0){"+ls);
			cb.append("                   rec=paramcon.selModel.getSelection()[0].data;"+ls);
		    cb.append("               }"+ls);
			cb.append("               if (rec){"+ls);
			cb.append("                  params[i]['value'] = rec[value];"+ls);
			cb.append("               }"+ls);
			cb.append("            }"+ls);
			// Local variables are read from the owning container, not from the parameter's
			// container.
			cb.append("         }else if (type=='local'){"+ls);
			cb.append("            params[i]['value'] = owncon.localvars[value];"+ls);
			cb.append("         }else if (type=='global'){"+ls);
			cb.append("            params[i]['value'] = Ext.vglobal[value];"+ls);
			cb.append("         }else if (type=='constant'){"+ls);
			cb.append("            params[i]['value'] = value;"+ls);
			cb.append("         }"+ls);
			cb.append("       }"+ls);
		}
		
		switch(scriptType){
			case js:
				String js = json.getString("js");
				if (paramsja!=null){
					for (Object o:paramsja){
					    JSONObject jo = (JSONObject)o;
					    // Each parameter becomes a JS variable without its leading '@', e.g.
					    // "@qty" declares var qty. It is filled from the params entry whose name
					    // matches the full original name.
					    String name = jo.getString("name"),paramName=name;
					    if (paramName.startsWith("@")){
							paramName = paramName.substring(1,paramName.length());
						}
						cb.append("       var "+paramName+";"+ls);
						cb.append("       for(var i=0;i<params.length;i++){"+ls);
				    	cb.append("         var paramName = params[i]['name'];"+ls);
						cb.append("         if (paramName=='"+name+"'){"+ls);
						cb.append("           "+paramName+"=params[i]['value'];"+ls);
						cb.append("         }"+ls);
						cb.append("       }"+ls);
					}
				}
				if (StringUtils.isNotBlank(js)){
					// Every '@' is removed so references like @qty hit the declared variables. A
					// body that never mentions "result" is treated as an expression, e.g. "qty*2"
					// becomes "result=qty*2;".
					js = js.replace("@", "");
					if (!js.contains("result")){
						cb.append("result=");
					}
					cb.append(js+";"+ls);
				}
				break;
			case api:
			case db:
				// api and db share one server round trip, identified by opcode, product, window
				// and element id, posting the resolved params as {"data": params}.
				cb.append("       var submiturl = 'jsonreq.action?code="+opcode+"&request_prodid="+prodid+"&request_windowid="+windowid+"&request_elementid="+elementidOrPopId+"';"+ls);
				cb.append("       Ext.ajaxrequest(submiturl,"+ls);
				cb.append("                       JSON.stringify({'data':params}),"+ls);
				cb.append("                       false,"+ls);
				cb.append("                       'POST',"+ls);
				cb.append("                       function(json) {"+ls);
				// The script's result key is inserted as a property name. result is only set when
				// the first data row holds a truthy value there.
				cb.append("                            if (json.data && json.data.length>0 && json.data[0] && json.data[0]."+result+"){"+ls);
			    cb.append("                               result = json.data[0]."+result+";"+ls);
				cb.append("                            }"+ls);
				cb.append("                       },"+ls);
				cb.append("                       function(json) {"+ls);
				cb.append("                       });"+ls);
				break;
		}
		// Write-back happens only for formatsearch and a truthy result, so 0 or an empty string is
		// never written into the field.
		cb.append("       if (result && opcode=='formatsearch'){"+ls);
		cb.append("          if ("+"owncontype=='form'){"+ls);
		cb.append("             var form = owncon.getForm();"+ls);
		cb.append("             if (form && form.findField('"+elementname+"')){"+ls);
		cb.append("                form.findField('"+elementname+"').setValue(result);"+ls);
		cb.append("             }"+ls);
		// The view-model update is emitted only when a sub-object name was supplied at generation
		// time.
		if (StringUtils.isNotBlank(subobjname)){
			cb.append("              var vm = owncon.getViewModel().data."+subobjname+";"+ls);
			cb.append("              vm.set('"+elementname+"',result);"+ls);
		}
		cb.append("              if (form){"+ls);
		cb.append("                form.findField('"+elementname+"').setValue(result);"+ls);
		// The field is marked not dirty after being set.
		cb.append("                form.findField('"+elementname+"').dirty = false;"+ls);
		cb.append("              }"+ls);
		cb.append("          }else if (owncontype=='grid' || owncontype=='tree'){"+ls);
		// For grids and trees, the target is the passed record or else the first selected row.
		// commit is limited to this one field, so other pending edits on the record stay
		// uncommitted.
		cb.append("              var ownrecord = record;"+ls);
		cb.append("              if (!ownrecord && owncon.selModel.getSelection()){"+ls);
		cb.append("                  ownrecord = owncon.selModel.getSelection()[0];"+ls);
		cb.append("              }"+ls);
		cb.append("              if (ownrecord){"+ls);
		cb.append("                  ownrecord.set('"+elementname+"',result);"+ls);
		cb.append("                  ownrecord.commit(false,['"+elementname+"']);"+ls);
		cb.append("             }"+ls);
		cb.append("          }"+ls);
		cb.append("       }"+ls);
		// Both opcodes return the computed result, or null when nothing produced one.
		cb.append("       return result;"+ls);
		cb.append("    },"+ls);		
	}
}
