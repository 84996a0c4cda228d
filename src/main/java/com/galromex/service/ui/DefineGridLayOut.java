/*
 * Generates the JavaScript text of an Ext JS grid or tree component for one container bound to an
 * object in a window, and appends it to a StringBuilder supplied by the caller. The single method
 * first rejects unsupported window and container combinations. It then writes a header for the
 * container kind (base class and store, plus sorters read from the sub-object's elements for
 * trees), then configuration shared by both kinds, then client-side methods for sizing, store
 * events and master-detail filtering. The injected NativeSQLService is queried for element sort
 * settings when building a tree, and for the window's master container when this container is a
 * detail. The first text written is a quoted base class name followed by a comma, and the output
 * ends with a trailing comma, so the result is not a complete object literal by itself.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.SortTypes;
import com.galromex.enums.WindowTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefineGridLayOut   extends BaseService{
	/**
	 * Line separator appended after every emitted line of script, so the generated text uses the
	 * host platform's line endings.
	 */
	private final String ls = System.lineSeparator();
	/**
	 * Database access used for the tree container's element sort settings and, for detail
	 * containers, for looking up the master container of the window.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;
    /**
     * Writes the component definition into sb in a fixed order and returns nothing. sb keeps
     * whatever was appended before a failure: the window-type and tree-table checks run before any
     * append, but a JSON parse error or a missing master container is raised after the shared
     * config has already been written.
     */
    public void  generateDefineGridLayOut(DeviceTypes dt,
                                          Integer prodid,
                                          Boolean ismaster,
                                          WindowTypes wt,
                                          Integer windowid,
                                          ContainerTypes ct,
                                          Integer containerid,
                                          String conid,
                                          String controlName,
                                          String objname,
                                          Integer subobjid,
                                          Integer tableid,
                                          String subobjname,
                                          String storeAlais,
                                          String storeId,
                                          String layoutfilter,
                                          String objfilter,
                                          String windowfilter,
                                          Boolean checkbox,
                                          StringBuilder sb,
                                          Integer pagesize,
                                          Boolean forcefit,
                                          boolean treetab,
                                          boolean gridfilter
                                         )  throws Exception{
        // Sorter fragment that stays empty for grids. For trees it is reused in both the declared
        // store and the store rebuilt in initParams, so the two stores sort the same way.
        String sorts="";
           // Only windows of type S may host a grid or tree container; any other window type fails
           // before sb is touched.
           if (wt != WindowTypes.S){
                throw new Exception("无对象窗口下不能创建表格容器！");
           }
           switch(ct){
               case grid:
               	   // Tree-structured tables must be bound to the tree container, so a grid with
               	   // treetab set is rejected.
               	   if (treetab){
               	   	throw new Exception("树结构表请绑定树容器！");
				   }
                   // PC devices extend the project's BaseGrid class and other devices use
                   // Ext.grid.Grid. The name is written quoted with a trailing comma, as the next
                   // item after whatever sb already holds.
                   if (dt == DeviceTypes.PC){
                	   sb.append("'Admin.view.base.grid.BaseGrid',").append(ls);
                   }else{
                	   sb.append("'Ext.grid.Grid',").append(ls);
                   }
                   // The store is referenced by its alias and created with the given page size and
                   // autoLoad false, so creating it sends no request. emptyText is shown while
                   // there are no rows, and deferEmptyText false shows it at once rather than only
                   // after the first load.
                   sb.append("    store: {type:'").append(storeAlais).append("',pageSize:").append(pagesize).append(",autoLoad: false},").append(ls)
            		   .append("    viewConfig: {").append(ls)
            		   .append("      emptyText: '没有数据',").append(ls)//另一种提示信息方法
            		   .append("      deferEmptyText: false").append(ls).append("    },").append(ls);
                   
                   // The checkbox selection model is added only on request; otherwise no selModel
                   // key is written.
                   if (checkbox){
                       sb.append("    selModel: {type: 'checkboxmodel'},").append(ls);
                   }
                   break;
               case tree:
            	   // Element rows of the sub-object table supply the field names and default sort
            	   // settings used for the tree store's sorters.
            	   List<LinkedHashMap<String, Object>> elelst = nativeSQLService.getSubObjectElement(subobjid, tableid);
                   String elementname = null;
                   String defaultsort = "";
            	   // Each element with a non-blank defaultsort adds one sorter, in row order. For
            	   // elements a (sort X) and b (sort Y) the loop builds "
            	   // sorters:[{property:'a',direction: 'X'},{property:'b',direction: 'Y'}", and
            	   // the closing bracket is added after the loop.
            	   for (LinkedHashMap<String, Object> emp:elelst){
            		   elementname=emp.get("elementname").toString();
                       // A null defaultsort is treated like a blank one and adds no sorter.
                       defaultsort=emp.get("defaultsort")==null ? "" : emp.get("defaultsort").toString(); 
            		  if (StringUtils.isNotBlank(defaultsort)){
            			  // SortTypes.valueOf throws IllegalArgumentException when defaultsort is
            			  // not exactly a constant name, which aborts generation; the direction
            			  // written is that constant's name.
            			  defaultsort="{property:'"+elementname+"',direction: '"+SortTypes.valueOf(defaultsort).name() +"'}";
            			  // The first sorter opens the array and each later one is appended after
            			  // a comma.
            			  sorts=sorts.equals("")?"    sorters:["+defaultsort : sorts +","+defaultsort;
            		  }
            	   }
            	   // The array is closed only when at least one sorter was found, so a tree with
            	   // no default sorts gets no sorters key at all.
            	   if (!sorts.equals("")){
            		   sorts=sorts +"],"+ls;
            	   }
                   // PC devices get Ext.tree.Panel and other devices get Ext.grid.Tree.
                   if (dt == DeviceTypes.PC){
                	   sb.append("'Ext.tree.Panel',").append(ls);
                   }else{
                	   sb.append("'Ext.grid.Tree',").append(ls);
                   }
            	   // The tree store uses an Ajax proxy. Its read URL targets gettreelist, and its
            	   // create, update and destroy URLs target jsonreq with code=commit; all four
            	   // carry the product, window, object and sub-object names as query parameters.
            	   // The root is not a leaf, so its children are requested, and rootVisible false
            	   // hides it.
            	   sb.append("    store: {").append(ls)
                     .append("        type: 'tree',").append(ls)
                     .append("        folderSort: true,").append(ls)//排序
                     .append("        autoLoad:false,").append(ls)
                     .append("        root : {").append(ls)
                     .append("            text: 'root',").append(ls)
                     .append("            leaf: false").append(ls)
                     .append("        },").append(ls)
            	     .append(sorts)
                     .append("        proxy: {").append(ls)
                     .append("            type: 'ajax',").append(ls)
                     .append("            api: {").append(ls)
                     .append("              create  : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)//添加记录
                     .append("              read    : 'gettreelist.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)//查询记录
                     .append("              update  : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)//修改记录
                     .append("              destroy : 'jsonreq.action?code=commit&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)//删除记录
                     .append("            }").append(ls)
                     .append("        }").append(ls)
                     .append("    },").append(ls)
                     .append("    autoLoad:false,").append(ls)
                     .append("    frame: false,").append(ls)
                     .append("    border: true,").append(ls)
                     .append("    bodyBorder:false,").append(ls)
                     .append("    useArrows: true,").append(ls)
                     .append("    bufferedRenderer: false,").append(ls)
                     .append("    animate: true,").append(ls)
                     .append("    rootVisible: false,").append(ls);
                   break;
               // Other container types write no header and go straight on to the shared
               // configuration.
               default:
           }
           // Configuration shared by grid and tree: the component id, the controller name, a
           // hidden header and multi-column sorting.
           sb.append("    id: '").append(conid).append("',").append(ls)
        		   .append("    header: false,").append(ls)
        		   .append("    controller: '").append(controlName).append("',").append(ls)
        		   .append("    multiColumnSort: true,").append(ls);
           // forceFit is always written explicitly, either true or false.
           if (forcefit){
        	   sb.append("    forceFit: true,").append(ls);
		   }else{
        	   sb.append("    forceFit: false,").append(ls);
		   }
           // The gridfilters plugin is enabled only on request.
           if (gridfilter){
			   sb.append("    plugins: {").append(ls)
				 .append("       gridfilters: true").append(ls)
				 .append("    },").append(ls);
		   }
		   // Config entries become component properties with generated accessors. objname, storeId
		   // and containerid come from the arguments, while datasource, tablename and the list and
		   // map holders start empty and are filled at runtime by the methods below. searchParams
		   // is opened here with containerid and is completed after the filters are built.
		   sb.append("    config:{").append(ls)
			  .append("      ").append("dataSourceFieldName").append(":null,").append(ls)
			  .append("      ").append("tableNameFieldName").append(":null,").append(ls)
			  .append("      datasource:null,").append(ls)
			  .append("      tablename:null,").append(ls)
			.append("    \t objname:'").append(objname).append("',").append(ls)
        		   .append("    \t storeId:'").append(storeId).append("',").append(ls)
        		   .append("    \t rprendered:false,").append(ls)
        		   .append("      rplist:[],").append(ls)
        		   .append("      addingrecord:false,").append(ls)
        		   .append("      masterisnew:false,").append(ls)
        		   .append("      elelist:[],").append(ls)
        		   .append("      dtfldlist:[],").append(ls)
        		   .append("      masterkeys:{},").append(ls)
        		   .append("      defvalues:{},").append(ls)
        		   .append("      localvars:{},").append(ls)
			       .append("      selectstorelist:[],").append(ls)
        		   .append("    \t searchParams:{'containerid':").append(containerid).append(",");
           // Each filter defaults to the quoted literal '[]', so the client always receives a
           // string.
           String layfilter = "'[]'";
           String subfilter = "'[]'";
           String winfilter = "'[]'";
           String othfilter = "'[]'";
           // A non-blank filter is parsed by fastjson and re-serialized, which normalizes its
           // spacing and throws on text that is not a JSON array. The result is wrapped in single
           // quotes so it reaches the client as a string, not as an array.
           if (StringUtils.isNotBlank(layoutfilter)) {
               JSONArray ja = JSON.parseArray(layoutfilter);
               layfilter = new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
           }
          if (StringUtils.isNotBlank(objfilter)) {
              JSONArray ja = JSON.parseArray(objfilter);
              subfilter = new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
          }
          // The window filter applies only to the master container; a detail container keeps '[]'
          // even when windowfilter is given.
          if (ismaster && StringUtils.isNotBlank(windowfilter)) {
              JSONArray ja = JSON.parseArray(windowfilter);
              winfilter =new StringBuilder("'").append(ja.toJSONString()).append("'").toString();
          }  
           // The same filter strings are written twice: once inside searchParams, which becomes
           // the store's extra request parameters, and once as separate config values that init
           // copies back into searchParams. otherfilter is never set here and is always '[]'.
           sb.append("'layoutfilter':").append(layfilter).append(",")
        		   .append("'subobjfilter':").append(subfilter).append(",")
        		   .append("'windowfilter':").append(winfilter).append(",")
        		   .append("'otherfilter':").append(othfilter).append("},").append(ls)
        		   .append("    \t containerid:").append(containerid).append(",").append(ls)
        		   .append("    \t layoutfilter:").append(layfilter).append(",").append(ls)
        		   .append("    \t subobjfilter:").append(subfilter).append(",").append(ls)
        		   .append("    \t windowfilter:").append(winfilter).append(",").append(ls)
        		   .append("    \t otherfilter:").append(othfilter).append(ls)
        		   .append("    },").append(ls)
        		   .append("    getgridheight:function(){").append(ls)
        		   .append("    \t   var me=this;").append(ls);
           // getgridheight records the component's height before a load so that setgridheight can
           // restore it after the rows arrive. Both act only on a component with flex 1 that has
           // not been resized yet; the grid variant also waits until its view is ready, which the
           // tree variant does not check.
           switch(ct){
   	           case grid:
	      		   sb.append("        if (me.flex==1 && me.view.viewReady && !me.reconfigheight){").append(ls);
		           break;
   	           case tree:
			       sb.append("        if (me.flex==1 && !me.reconfigheight){").append(ls);
		           break;
           }
           sb.append("           me.thisheight=me.getHeight();").append(ls)
        		   .append("        }").append(ls)
        		   .append("    },").append(ls)
        		   .append("    setgridheight:function(){").append(ls)
        		   .append("        var me = this;").append(ls);
           // Same guard as in getgridheight, so recording and restoring happen under matching
           // conditions.
           switch(ct){
   	          case grid:
			      sb.append("        if (me.flex==1 && me.view.viewReady && !me.reconfigheight){").append(ls);
		           break;
   	           case tree:
			      sb.append("        if (me.flex==1 && !me.reconfigheight){").append(ls);
		           break;
           }
           // setgridheight sets reconfigheight before resizing, so the fixed height is applied
           // only once. datastoreload runs on every load. For each rplist entry it resets the
           // component whose id is the entry's value, then sets it from its widget record's field
           // named by the entry's key, with rprendered true during setValue. It also converts each
           // non-empty dtfldlist field to a Date, then restores the height and calls the search,
           // visibility and status hooks in that order. storeadd reruns initdetail before setting
           // defaults on each new record, so new rows see the current master values.
           sb.append("        \t  me.reconfigheight=true;").append(ls)
        		   .append("           me.setHeight(me.thisheight);").append(ls)
        		   .append("           me.setFlex(1);").append(ls)
        		   .append("         }").append(ls)
        		   .append("    },").append(ls)
        		   .append("    dsbeforeload: function (store, operation, eOpts ) {").append(ls)
        		   .append("        this.getgridheight();").append(ls)
        		   .append("    },").append(ls)
        		   .append("    copyrecordtoform: function(rec,form) {").append(ls)
        		   .append("        var me=this;").append(ls)
        		   .append("        form.setConfig('datarecord',rec);").append(ls)
        		   .append("        for (var i=0;i<me.dtfldlist.length;i++){").append(ls)
        		   .append("            if (form.dtfldlist.indexOf(me.dtfldlist[i])==-1){").append(ls)
        		   .append("              form.dtfldlist.push(me.dtfldlist[i]);").append(ls)
        		   .append("            }").append(ls)
        		   .append("        }").append(ls)
        		   .append("    },").append(ls)
        		   .append("    setActiveRecordFieldValue: function(fieldname,value){").append(ls)
        		   .append("       var me=this;").append(ls)
        		   .append("       if (me.selModel.getSelection() && me.selModel.getSelection().length>0){").append(ls)
        		   .append("         var record=me.selModel.getSelection()[0];").append(ls)
        		   .append("         if (record){").append(ls)
        		   .append("           if (record.data[fieldname]!=undefined){").append(ls)
        		   .append("              record.set(fieldname,value);").append(ls)
        		   .append("           }").append(ls)
        		   .append("         }").append(ls)
        		   .append("       }").append(ls)
        		   .append("    },").append(ls)
        		   .append("    datastoreload: function(store, records, successful, operation, eOpts){").append(ls)
        		   .append("        var me = this,kv,rg,rec,val;").append(ls)
        		   .append("        for (var i=0;i<me.rplist.length;i++){").append(ls)
        		   .append("          kv=me.rplist[i];").append(ls)
        		   .append("          rg = Ext.getCmp(kv.value);").append(ls)
        		   .append("          rg.reset();").append(ls)
        		   .append("          rec = rg.getWidgetRecord();").append(ls)
        		   .append("          val={[rg.id]:rec.data[kv.key]};").append(ls)
        		   .append("          me.rprendered=true;").append(ls)
        		   .append("          rg.setValue(val);").append(ls)
        		   .append("          me.rprendered=false;").append(ls)
        		   .append("        }").append(ls)
        		   .append("        if (me.dtfldlist.length>0){").append(ls)
        		   .append("          Ext.each(records, function(storerec) {").append(ls)
        		   .append("            for (var i=0;i<me.dtfldlist.length;i++){").append(ls)
        		   .append("               if (storerec.data[me.dtfldlist[i]]) {").append(ls)
        		   .append("                 storerec.data[me.dtfldlist[i]] = new Date(storerec.data[me.dtfldlist[i]]);").append(ls)
        		   .append("               }").append(ls)
        		   .append("            }").append(ls)
        		   .append("          });").append(ls)
        		   .append("        }").append(ls)
        		   .append("        me.setgridheight();").append(ls)
        		   .append("        me.formatsearch('R');").append(ls)
        		   .append("        me.visiblecontrol();").append(ls)
        		   .append("        me.statuscontrol();").append(ls)
        		   .append("    },").append(ls)
        		   .append("    storeadd: function(store, records, index, eOpts ) {").append(ls)
        		   .append("       var me=this;").append(ls)
        		   .append("       me.initdetail();").append(ls)
        		   .append("       Ext.each(records, function(storerec) {").append(ls)
        		   .append("         me.clearallsubfilterstore(storerec);").append(ls)
        		   .append("         me.reInitDefvalue(storerec);").append(ls)
        		   .append("         me.formatsearchrec(storerec,'C');").append(ls)
        		   .append("       });").append(ls)
        		   .append("    },").append(ls)
        		   .append("    updateFileSvrTempId: function(){").append(ls)
        		   .append("      var me=this,store=me.getStore();").append(ls)
        		   .append("      for(var i=0;i<store.data.length;i++) {").append(ls)
        		   .append("         var vm = store.data.items[i];").append(ls)
        		   .append("         if (vm.data.id && me.tempobjid){").append(ls)
        		   .append("           Ext.ajaxrequest('jsonreq.action?code=uptfileobjid&objname=").append(objname)
        		   .append(ismaster?"":".").append(ismaster?"":subobjname).append("',").append(ls)
        		   .append("                           JSON.stringify({'objid':me.tempobjid,'newobjid':vm.data.id}),").append(ls)
        		   .append("                           false,").append(ls)
        		   .append("                           'POST',").append(ls)
        		   .append("                           function(json) {").append(ls)
        		   .append("                               me.tempobjid = undefined;").append(ls)
        		   .append("                           },").append(ls)
        		   .append("                           function(json) {").append(ls)
        		   .append("                               Ext.MessageBox.show({title: '更新上传文件objid失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
        		   .append("                           });").append(ls)
        		   .append("         }").append(ls)
        		   .append("      }").append(ls)
        		   .append("    },").append(ls)
        		   .append("    initdetail:function() {").append(ls);
          // Only detail containers get an initdetail body; for the master the generated function
          // is empty. The body links this container to the window's master container.
          if (!ismaster){//绑定从对象查询关联条件
        	  // The first row returned is taken as the master container; its conid, containertype
        	  // and subobjname drive the generated lookup.
        	  List<LinkedHashMap<String, Object>> masterconlst = nativeSQLService.getMasterWindowLayOut(windowid);
        	  if (masterconlst.size() == 0){
                  throw new Exception("主对象还未绑定容器！");
              }
              String dataconid= masterconlst.get(0).get("conid").toString();
              // valueOf throws when the stored container type is not a ContainerTypes constant
              // name.
              ContainerTypes masterct=ContainerTypes.valueOf(masterconlst.get(0).get("containertype").toString());
              String mastersubobjname=masterconlst.get(0).get("subobjname")==null ? null :  masterconlst.get(0).get("subobjname").toString();
        	  // The generated initdetail returns early when the master component does not exist
        	  // yet, leaving searchParams and localvars unchanged.
        	  sb.append("            var me=this,selected,masterisnew=false,").append(ls)
        		    .append("                mastercon = Ext.getCmp('").append(dataconid).append("'),").append(ls)
        		    .append("                masterrec={};").append(ls)
        		    .append("            if (!mastercon){return;}").append(ls);
        	  switch(masterct){
    	          // For a form master, the record combines the form's field values with the
    	          // view-model data stored under the master's sub-object name. Form values win,
    	          // and view-model entries fill only keys whose form value is falsy; isnew is
    	          // taken from the view model.
    	          case form:
    	          case searchform:
	        		  sb.append("            masterrec = mastercon.getValues();").append(ls)
	            		  .append("            var vm = mastercon.getViewModel();").append(ls)
	            		  .append("            var vmdata=vm.data.").append(mastersubobjname).append(".data;").append(ls)
	            		  .append("            if (vmdata.isnew!=undefined) {masterrec['isnew'] = vmdata.isnew;}").append(ls)
	            		  .append("              for (var key in vmdata){").append(ls)
	            		  .append("                 if (!masterrec[key]){").append(ls)
	            		  .append("                    masterrec[key] = vmdata[key];").append(ls)
	            		  .append("                 }").append(ls)
	            		  .append("            }").append(ls)
	            		  .append("            if (masterrec['isnew']===true){").append(ls)
	            		  .append("              masterisnew=true;").append(ls)
	            		  .append("            }").append(ls);
                      break;
    	          // For a grid or tree master, the first selected row's data becomes the record;
    	          // with no selection masterrec stays empty.
    	          case grid:
    	          case tree:
    	        	  sb.append("            selected = mastercon.getSelectionModel().getSelection();").append(ls)
    	        	    .append("            if (selected && selected.length>0) {").append(ls)
    	        	    .append("                 masterrec = selected[0].data;").append(ls)
    	        	    .append("                 if (masterrec.isnew===true){").append(ls)
    	        	    .append("                    masterisnew=true;").append(ls)
    	        	    .append("                 }").append(ls)
    	        	    .append("            }").append(ls);
    	          	break;
    	          default:
	              break;
	          }
        	  // Every master field is copied into localvars, but as null while the master record
        	  // is new, so local values never carry data from an unsaved master.
        	  sb.append("            me.setConfig('masterisnew',masterisnew);").append(ls)
        	     .append("            for (var key in masterrec){").append(ls)
        	     .append("                 if (masterisnew){").append(ls)
        	     .append("                    me.localvars[key] = null;").append(ls)
        	     .append("                 }else{").append(ls)
        	     .append("                    me.localvars[key] = masterrec[key];").append(ls)
        	     .append("                 }").append(ls)
        	     .append("            }").append(ls);
        	  // Each configured filter entry is resolved by its type. An object entry takes the
        	  // master field named by its value, or null when that field is missing or the master
        	  // is new, and also sets defvalues and masterkeys. A constant entry only sets the
        	  // default. A global entry reads Ext.vglobal under the part after '@' when present,
        	  // so 'x@y' reads Ext.vglobal['y']. A local entry takes the matching localvars value.
        	  // The resolved array then replaces searchParams.subobjfilter.
        	  if (StringUtils.isNotBlank(objfilter)) {
                  JSONArray ja = JSON.parseArray(objfilter);
                  sb.append("            var subobjfilter = ").append(ja.toJSONString()).append(",").append(ls)
                		  .append("                filtername,filtervalue;").append(ls)
                		  .append("            for(var i=0;i<subobjfilter.length;i++){").append(ls)
                		  .append("              filtername=subobjfilter[i]['name'];").append(ls)
                		  .append("              filtervalue=subobjfilter[i]['value'];").append(ls)
                		  .append("              if (subobjfilter[i]['type']=='object'){").append(ls)
                		  .append("                 if (masterisnew){").append(ls)
                		  .append("                    subobjfilter[i]['value']=null;").append(ls)
                		  .append("                    me.defvalues[filtername]=null;").append(ls)
                		  .append("                    me.masterkeys[filtername]=null;").append(ls)
                		  .append("                 }").append(ls)
                		  .append("                 if (masterrec[filtervalue] && masterrec[filtervalue]!=''){").append(ls)
                		  .append("                    subobjfilter[i]['value']=masterrec[filtervalue];").append(ls)
                		  .append("                    me.defvalues[filtername]=masterrec[filtervalue];").append(ls)
                		  .append("                    me.masterkeys[filtername]=masterrec[filtervalue];").append(ls)
                		  .append("                 }else{").append(ls)
                		  .append("                     subobjfilter[i]['value']=null;").append(ls)
                		  .append("                 }").append(ls)
                		  .append("              }else if (subobjfilter[i]['type']=='constant'){").append(ls)
                		  .append("                 me.defvalues[filtername]=filtervalue;").append(ls)
                		  .append("              }else if (subobjfilter[i]['type']=='global'){").append(ls)
                		  .append("                 var ps=filtervalue.split('@'),getParamName = ps[0];").append(ls)
                		  .append("                 if (ps.length>1){getParamName = ps[1];}").append(ls)
                		  .append("                 me.defvalues[filtername]=Ext.vglobal[getParamName];").append(ls)
                		  .append("              }else if (subobjfilter[i]['type']=='local'){").append(ls)
                		  .append("                 subobjfilter[i]['value']=me.localvars[filtervalue];").append(ls)
                		  .append("                 me.defvalues[filtername]=me.localvars[filtervalue];").append(ls)
                		  .append("              }").append(ls)
                		  .append("            }").append(ls)
                		  .append("            me.searchParams['subobjfilter']=JSON.stringify(subobjfilter);").append(ls);
        	  }else{
        		  // Without a configured filter, the detail matches on the master's code field,
        		  // and only when that field is truthy; otherwise searchParams.subobjfilter keeps
        		  // the '[]' written in config.
        		  sb.append("            if (masterrec['code']){").append(ls)
        		    .append("               var subobjfilter = [{'code':masterrec['code']}];").append(ls)
        		    .append("               me.defvalues.code=masterrec['code'];").append(ls)
        		    .append("               me.searchParams['subobjfilter']=JSON.stringify(subobjfilter);").append(ls)
        		    .append("            }").append(ls);
        	  }
          }
		   // init subscribes the load, beforeload and add handlers, refreshes searchParams from
		   // config, and calls initdetail before serializing localvars, because initdetail is what
		   // fills localvars from the master. The proxy's extraParams is replaced with a new
		   // object holding a copy of searchParams. initParams sends the user to login and stops
		   // when Ext.vglobal.logined is not truthy. Otherwise it falls back to the datasource and
		   // tablename config for request_slavename and request_tablename when these are not
		   // already set, then calls init.
		   sb.append("    },").append(ls)
        		   .append("    init: function() {").append(ls)
				 .append("\t\tvar view = this.getView(),").append(ls)
				 .append("\t        thisStore = view.store,").append(ls)
				 .append("    \t    me = this;").append(ls)
				 .append("     thisStore.on({load: this.datastoreload,scope: this});").append(ls)
				 .append("     thisStore.on({beforeload: this.dsbeforeload,scope: this});").append(ls)
				 .append("     thisStore.on({add: this.storeadd,scope: this});").append(ls)
				 .append("\t\tif (me.searchParams!=undefined){").append(ls)
				 .append("            me.searchParams['containerid']=me.containerid;").append(ls)
				 .append("            me.searchParams['layoutfilter']=me.layoutfilter;").append(ls)
				 .append("            me.searchParams['windowfilter']=me.windowfilter;").append(ls)
				 .append("            me.searchParams['otherfilter']=me.otherfilter;").append(ls)
				 .append("            me.initdetail();").append(ls)
				.append("           me.searchParams['localvars']=JSON.stringify(me.localvars);").append(ls)
				.append("           thisStore.proxy.extraParams = {};").append(ls)
				.append("\t\t\t  Ext.apply(thisStore.proxy.extraParams, me.searchParams);").append(ls)
				.append("\t\t}").append(ls)
				.append("    },").append(ls)
				.append("\t   initParams: function(){").append(ls)
				.append("     if  (Ext.vglobal.logined==undefined || !Ext.vglobal.logined){").append(ls)
				.append("       Ext.loginsys();").append(ls)
				.append("       return;").append(ls)
				.append("     }").append(ls)
				.append("\t\tvar view = this.getView(),").append(ls)
				.append("\t        thisStore = view.store,").append(ls)
				.append("    \t    me = this,").append(ls)
				.append("         slavename = me.searchParams['request_slavename'],").append(ls)
			  	.append("         tbname = me.searchParams['request_tablename'];").append(ls)
			  	.append("     if (!slavename && me.datasource){").append(ls)
			  	.append("         slavename=me.datasource;").append(ls)
				.append("     }").append(ls)
			  	.append("     if (slavename){").append(ls)
			  	.append("         me.searchParams['request_slavename'] = slavename;").append(ls)
				.append("     }").append(ls)
			  	.append("     if (!tbname && me.tablename){").append(ls)
			  	.append("         tbname=me.tablename;").append(ls)
				.append("     }").append(ls)
			  	.append("     if (tbname){").append(ls)
			  	.append("         me.searchParams['request_tablename'] = tbname;").append(ls)
				.append("     }").append(ls)
				.append("     me.init();").append(ls);
		   // For a detail whose master is new, all rows are removed so that none remain from an
		   // earlier load.
		   if (!ismaster){
			   sb.append("     if (me.masterisnew){").append(ls)
				   .append("       thisStore.removeAll(false);").append(ls)
				   .append("     }").append(ls);
		   }
		   switch(ct){
			   // A grid reloads only when the master is not new. Master containers keep
			   // masterisnew false from config, so they always reload.
			   case grid:
				sb.append("\t\tif (!me.masterisnew){").append(ls)
					.append("        thisStore.reload();").append(ls)
					.append("     }").append(ls);
				break;
			   // A tree destroys its store and creates a new TreeStore with the same read URL and
			   // sorters, and reconfigure binds it to the component. Its proxy has only a read
			   // url, unlike the declared store's four api URLs. Its beforeload listener assigns
			   // me.searchParams itself, so every later load sends the current parameters.
			   case tree:
				sb.append("     thisStore.destroy();").append(ls)
        		   .append("     thisStore = Ext.create('Ext.data.TreeStore', {").append(ls)
        		   .append("            proxy : {").append(ls)
        		   .append("                type : 'ajax',").append(ls)
        		   .append("                url : 'gettreelist.action?code=getlist&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&objname=").append(objname).append("&subobjname=").append(subobjname).append("',").append(ls)
        		   .append("                reader : {").append(ls)
        		   .append("                    type : 'json'").append(ls)
        		   .append("                }").append(ls)
        		   .append("            },").append(ls)
        	       .append(sorts)
        		   .append("            root : {").append(ls)
        		   .append("                text: 'root',").append(ls)
        		   .append("                leaf: false").append(ls)
        		   .append("            },").append(ls)
        		   .append("            listeners : {").append(ls)
        		   .append("                'beforeload' : function(store, operation, eOpts){").append(ls)
        		   .append("                \t   store.proxy.extraParams = me.searchParams;").append(ls)
        		   .append("                }").append(ls)
        		   .append("            }").append(ls)
        		   .append("        });").append(ls)
				 .append("     thisStore.proxy.extraParams = {};").append(ls)
				 .append("     Ext.apply(thisStore.proxy.extraParams, me.searchParams);").append(ls)
				 .append("     me.reconfigure(thisStore);").append(ls);
				break;
		   }
		   // getTextByValue maps a value, or a comma-separated list of values, to display text by
		   // searching store and then vstore with exact, case-sensitive matching. A record found
		   // only in vstore is added to store, so later lookups find it there. Unmatched values
		   // are kept as they are: for '1,2', where 1 has name 'A' and 2 is unknown, the result is
		   // 'A,2'. getValueByText is the reverse, but it drops unmatched texts and returns null
		   // when none match. Both return null for null input.
		   sb.append("\t   },").append(ls).append(ls)
				.append("    getTextByValue: function(store, vstore, vfield, value, name) {").append(ls)
				.append("      if (value==null){").append(ls)
				.append("    \t    return value;").append(ls)
				.append("      }").append(ls)
				.append("      var text='',record,str=''+value;").append(ls)
				.append("      if (str.indexOf(',')>-1){").append(ls)
				.append("         var vals=str.split(',');").append(ls)
				.append("         Ext.each(vals, function(val) {").append(ls)
				.append("           var tmpval = val;").append(ls)
				.append("           record = store.findRecord(vfield, val, 0, false, true, true);").append(ls)
				.append("           if (!record && vstore){").append(ls)
				.append("               record = vstore.findRecord(vfield, val, 0, false, true, true);").append(ls)
				.append("               if (record){store.add(record);}").append(ls)
				.append("           }").append(ls)
				.append("           if (record != null) {").append(ls)
				.append("             tmpval = record.get(name);").append(ls)
				.append("           }").append(ls)
				.append("           text = text=='' ? tmpval : text+','+tmpval;").append(ls)
				.append("         });").append(ls)
				.append("      }else{").append(ls)
				.append("         var tmpval = value;").append(ls)
				.append("         record = store.findRecord(vfield, value, 0, false, true, true);").append(ls)
				.append("         if (!record && vstore){").append(ls)
				.append("             record = vstore.findRecord(vfield, value, 0, false, true, true);").append(ls)
				.append("             if (record){store.add(record);}").append(ls)
				.append("         }").append(ls)
				.append("         if (record != null) {").append(ls)
				.append("            tmpval = record.get(name);").append(ls)
				.append("         }").append(ls)
				.append("         text = tmpval;").append(ls)
				.append("      }").append(ls)
				.append("      return text;").append(ls)
				.append("    },").append(ls)
				.append("    getValueByText: function(store, vstore, valuefld, value, displayfld) {").append(ls)
				.append("      if (value==null){").append(ls)
				.append("    \t    return value;").append(ls)
				.append("      }").append(ls)
				.append("      var retval=null,record,str=''+value;").append(ls)
				.append("      if (str.indexOf(',')>-1){").append(ls)
				.append("         var vals=str.split(',');").append(ls)
				.append("         Ext.each(vals, function(val) {").append(ls)
				.append("           record = store.findRecord(displayfld, val, 0, false, true, true);").append(ls)
				.append("           if (!record && vstore){").append(ls)
				.append("               record = vstore.findRecord(displayfld, val, 0, false, true, true);").append(ls)
				.append("               if (record){store.add(record);}").append(ls)
				.append("           }").append(ls)
				.append("           if (record != null) {").append(ls)
				.append("             retval = retval==null ?  record.get(valuefld) : retval+','+record.get(valuefld);").append(ls)
				.append("           }").append(ls)
				.append("         });").append(ls)
				.append("      }else{").append(ls)
				.append("         record = store.findRecord(displayfld, value, 0, false, true, true);").append(ls)
				.append("         if (!record && vstore){").append(ls)
				.append("             record = vstore.findRecord(displayfld, value, 0, false, true, true);").append(ls)
				.append("             if (record){store.add(record);}").append(ls)
				.append("         }").append(ls)
				.append("         if (record != null) {").append(ls)
				.append("            retval = record.get(valuefld);").append(ls)
				.append("         }").append(ls)
				.append("      }").append(ls)
				.append("      return retval;").append(ls)
				.append("    },").append(ls);
    }
    
}
