/*
 * Emits an Ext JS handler, e_<eleid>_selectallchange, for a select-all control. When the control's
 * value changes, it sets the named field to the new value on every record loaded in the grid's
 * store.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;

import org.springframework.stereotype.Service;

@Service
public class GridCheckAllRecord extends BaseService {

	private final String ls = System.lineSeparator();

	public void gridCheckAllRecord(String conid,String elementname,String eleid,StringBuilder cb) throws Exception{
	    cb.append("    e_"+eleid+"_selectallchange: function(me, newValue, oldValue, eOpts) {"+ls);
	    // The emitted handler does nothing when the value did not actually change.
	    cb.append("        if (newValue != oldValue) {"+ls);
	    cb.append("          var grid = Ext.getCmp('"+conid+"'),store = grid.getStore();"+ls);
		cb.append("          for(var i=0;i<store.data.length;i++){"+ls);
	    cb.append("            store.data.items[i].set('"+elementname+"',newValue);"+ls);
	    cb.append("          }"+ls);
	    cb.append("        }"+ls);
	    cb.append("     },"+ls);
	}
}
