/*
 * Builds ExtJS JavaScript source text that decides, at run time in the browser, whether a page
 * element is visible or enabled, and appends that text to the caller's StringBuilder. Both public
 * methods follow the same path. They parse a JSON control script, resolve each container or object
 * parameter to a container id, subobject name and container type through NativeSQLService layout
 * lookups, and serialise the parameters into the emitted code. The emitted code collects live
 * parameter values, then computes result either by a POST to jsonreq.action (db) or by inline
 * script text (js), and normalises it to a boolean. generateVisibleControl emits a complete named
 * function member that applies the result to columns or a component;
 * generateGridActionColumnControl emits only body statements ending in a negated return.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.ScriptTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 可视化或启用/禁用控制类
 *
 */

@Service
public class VisibleOrStatusControl extends BaseService {

    /**
     * Platform line separator appended after every emitted line, so the generated script keeps one
     * statement or brace per line.
     */
    private final String ls = System.lineSeparator();

    /**
     * Used only when a parameter names a container or subobject other than the current container.
     * The returned layout row is read for the keys containertype, subobjname and conid.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * 生成首层元素（列被选event）visiblecontrol或statuscontrol控制脚本（grid,tree,form本身）
     *
     * @param prodid 模块id
     * @param windowid 页面id
     * @param ct 容器类型
     * @param conid 容器id
     * @param containername 容器名
     * @param objid 窗口对象id
     * @param subobjname 对象名
     * @param et 所在元素类型(button,column,tab)
     * @param id 元素id
     * @param elementid 元素id
     * @param elementname 元素名--column，如为普通元素，则元素id=元素名
     * @param visibleOrStatus 为visiblecontrol或statuscontrol
     * @param script 控制脚本
     * @param cb 输出脚本（添加到函数内）
     * @throws Exception
     */
    public void generateVisibleControl(Integer prodid, Integer windowid, ContainerTypes ct, String conid, String containername, Integer objid, String subobjname, ElementTypes et,
                                       String id, int elementid, String elementname, String visibleOrStatus, String script, StringBuilder cb) throws Exception {
        // The script must be a JSON object with a type key naming a ScriptTypes constant.
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when type is absent, so a malformed script fails before anything is
        // appended to cb.
        JSONObject json = JSON.parseObject(script);
        ScriptTypes scriptType = ScriptTypes.valueOf(json.getString("type"));
        String params = json.getString("params");
        JSONArray paramsja = null;
        // Name of the field read from the first returned row in db mode; it is spliced unquoted
        // into the emitted JavaScript as a property access.
        String result = json.getString("result");

        // Function name is the mode text followed by the element id, e.g. "visiblecontrol" and 12
        // give "visiblecontrol12". It is emitted as "name: function(record) {" and closed with
        // "}," so cb must be positioned inside an object literal.
        String funcname = new StringBuilder(String.valueOf(visibleOrStatus)).append(elementid).toString();
        // Emitted locals: result starts as null, owncon is looked up at run time by conid, and the
        // container type name is quoted as a string for the later grid/tree branch.
        cb.append("    ").append(funcname).append(": function(record) {").append(ls)
                .append("       var result = null,params=[],").append(ls)
                .append("           owncontype = '").append(ct.name()).append("',").append(ls)
                .append("           owncon=Ext.getCmp('").append(conid).append("'),").append(ls)
                .append("           ownconid='").append(conid).append("';").append(ls);

        // With blank params, paramsja stays null, the emitted params stays an empty array, and js
        // mode declares no parameter variables.
        if (StringUtils.isNotBlank(params)) {
            paramsja = JSON.parseArray(params);
            // Every array element is cast to JSONObject. Container and object parameters are
            // mutated in place with subobjname, conid and contype, so the array serialised below
            // carries the resolved targets to the client. Other parameter types pass through
            // unchanged.
            for (Object o : paramsja) {
                JSONObject jo = (JSONObject) o;
                String paramName = jo.getString("name");
                // A missing type key makes toString throw NullPointerException; a name outside
                // ParamsTypes makes valueOf throw.
                ParamsTypes pt = ParamsTypes.valueOf(jo.get("type").toString());
                String subject = jo.getString("subject");
                if (pt == ParamsTypes.container) {
                    //参数为页面容器
                    if (StringUtils.isBlank(subject))
                        throw new Exception(new StringBuilder("请指定参数:'").append(paramName).append("'所在的容器(subject值)！").toString());
                    // A subject equal to the current container's name reuses this call's own
                    // conid, subobjname and type without a database lookup.
                    if (containername.equals(subject)) {
                        jo.put("subobjname", subobjname);
                        jo.put("conid", conid);
                        jo.put("contype", ct.name());
                    } else {
                        // Otherwise the container is looked up by window id and container name; a
                        // null row means no such container and aborts generation.
                        LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, subject);
                        if (datacon == null)
                            throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的容器'").append(subject).append("'不存在！").toString());
                        // Missing containertype or subobjname keys make toString throw
                        // NullPointerException before the type check below.
                        ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                        String consubobjname = datacon.get("subobjname").toString();
                        // Only form, grid and tree are accepted because the emitted code below can
                        // read record values only from those three container kinds.
                        if (datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree)
                            throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的容器'").append(subject).append("'必须为form或grid或tree！").toString());
                        jo.put("subobjname", consubobjname);
                        jo.put("conid", datacon.get("conid").toString());
                        jo.put("contype", datact.name());
                    }
                }else if (pt == ParamsTypes.object) {
                    //参数为对象数据
                    if (StringUtils.isBlank(subject))
                        throw new Exception(new StringBuilder("请指定参数:'").append(paramName).append("'所在的子对象名！").toString());
                    // Object parameters are resolved by window, window object id and subobject
                    // name; the subject itself is stored as subobjname, unlike the container
                    // branch, which takes it from the row.
                    LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutBySubobjname(windowid, objid, subject);
                    if (datacon == null)
                        throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的子对象'").append(subject).append("'没有相应数据容器！").toString());
                    ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                    if (datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree)
                        throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的子对象'").append(subject).append("'对应的数据容器必须为form或grid或tree！").toString());
                    jo.put("subobjname", subject);
                    jo.put("conid", datacon.get("conid").toString());
                    jo.put("contype", datact.name());
                }
            }
            // The resolved array is embedded as a JavaScript literal. At run time each value
            // string is split on '@' and the part after the first '@' is used when present:
            // "@custname" gives "custname", while "price" stays "price". A form reads getValues(),
            // fills falsy keys from its view-model data for subobjname, and copies isnew. A grid
            // or tree uses the passed record when it is the own container, otherwise the first
            // selected row. With neither, value keeps its original text. local, global and
            // constant read owncon.localvars, Ext.vglobal or the stripped text.
            cb.append("       params=").append(paramsja.toJSONString()).append(";").append(ls)
                    .append("       for(var i=0;i<params.length;i++){").append(ls)
                    .append("         var type=params[i]['type'];").append(ls)
                    .append("         var ps=params[i]['value'].split('@'),value = ps[0];").append(ls)
                    .append("         if (ps.length>1){value = ps[1];}").append(ls)
                    .append("         if (type=='container' || type=='object'){").append(ls)
                    .append("            var contype = params[i]['contype'],").append(ls)
                    .append("                subobjname = params[i]['subobjname'],").append(ls)
                    .append("                conid = params[i]['conid'],").append(ls)
                    .append("                paramcon = Ext.getCmp(conid),rec;").append(ls)
                    .append("            if (contype=='form'){").append(ls)
                    .append("                rec = paramcon.getValues();").append(ls)
                    .append("                var vm = paramcon.getViewModel(),").append(ls)
                    .append("                    vmdata = vm.data[subobjname].data;").append(ls)
                    .append("                if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls)
                    .append("                for (var key in vmdata){").append(ls)
                    .append("                   if (!rec[key]){").append(ls)
                    .append("                      rec[key] = vmdata[key];").append(ls)
                    .append("                   }").append(ls)
                    .append("                }").append(ls)
                    .append("                params[i]['value']=rec[value];").append(ls)
                    .append("            }else if (contype=='grid' || contype=='tree'){").append(ls)
                    .append("                if (ownconid==conid && record){").append(ls)
                    .append("                   rec = record.data;").append(ls)
                    .append("                } else if (paramcon.selModel.getSelection() && paramcon.selModel.getSelection().length>0){").append(ls)
                    .append("                   rec=paramcon.selModel.getSelection()[0].data;").append(ls)
                    .append("               }").append(ls)
                    .append("               if (rec){").append(ls)
                    .append("                  params[i]['value'] = rec[value];").append(ls)
                    .append("               }").append(ls)
                    .append("            }").append(ls)
                    .append("         }else if (type=='local'){").append(ls)
                    .append("            params[i]['value'] = owncon.localvars[value];").append(ls)
                    .append("         }else if (type=='global'){").append(ls)
                    .append("            params[i]['value'] = Ext.vglobal[value];").append(ls)
                    .append("         }else if (type=='constant'){").append(ls)
                    .append("            params[i]['value'] = value;").append(ls)
                    .append("         }").append(ls)
                    .append("       }").append(ls);
        }

        //方式为db或js
        switch (scriptType) {
            // db mode sends the collected params to the server keyed by mode, product, window and
            // element ids; the server decides the outcome.
            case db:
                // The success callback copies json.data[0][result] only when the row exists and
                // the value is truthy, and the failure callback does nothing. In either case
                // result otherwise keeps its initial value, null here, which the normalisation
                // below turns into true.
                cb.append("       var submiturl = 'jsonreq.action?code=").append(visibleOrStatus).append("&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&request_elementid=").append(elementid).append("';").append(ls)
                        .append("       Ext.ajaxrequest(submiturl,").append(ls)
                        .append("                       JSON.stringify({'data':params}),").append(ls)
                        .append("                       false,").append(ls)
                        .append("                       'POST',").append(ls)
                        .append("                       function(json) {").append(ls)
                        .append("                            if (json.data && json.data.length>0 && json.data[0].").append(result).append("){").append(ls)
                        .append("                               result = json.data[0].").append(result).append(";").append(ls)
                        .append("                            }").append(ls)
                        .append("                       },").append(ls)
                        .append("                       function(json) {").append(ls)
                        .append("                       });").append(ls);
                break;
            // js mode turns each parameter into a local JavaScript variable and then evaluates the
            // configured expression against them.
            case js:
                // js is read only here; a db script needs no js key.
                String js = json.getString("js");
                if (paramsja != null) {
                    for (Object o : paramsja) {
                        JSONObject jo = (JSONObject) o;
                        String name = jo.getString("name");
                        String paramName = name;
                        // Only one leading '@' is stripped for the variable name, while the loop
                        // below matches on the unstripped name. For example, "@qty" declares var
                        // qty, which is filled from the params entry named "@qty".
                        if (paramName.startsWith("@"))
                            paramName = paramName.substring(1, paramName.length());
                        cb.append("       var ").append(paramName).append(";").append(ls)
                                .append("       for(var i=0;i<params.length;i++){").append(ls)
                                .append("         var paramName = params[i]['name'];").append(ls)
                                .append("         if (paramName=='").append(name).append("'){").append(ls)
                                .append("           ").append(paramName).append("=params[i]['value'];").append(ls)
                                .append("         }").append(ls)
                                .append("       }").append(ls);
                    }
                }
                // With blank js, nothing is appended, so result stays null and normalises to true.
                if (StringUtils.isNotBlank(js)) {
                    // Every '@' is removed so "@qty>0" refers to the variable declared above. Text
                    // without the substring "result" is prefixed with "result=", e.g. "qty>0"
                    // becomes "result=qty>0;". Text containing "result" anywhere is emitted as a
                    // statement unchanged and must assign result itself.
                    js = js.replace("@", "");
                    cb.append("       ");
                    if (!js.contains("result")) {
                        cb.append("result=");
                    }
                    cb.append(js).append(";").append(ls);
                }
                break;
        }
        //判断result，true或false
        cb.append("       if (result=='false' || result==false || result==0 || result=='0'){result=false;}else{result=true;}").append(ls)
                .append("       if (owncontype=='grid' || owncontype=='tree'){").append(ls)
                .append("           var gridcols=owncon.columns;").append(ls)
                .append("           Ext.each(gridcols,function(col){").append(ls)
                .append("             if (col.config.xtype=='actioncolumn'){").append(ls)    //actioncolumn内控件控制
                .append("                var actionitems=col.items;").append(ls)
                .append("                Ext.each(actionitems,function(item){").append(ls)
                .append("                  if (item.eleid==").append(elementid).append("){").append(ls)
                .append("                    item.disabled=!result;").append(ls)
                .append("                  }").append(ls)
                .append("                });").append(ls)
                .append("             }else if (col.dataIndex=='").append(elementname).append("'){").append(ls);
        // visiblecontrol sets hideable both as a property and through setConfig, and then shows or
        // hides the column.
        if (visibleOrStatus.equals("visiblecontrol")) {
            cb.append("                col.hideable=result;").append(ls)
                    .append("                col.setConfig('hideable',result);").append(ls)
                    .append("                col.setVisible(result);").append(ls);
        } else if (visibleOrStatus.equals("statuscontrol")) {
            // statuscontrol disables the column when result is false. A visibleOrStatus value
            // other than these two emits no column action, although result is still computed and
            // returned.
            cb.append("                col.setDisabled(!result);").append(ls);
        }
        // Non-grid owners act on the single component with the given id. When elementname is
        // listed in owncon.notblanklst, allowBlank becomes !result, so a shown or enabled field is
        // required and a hidden or disabled one is not; this is emitted in both modes.
        cb.append("             }").append(ls)
                .append("           });").append(ls)
                .append("       }else{").append(ls)
                .append("           var thiselement = Ext.getCmp('").append(id).append("');").append(ls)
                .append("           if (owncon.notblanklst && owncon.notblanklst.indexOf('").append(elementname).append("')!=-1){").append(ls)
                .append("              thiselement.allowBlank = !result;").append(ls)
                .append("           }").append(ls);
        // Same mode split as for columns: visibility for visiblecontrol, disabled state for
        // statuscontrol, nothing for any other value.
        if (visibleOrStatus.equals("visiblecontrol")) {
            cb.append("           thiselement.setVisible(result);").append(ls);
        } else if (visibleOrStatus.equals("statuscontrol")) {
            cb.append("           thiselement.setDisabled(!result);").append(ls);
        }
        // The function returns the normalised boolean, and the trailing "}," keeps the
        // object-literal member form started above.
        cb.append("       }").append(ls)
                .append("       return result;").append(ls)
                .append("    },").append(ls);
    }

