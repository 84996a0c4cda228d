/*
 * Generates and writes one Ext JS class file that, used as a plugin on an editor component, adds a
 * combo box to the editor's toolbar once the component renders. Choosing an entry inserts its
 * value at the editor's cursor and then empties the combo, so the same entry can be picked again.
 * Every argument is spliced verbatim into the script text.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;

import java.io.File;

import org.springframework.stereotype.Service;

/**
 * 生成插入编辑框文本符号
 */
@Service
public class AddHtmlEditorSymbolList extends BaseService {

    /**
     * Host line separator, so the generated script uses the line endings of the machine that
     * writes it.
     */
    private final String ls=System.lineSeparator();

    /**
     * symbolListClassName becomes the Ext.define name, selectStoreClassName the one required
     * class, selectDsStoreId the store type alias, and valuefld and displayfld the combo's value
     * and display field names; each sits inside a single-quoted JavaScript string.
     */
    public void generateAddHtmlEditorSymbolList(String viewPath,String name,String symbolListClassName,
            String selectDsStoreId,String selectStoreClassName,String valuefld,String displayfld) throws Exception {
        StringBuilder sb = new StringBuilder();
        // In the emitted change handler, the changing flag and the non-empty check make the change
        // event fired by this.setValue(null) do nothing, so each pick inserts its value once.
        sb.append("Ext.define('").append(symbolListClassName).append("', {").append(ls)
                .append("\t extend: 'Ext.util.Observable',").append(ls)
                .append("\t requires: [").append(ls)
                .append("      '").append(selectStoreClassName).append("'").append(ls)
                .append("  ],").append(ls)
                .append("  init: function(cmp){").append(ls)
                .append("        this.cmp = cmp;").append(ls)
                .append("        this.cmp.on('render', this.onRender, this);").append(ls)
                .append("  },").append(ls)
                .append("  onRender: function(){").append(ls)
                .append("  \tvar me = this,changing = false;").append(ls)
                .append("     me.cmp.getToolbar().add([{").append(ls)
                .append("            xtype:'combo',").append(ls)
                .append("            fieldLabel: '插入变量',").append(ls)
                .append("            labelAlign: 'right',").append(ls)
                .append("            store:{type:'").append(selectDsStoreId).append("'},").append(ls)
                .append("            displayField: '").append(displayfld).append("',").append(ls)
                .append("            valueField: '").append(valuefld).append("',").append(ls)
                .append("            listeners: {").append(ls)
                .append("            \tchange: function(combo, newValue, oldValue, eOpts){").append(ls)
                .append("                 if (newValue && newValue!='' && !changing) {").append(ls)
                .append("                    changing = true;").append(ls)
                .append("            \t\t   me.cmp.insertAtCursor(newValue);").append(ls)
                .append("                    this.setValue(null);").append(ls)
                .append("                    changing = false;").append(ls)
                .append("                 }").append(ls)
                .append("            \t}").append(ls)
                .append("            },").append(ls)
                .append("            scope: this,").append(ls)
                .append("            tooltip: '插入变量',").append(ls)
                .append("            overflowText: '插入变量'").append(ls)
                .append("        }]);").append(ls)
                .append("    }").append(ls)
                .append("});").append(ls);
        // The target path is viewPath, the platform separator, then name plus .js; for example
        // viewPath app/view and name Symbols give app/view/Symbols.js on Unix-like systems.
        FileUtils.writeToFile(viewPath+ File.separatorChar + name + ".js", sb.toString(), false);
    }



}
