/*
 * Writes a .js file named after the xtype into viewPath, holding an ExtJS class that extends the
 * built-in HtmlEditor and registers under that xtype. When the class initializes, it creates an
 * instance of symbolListClassName and attaches it as the editor's plugin.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;

import java.io.File;

import org.springframework.stereotype.Service;

@Service
public class CustomHtmlEditor extends BaseService {

    private final String ls = System.lineSeparator();

    /**
     * 创建自定义htmleditor类
     */
    public void generateCustomHtmlEditor(String viewPath, String symbolListClassName, String htmlEditorClassName, String xtype) throws Exception {

        StringBuilder sb = new StringBuilder();

        // The plugin is applied to the instance before callParent, so the parent HtmlEditor
        // initialization already sees it.
        sb.append("Ext.define('").append(htmlEditorClassName).append("', {").append(ls)
                .append("\t extend: 'Ext.form.field.HtmlEditor',").append(ls)
                .append("  xtype: '").append(xtype).append("',").append(ls)
                .append("  alias: 'widget.").append(xtype).append("',").append(ls)
                .append("  initComponent:function(){").append(ls)
                .append("  \t    var addPlugin = Ext.create('").append(symbolListClassName).append("', {});").append(ls)
                .append("\t        Ext.apply(this, {plugins : [addPlugin]});").append(ls)
                .append("\t        this.callParent(arguments);").append(ls)
                .append("  }").append(ls);
        sb.append("});").append(ls);

        FileUtils.writeToFile(viewPath + File.separatorChar + xtype + ".js", sb.toString(), false);
    }

}