    /**
     * 生成actioncolumn时visiblecontrol及statuscontrol控制脚本
     *
     * @param prodid 模块id
     * @param windowid 页面id
     * @param ct 容器类型
     * @param conid 容器id
     * @param containername 容器名
     * @param objid 窗口对象id
     * @param subobjname 对象名
     * @param id 元素id
     * @param elementid 元素id
     * @param elementname 元素名--column，如为普通元素，则元素id=元素名
     * @param visibleOrStatus 为visiblecontrol或statuscontrol
     * @param script 控制脚本
     * @param cb 输出脚本（添加到函数内）
     * @throws Exception
     */
    public void generateGridActionColumnControl(Integer prodid, Integer windowid, ContainerTypes ct, String conid, String containername, Integer objid, String subobjname,
                                                String id, int elementid, String elementname, String visibleOrStatus, String script, StringBuilder cb) throws Exception {
        // Parses the script exactly as generateVisibleControl does, with the same exceptions for a
        // malformed type. No function header is emitted, yet the emitted code refers to record
        // without declaring it, so cb must be placed where a record variable is in scope.
        JSONObject json = JSON.parseObject(script);
        ScriptTypes scriptType = ScriptTypes.valueOf(json.getString("type"));
        String params = json.getString("params");
        JSONArray paramsja = null;
        String result = json.getString("result");

        // result starts as false here instead of null. A db call that sets nothing, or a blank js,
        // therefore normalises to false, and the fragment returns true.
        cb.append("       var result = false,params=[],").append(ls)
                .append("           owncontype = '").append(ct.name()).append("',").append(ls)
                .append("           owncon=Ext.getCmp('").append(conid).append("'),").append(ls)
                .append("           ownconid='").append(conid).append("';").append(ls);

        // Parameter resolution and the emitted value-collection loop match generateVisibleControl
        // step for step, including the in-place addition of subobjname, conid and contype.
        if (StringUtils.isNotBlank(params)) {
            paramsja = JSON.parseArray(params);
            for (Object o : paramsja) {
                JSONObject jo = (JSONObject) o;
                String paramName = jo.getString("name");
                ParamsTypes pt = ParamsTypes.valueOf(jo.get("type").toString());
                String subject = jo.getString("subject");
                if (pt == ParamsTypes.container) {
                    //参数为页面容器
                    if (StringUtils.isBlank(subject))
                        throw new Exception(new StringBuilder("请指定参数:'").append(paramName).append("'所在的容器(subject值)！").toString());
                    // The current container is reused without a lookup when the subject matches
                    // its name.
                    if (containername.equals(subject)) {
                        jo.put("subobjname", subobjname);
                        jo.put("conid", conid);
                        jo.put("contype", ct.name());
                    } else {
                        // A missing layout row or a type other than form, grid or tree aborts
                        // generation with a message naming the parameter.
                        LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, subject);
                        if (datacon == null)
                            throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的容器'").append(subject).append("'不存在！").toString());
                        ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                        String consubobjname = datacon.get("subobjname").toString();
                        if (datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree)
                            throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的容器'").append(subject).append("'必须为form或grid或tree！").toString());
                        jo.put("subobjname", consubobjname);
                        jo.put("conid", datacon.get("conid").toString());
                        jo.put("contype", datact.name());
                    }
                }else if (pt == ParamsTypes.object) {
                    //参数为对象数据
                    if (StringUtils.isBlank(subject))
                        throw new Exception(new StringBuilder("请指定参数:'").append(paramName).append("'所在的子对象名！").toString());
                    // Object parameters are looked up by window, window object id and subobject
                    // name, as in the other method.
                    LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutBySubobjname(windowid, objid, subject);
                    if (datacon == null)
                        throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的子对象'").append(subject).append("'没有相应数据容器！").toString());
                    ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                    if (datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree)
                        throw new Exception(new StringBuilder("参数:'").append(paramName).append("'指定的子对象'").append(subject).append("'对应的数据容器必须为form或grid或tree！").toString());
                    jo.put("subobjname", subject);
                    jo.put("conid", datacon.get("conid").toString());
                    jo.put("contype", datact.name());
                }
            }
            // The same runtime parameter loop as above, so the two copies must be changed together
            // to keep action-column and element control consistent.
            cb.append("       params=").append(paramsja.toJSONString()).append(";").append(ls)
                    .append("       for(var i=0;i<params.length;i++){").append(ls)
                    .append("         var type=params[i]['type'];").append(ls)
                    .append("         var ps=params[i]['value'].split('@'),value = ps[0];").append(ls)
                    .append("         if (ps.length>1){value = ps[1];}").append(ls)
                    .append("         if (type=='container' || type=='object'){").append(ls)
                    .append("            var contype = params[i]['contype'],").append(ls)
                    .append("                subobjname = params[i]['subobjname'],").append(ls)
                    .append("                conid = params[i]['conid'],").append(ls)
                    .append("                paramcon = Ext.getCmp(conid),rec;").append(ls)
                    .append("            if (contype=='form'){").append(ls)
                    .append("                rec = paramcon.getValues();").append(ls)
                    .append("                var vm = paramcon.getViewModel(),").append(ls)
                    .append("                    vmdata = vm.data[subobjname].data;").append(ls)
                    .append("                if (vmdata.isnew!=undefined) {rec['isnew'] = vmdata.isnew;}").append(ls)
                    .append("                for (var key in vmdata){").append(ls)
                    .append("                   if (!rec[key]){").append(ls)
                    .append("                      rec[key] = vmdata[key];").append(ls)
                    .append("                   }").append(ls)
                    .append("                }").append(ls)
                    .append("                params[i]['value']=rec[value];").append(ls)
                    .append("            }else if (contype=='grid' || contype=='tree'){").append(ls)
                    .append("                if (ownconid==conid && record){").append(ls)
                    .append("                   rec = record.data;").append(ls)
                    .append("                } else if (paramcon.selModel.getSelection() && paramcon.selModel.getSelection().length>0){").append(ls)
                    .append("                   rec=paramcon.selModel.getSelection()[0].data;").append(ls)
                    .append("               }").append(ls)
                    .append("               if (rec){").append(ls)
                    .append("                  params[i]['value'] = rec[value];").append(ls)
                    .append("               }").append(ls)
                    .append("            }").append(ls)
                    .append("         }else if (type=='local'){").append(ls)
                    .append("            params[i]['value'] = owncon.localvars[value];").append(ls)
                    .append("         }else if (type=='global'){").append(ls)
                    .append("            params[i]['value'] = Ext.vglobal[value];").append(ls)
                    .append("         }else if (type=='constant'){").append(ls)
                    .append("            params[i]['value'] = value;").append(ls)
                    .append("         }").append(ls)
                    .append("       }").append(ls);
        }

