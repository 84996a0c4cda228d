/*
 * Generates client-side ExtJS script that lets a field of one data container drive another data
 * source's store. generateCascadeFilter reads a data source definition and resolves each cascade
 * parameter to the container that supplies its value. It calls parseParams once for the search
 * parameters and once for the filter list. Each call first enriches the JSON parameter entries
 * with container id, type and sub-object name, then serializes them into the script appended to
 * the shared StringBuilder. The emitted code reads a variable e, so it must be inserted inside a
 * handler where e carries field and, for grids, possibly record.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CascadeFilter extends BaseService {

    private final String ls = System.lineSeparator();

    /**
     * Used to look up window layout rows, either by container name or by sub-object name, when a
     * parameter's value comes from another container.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * 设置级联所需要传递的参数条件
     */
    private void parseParams(Integer windowid, String containername, ContainerTypes ct, Integer objid, String subobjname, String conid, JSONArray params, JSONObject filterparams, StringBuilder cb) throws Exception{
        // Each entry of params is changed in place: container and object parameters get
        // subobjname, conid and contype added. Their names and stripped values go into
        // filterparams, and callers use its size to decide whether any cascade code is needed, so
        // local, global and constant parameters alone never trigger it. Script is then appended
        // that rebuilds a params variable from the enriched entries and resolves each value at run
        // time.
        String paramName,value,subject;
        ParamsTypes pt;
        JSONObject jo;
        for (Object o : params) {
            jo = (JSONObject) o;
            paramName = jo.getString("name");
            // The stripped name is used only as the filterparams key; the entry keeps its raw
            // name, and the generated script splits it on @ again. Example: '@custid' gives key
            // 'custid'.
            if ( paramName.startsWith("@")){
                paramName = paramName.substring(1,paramName.length());
            }
            value = jo.getString("value");
            // The value may be null or blank, so stripping happens only for a non-blank value.
            if (StringUtils.isNotBlank(value) && value.startsWith("@")){
                value = value.substring(1,value.length());
            }
            // Enum.valueOf throws for a type name that is not a ParamsTypes constant, so one
            // unknown parameter type aborts the whole generation.
            pt = ParamsTypes.valueOf(jo.getString("type"));
            subject = jo.getString("subject");
            if (pt == ParamsTypes.container) {
                //验证筛选参数里是否有设置“所在容器名”
                if (StringUtils.isBlank(subject)) {
                    throw new Exception("请指定参数:'" + paramName + "'所在的容器(subject值)！");
                }
                // A subject naming the container being generated needs no lookup: the caller's own
                // conid, sub-object name and container type are attached.
                if (containername.equals(subject)) {
                    jo.put("subobjname", subobjname);
                    jo.put("conid", conid);
                    jo.put("contype", ct.name());
                }else{
                    // Any other container is looked up by name within the same window; null means
                    // no layout row has that name.
                    LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid, subject);
                    if (datacon==null){
                        throw new Exception("参数:'" + paramName + "'指定的容器'"+subject+"'不存在！");
                    }
                    ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                    String consubobjname = datacon.get("subobjname").toString();
                    // Only form, grid and tree can supply a record value, and the generated script
                    // has branches only for these types.
                    if ( datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree ){
                        throw new Exception("参数:'" + paramName + "'指定的容器'"+subject+"'必须为form或grid或tree！");
                    }
                    jo.put("subobjname", consubobjname);
                    jo.put("conid",datacon.get("conid").toString());
                    jo.put("contype",datact.name());
                }
                filterparams.put(paramName,value);
            }else if (pt == ParamsTypes.object){
                //验证筛选参数里是否有设置“所在子对象名”
                if (StringUtils.isBlank(subject)) {
                    throw new Exception("请指定参数:'" + paramName + "'所在的子对象名！");
                }
                // An object parameter names a sub-object; its data container is found from the
                // window and object id, and the subject itself becomes subobjname.
                LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutBySubobjname(windowid, objid, subject);
                if (datacon==null){
                    throw new Exception("参数:'" + paramName + "'指定的子对象'"+subject+"'没有相应数据容器！");
                }
                ContainerTypes datact = ContainerTypes.valueOf(datacon.get("containertype").toString());
                if ( datact != ContainerTypes.form && datact != ContainerTypes.grid && datact != ContainerTypes.tree ){
                    throw new Exception("参数:'" + paramName + "'指定的子对象'"+subject+"'对应的数据容器必须为form或grid或tree！");
                }
                jo.put("subobjname", subject);
                jo.put("conid",datacon.get("conid").toString());
                jo.put("contype",datact.name());
                filterparams.put(paramName,value);
            }
        }
        // Serializing after the loop makes the embedded JSON carry the added conid, contype and
        // subobjname. In the script, name and value are split on @ and the part after it is kept
        // ('a@b' gives 'b', 'b' stays 'b'). A form supplies its values, with empty ones filled
        // from the view model data of subobjname. A grid or tree uses e.record when it is the
        // owning container, otherwise its first selected row.
        cb.append("       var owncon=Ext.getCmp('").append(conid).append("'),").append(ls)
                .append("           ownconid='").append(conid).append("';").append(ls)
                .append("       params=").append(params.toJSONString()).append(";").append(ls)
                .append("       for(var i=0;i<params.length;i++){").append(ls)
                .append("         var type=params[i]['type'];").append(ls)
                .append("         var valuestr = params[i]['value'],value=null;").append(ls)
                .append("         if (valuestr){").append(ls)
                .append("            ps=valuestr.split('@'),value = ps[0];").append(ls)
                .append("            if (ps.length>1){value = ps[1];}").append(ls)
                .append("         }").append(ls)
                .append("         ps=params[i]['name'].split('@'),name = ps[0];").append(ls)
                .append("         if (ps.length>1){name = ps[1];}").append(ls)
                .append("         params[i]['fieldname']=name;").append(ls)
                .append("         params[i]['fieldvalue']=value;").append(ls)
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
                .append("                    if (!rec[key]){").append(ls)
                .append("                       rec[key] = vmdata[key];").append(ls)
                .append("                    }").append(ls)
                .append("                }").append(ls)
                .append("                params[i]['value']=rec[value];").append(ls)
                .append("            }else if (contype=='grid' || contype=='tree'){").append(ls)
                .append("                if (ownconid==conid && e.record){").append(ls)
                .append("                   rec = e.record.data;").append(ls)
                .append("                } else if (paramcon.selModel.getSelection()){").append(ls)
                .append("                   rec=paramcon.selModel.getSelection()[0].data;").append(ls)
                .append("               }").append(ls)
                .append("               if (rec){").append(ls)
                .append("                  params[i]['value'] = rec[value];").append(ls)
                .append("               }").append(ls)
                .append("            }").append(ls)
                .append("         }else if (type=='local'){").append(ls)
                .append("            params[i]['value'] = owncon.localvars[value];").append(ls)
                .append("         }else if (type=='global'){").append(ls)
                .append("            if (!value){value=name;}").append(ls)
                .append("            params[i]['value'] = Ext.vglobal[value];").append(ls)
                .append("         }else if (type=='constant'){").append(ls)
                .append("            params[i]['value'] = value;").append(ls)
                .append("         }").append(ls)
                .append("       }").append(ls);
    }

    /**
     * 创建级联需要的过滤语句
     * elename：为数据容器中指定了存储器的字段名
     * datasource：为数据源定义代码
     * dsStoreId：为数据源定义代码对应的存储器名
     */
    public void generateCascadeFilter(Integer prodid, Integer versionid, Integer windowid, String containername, Integer objid, String subobjname, String conid,ContainerTypes ct, String elename, String datasource, String dsStoreId, StringBuilder cb) throws Exception {
        // datasource is JSON text whose type names a DataSourceTypes constant; the params and
        // filter arrays are both optional.
        JSONObject json = JSON.parseObject(datasource);
        DataSourceTypes type = DataSourceTypes.valueOf(json.getString("type"));
        JSONArray params = json.getJSONArray("params");
        JSONArray filter = json.getJSONArray("filter");

        // Declares params in the generated script before parseParams' output assigns it, so those
        // later assignments reuse this variable.
        cb.append("            var params=[];").append(ls);
        // A json source skips the search parameters, but its filter list is still processed below.
        if (type != DataSourceTypes.json && params != null) {
            JSONObject searchParams = new JSONObject();
            parseParams( windowid, containername, ct, objid, subobjname, conid, params, searchParams, cb);
            // Emitted only when at least one container or object parameter exists, and the block
            // runs only when the changed field e.field equals elename.
            if (searchParams.size()>0){
                cb.append("            if (e.field == '").append(elename).append("') {").append(ls)
                        .append("\t             var thisStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("'),").append(ls)
                        .append("                  searchParams={};").append(ls);
                // A store not yet registered is created from its class name and looked up again.
                // Example: prodid 3, versionid 7 and dsStoreId 'custStore' give class
                // 'Admin.data.p3.v7.select.custStore'.
                cb.append("              if (thisStore==undefined){").append(ls)
                        .append("                 Ext.create('Admin.data.p").append(prodid).append(".v").append(versionid).append(".select.").append(dsStoreId).append("', {autoLoad: false});").append(ls)
                        .append("                 thisStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls)
                        .append("              }").append(ls);
                // Only container and object parameters become proxy extra params. Each is keyed by
                // fieldvalue, the source field name after @, and holds the resolved record value;
                // the store then reloads with them.
                cb.append("              for(var i=0;i<params.length;i++){").append(ls)
                        .append("                 var type=params[i]['type'];").append(ls)
                        .append("                 var fieldvalue=params[i]['fieldvalue'];").append(ls)
                        .append("                 if (type=='container' || type=='object'){").append(ls)
                        .append("                   searchParams[fieldvalue]=params[i]['value'];").append(ls)
                        .append("                 }").append(ls)
                        .append("              }").append(ls)
                        .append("              Ext.apply(thisStore.proxy.extraParams, searchParams);").append(ls)
                        .append("              thisStore.reload();").append(ls)
                        .append("            }").append(ls);
            }
        }
        // The filter step is independent of the search step: parseParams emits its script again,
        // reassigning params to the filter entries.
        if (filter!=null){
            JSONObject filterParams = new JSONObject();
            parseParams( windowid, containername, ct, objid, subobjname, conid, filter, filterParams, cb);
            if (filterParams.size()>0){
                cb.append("            if (e.field == '").append(elename).append("') {").append(ls)
                        .append("\t             var theStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("'),").append(ls)
                        .append("                  filterparams = new Array();").append(ls);
                // Existing filters are cleared first, so filters from earlier field changes do not
                // pile up.
                cb.append("              if (theStore==undefined){").append(ls)
                        .append("                 Ext.create('Admin.data.p").append(prodid).append(".v").append(versionid).append(".select.").append(dsStoreId).append("', {autoLoad: false});").append(ls)
                        .append("                 theStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls)
                        .append("              }").append(ls)
                        .append("              theStore.clearFilter();").append(ls);
                // Unlike the search block, every filter entry is pushed, including local, global
                // and constant ones, as an exact-match filter of fieldname against the resolved
                // value.
                cb.append("              for(var i=0;i<params.length;i++){").append(ls)
                        .append("                 filterparams.push({property:params[i]['fieldname'],value:params[i]['value'],anyMatch:false,exactMatch:true})").append(";").append(ls)
                        .append("              }").append(ls)
                        .append("              theStore.filter(filterparams);").append(ls)
                        .append("            }").append(ls);
            }
        }
    }

}
