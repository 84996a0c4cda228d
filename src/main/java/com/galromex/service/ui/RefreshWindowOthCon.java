/*
 * Generates the refreshdetails method through which a master data container refreshes every other
 * data container in its window. Both variants append to the caller's StringBuilder and read the
 * window's containers through NativeSQLService.getWindowAllDataCons. The current one delegates
 * each refresh to refreshothdetails at runtime, while the deprecated one inlines the refresh
 * steps.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.ds1.service.NativeSQLService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RefreshWindowOthCon extends BaseService{
    private final String	ls=System.lineSeparator();
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * For a non-master container the emitted function body is empty. ismaster is unboxed and must
     * be non-null, and each returned row needs a conid or toString fails; the container's own
     * conid is skipped so a master never refreshes itself.
     */
    public void generateRefreshDetail(Integer windowid,String conid,Boolean ismaster,StringBuilder cb) throws Exception{
        cb.append("    refreshdetails: function() {").append(ls);
        if (ismaster){
            cb.append("\t   var me=this;").append(ls);
            List<Map<String,Object>> details=nativeSQLService.getWindowAllDataCons(windowid);
            for (Map<String,Object> mp:details){
                if (!conid.equals(mp.get("conid").toString())){
                    cb.append("    me.refreshothdetails('").append(mp.get("conid").toString()).append("');").append(ls);
                }
            }
        }
        cb.append("\t   },").append(ls);
    }
    
    /**
     * Inlined variant: a container already loading its data (oninidata) is left alone; otherwise
     * it receives the master's searchfilterdata and reloads at once through initParams when it is
     * rendered or holds upload files, else it is flagged to load when it renders.
     */
    @Deprecated
    public void generateRefreshDetailOld(Integer windowid,String conid,Boolean ismaster,StringBuilder cb) throws Exception{
        cb.append("    refreshdetails: function() {").append(ls);
        if (ismaster){
            cb.append("\t   var me=this;").append(ls);
            List<Map<String,Object>> details=nativeSQLService.getWindowAllDataCons(windowid);
            for (Map<String,Object> mp:details){
                if (!conid.equals(mp.get("conid").toString())){
                    cb.append("\t   var othdatacon = Ext.getCmp('").append(mp.get("conid").toString()).append("');").append(ls);
                    cb.append("    if (!othdatacon.getConfig('oninidata')){").append(ls);
                    cb.append("      var searchfilterdata = me.getConfig('searchParams')['searchfilterdata'];").append(ls);
                    cb.append("      var uploadfiles = othdatacon.getConfig('uploadfiles');").append(ls);
                    cb.append("      othdatacon.getConfig('searchParams')['searchfilterdata'] = searchfilterdata;").append(ls);
                    cb.append("      if ((uploadfiles && uploadfiles.length>0) || othdatacon.getConfig('isrendered')){").append(ls);
                    cb.append("        othdatacon.initParams();").append(ls);
                    cb.append("      }else{").append(ls);
                    cb.append("        othdatacon.setConfig('newreconrender',false);").append(ls);
                    cb.append("        othdatacon.setConfig('autoloadonrender',true);").append(ls);
                    cb.append("      }").append(ls);
                    cb.append("    }").append(ls);
                }
            }
        }
        cb.append("\t   },").append(ls);
    }
}
