/*
 * Generates the JavaScript source of an Ext JS search-button handler and appends it to a
 * caller-supplied StringBuilder. The method looks up the target data container through
 * NativeSQLService and checks that it is a form, grid or tree. It then emits a function that
 * gathers the search form's values, resolves an optional data source and table name, and builds a
 * filter list from the form's element list. That list is stored in the container's searchParams
 * before initParams is called. Only master-bound handlers are produced, and other calls throw; the
 * emitted text ends with "}," so the caller must place it inside an object literal.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchObject extends BaseService {
    /**
     * Platform line separator appended after each emitted JavaScript line.
     */
    private final String ls = System.lineSeparator();

    /**
     * Supplies the window layout row for the named data container; its conid and containertype
     * columns are read below.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    //查询按钮处理程序
    public void generateSearchObject(Integer windowid,String subobjname,String conid,String datacontainer,boolean ismaster,String eventName,boolean mustsetfiltercon,StringBuilder cb) throws Exception {
        // Fails before any lookup, so a blank container name never reaches the layout query and
        // nothing is appended to cb.
        if (StringUtils.isBlank(datacontainer)){throw new Exception("查询按钮必须指定数据容器！");}
        // Non-master calls append nothing to cb and throw instead.
        if (ismaster){
            LinkedHashMap<String, Object> datacon = nativeSQLService.getWindowLayOutByName(windowid,datacontainer);
            // datacon is used without a null check, so an unknown container name fails here rather
            // than producing output.
            String dataconid = datacon.get("conid").toString();
            // ContainerTypes.valueOf throws IllegalArgumentException when the stored type is not
            // an enum constant name, before the form/grid/tree check below.
            ContainerTypes ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
            if (ct != ContainerTypes.form && ct != ContainerTypes.grid && ct != ContainerTypes.tree){throw new Exception("数据容器必须为form或grid或tree！");}
            // In the emitted code, vals aliases val, so values filled in from the view model
            // change val too. searchParams is a separate copy taken here, before that filling. The
            // Java mustsetfiltercon flag is baked in as a literal true or false.
            cb.append("    ").append(eventName).append(": function(me) {").append(ls)
                    .append("      var mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls)
                    .append("          searchform = Ext.getCmp('").append(conid).append("'),").append(ls)
                    .append("          slavename,tbname,").append(ls)
                    .append("          customdsfield=searchform.").append("dataSourceFieldName").append(",").append(ls)
                    .append("          customtbfield=searchform.").append("tableNameFieldName").append(",").append(ls)
                    .append("          mustsetfiltercon=").append(mustsetfiltercon).append(",").append(ls)
                    .append("          form = me.up('form').getForm(),").append(ls)
                    .append("          val = form.getValues(),").append(ls)
                    .append("\t\t\t searchParams = {},").append(ls)
                    .append("          vals = val,").append(ls)
                    .append("          searchfilter=[],").append(ls)
                    .append("          refs = searchform.getReferences(),elementname,elementype,cansearch=true;").append(ls)
                    .append("      for (var key in val){").append(ls)
                    .append("        searchParams[key]=val[key];").append(ls)
                    .append("      }").append(ls);
            // Only when subobjname is set, keys left empty by the form are taken from the view
            // model record, and keys listed in dtfldlist are turned into epoch milliseconds with
            // getTime.
            if (StringUtils.isNotBlank(subobjname)) {
                cb.append("     var record = searchform.getViewModel().data.").append(subobjname).append(";").append(ls)
                        .append("     var vmdata = record.data;").append(ls)
                        .append("     for (var key in vmdata){").append(ls)
                        .append("        if (!vals[key]){").append(ls)
                        .append("           vals[key] = vmdata[key];").append(ls)
                        .append("           if (searchform.dtfldlist.includes(key) && vals[key]){").append(ls)
                        .append("             vals[key] = vals[key].getTime();").append(ls)
                        .append("           }").append(ls)
                        .append("        }").append(ls)
                        .append("     }").append(ls);
            }
            // A form value in the field named by dataSourceFieldName wins over
            // searchform.datasource, and the table name follows the same precedence; for example,
            // a form value "db2" overrides a configured "db1", so request_slavename becomes "db2".
            // In the element loop, true maps to '1' and false to '0'. Because '0' is a non-empty
            // string, an unchecked checkbox still adds a filter entry whose value comes from
            // searchParams. A missing required element sets cansearch to false and shows a
            // warning.
            cb.append("          if (customdsfield && vals[customdsfield]){").append(ls)
                    .append("              slavename=vals[customdsfield];").append(ls)
                    .append("          }").append(ls)
                    .append("          if (!slavename && searchform.datasource){").append(ls)
                    .append("              slavename=searchform.datasource;").append(ls)
                    .append("          }").append(ls)
                    .append("          if (slavename){").append(ls)
                    .append("              mastercon.searchParams['request_slavename'] = slavename;").append(ls)
                    .append("          }").append(ls)
                    .append("          if (customtbfield && vals[customtbfield]){").append(ls)
                    .append("              tbname=vals[customtbfield];").append(ls)
                    .append("          }").append(ls)
                    .append("          if (!tbname && searchform.tablename){").append(ls)
                    .append("              tbname=searchform.tablename;").append(ls)
                    .append("          }").append(ls)
                    .append("          if (tbname){").append(ls)
                    .append("              mastercon.searchParams['request_tablename'] = tbname;").append(ls)
                    .append("          }").append(ls)
                    .append("          Ext.each(searchform.elelist, function(e) {").append(ls)
                    .append("             var searchvalue=searchParams[e.elementname];").append(ls)
                    .append("             if (e.mustsetfiltercon===true && (!searchvalue || searchvalue=='')){").append(ls)
                    .append("                   cansearch = false;").append(ls)
                    .append("                   Ext.MessageBox.show({title: '提示',msg:'['+e.title+']请设置查询条件！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("                   return;").append(ls)
                    .append("             }").append(ls)
                    .append("             if (searchvalue===true){searchvalue='1';}").append(ls)
                    .append("             if (searchvalue===false){searchvalue='0';}").append(ls)
                    .append("             if (searchvalue) {").append(ls)
                    .append("                elementname = e.elementname;").append(ls)
                    .append("                elementype = e.elementype;").append(ls)
                    .append("\t               searchfilter.push({'name':e.objelement,'value':searchParams[elementname],'op':e.searchop,'sql':e.searchsql});").append(ls)
                    .append("             }").append(ls)
                    .append("\t         });").append(ls)
                    .append("          if (!cansearch){return;}").append(ls)
                    .append("      if (mustsetfiltercon && searchfilter.length==0){").append(ls)
                    .append("        Ext.MessageBox.show({title: '提示',msg: '请设置查询条件！',icon: Ext.MessageBox.WARNING,buttons: Ext.Msg.OK});").append(ls)
                    .append("        return;").append(ls)
                    .append("      }").append(ls)
                    .append("      mastercon.searchParams['searchfilter'] = JSON.stringify(searchfilter);").append(ls)
                    .append("      mastercon.initParams();").append(ls);
            // Closes the emitted function with a trailing comma, so the next generated member can
            // follow in the same object literal.
            cb.append("\t   },").append(ls);
        }else{
            throw new Exception("查询事件必须绑定在主对象上！");
        }
    }
}
