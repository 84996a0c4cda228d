/*
 * Generates Ext JS source files from database metadata for one window object. One model, one store
 * and one view model are written for each of the object's sub-objects. Sub-object rows come from
 * NativeSQLService and are checked for exactly one master. Each sub-object's elements are then
 * fetched and turned into field and sorter definitions. Each text is built in a StringBuilder,
 * reused per sub-object, and written under app/model, app/data or app/view. Output paths and class
 * names are derived from the same product, version, window and object values.
 */
package com.galromex.service.ui.data;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.DataTypes;
import com.galromex.enums.SortTypes;
import com.galromex.service.NativeSQLService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowData extends  BaseService {
    /**
     * Platform line separator appended after every generated line, so the written files use the
     * host's line endings.
     */
    private final String ls = System.lineSeparator();
    /**
     * Source of the metadata rows, each a map keyed by column name; these keys are read below as
     * required or optional columns.
     */
    @Autowired
    private NativeSQLService nativeSQLService;
    
    /**
     * staticPach is used as a plain prefix with "app" appended directly, so it must already end
     * with a separator. For example, staticPach "/web/", prodid 3, versionid 1, windowname "order"
     * and objname "main" give basePath "p3/v1/order/main" and modelPath
     * "/web/app/model/p3/v1/order/main" on Unix.
     */
    public void generateDataModel(String staticPach,Integer prodid,Integer versionid,Integer windowid,String windowname,String objname) throws Exception{
        
        
        String basePath =new StringBuilder()
                .append("p").append(prodid)
                  .append(File.separatorChar).append("v").append(versionid)
                  .append(File.separatorChar).append(windowname)
                  .append(File.separatorChar).append(objname).toString();
        
        String modelPath=new StringBuilder()
                .append(staticPach)
                 .append("app").append(File.separatorChar)
                 .append("model").append(File.separatorChar)
                  .append(basePath)
                  .toString();
      
        String dataPath=new StringBuilder()
                .append(staticPach)
                 .append("app").append(File.separatorChar)
                 .append("data").append(File.separatorChar)
                  .append(basePath)
                  .toString();
        
        String vmPath=new StringBuilder()
                .append(staticPach)
                .append("app").append(File.separatorChar)
                 .append("view").append(File.separatorChar)
                  .append(basePath)
                  .toString();
        
        // The three directories are created before any metadata is read. They therefore exist even
        // when there are no sub-objects or validation throws.
        FileUtils.createDirectory(modelPath);
        FileUtils.createDirectory(dataPath);
        FileUtils.createDirectory(vmPath);
        
        // Each row must supply ismaster, subobjname and subobjid. datasource, modelkey, treetab,
        // parentfield and tableid may be null.
        List<LinkedHashMap<String, Object>> sublst= nativeSQLService.getWinContainerSubObject(windowid);
        // These holders are declared once and reassigned for every sub-object in the loop below.
        String subobjname=null;
        Integer subobjid=null,tableid=null;
        String elementname=null,fieldtype=null;
        Boolean isnullable=null;
        String modelClassName=null,storeClassName=null,vmClassName=null;
        
        Boolean ismaster=null;
        String storeId=null,storeAlais=null,datasource=null,modelkey=null;
        Boolean treetab=null;
        String parentfield=null;
        
        // sorts collects the sorter clause for the current sub-object and is reset before each
        // element scan. defaultsort holds one element's sort direction.
        String sorts="",defaultsort="";
        
        int mastercnt=0;
        

        // With an empty list nothing is generated and no exception is raised, leaving only the
        // empty directories.
        if (sublst.size() >0) {
            //先循环判断是否有主表
          for ( LinkedHashMap<String, Object> mp:sublst) {
              // A missing ismaster value fails here with a NullPointerException. Any text other
              // than "true" (case-insensitive) counts as not master.
              ismaster=Boolean.valueOf(mp.get("ismaster").toString());
              if (ismaster){
                  mastercnt++;
              }
          }
          
          // This first pass runs before any file is written, so a wrong master count aborts with
          // no generated files. The message requires exactly one master object.
          if (mastercnt==0 || mastercnt > 1){
              throw new Exception("对象必须有且只能有一个主对象！");
          }
          
          for ( LinkedHashMap<String, Object> mp:sublst) {
              // Optional columns fall back to null, and treetab falls back to false, so a
              // sub-object without that flag gets a flat model and store.
              datasource=mp.get("datasource")==null?null:mp.get("datasource").toString();
              modelkey=mp.get("modelkey")==null?null:mp.get("modelkey").toString();
              treetab=mp.get("treetab")==null?false:Boolean.valueOf(mp.get("treetab").toString());
              parentfield=mp.get("parentfield")==null?null:mp.get("parentfield").toString();

              // A missing tableid becomes -999. That value is what getSubObjectElement receives
              // for such sub-objects.
              tableid=mp.get("tableid")==null?-999:Integer.valueOf(mp.get("tableid").toString());
              subobjname=mp.get("subobjname").toString();
              // Blank values fall back to "parentid" as the tree parent field and "id" as the
              // model key.
              if (StringUtils.isBlank(parentfield)){
                  parentfield="parentid";
              }
              if (StringUtils.isBlank(modelkey)){
                  modelkey="id";
              }
              
              // A sub-object with no bound table must name a data source. This check runs inside
              // the generating loop, so files for earlier sub-objects are already written when a
              // later one throws.
              if (mp.get("tableid")==null && StringUtils.isBlank(datasource)){
                  throw new Exception("无绑定表子对象["+subobjname+"]必须定义数据源！");
              }
              subobjid=Integer.valueOf(mp.get("subobjid").toString());
              
              // The dotted class names mirror the directory layout plus the sub-object name. For
              // example, sub-object "items" gives "Admin.model.p3.v1.order.main.items", written to
              // app/model/p3/v1/order/main/items.js.
              modelClassName=new StringBuilder().append("Admin.model.").append("p").append(prodid).append(".").append("v").append(versionid).append(".").append(windowname).append(".").append(objname).append(".").append(subobjname).toString();
              storeClassName=new StringBuilder().append("Admin.data.").append("p").append(prodid).append(".").append("v").append(versionid).append(".").append(windowname).append(".").append(objname).append(".").append(subobjname).toString();
              vmClassName=new StringBuilder().append("Admin.view.").append("p").append(prodid).append(".").append("v").append(versionid).append(".").append(windowname).append(".").append(objname).append(".").append(subobjname).toString();
           
              // The alias leaves out the version, for example "p3_order_main_items", and serves as
              // both store alias and storeId.
              storeAlais=new StringBuilder().append("p").append(prodid).append("_").append(windowname).append("_").append(objname).append("_").append(subobjname).toString(); 
              storeId=storeAlais;
             
              
              StringBuilder sb=new StringBuilder();
              // Tree sub-objects extend the tree base model and all others the flat base model.
              sb.append("Ext.define('").append(modelClassName).append("', {").append(ls);
                 if (treetab) {
                     sb.append("    extend: 'Admin.model.BaseTree',").append(ls);
                 }else{
                     sb.append("    extend: 'Admin.model.Base',").append(ls);
                 }
                 
              if ( StringUtils.isNotBlank(modelkey)) {
                sb.append("    idProperty: '").append(modelkey).append("',").append(ls);
              }
              sb.append("    fields: [").append(ls);
              // Every model starts with a client-side isnew flag, defaulting to false, ahead of
              // the element fields.
              sb.append("        {name: 'isnew', type: 'boolean', defaultValue: false},").append(ls);

              //生成字段数组
              List<LinkedHashMap<String, Object>> elelst=nativeSQLService.getSubObjectElement(subobjid, tableid);
              // cnt counts every element, including ones skipped below, and decides where commas
              // go.
              int cnt=0;
              sorts="";
              for (LinkedHashMap<String, Object> emp:elelst){
                  cnt++;
                  elementname=emp.get("elementname").toString();
                  
                  fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
                  defaultsort=emp.get("defaultsort")==null?"":emp.get("defaultsort").toString();
                  
                  isnullable= emp.get("isnullable")==null?null:Boolean.valueOf(emp.get("isnullable").toString());
                  
                  // Tree models do not declare the "id" element as a field.
                  if (treetab && (elementname.equals("id"))) {
                      continue;
                  }
                  sb.append("        {name:'").append(elementname).append("'");
                  if (StringUtils.isNotBlank(  fieldtype)) {
                      // fieldtype must match a DataTypes constant name, or valueOf throws
                      // IllegalArgumentException. A constant not listed in the switch adds no type
                      // or default.
                      DataTypes datatype=DataTypes.valueOf(  fieldtype );
                      
                      switch (datatype){
                      case INT:
                      case BIGINT: sb.append(",type:'int',defaultValue:null");break;
                      case BIT: sb.append(",type:'boolean',defaultValue:null");break;
                      case NUMERIC: sb.append(",type:'number',defaultValue:null");break;
                      case VARCHAR:
                      case TEXT:sb.append(",type:'string',defaultValue:null");break;
                  }
                  }
                  // allowNull is written only when isnullable is explicitly true; null or false
                  // omit it.
                  if (isnullable!=null && isnullable){
                      sb.append(",allowNull:true");
                  }
                  sb.append("}");
                  // A comma follows each field except the one for the last element in the list.
                  if (cnt<elelst.size() ) {
                      sb.append(",");
                  }
                  sb.append(ls);
                  
                  if (StringUtils.isNotBlank(defaultsort) ) {
                      // Passing defaultsort through SortTypes.valueOf rejects unknown directions
                      // with an exception before the constant's name is written. An element "code"
                      // with a valid value becomes {property:'code',direction: '<value>'}.
                      defaultsort=new StringBuilder().append("{property:'").append(elementname).append("',direction: '").append(SortTypes.valueOf(defaultsort).name()).append("'}").toString();
                      // The first sorter opens the "sorters:[" clause and later ones are appended
                      // comma-separated, keeping element order.
                      sorts=sorts.equals("")?new StringBuilder().append("    sorters:[") .append(defaultsort).toString():new StringBuilder().append(sorts).append(",").append( defaultsort).toString() ;
                  }
                  
              }
              // The clause is closed only when at least one element had a default sort. Otherwise
              // sorts stays empty and adds nothing to the store.
              if (!sorts.equals("")) {
                  sorts=new StringBuilder().append(sorts).append("],").append(ls).toString();
              }
              // The proxy reads JSON records under "data" with the total in "totalCount". The
              // writer sends all fields as unencoded JSON under "data".
              sb.append("    ],").append(ls)
               .append("    proxy: {").append(ls)
               .append("        type: 'ajax',").append(ls)
              .append("        reader:{").append(ls)
              .append("            type: 'json',").append(ls)
              .append("            rootProperty: 'data',").append(ls)
              .append("            totalProperty: 'totalCount'").append(ls)
              .append("        },").append(ls)
            .append("        writer: {").append(ls)
            .append("            type: 'json',").append(ls)
            .append("            writeAllFields: true,").append(ls)
            .append("            encode: false,").append(ls)
            .append("            rootProperty: 'data'").append(ls)
            .append("        },").append(ls)
            .append("        api: {").append(ls)
            .append("            create  : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("'").append(",").append(ls);
              // Tree sub-objects read through the tree list action and flat ones through the data
              // action. Both take the same product, window, object and sub-object parameters.
              if (treetab) {
                  sb.append("            read    : 'gettreelist.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls);
              }else{
                  sb.append("            read    : 'getdata.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls);
              }
           // Update and destroy go to the same commit action as create. The server tells them
           // apart by the request content, not by the URL.
           sb.append("            update  : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)
            .append("            destroy : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)
            .append("        },").append(ls)
            .append("        actionMethods:{").append(ls)
            .append("        \t   create: 'POST',").append(ls)
            .append("            read: 'GET',").append(ls)
            .append("            update: 'POST',").append(ls)
            .append("            destroy: 'POST'").append(ls)
            .append("        },").append(ls)
            .append("        listeners: {").append(ls)
            .append("            exception: function(proxy, response, operation){").append(ls)
            .append("                Ext.MessageBox.show({title: '异常信息',msg: response.responseText,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
            .append("            }").append(ls)
            .append("        }").append(ls)

              .append("    }").append(ls)

              .append("});") ;
              
              // The model file is named after the sub-object inside modelPath, matching the last
              // segment of modelClassName.
              FileUtils.writeToFile(new StringBuilder().append(modelPath).append(File.separatorChar).append(subobjname).append(".js").toString(), sb.toString(), false);
              
              //生成store对象
              sb.delete(0, sb.length());
              // The store text reuses the same builder after clearing it. Tree stores take
              // parentfield, defaulted above, as the parent id property.
              sb.append("Ext.define('").append(storeClassName).append("', {").append(ls);
              if (treetab) {
                  sb.append("    extend: 'Ext.data.TreeStore',").append(ls);
                  if (StringUtils.isNotBlank(parentfield)) {
                      sb.append("    parentIdProperty: '").append(parentfield).append("',").append(ls);
                  }
              }else{
                  sb.append("    extend: 'Ext.data.Store',").append(ls);
              }
              // The store loads 50 records per page, sorts on the client and waits for an explicit
              // load. Its beforeload listener calls Ext.loginsys when Ext.vglobal.logined is unset
              // or false. Its load listener checks a single returned record for the login status
              // value or for result false with a message.
              sb.append("    alias: 'store.").append(storeAlais).append("',").append(ls)
                .append("    model: '").append(modelClassName).append("',").append(ls)
                .append("    storeId: '").append(storeId).append("',").append(ls)
                .append("    pageSize: 50,").append(ls)
                .append("    remoteSort: false,").append(ls)
                .append("    autoLoad: false,").append(ls)
                .append(sorts)
                .append("    listeners: {").append(ls)
                .append("       'beforeload': function (store, operation, eOpts ) {").append(ls)
                .append("            if (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){").append(ls)
                .append("               Ext.loginsys();").append(ls)
                .append("            }").append(ls)
                .append("        },").append(ls)
                .append("       'load': function(store, records, successful, operation, eOpts ){").append(ls)
                .append("            if (records.length && records.length==1){").append(ls)
                .append("               if (records[0].data.loginstatus==-999){").append(ls)
                .append("                  Ext.loginsys();").append(ls)
                .append("               }else if (records[0].data.result===false && records[0].data.message){").append(ls)
                .append("                  Ext.MessageBox.show({title: '异常信息',msg: records[0].data.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("               }").append(ls)
                .append("            }").append(ls)                
                .append("        }").append(ls)                
                .append("    }").append(ls);
              // The sorter clause, when present, sits between autoLoad and the listeners, so its
              // trailing comma keeps the object literal valid.
              sb.append("});");
              
              // The store file goes under dataPath with the same sub-object file name.
              FileUtils.writeToFile(new StringBuilder().append(dataPath).append(File.separatorChar).append(subobjname).append(".js").toString(), sb.toString(), false);

              
              //生成ViewModel
              sb.delete(0, sb.length());
              // The view model is aliased by sub-object name alone. It declares an inline store of
              // that name built on the model class, not on the store class generated above.
              sb.append("Ext.define('").append(vmClassName).append("', {").append(ls)
                 .append("    extend: 'Ext.app.ViewModel',").append(ls)
                 .append("    alias: 'viewmodel.").append(subobjname).append("',").append(ls)
                 .append("    stores: {").append(ls)
                 .append("          ").append(subobjname).append(":{").append(ls)
                 .append("             autoLoad: false,").append(ls)
                 .append("             model: '").append(modelClassName).append("'").append(ls)
                 .append("          }").append(ls)
                 .append("    }").append(ls)
                 .append("});") ;
              // The view model file is written last. The loop then moves on to the next sub-object
              // with fresh sorts and a cleared builder.
              FileUtils.writeToFile(new StringBuilder().append(vmPath).append(File.separatorChar).append(subobjname).append(".js").toString(), sb.toString(), false);              
          }
          
           
        }
    }
    
    
}
