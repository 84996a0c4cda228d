/*
 * Appends an ExtJS handler for a form's reset button that clears the form but keeps its id and
 * isnew values: both are read from the enclosing form before clearing and written back afterwards.
 * The before and after listener scripts from ParseElementListener are inserted around the reset
 * steps.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.ListenerTimeTypes;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Reset  extends BaseService{
	private final String ls = System.lineSeparator();
	@Autowired
	private ParseElementListener parseElementListener;
	
    /**
     *  重置
     */
    public void reSet(Integer prodid,Integer windowid,Integer actionid,ContainerTypes ct,String eventName,List<LinkedHashMap<String,Object>> listeners,StringBuilder cb) throws Exception {
    	String before=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.before, "jsscript",prodid,windowid,actionid);
    	String after=parseElementListener.getListenerValue(listeners,ListenerTimeTypes.after, "jsscript",prodid,windowid,actionid);
   
    	// me.up('form') finds the form enclosing the button, so the button must sit inside a form
    	// with fields named id and isnew.
    	cb.append("    ").append(eventName).append(": function(btn, eventObj) {").append(ls)
    	.append("      var me = btn,").append(ls)
    	.append("          form = me.up('form'),").append(ls)
    	.append("          id = form.getForm().findField('id').getValue(),").append(ls)
    	.append("          isnew = form.getForm().findField('isnew').getValue();").append(ls)
    	.append(before).append(ls);
    	// resetForm is called for every container type except searchform, while
    	// getForm().reset({}) below runs for all types.
    	if (ct!=ContainerTypes.searchform) {
    		cb.append("		 form.resetForm();").append(ls);
    	}
    	cb.append("		 form.getForm().reset({});").append(ls)
   		.append("		 form.getForm().findField('id').setValue(id);").append(ls)  //必须，否则id变为空了
   		.append("		 form.getForm().findField('isnew').setValue(isnew);").append(ls)
   		.append(after).append(ls)
    	.append("	   },").append(ls);
    }
}
