/*
 * Builds the browser script for one file-browse-and-upload form element and saves it as a view
 * file. The generated Ext JS panel class keeps three shared values: the image URLs, the file URLs
 * (filled pairwise by the same loop) and the index of the shown entry. getimages resets them and
 * refills them from a POST to the getfiles request. next and previous step the index around the
 * list with wrap-around. After the class text is built, UploadFile.generateUpload adds the
 * upload-dialog script to cb, and only then is the class text written to viewPath/xtype.js.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.io.File;
import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件浏览上传组件
 */
@Service
public class UploadFileElement extends BaseService {
    /**
     * Used only to break the generated script into lines; the emitted JavaScript does not depend
     * on it.
     */
    private final String ls = System.lineSeparator();
    @Autowired
    private NativeSQLService nativeSQLService;
    @Autowired
    private UploadFile uploadFile;

    /**
     * Preconditions: ct must be form, and uploadable must be non-null because it is unboxed when
     * the upload button is decided. If either check fails, or bindkey names no element of the
     * sub-object, an exception is thrown and no file is written.
     */
    public void generateUploadFileElement(boolean ismaster, String prodcode, Integer windowid, ContainerTypes ct,
                                          String containername, String conid, String objname, Integer subobjid,
                                          String subobjname, String viewPath, int elementid, String elename, String elementname,
                                          String objelement, String title, String className, String controlClassName, String controlName,
                                          String filetype, Boolean singlefile, Boolean ismobile, Boolean uploadable, Boolean savebeforeup,
                                          String xtype, BigDecimal imgwidth, BigDecimal imgheight, StringBuilder cb, String bindkey,
                                          String specobjname, String specobjid) throws Exception {

        //文件浏览上传组件所在容器必须为form
        if (ct != ContainerTypes.form) {
            throw new Exception("文件浏览上传组件所在容器必须为form！");
        }

        StringBuilder sb = new StringBuilder();


        // Joins the element name and id, so elename "photo" with elementid 7 gives
        // "photo_7_upfile". The upload button uses this string as its handler name, and
        // generateUpload receives the same string, which links the two.
        String actionName = elename + "_" + elementid + "_upfile";

        // For a sub-object the files are stored under "master.sub", so objname "order" with
        // subobjname "items" gives "order.items". A non-blank specobjname later replaces this
        // value.
        String fileobjname = objname;
        if (!ismaster) {
            //子对象的文件对象名为 主对象名.子对象名
            fileobjname = fileobjname + "." + subobjname;
        }
        sb.append("Ext.define('").append(className).append("', {").append(ls);
        sb.append("\t extend: 'Ext.panel.Panel',").append(ls);
        sb.append("  xtype: '").append(xtype).append("',").append(ls);
        sb.append("  alias: 'widget.").append(xtype).append("',").append(ls);
        // imageidx -1 means no entry is shown yet. The first next() call moves it to 0.
        sb.append("  config:{").append(ls);
        sb.append("    imagelist:[],").append(ls);
        sb.append("    filelist:[],").append(ls);
        sb.append("    imageidx:-1").append(ls);
        sb.append("  },").append(ls);
        sb.append("  header: false,").append(ls);
        sb.append("  layout: {").append(ls);
        sb.append("       type: 'vbox',").append(ls);
        sb.append("       align: 'center'").append(ls);
        sb.append("  },").append(ls);
        sb.append("  items: [").append(ls);
        sb.append("    {xtype: 'image',").append(ls);
        // When no size is configured, the image box defaults to 100 by 100.
        if (imgwidth != null)
            sb.append("    width: ").append(imgwidth).append(",").append(ls);
        else
            sb.append("    width: 100,").append(ls);
        if (imgheight != null)
            sb.append("    height: ").append(imgheight).append(",").append(ls);
        else
            sb.append("    height: 100,").append(ls);
        // Every component id has elementid appended, because getimages, next and previous look the
        // components up with Ext.getCmp. The ids therefore need elementid to be unique on the
        // page.
        sb.append("    id: 'image").append(elementid).append("',").append(ls);
        sb.append("    padding: '10 10 10 10',").append(ls);
        sb.append("    flex: 1}").append(ls);
        sb.append("  ],").append(ls);
        sb.append("  tbar: ['->',").append("{xtype: 'label',text: '").append(title).append("' },'->'],").append(ls);
        sb.append("  bbar: ['->',").append(ls);
        // The previous, next and download buttons start hidden, and getimages shows them only once
        // files exist.
        sb.append("   {xtype:'button',id:'previous").append(elementid).append("',tooltip:'前一文件',hidden:true,ui:'header',iconCls:'x-fa fa-angle-left',handler:function(){this.up('panel').previous();}},").append("'',").append(ls);
        // When uploadable is false, no upload button is emitted. The handler is given as a name,
        // so the view controller resolves it.
        if (uploadable) {
            sb.append("   {xtype:'button',id:'upload").append(elementid).append("',tooltip:'上传文件',ui:'header',iconCls:'x-fa fa-upload',handler : '").append(actionName).append("'},").append("'',").append(ls);
        }
        sb.append("   {xtype:'button',id:'download").append(elementid).append("',tooltip:'下载文件',hidden:true,ui:'header',iconCls:'x-fa fa-download',handler : function(){this.up('panel').download();}},").append("'',").append(ls);
        sb.append("   {xtype:'button',id:'refresh").append(elementid).append("',tooltip:'刷新文件列表',ui:'header',iconCls:'x-fa fa-refresh',handler:function(){this.up('panel').getimages(null);}},").append("'',").append(ls);
        sb.append("   {xtype:'button',id:'next").append(elementid).append("',tooltip:'后一文件',hidden:true,ui:'header',iconCls:'x-fa fa-angle-right',handler:function(){this.up('panel').next();}},'->'").append(ls);
        sb.append("  ],").append(ls);
        sb.append("  download: function(){").append(ls);
        sb.append("    var me=this;").append(ls);
        // filelist and imagelist are filled in the same loop, so the same index gives the download
        // URL of the image on screen.
        sb.append("    if (me.imageidx!=-1){").append(ls);
        sb.append("       window.open(me.filelist[me.imageidx]);").append(ls);
        sb.append("    }").append(ls);
        sb.append("  },").append(ls);
        sb.append("  getimages: function(record){").append(ls);
        sb.append("    var mastercon = Ext.getCmp('").append(conid).append("'),objname='").append(fileobjname).append("',objid=null,data,").append(ls);
        sb.append("        rec,me=this,").append(ls);
        sb.append("        previousele=Ext.getCmp('previous").append(elementid).append("'),").append(ls);
        sb.append("        download=Ext.getCmp('download").append(elementid).append("'),").append(ls);
        sb.append("        nextele=Ext.getCmp('next").append(elementid).append("');").append(ls);
        // The refresh button passes null. In that case the record is read from the master
        // container's view model under the sub-object name.
        sb.append("    if (record){").append(ls);
        sb.append("       \trec = record.data;").append(ls);
        sb.append("    }else{").append(ls);
        sb.append("         rec = mastercon.getViewModel().data.").append(subobjname).append(".data;").append(ls);
        sb.append("    }").append(ls);
        // Clearing the lists before the request keeps another record's files from showing. After a
        // failed or skipped request the lists stay empty.
        sb.append("    me.imageidx=-1;").append(ls);
        sb.append("    me.imagelist=[];").append(ls);
        sb.append("    me.filelist=[];").append(ls);
        // The override changes both the script variable and the Java value that is used later in
        // the request data.
        if (StringUtils.isNotBlank(specobjname)) {
            fileobjname = specobjname;
            sb.append("       objname='").append(specobjname).append("';").append(ls);
        }
        // A fixed object id skips both the bindkey check and the lookup in the record.
        if (StringUtils.isNotBlank(specobjid)) {
            sb.append("       objid='").append(specobjid).append("';").append(ls);
        } else {
            // The bind key is checked against the sub-object's elements at generation time, so a
            // wrong setting fails here and not in the browser.
            if (StringUtils.isNotBlank(bindkey)) {
                //验证元素
                LinkedHashMap<String, Object> emp = nativeSQLService.getSubObjectElementByName(subobjid, bindkey);
                if (emp == null) {
                    throw new Exception("文件上传设置中指定的KEY值绑定元素:" + bindkey + "不存在！");
                }
            }
            // objid is chosen in order from the bound field, then rec.id, then rec.code, then the
            // container's tempobjid. If none is set, getimages returns before any request and the
            // buttons keep their previous visibility.
            sb.append("    if (rec.").append(bindkey).append("){objid=rec.").append(bindkey).append(";} else if (rec.id){objid=rec.id;} else if (rec.code) {objid=rec.code;} else if (mastercon.tempobjid) {objid = mastercon.tempobjid;} else {return;}").append(ls);
        }
        // getfiledata is sent as false, so only the URLs are requested. filetype is added only
        // when it is non-blank and not the literal text "null".
        sb.append("    data = {'appid':'").append(prodcode).append("','objname':'").append(fileobjname).append("','objid':objid,'getfiledata':false};").append(ls);
        if (StringUtils.isNotBlank(filetype) && !"null".equals(filetype)) {
            sb.append("    data['filetype'] = '").append(filetype).append("';").append(ls);
        }
        sb.append("    Ext.ajaxrequest('jsonreq.action?code=getfiles',").append(ls);
        sb.append("                    JSON.stringify(data),").append(ls);
        sb.append("                    false,").append(ls);
        sb.append("                    'POST',").append(ls);
        sb.append("                    function(json) {").append(ls);
        sb.append("                      Ext.each(json.recordset, function(e) {").append(ls);
        sb.append("                        me.imagelist.push(e.imgurl);").append(ls);
        sb.append("                        me.filelist.push(e.fileurl);").append(ls);
        sb.append("                      });").append(ls);
        // After a load that returns three files, imageidx is still -1, so next() sets it to 0 and
        // shows the first image.
        sb.append("                      if (me.imagelist.length>0){").append(ls);
        sb.append("                         download.setVisible(true);").append(ls);
        sb.append("                         me.next();").append(ls);
        sb.append("                      }else{").append(ls);
        sb.append("                         download.setVisible(false);").append(ls);
        sb.append("                      }").append(ls);
        // The navigation buttons appear only when there are at least two files to move between.
        sb.append("                      if (me.imagelist.length==0 || me.imagelist.length==1){").append(ls);
        sb.append("                         previousele.setVisible(false);").append(ls);
        sb.append("                         nextele.setVisible(false);").append(ls);
        sb.append("                      }else{").append(ls);
        sb.append("                         previousele.setVisible(true);").append(ls);
        sb.append("                         nextele.setVisible(true);").append(ls);
        sb.append("                      }").append(ls);
        sb.append("                    },").append(ls);
        // Because the lists were cleared first, the failure callback always takes the hide branch.
        sb.append("                    function(json) {").append(ls);
        sb.append("                      if (me.imagelist.length==0 || me.imagelist.length==1){").append(ls);
        sb.append("                         previousele.setVisible(false);").append(ls);
        sb.append("                         nextele.setVisible(false);").append(ls);
        sb.append("                      }").append(ls);
        sb.append("                    });").append(ls);
        sb.append("  },").append(ls);
        sb.append("  previous: function(){").append(ls);
        sb.append("    var me=this,thisimg = Ext.getCmp('image").append(elementid).append("');").append(ls);
        sb.append("    if (me.imagelist.length>0){").append(ls);
        // previous wraps from the first entry to the last: with three images, index 0 becomes 2.
        sb.append("      if (me.imageidx==0){").append(ls);
        sb.append("        me.imageidx=me.imagelist.length-1;").append(ls);
        sb.append("      }else{").append(ls);
        sb.append("        me.imageidx=me.imageidx-1;").append(ls);
        sb.append("      }").append(ls);
        sb.append("      thisimg.setSrc(me.imagelist[me.imageidx]);").append(ls);
        sb.append("    }").append(ls);
        sb.append("  },").append(ls);
        sb.append("  next: function(){").append(ls);
        sb.append("    var me=this,thisimg = Ext.getCmp('image").append(elementid).append("');").append(ls);
        sb.append("    if (me.imagelist.length>0){").append(ls);
        // next wraps from the last entry back to 0. The same rule takes the initial -1 to 0.
        sb.append("      if (me.imageidx==(me.imagelist.length-1)){").append(ls);
        sb.append("        me.imageidx=0;").append(ls);
        sb.append("      }else{").append(ls);
        sb.append("        me.imageidx=me.imageidx+1;").append(ls);
        sb.append("      }").append(ls);
        sb.append("      thisimg.setSrc(me.imagelist[me.imageidx]);").append(ls);
        sb.append("    }").append(ls);
        sb.append("  },").append(ls);
        // Lists the controller class as required, so it is loaded before the controller named
        // below is used.
        sb.append("\t requires: [").append(ls);
        sb.append("      '").append(controlClassName).append("'");
        sb.append(ls).append("  ],").append(ls);
        sb.append("  controller: '").append(controlName).append("'").append(ls);
        sb.append("});").append(ls);

        //生成调用上传图片文件界面js
        uploadFile.generateUpload(null, null, elementid, elementname, objelement,
                false, true,
                ismaster, prodcode, windowid, conid, containername, objname,
                subobjid, subobjname, "上传文件", actionName, filetype, singlefile, ismobile, uploadable, savebeforeup, cb, bindkey,
                specobjname, specobjid, null);
        // Runs after the upload script has been added to cb, so an exception from generateUpload
        // leaves no view file behind.
        FileUtils.writeToFile(viewPath + File.separatorChar + xtype + ".js", sb.toString(), false);

    }
}
