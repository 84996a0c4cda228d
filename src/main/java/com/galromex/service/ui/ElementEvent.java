/*
 * Builds Ext JS view-controller code as JavaScript source text for one form, grid or tree element
 * and appends it to the caller's StringBuilder. Unless eventonly is set, it first writes change,
 * blur and keypress handlers for the element, plus a select handler when select is true. It then
 * writes three cascade methods and a dispatcher that calls them, whatever the flags. Each cascade
 * method comes from its own NativeSQLService query, keyed by window id and element id: dependent
 * stores to reload or filter, format-search elements to refresh, and elements whose visibility or
 * status must be recomputed. Whenever a dependent store is driven by this element's value, the
 * element id is added to the shared hassubfilterlst list.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.ScriptTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are the injected query service and the line separator.
 * Everything it produces goes into the StringBuilder and list passed to each call.
 */
@Service
public class ElementEvent  extends BaseService {
    /**
     * Supplies the three cascade lookups. Each returns rows as ordered maps whose column values
     * are read with toString(), so a null in a required column such as conid, containertype or
     * elementname raises a NullPointerException during generation.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Line terminator placed after every generated line. It is the platform separator, so the
     * emitted script uses CRLF on Windows and LF elsewhere.
     */
    private final String ls  =System.lineSeparator();

