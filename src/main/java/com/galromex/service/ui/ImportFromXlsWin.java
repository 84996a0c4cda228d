/*
 * Generates the client side of an Excel import for one window: an Ext JS window class that uploads
 * an .xlsx file and merges the returned rows into a grid, plus a button handler that opens it. The
 * one method first resolves the target data container through NativeSQLService and requires it to
 * be a grid. It then builds the window class in a local builder and writes it to a .js file under
 * the view path. Last, it appends the handler text to the caller's builder. The handler passes the
 * container's id to the window, and the window's upload callback uses that id to find the grid to
 * fill.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.io.File;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean with no per-call state; each call works only on its arguments, the injected service
 * and the fixed line separator.
 */
@Service
public class ImportFromXlsWin extends BaseService {

    /**
     * Separator placed after each generated line, so the written file uses the server platform's
     * line endings.
     */
    private final String ls = System.lineSeparator();

    /**
     * Supplies the layout row for the import container as a map. The code reads the keys objid,
     * subobjid, tableid, containertype and conid from it.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * Throws a plain Exception when no container row is found or the row is not a grid. Other
     * failures come from the map: a null value for objid, subobjid, containertype or conid raises
     * NullPointerException. Non-integer id text raises NumberFormatException, and an unknown
     * container type raises IllegalArgumentException. When it returns, the file has been written
     * and cb has grown by one handler.
     */
    public void generateImportFromExcel(String viewPath,Integer windowid,Integer objid,Integer subobjid,Integer tableid,String importWinClassName,String xtype,String btnActionName,String datacontainer,String importdatacon,StringBuilder cb) throws Exception {
        // Holds only the window class source; cb belongs to the caller and receives only the
        // button handler.
        StringBuilder sb = new StringBuilder();
        LinkedHashMap<String, Object> datacon = null;
        // These start from the caller's ids, but every path that reaches the generated URL first
        // replaces them with the layout row's values.
        Integer reqobjid = objid;
        Integer reqsubobjid = subobjid;
        Integer reqtableid = tableid;
        // importdatacon takes priority as the container name; datacontainer is the fallback.
        String dcontainer = importdatacon;
        String refcontype = null;
        String refconid = null;
        ContainerTypes ct = null;
        // isBlank treats null, empty and whitespace-only text alike. For example, importdatacon "
        // " with datacontainer "grid1" makes the lookup use "grid1".
        if (StringUtils.isBlank(dcontainer)) dcontainer=datacontainer;
        // A container name wins over subobjid. If both are missing, datacon stays null and the
        // check below throws.
        if (StringUtils.isNotBlank(dcontainer)){
            datacon = nativeSQLService.getWindowLayOutByName(windowid,dcontainer);
        }else if (subobjid!=null){
            datacon = nativeSQLService.getWindowLayOutBySubobjid(windowid,subobjid);
        }
        // Also reached when a lookup runs but returns null, so an unknown name and a missing name
        // fail the same way.
        if (datacon==null) throw new Exception("未指定EXCEL导入数据容器！");
        // Going through toString lets any numeric type stored in the map be parsed, as long as its
        // text is a plain integer.
        reqobjid = Integer.valueOf(datacon.get("objid").toString());
        reqsubobjid = Integer.valueOf(datacon.get("subobjid").toString());
        // tableid is optional. When it is null, StringBuilder later appends the text "null", so
        // the URL ends in "&tableid=null".
        reqtableid = datacon.get("tableid")==null ? null : Integer.valueOf(datacon.get("tableid").toString());
        // valueOf needs the stored text to match a constant name exactly, including case.
        ct = ContainerTypes.valueOf(datacon.get("containertype").toString());
        refcontype = ct.name();
        // The component id of the grid. It is passed into the generated handler and used on the
        // client to find the grid.
        refconid = datacon.get("conid").toString();
        // This check comes after the ids are parsed, so a row with bad ids fails on parsing before
        // its type is checked.
        if (ct!=ContainerTypes.grid) throw new Exception("从EXCEL导入指定数据容器必须为grid！");
        sb.append("Ext.define('").append(importWinClassName).append("', {").append(ls)
                .append("\t extend: 'Ext.window.Window',").append(ls)
                .append("  xtype: '").append(xtype).append("',").append(ls)
                .append("  alias: 'widget.").append(xtype).append("',").append(ls)
                .append("\t constructor : function(config) {").append(ls)
                .append("\t\tconfig = config || {};").append(ls)
                .append("\t\tExt.apply(config, {").append(ls)
                .append("\t\t\ttitle : '从EXCEL导入数据',").append(ls)
                .append("\t\t\twidth : 400,").append(ls)
                .append("\t\t\theight : 150,").append(ls)
                .append("\t\t\tbodyPadding : '10 5',").append(ls)
                .append("\t\t\tmodal : true,").append(ls)
                .append("\t\t\tlayout : 'fit',").append(ls)
                .append("\t\t    items: [{").append(ls)
                .append("\t\t\t\txtype : 'form',").append(ls)
                .append("             layout: {type: 'vbox',align: 'stretch'},").append(ls)
                .append("             flex: 1,").append(ls)
                .append("             items: [{").append(ls)
                .append("                       xtype: 'fieldcontainer',").append(ls)
                .append("                       layout: 'column',").append(ls)
                .append("                       defaults: {flex: 1,labelAlign: 'right',hideLabel: false},").append(ls)
                .append("\t\t                  items:[{").append(ls)
                .append("                                xtype: 'filefield',").append(ls)
                .append("                                name: 'excelfile',").append(ls)
                .append("                                columnWidth: 1,").append(ls)
                .append("                                fieldLabel: 'EXCEL文件',").append(ls)
                .append("                                msgTarget: 'side',").append(ls)
                .append("                                allowBlank: false,").append(ls)
                .append("                                buttonText: '选择文件'").append(ls)
                .append("                              }]").append(ls)
                .append("                     }],").append(ls)
                .append("             bbar:['->',{").append(ls)
                .append("                          xtype:'button',").append(ls)
                .append("                          text:'上传',").append(ls)
                .append("                          ui:'default',").append(ls)
                .append("                          margin: '0 0 0 10',").append(ls)
                .append("                          iconCls: 'x-fa fa-upload',").append(ls)
                .append("                          handler: this.uploadxlsfile").append(ls)
                .append("                        },'->']").append(ls)
                .append("         }],").append(ls)
                .append("     });").append(ls)
                .append("     this.superclass.constructor.call(this, config);").append(ls)
                .append("  },").append(ls)
                .append("  uploadxlsfile: function(btn, eventObj) {").append(ls)
                .append("     var form = btn.up('form').getForm();").append(ls)
                .append("     var window = btn.up('window');").append(ls)
                .append("     if(form.isValid()) {").append(ls)
                .append("         var path = form.findField('excelfile').getValue();").append(ls)
                .append("         var exp = '\\.xlsx$';").append(ls)
                .append("         var patt = new RegExp(exp);").append(ls)
                .append("         if(!patt.test(path)){").append(ls)
                .append("            Ext.Msg.alert('系统提示','导入文件必须是xlsx！');").append(ls)
                .append("            return;").append(ls)
                .append("         }").append(ls)
                .append("         form.submit({").append(ls)
                .append("                      url: 'import?request_windowid=").append(windowid)
                .append("&objid=").append(reqobjid)
                .append("&subobjid=").append(reqsubobjid)
                .append("&tableid=").append(reqtableid)
                .append("',").append(ls)
                .append("                      waitMsg: '文件上传中...',").append(ls)
                .append("                      success: function(fm, action) {").append(ls)
                .append("                        var grid = Ext.getCmp(window.refconid),store=grid.getStore(),ukfields=action.result.ukfields.split(','),ukcheck=false,").append(ls)
                .append("                            data=action.result.data,idxvals=new Array(),idxval,value,record,newrec,gridcols=grid.columns,combofldlsts=[];").append(ls)
                .append("                        if (ukfields && ukfields!=''){").append(ls)
                .append("                           ukcheck=true;").append(ls)
                .append("                        }").append(ls)
                .append("                        Ext.each(gridcols,function(col){").append(ls)
                .append("                          if (col.editor && (col.editor.xtype=='combobox' || col.editor.xtype=='tagfield')){").append(ls)
                .append("                             var combocfg={\"dataIndex\":col.dataIndex,\"displayField\":col.editor.displayField,\"valueField\":col.editor.valueField,\"storeid\":col.editor.store['type']};").append(ls)
                .append("                             combocfg.store=Ext.data.StoreManager.lookup(combocfg.storeid);").append(ls)
                .append("                             combocfg.storerender=Ext.data.StoreManager.lookup(combocfg.storeid+'_render');").append(ls)
                .append("                             if (combocfg.store.data.items.length==0){").append(ls)
                .append("                                  var requesturl = combocfg.store.proxy.api.read;").append(ls)
                .append("                                  Ext.ajaxrequest(requesturl,null,false,'GET',").append(ls)
                .append("                                                  function(json) {").append(ls)
                .append("                                                     if (json.data){").append(ls)
                .append("                                                        for (var i=0;i<json.data.length;i++){").append(ls)
                .append("                                                           combocfg.store.add(json.data[i]);").append(ls)
                .append("                                                        }").append(ls)
                .append("                                                     }").append(ls)
                .append("                                                  },").append(ls)
                .append("                                                  function(json) {").append(ls)
                .append("                                                     Ext.MessageBox.show({title: '数据获取失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                                                 });").append(ls)
                .append("                             }").append(ls)
                .append("                             if (combocfg.storerender && combocfg.storerender.data.items.length==0){").append(ls)
                .append("                                  var requesturl = combocfg.storerender.proxy.api.read;").append(ls)
                .append("                                  Ext.ajaxrequest(requesturl,null,false,'GET',").append(ls)
                .append("                                                  function(json) {").append(ls)
                .append("                                                     if (json.data){").append(ls)
                .append("                                                        for (var i=0;i<json.data.length;i++){").append(ls)
                .append("                                                           combocfg.storerender.add(json.data[i]);").append(ls)
                .append("                                                        }").append(ls)
                .append("                                                     }").append(ls)
                .append("                                                  },").append(ls)
                .append("                                                  function(json) {").append(ls)
                .append("                                                     Ext.MessageBox.show({title: '数据获取失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                                                 });").append(ls)
                .append("                             }").append(ls)
                .append("                             combofldlsts.push(combocfg);").append(ls)
                .append("                          }").append(ls)
                .append("                        });").append(ls)
                .append("                        if (ukcheck){").append(ls)
                .append("                           for(var i=0;i<store.data.length;i++){").append(ls)
                .append("                              idxval='';").append(ls)
                .append("                              for(var j=0;j<ukfields.length;j++){").append(ls)
                .append("                                value=store.data.items[i].data[ukfields[j]];").append(ls)
                .append("                                if (grid.dtfldlist.length>0 && grid.dtfldlist.indexOf(ukfields[j])!=-1){").append(ls)
                .append("                                  value = value.Format(\"yyyyMMdd\");").append(ls)
                .append("                                }").append(ls)
                .append("                                idxval=idxval+''+value;").append(ls)
                .append("                              }").append(ls)
                .append("                              idxvals.push(idxval);").append(ls)
                .append("                           }").append(ls)
                .append("                        }").append(ls)
                .append("                        for (var i=0;i<data.length;i++) {").append(ls)
                .append("                           record=data[i];").append(ls)
                .append("                           if (grid.dtfldlist.length>0){").append(ls)
                .append("                               for (var j=0;j<grid.dtfldlist.length;j++){").append(ls)
                .append("                                  if (record[grid.dtfldlist[j]]) {").append(ls)
                .append("                                    record[grid.dtfldlist[j]] = new Date(record[grid.dtfldlist[j]]);").append(ls)
                .append("                                  }").append(ls)
                .append("                               }").append(ls)
                .append("                           }").append(ls)
                .append("                           newrec = {'isnew':true};").append(ls)
                .append("                           for(var key in record){").append(ls)
                .append("                               var colvalue=record[key];").append(ls)
                .append("                               Ext.each(combofldlsts,function(col){").append(ls)
                .append("                                  if (col.dataIndex==key){").append(ls)
                .append("                                     colvalue=grid.getValueByText(col.store,col.storerender,col.valueField,colvalue,col.displayField);").append(ls)
                .append("                                  }").append(ls)
                .append("                               });").append(ls)
                .append("                               newrec[key]=colvalue;").append(ls)
                .append("                           }").append(ls)
                .append("                           idxval='';").append(ls)
                .append("                           if (ukcheck){").append(ls)
                .append("                              for(var j=0;j<ukfields.length;j++){").append(ls)
                .append("                                value=newrec[ukfields[j]];").append(ls)
                .append("                                if (grid.dtfldlist.length>0 && grid.dtfldlist.indexOf(ukfields[j])!=-1){").append(ls)
                .append("                                  value = value.Format(\"yyyyMMdd\");").append(ls)
                .append("                                }").append(ls)
                .append("                                idxval=idxval+''+value;").append(ls)
                .append("                              }").append(ls)
                .append("                           }").append(ls)
                .append("                           if (!ukcheck || idxvals.indexOf(idxval)==-1){").append(ls)
                .append("                             var rec = store.add(newrec);").append(ls)
                .append("                           }else if (ukcheck && idxvals.indexOf(idxval)!=-1){").append(ls)
                .append("                               for(var k=0;k<store.data.length;k++){").append(ls)
                .append("                                  var recisexist = true,datavalue;").append(ls)
                .append("                                  for(var j=0;j<ukfields.length;j++){").append(ls)
                .append("                               \t    value=newrec[ukfields[j]];").append(ls)
                .append("                                     datavalue=store.data.items[k].data[ukfields[j]];").append(ls)
                .append("                               \t\tif (grid.dtfldlist.length>0 && grid.dtfldlist.indexOf(ukfields[j])!=-1){").append(ls)
                .append("                                 \t  value = value.Format(\"yyyyMMdd\");").append(ls)
                .append("                                 \t  datavalue = datavalue.Format(\"yyyyMMdd\");").append(ls)
                .append("                              \t\t}").append(ls)
                .append("                                     if (value!=datavalue){recisexist = false;break;}").append(ls)
                .append("                                  }").append(ls)
                .append("                                  if (recisexist){").append(ls)
                .append("                                     for(var key in newrec){").append(ls)
                .append("                                       if (key!='isnew' && ukfields.indexOf(key)==-1){").append(ls)
                .append("                                         store.data.items[k].set(key,newrec[key]);").append(ls)
                .append("                                       }").append(ls)
                .append("                                     }").append(ls)
                .append("                                     break;").append(ls)
                .append("                                  }").append(ls)
                .append("                               }").append(ls)
                .append("                           }").append(ls)
                .append("                        }").append(ls)
                .append("                        window.close();").append(ls)
                .append("                      },").append(ls)
                .append("                      failure: function(fm, action) {").append(ls)
                .append("                        Ext.MessageBox.show({title: '导入失败',msg: action.result.msg,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls)
                .append("                      }").append(ls)
                .append("                    });").append(ls)
                .append("     }").append(ls)
                .append("  }").append(ls)
                .append("});").append(ls);

        // The file is named after the xtype, not the class name. It is written before cb is
        // touched, so if the write throws, the caller's builder is left unchanged.
        FileUtils.writeToFile(viewPath + File.separatorChar + xtype + ".js", sb.toString(), false);

        // Emitted as an object member ending in a comma, so the caller must place it inside an
        // object literal. It creates the window hidden, stores the container type and id on it,
        // and only then shows it, so refconid is already set when the upload callback reads it.
        // The class name and the values are inserted between single quotes exactly as given.
        cb.append("    ").append(btnActionName).append(": function(btn, eventObj) {").append(ls)
                .append("       var win = Ext.create('").append(importWinClassName).append("', {hidden : true});").append(ls)
                .append("       win.setConfig('refcontype','").append(refcontype).append("');").append(ls)
                .append("       win.setConfig('refconid','").append(refconid).append("');").append(ls)
                .append("       win.show();").append(ls)
                .append("    },").append(ls);
    }
}