        //方式为db或js
        switch (scriptType) {
            case db:
                // The same server request as the db branch above. With no truthy field in the
                // first row, result stays false.
                cb.append("       var submiturl = 'jsonreq.action?code=").append(visibleOrStatus).append("&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&request_elementid=").append(elementid).append("';").append(ls)
                        .append("       Ext.ajaxrequest(submiturl,").append(ls)
                        .append("                       JSON.stringify({'data':params}),").append(ls)
                        .append("                       false,").append(ls)
                        .append("                       'POST',").append(ls)
                        .append("                       function(json) {").append(ls)
                        .append("                            if (json.data && json.data.length>0 && json.data[0].").append(result).append("){").append(ls)
                        .append("                               result = json.data[0].").append(result).append(";").append(ls)
                        .append("                            }").append(ls)
                        .append("                       },").append(ls)
                        .append("                       function(json) {").append(ls)
                        .append("                       });").append(ls);
                break;
            case js:
                // Variables are declared per parameter with one leading '@' stripped, matching on
                // the unstripped name.
                String js = json.getString("js");
                if (paramsja != null) {
                    for (Object o : paramsja) {
                        JSONObject jo = (JSONObject) o;
                        String name = jo.getString("name");
                        String paramName = name;
                        if (paramName.startsWith("@"))
                            paramName = paramName.substring(1, paramName.length());
                        cb.append("       var ").append(paramName).append(";").append(ls)
                                .append("       for(var i=0;i<params.length;i++){").append(ls)
                                .append("         var paramName = params[i]['name'];").append(ls)
                                .append("         if (paramName=='").append(name).append("'){").append(ls)
                                .append("           ").append(paramName).append("=params[i]['value'];").append(ls)
                                .append("         }").append(ls)
                                .append("       }").append(ls);
                    }
                }
                if (StringUtils.isNotBlank(js)) {
                    // The same '@' removal and "result=" prefix rule as above; the only difference
                    // is that no indentation is appended before the expression.
                    js = js.replace("@", "");
                    if (!js.contains("result")) {
                        cb.append("result=");
                    }
                    cb.append(js).append(";").append(ls);
                }
                break;
        }
        //判断result，true或false,参数反向
        cb.append("       if (result=='false' || result==false || result==0 || result=='0'){result=false;}else{result=true;}").append(ls)
                .append("       if (result===true){return false;}else{return true;}").append(ls);
    }

}