    /**
     * 组件事件方法生成
     * @throws Exception
     */
    public void generateEleEvent(Integer prodid, Integer versionid, Integer windowid
            , ContainerTypes ct, String conid, String containername, Integer elementid
            , String eleid, String objelement, ElementTypes et,boolean eventonly
            , boolean select, String subobjname,Boolean ismaster,String onchangeevent
            , String onblurevent, String onkeyevent,  ActionTypes changeActionType
            , ActionTypes blurActionType, ActionTypes keypressActionType,String changeActionName
            , String blurActionName, String keypressActionName,String filterevent,String combowritebackflds
            , List<String> hassubfilterlst, StringBuilder cb) throws Exception {
        //change  事件
        if ( !eventonly ) {
            // Change handler, emitted only when eventonly is false. Every generated member is
            // named e_<eleid>_<suffix>; for example, eleid custno gives e_custno_change. Ext JS
            // passes (field, newValue, oldValue, op). editcon is the element's own container,
            // found by its component id conid, and the grid and tree code below uses it to reach
            // the selected record.
            cb.append("    e_").append(eleid).append("_change: function(field, newValue, oldValue, op) {").append(ls)
                    .append("            var editcon = Ext.getCmp('").append(conid).append("');").append(ls);
            //form中的textfield在容器设置firekeyin时，直接触发组件事件
            if (ct == ContainerTypes.form && et == ElementTypes.textfield) {
                // Emitted before the newValue != oldValue test. With firekeyin set on the form, a
                // form textfield therefore dispatches on every change event, even one that leaves
                // the value the same. Without it, a textfield reaches the dispatcher only from
                // blur or the Enter key.
                cb.append("            if (editcon && editcon.firekeyin) {").append(ls)
                        .append("               this.e_").append(eleid).append("_Event(oldValue,newValue,null,null);").append(ls)
                        .append("            }").append(ls);
            }
            // Everything after this opening brace, including onchangeevent, runs only when the
            // value differs by JavaScript's loose comparison. The brace is closed after the custom
            // code below.
            cb.append("        if (newValue != oldValue) {").append(ls);
            //grid、tree中将新值写回选中记录
            if (ct == ContainerTypes.grid || ct == ContainerTypes.tree) {
                // In a grid or tree, the new value is copied into the first selected record under
                // the field name objelement. When nothing is selected, nothing is written.
                cb.append("            if (editcon.selModel.getSelection() && editcon.selModel.getSelection().length>0){").append(ls)
                  .append("               editcon.selModel.getSelection()[0].set('").append(objelement).append("',newValue);").append(ls)
                  .append("            }").append(ls);
            }
            // Only hidden, combobox, checkbox and tagfield dispatch from the change handler. The
            // text-like types emit nothing here and dispatch from blur or Enter instead, so they
            // do not run the cascade on every keystroke.
            switch (et) {
                case textfield:
                    break;
                case numberfield:
                    break;
                case datefield:
                    break;
                case timefield:
                    break;
                case textarea:
                    break;
                case hidden:
                case combobox:
                case checkbox:
                case tagfield:
                    // Passes the old and new values. The record and source element are null, so
                    // the cascade methods fall back to the dependent container's current
                    // selection.
                    cb.append("            this.e_").append(eleid).append("_Event(oldValue,newValue,null,null);").append(ls);
                    // Clearing a combobox also clears its write-back targets. combowritebackflds
                    // is a comma-separated list of target=source pairs, and only the part before
                    // '=' is used here. For example, 'custname=name,custno' sets custname and
                    // custno to null, either on the selected grid or tree record or on the named
                    // form fields. The container type is baked into the script as the string
                    // literal from ct.name().
                    if (et == ElementTypes.combobox && StringUtils.isNotBlank(combowritebackflds)){
                        cb.append("        if (newValue==null){").append(ls)
                                .append("           var writebackflds = '").append(combowritebackflds).append("'.split(','),").append(ls)
                                .append("\t            mastercon=Ext.getCmp('").append(conid).append("'),").append(ls)
                                .append("               contype='").append(ct.name()).append("',").append(ls)
                                .append("               str,wbflds;").append(ls)
                                .append("           for(var j=0;j<writebackflds.length;j++){").append(ls)
                                .append("               str = writebackflds[j];").append(ls)
                                .append("               wbflds=[];").append(ls)
                                .append("               wbflds = str.split('=');").append(ls)
                                .append("               if (contype=='grid' || contype=='tree'){").append(ls)
                                .append("                  mastercon.getSelectionModel().getSelection()[0].set(wbflds[0],null);").append(ls)
                                .append("               }else if (contype=='form'){").append(ls)
                                .append("                  mastercon.getForm().findField(wbflds[0]).setValue(null);").append(ls)
                                .append("               }").append(ls)
                                .append("           }").append(ls)
                                .append("        }").append(ls);
                    }
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if (changeActionType==ActionTypes.ExecuteSql||changeActionType==ActionTypes.SearchObject) {
                        // For ExecuteSql or SearchObject the work lives in a method of the owning
                        // container's controller named changeActionName, which is called with the
                        // field. Any other action type emits no call.
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(changeActionName).append("(field);").append(ls);
                    }
                    break;
                default:

                    break;
            }
            // Designer-supplied script is pasted verbatim inside the value-changed block, so it
            // can use field, newValue, oldValue and editcon. It is not checked and must be
            // complete JavaScript on its own.
            if (StringUtils.isNotBlank(onchangeevent)) {
                cb.append(onchangeevent).append(ls);
            }
            // The first brace closes the value-changed test and the second closes the handler. The
            // trailing comma separates members of the controller object being assembled.
            cb.append("        }").append(ls);
            cb.append("\t   },").append(ls);
        }

        //blur  事件
        //combobox 没有blur事件，选择好以后自动调用
        if (!eventonly) {
            // Blur handler. The text-like types dispatch with the current value as both old and
            // new value and the field as thisele. hidden, checkbox and combobox get an empty
            // generated body. tagfield and any type not listed in the switch get only onblurevent.
            cb.append("    e_").append(eleid).append("_blur: function(me, event, eOpts) {").append(ls);
            switch (et) {
                case textfield:
                    // Because the old and new values are the same here, the cascade methods'
                    // oldvalue!=null tests depend only on whether the field's current value is
                    // non-null. A null field therefore leaves dependent form fields and selected
                    // rows untouched.
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if (blurActionType==ActionTypes.ExecuteSql||blurActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(blurActionName).append("(me);").append(ls);
                    }
                    break;
                case numberfield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (blurActionType==ActionTypes.ExecuteSql||blurActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(blurActionName).append("(me);").append(ls);
                    }
                    break;
                case datefield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (blurActionType==ActionTypes.ExecuteSql||blurActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(blurActionName).append("(me);").append(ls);
                    }
                    break;
                case timefield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (blurActionType==ActionTypes.ExecuteSql||blurActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(blurActionName).append("(me);").append(ls);
                    }
                    break;
                case hidden:
                    break;
                case textarea:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (blurActionType==ActionTypes.ExecuteSql||blurActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(blurActionName).append("(me);").append(ls);
                    }
                    break;
                case checkbox:
                    break;
                case combobox:
                    break;
            }
            // Custom blur code follows the generated dispatch, so for the text-like types it runs
            // after the whole cascade.
            if (StringUtils.isNotBlank(onblurevent)) {
                cb.append(onblurevent).append(ls);
            }
            cb.append("\t   },").append(ls);
        }

        //keypress  事件
        //combobox,checkbox,tagfield不用监控keypress事件，data_change等价
        if (!eventonly) {
            // Keypress handler. Everything, including onkeyevent, is wrapped in a test for keyCode
            // 13, so only the Enter key dispatches. textarea is left out of this switch, unlike in
            // blur, so Enter inside a textarea does not start the cascade.
            cb.append("    e_").append(eleid).append("_keypress: function(me, e, eOpts) {").append(ls)
                .append("        if (e.keyCode==13){").append(ls);  //输入回车事件
            switch (et) {
                case textfield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if (keypressActionType==ActionTypes.ExecuteSql||keypressActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(keypressActionName).append("(me);").append(ls);
                    }
                    break;
                case numberfield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (keypressActionType==ActionTypes.ExecuteSql||keypressActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(keypressActionName).append("(me);").append(ls);
                    }
                    break;
                case datefield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (keypressActionType==ActionTypes.ExecuteSql||keypressActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(keypressActionName).append("(me);").append(ls);
                    }
                    break;
                case timefield:
                    cb.append("           this.e_").append(eleid).append("_Event(me.value,me.value,null,me);").append(ls);
                    //若为执行sql或检索对象，则调用容器controller中的对应方法
                    if  (keypressActionType==ActionTypes.ExecuteSql||keypressActionType==ActionTypes.SearchObject){
                        cb.append("           \t var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
                                .append("              mastercon.controller.").append(keypressActionName).append("(me);").append(ls);
                    }
                    break;
                case textarea:
                    break;
                case checkbox:
                    break;
                case tagfield:
                    break;
                case combobox:
                    break;
                default:
                    break;
            }
            // Custom key code runs inside the Enter test, after the dispatch.
            if (StringUtils.isNotBlank(onkeyevent)) {
                cb.append(onkeyevent).append(ls);
            }
            // Closes the Enter test, then the handler.
            cb.append("        }").append(ls).append("    },").append(ls);
        }

        //select  事件
        //combobox选择后回填数据，timefield及其他组件选择后触发组件事件
        if (!eventonly && select ) {
            // Select handler, emitted only when select is also true. For a combobox it copies
            // values from the chosen store record into the owning container instead of
            // dispatching; a combobox dispatches from its change handler.
            if (et == ElementTypes.combobox) {
                cb.append("    e_").append(eleid).append("_select: function(combo, record, eOpts) {").append(ls);

                // Each target=source pair reads record.data[source]. A pair without '=' uses one
                // name for both, so 'custname=name,custno' copies name into custname and custno
                // into custno. A source field missing from the record shows a warning box for that
                // pair only, and the loop carries on with the remaining pairs.
                if ( StringUtils.isNotBlank(combowritebackflds)){
                    cb.append("        var writebackflds = '").append(combowritebackflds).append("'.split(','),").append(ls)
                            .append("\t         mastercon=Ext.getCmp('").append(conid).append("'),").append(ls)
                            .append("            contype='").append(ct.name()).append("',").append(ls)
                            .append("            str,wbflds,fieldname,value;").append(ls)
                            .append("        for(var j=0;j<writebackflds.length;j++){").append(ls)
                            .append("            str = writebackflds[j];").append(ls)
                            .append("            wbflds=[];").append(ls)
                            .append("            wbflds = str.split('=');").append(ls)
                            .append("            if (wbflds.length>1){").append(ls)
                            .append("              fieldname = wbflds[1];").append(ls)
                            .append("            }else{").append(ls)
                            .append("              fieldname = wbflds[0];").append(ls)
                            .append("            }").append(ls)
                            .append("            value=record.data[fieldname];").append(ls)
                            .append("            if (value===undefined){").append(ls)
                            .append("              Ext.MessageBox.show({title: '提示',msg: '回填字段'+fieldname+'不存在！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                            .append("            }else{").append(ls)
                            .append("              if (contype=='grid' || contype=='tree'){").append(ls)
                            .append("                 mastercon.getSelectionModel().getSelection()[0].set(wbflds[0],value);").append(ls)
                            .append("              }else if (contype=='form'){").append(ls)
                            .append("                 mastercon.getForm().findField(wbflds[0]).setValue(value);").append(ls)
                            .append("              }").append(ls)
                            .append("            }").append(ls)
                            .append("        }").append(ls);
                }

                // With no write-back list, the combobox select handler is emitted with an empty
                // body.
                cb.append("\t   },").append(ls);
            } else if (et == ElementTypes.timefield) {
                // For a timefield, the picked value is read from record.data.date and passed as
                // both old and new value.
                cb.append("    e_").append(eleid).append("_select: function(combo, record, eOpts) {").append(ls)
                        .append("        this.e_").append(eleid).append("_Event(record.data.date,record.data.date,null,null);").append(ls)
                        .append("\t   },").append(ls);
            } else {
                // Other types get a select handler with the (field, value, eOpts) signature, which
                // dispatches the selected value as both old and new.
                cb.append("    e_").append(eleid).append("_select: function(field, value, eOpts) {").append(ls)
                        .append("        this.e_").append(eleid).append("_Event(value,value,null,null);").append(ls)
                        .append("\t   },").append(ls);
            }
        }

        //组件联动获值：主窗口容器getSelectionModel().getSelection()[0]获得选中记录（含grid），getForm().findField('name').getValue()获得单值
        // 一个组件可以对应数据集中的多个对应关系：store的filter(property,value,anyMatch[OFF],caseSensitive,exactMatch[ON])形成store
        //filterRecord 和子窗口容器grid的filter过滤都可设置store中的数据
        cb.append("    e_").append(eleid).append("_filter_Event: function(mastercon,oldvalue,value,widegetrec) {").append(ls);
        //获得所有本组件的相关级联组件
        List<LinkedHashMap<String, Object>> cascadeElemets = nativeSQLService.getCascadeElements(windowid,elementid);
        // Each row describes another element whose store depends on this one. It gives
        // elementname, the store id dsStoreId, the container type and component id, an optional
        // view-model object subobjname, and a datasource JSON with type, sql, params and filter.
        // Rows whose params and filter do not reference this element add no code, so the generated
        // method body can be empty.
        for (LinkedHashMap<String, Object> mp : cascadeElemets) {
            String elementname = mp.get("elementname").toString();
            String dsStoreId = mp.get("dsStoreId").toString();
            // valueOf throws IllegalArgumentException when the stored container type is not the
            // name of a ContainerTypes constant.
            ContainerTypes ect = ContainerTypes.valueOf(mp.get("containertype").toString());
            String econid = mp.get("conid").toString();
            String esubobjname = mp.get("subobjname") == null ? null : mp.get("subobjname").toString();
            String datasource = mp.get("datasource").toString();
            // fastjson throws on malformed datasource text, which aborts generation of this
            // element.
            JSONObject json = JSON.parseObject(datasource);
            // params drives a server-side reload and filter drives client-side filtering; one row
            // may carry both. The datasource type is checked by valueOf in the same way as the
            // container type.
            DataSourceTypes type = DataSourceTypes.valueOf(json.getString("type"));
            String sql = json.getString("sql");
            JSONArray params = json.getJSONArray("params");
            JSONArray filter = json.getJSONArray("filter");
            // A json datasource skips the reload branch and can only be filtered below.
            if (type != DataSourceTypes.json && params != null) {
                JSONObject searchParams = new JSONObject();
                // Every param is checked before matching. For a db datasource with SQL, the param
                // name must occur in the SQL text as a plain substring, or generation fails with
                // an exception naming the param.
                for (Object o : params) {
                    JSONObject jo = (JSONObject) o;
                    ParamsTypes pt = ParamsTypes.valueOf(jo.getString("type"));
                    String paramName = jo.getString("name");
                    String value = jo.getString("value");
                    String subject = jo.getString("subject");
                    if (type == DataSourceTypes.db && StringUtils.isNotBlank(sql) && !sql.contains(paramName)) {
                        throw new Exception("脚本中未包含参数：" + paramName);
                    }
                    // A null value is accepted only for global params, which then use their own
                    // name as the value. Any other param type without a value aborts generation.
                    if (value == null) {
                        if (pt == ParamsTypes.global) {
                            value = paramName;
                        } else {
                            throw new Exception("参数：" + paramName + "value未设置！");
                        }
                    }
                    //对value进行简单处理
                    if (StringUtils.isNotBlank(value)) {
                        // A value may carry a prefix separated by '@'; the part after the first
                        // '@' is kept. For example, 'orders@custno' becomes 'custno', 'custno'
                        // stays as it is, and 'a@b@c' becomes 'b'.
                        String[] ps = value.split("@");
                        if (ps.length > 1) {
                            value = ps[1];
                        } else {
                            value = ps[0];
                        }
                    }
                    //若参数类型为容器，则以参数类型为容器，对应字段为窗口名的参数作为过滤参数加入到searchParams中
                    if (pt == ParamsTypes.container && containername.equals(subject) && objelement.equals(value)) {
                        // A param counts only when it is a container param whose subject is this
                        // element's container name and whose value is this element's field name.
                        // It is collected under its param name, and eleid is added to the caller's
                        // hassubfilterlst at most once because of the contains test.
                        searchParams.put(paramName, value);
                        if ( !hassubfilterlst.contains(eleid) ){
                            hassubfilterlst.add(eleid);
                        }
                    }
                }
                // Code is emitted only when at least one param matched.
                if (searchParams.size() > 0) {
                    // The dependent store is looked up by id. When it is absent, it is created
                    // with autoLoad from the class
                    // Admin.data.p<prodid>.v<versionid>.select.<dsStoreId> and then looked up
                    // again under the same id. For example, prodid 3, versionid 7 and store id
                    // orderStore give Admin.data.p3.v7.select.orderStore.
                    cb.append("\t var thisStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("'),").append(ls)
                            .append("      searchParams={};").append(ls)
                            .append("  if (thisStore==undefined){").append(ls)
                            .append("     Ext.create('Admin.data.p").append(prodid).append(".v").append(versionid).append(".select.").append(dsStoreId).append("', {autoLoad: true});").append(ls)
                            .append("\t    thisStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls)
                            .append("  }").append(ls)
                                .append("  searchParams=thisStore.proxy.extraParams;").append(ls);
                    //获取子联动的容器，若子容器为form则直接设置为null，若为grid则需先判断当前存在选中的记录需直接设置选中记录中的字段，否则设置原始数据集字段
                    switch (ect) {
                        // Before the reload, the dependent element's value is cleared so it does
                        // not keep a value chosen under the previous parameters. In a form it is
                        // reset only when oldvalue is not null, and the named view-model object,
                        // if any, is cleared as well.
                        case form:
                        case searchform:
                            cb.append("\t var eform=Ext.getCmp('").append(econid).append("');").append(ls)
                                    .append("  if (oldvalue!=null){eform.getForm().findField('").append(elementname).append("').setValue(null);}").append(ls);
                            if (StringUtils.isNotBlank(esubobjname)) {
                                cb.append("  eform.getViewModel().data.").append(esubobjname).append(".set('").append(elementname).append("',null);").append(ls);
                            }
                            break;
                        case grid:
                        case tree:
                            // In a grid or tree, a record handed to the dispatcher takes
                            // precedence: its data field is nulled directly, with no oldvalue
                            // test. Otherwise the first selected row of the dependent grid is
                            // cleared through set(), but only when oldvalue is not null.
                            cb.append("  if (widegetrec){").append(ls)
                              .append("      widegetrec.data.").append(elementname).append("=null;").append(ls)
                              .append("  }else{").append(ls)
                              .append("\t     var egrid=Ext.getCmp('").append(econid).append("'),selected=egrid.getSelectionModel().getSelection();").append(ls)
                              .append("      if (selected && selected[0]){").append(ls)
                              .append("         if (oldvalue!=null){selected[0].set('").append(elementname).append("',null);}").append(ls)
                              .append("      }").append(ls)
                              .append("  }").append(ls);
                            break;
                    }
                    // Each collected entry becomes a request parameter whose key and source field
                    // are both the entry's value, which is this element's field name. When that
                    // name is objelement, the dispatcher's new value is used. Otherwise the value
                    // is read from the master form field or, in a grid or tree, from the first
                    // selected record.
                    switch (ct) {
                        case form:
                        case searchform:
                            for (Map.Entry<String, Object> e : searchParams.entrySet()) {
                                if (objelement.equals(e.getValue().toString())) {
                                    cb.append("  searchParams['").append(e.getValue()).append("'] = value").append(";").append(ls);
                                }else {
                                    cb.append("  searchParams['").append(e.getValue()).append("'] = mastercon.getForm().findField('").append(e.getValue().toString()).append("').getValue();").append(ls);
                                }
                            }
                            break;
                        case grid:
                        case tree:
                            for (Map.Entry<String, Object> e : searchParams.entrySet()) {
                                if (objelement.equals(e.getValue().toString())) {
                                    cb.append("  searchParams['").append(e.getValue()).append("'] = value").append(";").append(ls);
                                }else {
                                    cb.append("  searchParams['").append(e.getValue()).append("'] = mastercon.getSelectionModel().getSelection()[0].data.")
                                            .append(e.getValue().toString()).append(";").append(ls);
                                }
                            }
                            break;
                    }

                    // searchParams is the proxy's own extraParams object, so the entries are
                    // already in place. Ext.apply merges them once more, and reload() then queries
                    // the server; extra params already on the proxy are kept.
                    cb.append("  Ext.apply(thisStore.proxy.extraParams, searchParams);").append(ls).append("  thisStore.reload();").append(ls);
                }
            }
            // Filter params follow the same pattern as search params but act on the store on the
            // client side. There is no SQL check. Both the param name and the value lose their '@'
            // prefix, and the cleaned name becomes the record property to filter on.
            if (filter != null) {
                JSONObject filterParams = new JSONObject();
                for (Object o : filter) {
                    JSONObject jo = (JSONObject) o;
                    String paramName = jo.getString("name");
                    String value = jo.getString("value");
                    ParamsTypes pt = ParamsTypes.valueOf(jo.getString("type"));
                    String subject = jo.getString("subject");
                    if (value == null) {
                        if (pt == ParamsTypes.global) {
                            value = paramName;
                        } else {
                            throw new Exception("参数：" + paramName + "value未设置！");
                        }
                    }
                    String[] ps = null;
                    // For example, a name 'orders@status' filters on the property status; a name
                    // without '@' is used whole.
                    ps = paramName.split("@");
                    if (ps.length > 1) {
                        paramName = ps[1];
                    } else {
                        paramName = ps[0];
                    }
                    if (StringUtils.isNotBlank(value)) {
                        ps = value.split("@");
                        if (ps.length > 1) {
                            value = ps[1];
                        } else {
                            value = ps[0];
                        }
                    }
                    // Matching uses the same container-name and field-name test as the search
                    // params, and again adds eleid to hassubfilterlst at most once.
                    if (pt == ParamsTypes.container && containername.equals(subject) && objelement.equals(value)) {
                        filterParams.put(paramName, value);
                        if ( !hassubfilterlst.contains(eleid) ){
                            hassubfilterlst.add(eleid);
                        }
                    }
                }
                if (filterParams.size() > 0) {
                    // clearFilter() removes every filter on the dependent store before the new
                    // list is applied, so filters do not pile up across repeated changes.
                    cb.append("\t var theStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("'),").append(ls)
                            .append("      filterparams = new Array();").append(ls)
                            .append("  if (theStore==undefined){").append(ls)
                            .append("     Ext.create('Admin.data.p").append(prodid).append(".v").append(versionid).append(".select.").append(dsStoreId).append("', {autoLoad: true});").append(ls)
                            .append("\t    theStore = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls)
                            .append("  }").append(ls)
                            .append("  theStore.clearFilter();").append(ls);
                    // Each entry yields an exact whole-value match (anyMatch false, exactMatch
                    // true) on the property named by the entry key. The value is the dispatcher's
                    // new value when the entry names objelement; otherwise it is read from the
                    // master container's form or first selected record.
                    switch (ct) {
                        case form:
                        case searchform:
                            for (Map.Entry<String, Object> e : filterParams.entrySet()) {
                                if (objelement.equals(e.getValue().toString())) {
                                    cb.append("\t filterparams.push({property:'").append(e.getKey()).append("',value:value,anyMatch:false,exactMatch:true})").append(";").append(ls);
                                }else {
                                    cb.append("\t filterparams.push({property:'").append(e.getKey()).append("',value:mastercon.getForm().findField('").append(e.getValue().toString()).append("').getValue,anyMatch:false,exactMatch:true})").append(";").append(ls);
                                }
                            }
                            break;
                        case grid:
                        case tree:
                            for (Map.Entry<String, Object> e : filterParams.entrySet()) {
                                if (objelement.equals(e.getValue().toString())) {
                                    cb.append("\t filterparams.push({property:'").append(e.getKey()).append("',value:value,anyMatch:false,exactMatch:true})").append(";").append(ls);
                                }else {
                                    cb.append("\t filterparams.push({property:'").append(e.getKey()).append("',value:mastercon.getSelectionModel().getSelection()[0].data.")
                                            .append(e.getValue().toString()).append(",anyMatch:false,exactMatch:true});").append(ls);
                                }
                            }
                            break;
                    }
                    // filter() applies the whole array in one step. The dependent element is
                    // cleared afterwards, and here both the record branch and the selection branch
                    // test oldvalue.
                    cb.append( "  theStore.filter(filterparams);").append(ls);

                    switch (ect) {
                        case form:
                        case searchform:
                            cb.append("\t var eform=Ext.getCmp('").append(econid).append("');").append(ls)
                                    .append("  if (oldvalue!=null){eform.getForm().findField('").append(elementname).append("').setValue(null);}").append(ls);
                            if (StringUtils.isNotBlank(esubobjname)) {
                                cb.append("  eform.getViewModel().data.").append(esubobjname).append(".set('").append(elementname).append("',null);").append(ls);
                            }
                            break;
                        case grid:
                        case tree:
                            cb.append("    if (widegetrec){").append(ls)
                              .append("      if (oldvalue!=null){widegetrec.data.").append(elementname).append("=null;}").append(ls)
                              .append("    }else{").append(ls)
                              .append("\t     var egrid=Ext.getCmp('").append(econid).append("'),selected=egrid.getSelectionModel().getSelection();").append(ls)
                              .append("      if (selected && selected[0]){").append(ls)
                              .append("        if (oldvalue!=null){selected[0].set('").append(elementname).append("',null);}").append(ls)
                              .append("      }").append(ls)
                              .append("    }").append(ls);
                            break;
                    }
                }
            }
        }

        // Closes the filter method, which is emitted even when no row produced code.
        cb.append("    },").append(ls);


        //获取所有本组件相关的格式化检索组件，以fmtelementid 匹配函数formatsearch进行执行
        cb.append("    e_").append(eleid).append("_format_Event(mastercon,oldvalue,value,widegetrec) {").append(ls);
        // Format-search rows name elements whose container controller has a
        // formatsearch<elementid> method to call. Each row carries elementid, elementname,
        // ismaster, container type, container name, component id, an optional subobjname and a
        // script JSON with type and params.
        List<LinkedHashMap<String, Object>> formatSearchElemets = nativeSQLService.getCascadeFormatSearchElements(windowid,elementid);
        for (LinkedHashMap<String,Object> mp : formatSearchElemets){
            Integer fmtelementid = Integer.valueOf(mp.get("elementid").toString());
            String fmtelementname = mp.get("elementname").toString();
            // A missing ismaster counts as false. Boolean.valueOf also yields false for any text
            // other than 'true', ignoring case.
            Boolean fmtismaster = mp.get("ismaster") != null && Boolean.valueOf(mp.get("ismaster").toString());
            ContainerTypes fmtcconttype = ContainerTypes.valueOf(mp.get("containertype").toString());
            String fmtcontainername = mp.get("containername").toString();
            String fmtconid = mp.get("conid").toString();
            String script = mp.get("script").toString();
            String fmtsubobjname = mp.get("subobjname") == null ? null : mp.get("subobjname").toString();
            // The script variable is reused. After parsing it holds the SQL for db scripts or the
            // JavaScript for js scripts, and the param check below tests whether each param name
            // occurs in that text.
            JSONObject json = JSON.parseObject(script);
            ScriptTypes type = null;
            script="";
            // valueOf rejects unknown script types. For a type other than db or js, script stays
            // empty and the blank test below skips the param-name check.
            type = ScriptTypes.valueOf(json.getString("type"));
            switch (type) {
                case db:
                    script = json.getString("sql");
                    break;
                case js:
                    script = json.getString("js");
                    break;
            }
            JSONArray params = json.getJSONArray("params");
            //ismaster 决定单组件格式化检索的类型：form适用于主窗口和子窗口,grid、tree仅适用于子窗口（选中或新增记录）
            boolean isformat = false;
            String paramName;
            // Params are scanned until the first match. Params after that match are neither
            // checked against the script nor tested for a null value.
            if (params!=null ) {
                for (Object o : params) {
                    JSONObject jo = (JSONObject) o;
                    ParamsTypes pt = ParamsTypes.valueOf(jo.getString("type"));
                    paramName = jo.getString("name");
                    String value = jo.getString("value");
                    String subject = jo.getString("subject");
                    if (StringUtils.isNotBlank(script) && !script.contains(paramName)) {
                        throw new Exception("脚本中未包含参数：" + paramName);
                    }
                    if (value == null) {
                        if (pt == ParamsTypes.global) {
                            value = paramName;
                        } else {
                            throw new Exception("参数：" + paramName + "value未设置！");
                        }
                    }
                    // Here every '@' is removed rather than split on: '@custno' becomes 'custno'
                    // and 'a@b' becomes 'ab'.
                    if (StringUtils.isNotBlank(value) && value.contains("@")) {
                        value = value.replace("@", "");
                    }
                    // A container param matches on this element's container name and field name.
                    if (pt == ParamsTypes.container) {
                        if (containername.equals(subject) && objelement.equals(value)) {
                            isformat = true;
                        }
                    }
                    // An object param matches on subobjname and this element's field name. equals
                    // is called on subobjname, so it must be non-null once an object param is
                    // reached.
                    if (pt == ParamsTypes.object) {
                        if (subobjname.equals(subject) && objelement.equals(value)) {
                            isformat = true;
                        }
                    }
                    if (isformat) {
                        break;
                    }
                }
            }
            // At most one block is emitted per format-search row. Each block declares fomatcon,
            // sets isnew to false and recordstatus to 'U', and switches recordstatus to 'C' when
            // the target record is new.
            if (isformat){
                cb.append("   var fomatcon = Ext.getCmp('").append(fmtconid).append("'),isnew=false,recordstatus='U';").append(ls);
                switch ( fmtcconttype){
                    case form:
                    case searchform:
                        // For a form, isnew comes from the form field named isnew, compared with
                        // the string 'true'. When getForm() returns nothing, the view-model object
                        // named by fmtsubobjname is checked instead, compared with boolean true.
                        cb.append("  var formatfrm=fomatcon.getForm();").append(ls)
                          .append("  if (formatfrm){").append(ls)
                          .append("     isnew=formatfrm.findField('isnew').getValue()=='true';").append(ls)
                          .append("  }else{").append(ls);
                        if (StringUtils.isNotBlank(fmtsubobjname)){
                            cb.append("     isnew=fomatcon.getViewModel().data.").append(fmtsubobjname).append(".data.isnew===true;");
                        }
                        // For a new record, the formatted element is cleared before the call.
                        // formatsearch<elementid> is then called with a null record; element 15,
                        // for example, gives formatsearch15(null,recordstatus).
                        cb.append("  }").append(ls)
                          .append("  if (isnew===true){").append(ls)
                          .append("     recordstatus='C';").append(ls)
                          .append("     if (formatfrm){formatfrm.findField('").append(fmtelementname).append("').setValue(null);}").append(ls);
                        if (StringUtils.isNotBlank(fmtsubobjname)){
                            cb.append("     fomatcon.getViewModel().data.").append(fmtsubobjname).append(".set('").append(fmtelementname).append("',null);").append(ls);
                        }
                        cb.append("  }").append(ls).append("  fomatcon.controller.formatsearch").append(fmtelementid).append("(null,recordstatus);").append(ls);
                        break;
                    case grid:
                    case tree:
                        // Same container: the first selected record decides isnew through its
                        // data.isnew flag. It is cleared when new and then passed to
                        // formatsearch<elementid>.
                        if ( fmtcontainername.equals(containername) ) { //选中记录或新建记录
                            cb.append("  var selectedrec=fomatcon.getSelectionModel().getSelection(),fmtrec=null;").append(ls)
                                    .append("  if (selectedrec){").append(ls)
                                    .append("    fmtrec=selectedrec[0];").append(ls)
                                    .append("    isnew=fmtrec.data.isnew;").append(ls)
                                    .append("    if (isnew===true){").append(ls)
                                    .append("      recordstatus = 'C';").append(ls)
                                    .append("      fmtrec.set('").append(fmtelementname).append("',null);").append(ls)
                                    .append("    }").append(ls)
                                    .append("  }").append(ls)
                                    .append("  fomatcon.controller.formatsearch").append(fmtelementid).append("(fmtrec,recordstatus);").append(ls);
                        }else{
                            // Different container: code runs only when this element belongs to a
                            // master container and the target does not. It then calls the
                            // container's own formatsearch with status 'C' and no element id.
                            // ismaster is unboxed here, so it must not be null.
                            if ( ismaster && !fmtismaster ){  //当前组件为主容器组件，且联动组件为子容器，则格式化检索为新建
                                cb.append("  recordstatus = 'C';").append(ls)
                                        .append("  fomatcon.formatsearch(recordstatus);").append(ls);
                            }
                        }
                        break;
                }
            }
        }
        // Closes the format method.
        cb.append("    },").append(ls);
        //组件可见、状态控制联动
        cb.append("    e_").append(eleid).append("_control_Event(mastercon,oldvalue,value,widegetrec) {").append(ls);
        //获得所有本组件相关的可见、状态控制组件
        List<LinkedHashMap<String, Object>> visibleStatusElemets = nativeSQLService.getCascadeVisibleStatusElements(windowid,elementid);
        // Each visibility or status row may hold a visible script and an elementstatus script,
        // both JSON shaped like the format script.
        for (LinkedHashMap<String,Object> mp : visibleStatusElemets){
            Integer vselementid = Integer.valueOf(mp.get("elementid").toString());
            Boolean vsismaster = mp.get("ismaster") != null && Boolean.valueOf(mp.get("ismaster").toString());
            ContainerTypes vscconttype = ContainerTypes.valueOf(mp.get("containertype").toString());
            String vscontainername = mp.get("containername").toString();
            String vsconid = mp.get("conid").toString();
            String visiblestatus = mp.get("visible") == null ? null : mp.get("visible").toString();
            String elementstatus = mp.get("elementstatus") == null ? null : mp.get("elementstatus").toString();
            // The scripts are wrapped into at most two entries tagged visiblecontrol and
            // statuscontrol. The tag later becomes the name prefix of the controller method to
            // call.
            JSONArray vsja = new JSONArray();
            boolean isvs=false;
            JSONObject json=null;
            ScriptTypes type=null;
            JSONArray params=null;
            String script =null;
            String visibleOrStatus=null;
            if ( StringUtils.isNotBlank(visiblestatus) ){
                JSONObject jo = new JSONObject();
                jo.put("mark", "visiblecontrol");
                jo.put("script", visiblestatus);
                vsja.add(jo);
            }
            if ( StringUtils.isNotBlank(elementstatus) ){
                JSONObject jo = new JSONObject();
                jo.put("mark", "statuscontrol");
                jo.put("script", elementstatus);
                vsja.add(jo);
            }
            // Entries are checked independently. The flag and parsed values are reset for each
            // entry, so a match on the visibility script does not carry over to the status script,
            // or the other way round.
            for ( Object vso : vsja ){
                isvs=false;
                type=null;
                json=null;
                params=null;
                JSONObject vsjson = (JSONObject)vso;
                json = JSON.parseObject(vsjson.getString("script"));
                visibleOrStatus = vsjson.getString("mark");
                script="";
                type = ScriptTypes.valueOf(json.getString("type"));
                switch (type) {
                    case db:
                        script = json.getString("sql");
                        break;
                    case js:
                        script = json.getString("js");
                        break;
                }
                // Param checking, '@' removal and matching work exactly as for format-search
                // params, including the stop at the first match.
                params = json.getJSONArray("params");
                if ( params!=null ) {
                    for (Object o : params) {
                        JSONObject jo = (JSONObject) o;
                        ParamsTypes pt = ParamsTypes.valueOf(jo.getString("type"));
                        String paramName = jo.getString("name");
                        String value = jo.getString("value");
                        String subject = jo.getString("subject");
                        if (StringUtils.isNotBlank(script) && !script.contains(paramName)) {
                            throw new Exception("脚本中未包含参数：" + paramName);
                        }
                        if (value == null) {
                            if (pt == ParamsTypes.global) {
                                value = paramName;
                            } else {
                                throw new Exception("参数：" + paramName + "value未设置！");
                            }
                        }
                        if (StringUtils.isNotBlank(value) && value.contains("@")) {
                            value = value.replace("@", "");
                        }
                        if (pt == ParamsTypes.container) {
                            if (containername.equals(subject) && objelement.equals(value)) {
                                isvs = true;
                            }
                        }
                        if (pt == ParamsTypes.object) {
                            if (subobjname.equals(subject) && objelement.equals(value)) {
                                isvs = true;
                            }
                        }
                        if (isvs) {
                            break;
                        }
                    }
                }
                if (isvs) {
                    cb.append("   var vscon = Ext.getCmp('").append(vsconid).append("');").append(ls);
                    switch (vscconttype) {
                        case form:
                        case searchform:
                            // For a form target, <mark><elementid> is called on the container's
                            // controller with no record. For example, visiblecontrol with element
                            // 12 gives vscon.controller.visiblecontrol12(null).
                            cb.append("  vscon.controller.").append(visibleOrStatus).append(vselementid).append("(null);").append(ls);
                            break;
                        case grid:
                        case tree:
                            if (vscontainername.equals(containername)) { //选中记录
                                // Same container: the triggering value is first written into the
                                // first selected record under objelement, so the control method
                                // sees it, and that record is then passed in.
                                cb.append("  var record=vscon.getSelectionModel().getSelection()[0];").append(ls)
                                        .append("  record.set('").append(objelement).append("',value);").append(ls)
                                        .append("  vscon.controller.").append(visibleOrStatus).append(vselementid).append("(record);").append(ls);
                            } else {
                                // Master-to-child case: calls the container's own visiblecontrol()
                                // or statuscontrol() with no element id.
                                if (ismaster && !vsismaster) {  //当前组件为主容器组件，且联动组件为子容器
                                    cb.append("  vscon.").append(visibleOrStatus).append("();").append(ls);
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Closes the control method.
        cb.append("    },").append(ls);
        // Dispatcher called by the generated handlers. It resolves this element's container and
        // runs filter, then format, then control with the same arguments, so dependent stores are
        // reloaded or filtered before format searches and visibility or status rules run.
        cb.append("    e_").append(eleid).append("_Event: function(oldvalue,value,widegetrec,thisele) {").append(ls)
          .append("\t         var mastercon=Ext.getCmp('").append(conid).append("');").append(ls)
          .append("          this.e_").append(eleid).append("_filter_Event(mastercon,oldvalue,value,widegetrec);").append(ls)
          .append("          this.e_").append(eleid).append("_format_Event(mastercon,oldvalue,value,widegetrec);").append(ls)
          .append("          this.e_").append(eleid).append("_control_Event(mastercon,oldvalue,value,widegetrec);").append(ls);
       // filterevent is appended verbatim with no blank check and becomes the tail of the
       // dispatcher body, after the three cascade calls.
       cb.append(ls).append(filterevent).append(ls).append("\t   },").append(ls);
    }
}
