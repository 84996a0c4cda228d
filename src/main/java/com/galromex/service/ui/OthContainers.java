/*
 * Appends the shared Ext JS members of a generic container to the caller's StringBuilder: id and
 * controller for every type, header and scrolling settings for container and panel, then three
 * helper functions for reading and writing child fields by name.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DeviceTypes;

import org.springframework.stereotype.Service;

@Service
public class OthContainers extends BaseService{
    private final String	ls=System.lineSeparator();

    /**
     * Types other than container and panel receive only id, controller and the helpers; title is
     * written between single quotes as given.
     */
    public void generateContainer(DeviceTypes dt,ContainerTypes ct,String conid,boolean showtitle,String title,
            String controlName,StringBuilder sb) throws Exception{
        sb.append("    id: '").append(conid).append("',").append(ls);
        sb.append("    controller: '").append(controlName).append("',").append(ls);
        
        switch (ct){
        case container :
        case panel:
            // container and panel share the scrollable setting, and only panel gets a header
            // choice: titled, collapsible and using the light ui when showtitle is true, otherwise
            // no header at all.
            if (ct==ContainerTypes.panel){
                if (showtitle){
                    sb.append("    title: '").append(title).append("',").append(ls);
                    sb.append("    collapsible: true,").append(ls);
                    sb.append("    ui: 'light',").append(ls);
                }else{
                    sb.append("    header: false,").append(ls);
                }
            }
            sb.append("    scrollable: true,").append(ls);
            break;
        default:
            break;
        }            
        // findElementByName searches only the direct children for a component with that name; the
        // two accessors build on it and do nothing, or return undefined, when no such field
        // exists.
        sb.append("    findElementByName: function(fieldname){").append(ls);
        sb.append("      var me=this,fld=me.child('component[name='+fieldname+']');").append(ls);
        sb.append("      return fld;").append(ls);
        sb.append("    },").append(ls);
        sb.append("    getActiveRecordFieldValue: function(fieldname){").append(ls);
        sb.append("      var me=this,fld=me.findElementByName(fieldname),value;").append(ls);
        sb.append("      if (fld){").append(ls);
        sb.append("         value = fld.getValue();").append(ls);
        sb.append("      }").append(ls);
        sb.append("      return value;").append(ls);
        sb.append("    },").append(ls);
        sb.append("    setActiveRecordFieldValue: function(fieldname,value){").append(ls);
        sb.append("      var me=this,fld=me.findElementByName(fieldname);").append(ls);
        sb.append("      if (fld){").append(ls);
        sb.append("         fld.setValue(value);").append(ls);
        sb.append("      }").append(ls);
        sb.append("    },").append(ls);
    }
}
