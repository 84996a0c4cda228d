/*
 * Generates the ExtJS client files for one designed window from the window, layout and element
 * rows that NativeSQLService returns. It writes a view class for the window, one view class per
 * designed container, one view controller, and a vtype file when any element needs custom
 * validation, all under the static path. generateWindowUI checks the window row, opens the window
 * view and the controller, and walks the top-level containers. For each container that does not
 * reference another window, it calls generateWidgetUI, which recurses through child containers and
 * emits their fields or grid columns. The controller builder and the vtype builder are shared down
 * the recursion, so those files are written only after every container file.
 */
package com.galromex.service.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.AlignTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataSourceTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.DeviceTypes;
import com.galromex.enums.ElementTypes;
import com.galromex.enums.GridFilterTypes;
import com.galromex.enums.LogicOpTypes;
import com.galromex.enums.ObjTypes;
import com.galromex.enums.ParamsTypes;
import com.galromex.enums.VerifyTypes;
import com.galromex.enums.WindowTypes;
import com.galromex.service.NativeSQLService;
import com.galromex.service.ui.data.ComboDataSource;
import com.galromex.service.ui.data.WindowData;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service holding only injected collaborators, the static path and the line separator.
 * Everything that belongs to one window lives in locals and in the StringBuilders passed between
 * the two methods and the helpers.
 */
@Service
public class Main extends BaseService{
    /**
     * Collaborators that produce parts of the output. Most calls to them are given one of the
     * StringBuilders being assembled: cb for the controller, sb or csb for a container, tsb for
     * extra classes, vb for vtypes.
     */
    @Autowired
    private NativeSQLService nativeSQLService;
    @Autowired
    private WindowData windowData;
    @Autowired
    private DefineFormLayOut defineFormLayOut;
    @Autowired
    private DefineGridLayOut defineGridLayOut;
    @Autowired
    private ElementEvent elementEvent;
    @Autowired
    private CascadeFilter cascadeFilter;
    @Autowired
    private ComboDataSource comboDataSource;
    @Autowired
    private UploadFileElement uploadFileElement;
    @Autowired
    private InputTrigger inputTrigger;
    @Autowired
    private GetDataSourceData getDataSourceData;
    @Autowired
    private CustomHtmlEditor customHtmlEditor;
    @Autowired
    private AddHtmlEditorSymbolList addHtmlEditorSymbolList;
    @Autowired
    private DefineGridLayOutListener defineGridLayOutListener;
    @Autowired
    private FormatSearch formatSearch;
    @Autowired
    private VisibleOrStatusControl visibleOrStatusControl;
    @Autowired
    private ProcessActions processActions;
    @Autowired
    private VtypeIdCard vtypeIdCard;
    @Autowired
    private SaveObjectSilent saveObjectSilent;

    /**
     * Root folder for all generated output. Paths are built by plain concatenation with "classic",
     * so the configured value has to end with a separator; for example /srv/static/ gives
     * /srv/static/classic/src/view/..., while /srv/static would give /srv/staticclassic/....
     */
    @Value("${thymeleaf.static.path}")
    private String staticPach;

    /**
     * Platform line separator used after every emitted line of JavaScript, so the generated files
     * follow the host's line endings.
     */
    private final String ls= System.lineSeparator();

    /**
     * Generates every file of the window named windowname in product prodid. It reads the window
     * row and checks that the window type agrees with whether an object is bound. It optionally
     * regenerates the data model, then builds three texts side by side: sb for the window view (a
     * vbox container whose items are the top-level containers), cb for the view controller and vb
     * for custom vtypes. Each top-level container is listed as an item here and is also written to
     * its own file by generateWidgetUI. It throws with a message when the window is missing or its
     * design breaks one of the checked rules.
     */
    public void generateWindowUI(Integer prodid ,String windowname) throws Exception{
        // A null map means no window of that name exists for the product. Every later read assumes
        // the row is present, so the check must come first.
        Map<String, Object> mp = nativeSQLService.getWindow(prodid, windowname);
        if (mp == null) {
            throw new Exception("窗口不存在！");
        }
        // A devicetype of 2 selects WAP and 1 selects APP; any other number, 0 included, keeps the
        // PC default. The device decides between desktop class names such as Ext.panel.Panel and
        // modern ones such as Ext.Panel in the container files. The column is read with toString
        // without a null check, so it must be filled.
        DeviceTypes dt = DeviceTypes.PC;
        Integer devicetype=Integer.valueOf(mp.get("devicetype").toString());
        if (devicetype==2){
            dt=DeviceTypes.WAP;
        }else if (devicetype==1){
            dt=DeviceTypes.APP;
        }
        // prodcode, windowid, windowtype and designversionid are read without null checks and must
        // be present. objid, objname, objtype and windowfilter are optional and stay null when
        // absent. WindowTypes.valueOf and ObjTypes.valueOf throw IllegalArgumentException for any
        // name that is not a constant of those enums.
        String prodcode=mp.get("prodcode").toString();
        Integer windowid=Integer.valueOf(mp.get("windowid").toString());
        Integer objid=mp.get("objid") == null ? null : Integer.valueOf(mp.get("objid").toString());
        String objname=mp.get("objname") == null ? null : mp.get("objname").toString();
        ObjTypes objtype=mp.get("objtype") == null ? null : ObjTypes.valueOf(mp.get("objtype").toString());
        String windowfilter=mp.get("windowfilter") == null ? null : mp.get("windowfilter").toString();
        String windowtype=mp.get("windowtype").toString();
        WindowTypes wt=WindowTypes.valueOf(windowtype);
        Integer designversionid=Integer.valueOf(mp.get("designversionid").toString());
        // autosave is false when the column is missing. Boolean.valueOf yields true only for the
        // text true in any letter case, so a stored 1 also reads as false.
        boolean autosave=mp.get("autosave")==null? false : Boolean.valueOf(mp.get("autosave").toString());
        // Becomes true when any top-level container reports an htmleditor element; it decides
        // whether the controller gets the htmltotxt helper.
        boolean hasHtml=false;
        // Enforces the binding rule before anything is written to disk. Type S must name a bound
        // object, types M and N must not have one, and any other type passes unchecked.
        switch (wt){
            case S:
                if (objid==null){
                    throw new Exception("单对象窗口必须指定绑定对象！");
                }
                break;
            case M:
            case N:
                if (objid!=null){
                    throw new Exception("多对象/无对象窗口不能绑定对象！");
                }
                break;
            default:
                break;
        }
        // Data model files are produced only when the window names an object. A window without one
        // gets only view, controller and, if needed, vtype files.
        if (StringUtils.isNotBlank(objname)){
            windowData.generateDataModel(staticPach,prodid,designversionid,windowid,windowname,objname);
        }
        // viewPath is staticPach + classic/src/view/p<prodid>/v<designversionid>/<windowname>. For
        // prodid 5, version 2 and window order that is .../classic/src/view/p5/v2/order. The
        // directory is created before any write because every file of the window, the container
        // views included, goes into this one folder.
        String viewPath=staticPach+"classic"+File.separatorChar+"src"+File.separatorChar+"view"+File.separatorChar
                +"p"+prodid+File.separatorChar
                +"v"+designversionid+File.separatorChar+windowname;
        FileUtils.createDirectory(viewPath);
        // Class names use the namespace Admin.view.p<prodid>.v<version>.<windowname>, matching the
        // folder layout of viewPath. With the same example, the view is
        // Admin.view.p5.v2.order.order, the controller Admin.view.p5.v2.order.orderController and
        // the vtype class Admin.view.p5.v2.order.orderVtype.
        String windowcontroller=windowname+"Controller";
        String windowvtype=windowname+"Vtype";
        String viewClassName="Admin.view.p"+prodid+".v"+designversionid+"."+windowname+"."+windowname;
        String controlClassName="Admin.view.p"+prodid+".v"+designversionid+"."+windowname+"."+windowcontroller;
        String vtypeClassName="Admin.view.p"+prodid+".v"+designversionid+"."+windowname+"."+windowvtype;
        // parentType is fixed to container at the top level because the window view itself extends
        // Ext.container.Container. generateWidgetUI turns a toolbar into a paging toolbar only
        // when the parent is a grid, so that cannot happen for a top-level toolbar.
        ContainerTypes parentType=null;
        StringBuilder sb = new StringBuilder();
        StringBuilder cb = new StringBuilder();
        StringBuilder vb = new StringBuilder();
        // The window view is a scrollable vbox that stretches its items. Its xtype is the bare
        // window name, which is what another window's layout uses as xtype when it references this
        // window. Its controller alias is the window name followed by Controller.
        sb.append("Ext.define('").append(viewClassName).append("', {").append(ls);
        sb.append("    xtype: '").append(windowname).append("',").append(ls);
        sb.append("    controller: '").append(windowcontroller).append("',").append(ls);
        sb.append("    extend: 'Ext.container.Container',").append(ls);
        sb.append("    layout: {").append(ls);
        sb.append("        type: 'vbox',").append(ls);
        sb.append("        align: 'stretch'").append(ls);
        sb.append("    },").append(ls);
        sb.append("    scrollable: true,").append(ls);
        sb.append("    items: [").append(ls);
        parentType=ContainerTypes.container;
        // The controller text starts here and stays open until the end of this method.
        // generateWidgetUI and the helpers it calls add members to it for every container, and the
        // closing member is appended last.
        cb.append("Ext.define('").append(controlClassName).append("', {").append(ls);
        cb.append("    extend: 'Ext.app.ViewController',").append(ls);
        cb.append("    alias: 'controller.").append(windowcontroller).append("',").append(ls);
        // With autosave, the silentsave member is generated from the window and its object.
        // Otherwise an empty silentsave(asksave) is emitted, so the controller has that member
        // either way.
        if (autosave){
            saveObjectSilent.generateSilentSaveObject(prodid,windowid,objname,cb);
        }else{
            cb.append("    silentsave: function(asksave) {").append(ls);
            cb.append("    },").append(ls);
        }
        // requireList becomes the requires array of the window view. It holds the controller
        // first, then each top-level container's view class in layout order, then the vtype class
        // if any vtype text was collected.
        List<String> requireList = new ArrayList<>();
        requireList.add(controlClassName);
        String subViewClassName=null;
        // Parent id -1 selects the top-level containers; generateWidgetUI later asks for children
        // with the container's own id. cnt counts processed rows so that no separator follows the
        // last item.
        List<LinkedHashMap<String,Object>> toplayouts=nativeSQLService.getWindowLayOut(windowid,-1);
        int cnt=0;
        for (LinkedHashMap<String, Object> toplay:toplayouts
             ) {
            cnt++;
            // Each layout row is read into locals before the container is emitted. loaddata,
            // checkbox, readonly, pagesize, forcefit and showpage are read without null checks, so
            // those columns must always be filled. A missing tableid becomes -999, and missing
            // ismaster, treetab and gridfilter become false.
            String conid=toplay.get("conid").toString();
            Integer refwindowid=toplay.get("refwindowid") == null ? null : Integer.valueOf(toplay.get("refwindowid").toString());
            Integer containerid=Integer.valueOf(toplay.get("containerid").toString());
            String containername=toplay.get("containername").toString();
            // A container named like the window would produce the file <windowname>.js and the
            // class ...<windowname>.<windowname>, the same file and class as the window view, so
            // it is rejected.
            if (containername.equals(windowname)){
                throw  new Exception("容器名称与窗口名称不能重名！");
            }
            String containerdesc=toplay.get("containerdesc") == null ? null : toplay.get("containerdesc").toString();
            ContainerTypes ct=ContainerTypes.valueOf(toplay.get("containertype").toString());
            String layouttype= toplay.get("layouttype")==null ? null : toplay.get("layouttype").toString();
            String layoutalign=toplay.get("layoutalign")==null ? null : toplay.get("layoutalign").toString();
            BigDecimal layoutwidth=toplay.get("width") == null ? null : new BigDecimal(toplay.get("width").toString());
            BigDecimal layoutheight=toplay.get("height") == null ? null : new BigDecimal(toplay.get("height").toString());
            String flex=toplay.get("flex")==null ? null : toplay.get("flex").toString();
            String layoutfilter=toplay.get("layoutfilter") == null ? null : toplay.get("layoutfilter").toString();
            String objfilter=toplay.get("subobjfilter") == null ? null : toplay.get("subobjfilter").toString();
            // These Boolean.valueOf calls give true only for the text true in any case; any other
            // stored value, such as 1, becomes false.
            Boolean loaddata=Boolean.valueOf(toplay.get("loaddata").toString());
            Boolean checkbox=Boolean.valueOf(toplay.get("checkbox").toString());
            Boolean readonly=Boolean.valueOf(toplay.get("readonly").toString());
            Integer masterobjid=toplay.get("masterobjid") == null ? null : Integer.valueOf(toplay.get("masterobjid").toString());
            Integer subobjid=toplay.get("subobjid") == null ? null : Integer.valueOf(toplay.get("subobjid").toString());
            String subobjname=toplay.get("subobjname") == null ? null : toplay.get("subobjname").toString();
            String datasource=toplay.get("datasource") == null ? null : toplay.get("datasource").toString();
            Boolean ismaster = toplay.get("ismaster") == null ? false : Boolean.valueOf(toplay.get("ismaster").toString());
            Integer tableid= toplay.get("tableid")==null ? -999 :Integer.valueOf(toplay.get("tableid").toString()) ;
            String slaveset =  toplay.get("slaveset")==null ? null : toplay.get("slaveset").toString();
            boolean treetab = toplay.get("treetab") == null ? false : Boolean.valueOf(toplay.get("treetab").toString());
            boolean gridfilter = toplay.get("gridfilter") == null ? false : Boolean.valueOf(toplay.get("gridfilter").toString());
            Integer pagesize=Integer.valueOf(toplay.get("pagesize").toString());
            Boolean forcefit=Boolean.valueOf(toplay.get("forcefit").toString());
            Boolean showpage=Boolean.valueOf(toplay.get("showpage").toString());
            String modelkey=toplay.get("modelkey")==null ? null : toplay.get("modelkey").toString();
            // By default the container's view class is named after the container. layoutid,
            // windowname_containername_containerid (for example order_head_12), serves as the
            // item's itemId and, unless replaced by a referenced window, as its xtype.
            subViewClassName="Admin.view.p"+prodid+".v"+designversionid+"."+windowname+"."+containername;
            String layoutid=windowname+"_"+containername+"_"+containerid;
            String xtype=layoutid;
            // A container bound to a sub-object must belong to the window's object. When the
            // window has an objid, the row's masterobjid must equal it, and must then be non-null,
            // or intValue throws a NullPointerException.
            if (subobjid!=null){
                if (objid!=null && masterobjid.intValue()!=objid.intValue()){
                    throw new Exception("容器["+containername+"]绑定子对象不属于窗口绑定对象！");
                }
            }
            // A container that references another window must have type window. Its xtype and
            // required class switch to the referenced window's view,
            // Admin.view.p<prodid>.v<version>.<name>.<name>, and no container file is produced for
            // it here. A missing referenced window aborts generation.
            if (refwindowid!=null){
                if (ct!=ContainerTypes.window){
                    throw new Exception("指定的参考窗口的容器类型必须为window！");
                }
                LinkedHashMap<String,Object> refnwin=nativeSQLService.getWindowById(refwindowid);
                if (refnwin==null){
                    throw new Exception("指定的参考窗口不存在！");
                }
                xtype=refnwin.get("windowname").toString();
                subViewClassName="Admin.view.p"+prodid+".v"+designversionid+"."+xtype+"."+xtype;
            }
            // The class is required in both cases, so the view named by the item's xtype is loaded
            // before the window view is created.
            requireList.add(subViewClassName);
            // Each item carries its itemId, then only the sizing keys that have values: region
            // from layoutalign, flex as raw unquoted text, and width or height only when non-zero.
            // A stored 0 is therefore treated like an unset size.
            sb.append("     {itemId: '").append(layoutid).append("',").append(ls);
            if (StringUtils.isNotBlank(layoutalign)){
                sb.append("      region: '").append(layoutalign).append("',").append(ls);
            }
            if (StringUtils.isNotBlank(flex)){
                sb.append("      flex: ").append(flex).append(",").append(ls);
            }
            if (layoutwidth!=null && layoutwidth.compareTo(BigDecimal.ZERO)!=0){
                sb.append("      width: ").append(layoutwidth).append(",").append(ls);
            }
            if (layoutheight!=null && layoutheight.compareTo(BigDecimal.ZERO)!=0){
                sb.append("      height: ").append(layoutheight).append(",").append(ls);
            }
            sb.append("      xtype: '").append(xtype).append("'").append(ls).append("     }");
            // A comma follows every item except the last, because cnt equals toplayouts.size()
            // only on the final row.
            if (cnt<toplayouts.size()){
                sb.append(",");
            }
            sb.append(ls);
            // Only containers designed inside this window are generated here. The call passes this
            // row's pagesize and showpage twice, once as the container's own values and once as
            // the parent values that decide paging toolbars. generateWidgetUI returns true when
            // that container holds an htmleditor element.
            if (refwindowid ==null){
                if (generateWidgetUI(requireList,dt,prodid,designversionid,prodcode,
                        conid,parentType,-1,viewPath,subViewClassName,windowid,
                        windowname,objid,objname,objtype,objfilter,windowfilter,
                        tableid,slaveset,treetab,containerid,containername,containerdesc,ct,
                        layouttype,layoutalign,layoutfilter,subobjid,subobjname,datasource,modelkey,
                        ismaster,layoutid,cb,wt,controlClassName,windowcontroller,loaddata,checkbox,readonly,
                        refwindowid,pagesize,forcefit,showpage,pagesize,showpage,gridfilter,vb)){
                    hasHtml=true;
                }
            }
        }
        // Closes the items array. The separator before requires is appended only after the vtype
        // step, because that step may still add a class to requireList.
        sb.append("    ]");
        // vb receives text from generateWidgetUI for elements with idcard or custom vtype
        // verification. When it holds anything, the vtype class joins the requires list before the
        // list is printed, and the buffer is written as <windowname>Vtype.js with its
        // Ext.form.field.VTypes override header. An empty vb writes no vtype file.
        if (vb.length()>0){
            requireList.add(vtypeClassName);
            vb.insert(0,"Ext.define('").append(vtypeClassName).append("', {").append(ls)
                    .append("override: 'Ext.form.field.VTypes'").append(ls)
                    .append("}").append(ls);
            FileUtils.writeToFile(viewPath+File.separatorChar+windowvtype+".js", vb.toString(), false);
        }
        // requires lists every collected class name with a comma after each but the last. The view
        // object is then closed and written as <windowname>.js in viewPath.
        sb.append(",").append(ls);
        cnt=0;
        sb.append("    requires: [").append(ls);
        for (String s:requireList
        ) {
            cnt++;
            sb.append("        '").append(s).append("'");
            if (cnt<requireList.size()){
                sb.append(",");
            }
            sb.append(ls);
        }
        sb.append("      ]").append(ls);
        sb.append("});");
        FileUtils.writeToFile(viewPath+File.separatorChar+windowname+".js", sb.toString(), false);

        //生成控制器
        if (hasHtml) {
            cb.append("    htmltotxt: function (str) {").append(ls)
                    .append("           str = str.replace(/<br>/g,'\\n');//将换行标签进行替换").append(ls)
                    .append("           str = str.replace(/<\\/?[^>]*>/g,'');//去除HTML tag").append(ls)
                    .append("           str=str.replace(/&nbsp;/ig,' ');//去掉&nbsp;").append(ls)
                    .append("           return str;").append(ls)
                    .append("    },").append(ls);
        }
        // BlankFunc is always the last member. Every member appended before it ends with a
        // trailing comma, and this empty function lets the object literal close without one. The
        // controller file is written last because all generateWidgetUI calls add to cb.
        cb.append("    BlankFunc: function() {").append(ls)
                .append("\t   }").append(ls)
                .append("});");
        FileUtils.writeToFile(viewPath+File.separatorChar+windowcontroller+".js", cb.toString(), false);
    }

    /**
     * Writes one container's view class to <containername>.js, generating child containers
     * recursively while its item list is printed. It returns true when this container itself holds
     * an htmleditor element. The container text goes into a local builder, while controller
     * members go into cb and vtype text into vb, both shared by the whole window. parentType,
     * parentPagesize and parentShowpage describe the enclosing container. A validation failure
     * throws with a message and stops generation; files already written for earlier containers
     * stay on disk.
     */
    public boolean generateWidgetUI(List<String> controllerRequireList,DeviceTypes dt, Integer prodid,Integer versionid,String prodcode,
                                    String conid, ContainerTypes parentType, Integer parentid,
                                    String viewPath, String subViewClassName, Integer windowid,
                                    String windowname, Integer objid, String objname, ObjTypes objtype,
                                    String objfilter,String windowfilter, Integer tableid, String slaveset, boolean treetab,
                                    Integer containerid, String containername,
                                    String containerdesc, ContainerTypes ct, String layouttype,
                                    String layoutalign, String layoutfilter, Integer subobjid,
                                    String subobjname,String datasource,String modelkey,Boolean ismaster,
                                    String layoutid, StringBuilder cb,WindowTypes wt,String controlClassName,
                                    String controlName,boolean loaddata,boolean checkbox,boolean conreadonly,
                                    Integer refwindowid,Integer pagesize,Boolean forcefit,
                                    Boolean showpage,Integer parentPagesize,Boolean parentShowpage,boolean gridfilter,
                                    StringBuilder vb) throws Exception{
        // When a key field is named for a container bound to a sub-object, the sub-object must
        // contain an element by that name. Without a sub-object the key is not checked.
        if (StringUtils.isNotBlank(modelkey)){
            if (subobjid!=null){
                if (!nativeSQLService.checkSubObjectElementExisted(subobjid,modelkey)){
                    throw new Exception("对象["+objname + "]其子对象["+subobjname+"]指定的数据集主键["+modelkey+"]不存在！");
                }
            }
        }
        // The flag is set only by htmleditor elements of this container and becomes the method's
        // return value.
        boolean hasHtml=false;
        // Model, store and store id names derive from product, version, window, object and
        // sub-object. For prodid 5, version 2, window order, object sale and sub-object lines, the
        // store class is Admin.data.p5.v2.order.sale.lines and the store id is
        // p5_order_sale_lines. storeAlais holds the same text as storeId and is passed to the grid
        // layout helper as the store alias.
        String modelClassName="Admin.model.p"+prodid+".v"+versionid+"."+windowname+"."+objname+"."+subobjname;
        String storeClassName="Admin.data.p"+prodid+".v"+versionid+"."+windowname+"."+objname+"."+subobjname;
        String storeId="p"+prodid+"_"+windowname+"_"+objname+"_"+subobjname;
        String storeAlais="p"+prodid+"_"+windowname+"_"+objname+"_"+subobjname;
        // customdsname and customtbname hold the last element flagged asdatasource or astablevar.
        // selectStoreClassName is reassigned by every list-style element and again by the render
        // store loop, so it always holds its most recent value.
        String customdsname=null;
        String customtbname=null;
        String selectStoreClassName=null;
        // cnt is reused as a position counter by the child container loop, the element loop, the
        // action column loop and the requires loop, and is reset before each. sublayoutcnt keeps
        // the number of children for the element loop's condition.
        int cnt=0;
        int sublayoutcnt=0;
        Boolean isform = false;
        // Per-container collections are gathered while elements are emitted and printed later into
        // initComponent and the generated helper functions. They cover date fields, upload ids,
        // elements with format scripts, visibility and status rules, required fields, and form
        // element descriptors. The rest are grid action items, default values, and
        // hassubfilterlst, which receives entries only through elementEvent.
        List<String> requireList = new ArrayList<>();
        List<String> datefldlst = new ArrayList<>();
        List<String> uploadfiles = new ArrayList<>();
        List<String> formatlst = new ArrayList<>();
        List<String> visiblectllst = new ArrayList<>();
        List<String> statusctllst = new ArrayList<>();
        List<String> notblanklst = new ArrayList<>();
        List<String> hassubfilterlst = new ArrayList<>();
        List<Map<String,Object>> elelist = new ArrayList<>();
        List<Map<String,Object>> gridactions = new ArrayList<>();
        List<Map<String,Object>> defvaluelst = new ArrayList<>();
        // Maps a list element's store id to the quoted names of its local parameters; each entry
        // is printed later as a selectstorelist entry.
        HashMap<String,Object> filterByLocalVars = new HashMap<>();
        // sb is this container's class text and tsb holds extra classes appended after it in the
        // same file. csb is the cascade filter code placed in the grid's beforeEdit listener, and
        // vsb holds the view-model assignments printed inside initDefvalue.
        StringBuilder sb = new StringBuilder();
        StringBuilder tsb = new StringBuilder();
        StringBuilder csb = new StringBuilder();
        StringBuilder vsb=new StringBuilder();

        // Blank layout settings default to a stretched vbox, except that a toolbar's alignment
        // defaults to bottom, which is later printed as its dock side.
        if (StringUtils.isBlank(layouttype)){
            layouttype= "vbox";
        }
        if (StringUtils.isBlank(layoutalign)){
            layoutalign="stretch";
            if (ct==ContainerTypes.toolbar){
                layoutalign="bottom";//区块的工具栏默认为底部
            }
        }
        // The class uses layoutid as xtype, the same string the parent printed for this item, so
        // the parent's item creates an instance of this class.
        sb.append("Ext.define('").append(subViewClassName).append("', {").append(ls);
        sb.append("    xtype: '").append(layoutid).append("',").append(ls);
        sb.append("    extend: ");
        //根据不同容器类型，决定可以输出的元素类型
        switch (ct){
            case container:
                if (dt==DeviceTypes.PC){
                    sb.append("'Ext.container.Container',").append(ls);
                }else{
                    sb.append("'Ext.Container',").append(ls);
                }
                sb.append("    id: '").append(conid).append("',").append(ls);
                sb.append("    header: false,").append(ls);
                sb.append("    scrollable: true,").append(ls);
                sb.append("    controller: '").append(controlName).append("',").append(ls);
                break;
            case panel:
                if (dt==DeviceTypes.PC){
                    sb.append("'Ext.panel.Panel',").append(ls);
                }else{
                    sb.append("'Ext.Panel',").append(ls);
                }
                sb.append("    id: '").append(conid).append("',").append(ls);
                sb.append("    header: false,").append(ls);
                sb.append("    scrollable: true,").append(ls);
                sb.append("    controller: '").append(controlName).append("',").append(ls);
                requireList.add(controlClassName);
                // Marking a panel as a form makes its elements go into fieldcontainer rows exactly
                // like form fields.
                isform=true;
                break;
            case tabpanel:
                sb.append("'Ext.tab.Panel',").append(ls);
                sb.append("    id: '").append(conid).append("',").append(ls);
                break;
            case cardpanel:
                sb.append("'Ext.panel.Panel',").append(ls);
                sb.append("    id: '").append(conid).append("',").append(ls);
                sb.append("    header: false,").append(ls);
                sb.append("    layout: 'card',").append(ls);
                sb.append("    defaults: {border:false},").append(ls);
                sb.append("    controller: '").append(controlName).append("',").append(ls);
                if (dt==DeviceTypes.PC){
                    requireList.add("Ext.layout.container.Card");
                }else{
                    requireList.add("Ext.layout.Card");
                }
                break;
            // form and searchform require hidden fields and column layout on PC, and the
            // sub-object store in S windows. The form layout helper writes the form's own
            // configuration into sb. isform turns on the fieldcontainer rows in the element loop.
            case form:
            case searchform:
                if (dt==DeviceTypes.PC){
                    requireList.add("Ext.form.field.Hidden");
                    requireList.add("Ext.layout.container.Column");
                }
                requireList.add(controlClassName);
                if (wt== WindowTypes.S){
                    requireList.add(storeClassName);
                }
                defineFormLayOut.generateDefineFormLayOut(prodid,ismaster,wt,windowid,containerid,containername,containerdesc,
                        conid,controlName,objname,subobjname,modelkey,storeId,storeClassName,modelClassName,layoutfilter,objfilter,windowfilter,sb);
                isform=true;
                break;
            // grid and tree both delegate their configuration to the grid layout helper with the
            // same arguments and require the store class. Only the grid also requires the number
            // column class on PC.
            case grid:
                if (dt==DeviceTypes.PC){
                    requireList.add("Ext.grid.column.Number");
                    requireList.add("Ext.grid.column.Boolean");
                }
                requireList.add(controlClassName);
                requireList.add(storeClassName);
                defineGridLayOut.generateDefineGridLayOut(dt,prodid,ismaster,wt,windowid,ct,containerid,conid,controlName,objname,subobjid,tableid,
                        subobjname,storeAlais, storeId,layoutfilter,objfilter,windowfilter,checkbox,sb,pagesize,forcefit,treetab,gridfilter);
                break;
            case tree:
                if (dt==DeviceTypes.PC){
                    requireList.add("Ext.grid.column.Boolean");
                }
                requireList.add(controlClassName);
                requireList.add(storeClassName);
                defineGridLayOut.generateDefineGridLayOut(dt,prodid,ismaster,wt,windowid,ct,containerid,conid,controlName,objname,subobjid,tableid,
                        subobjname,storeAlais, storeId,layoutfilter,objfilter,windowfilter,checkbox,sb,pagesize,forcefit,treetab,gridfilter);
                break;
            // On PC a toolbar becomes a paging toolbar only when its parent is a grid, it docks at
            // the bottom, the parent shows paging, and the parent page size is neither -1 nor 0.
            // For example, a bottom toolbar under a grid with pagesize 20 and showpage true pages,
            // while the same toolbar with pagesize 0 is a plain Ext.toolbar.Toolbar.
            case toolbar:
                requireList.add(controlClassName);
                if (dt==DeviceTypes.PC){
                    if (parentType==ContainerTypes.grid&&AlignTypes.bottom.name().equals(layoutalign)
                            && parentShowpage && parentPagesize!=-1 && parentPagesize!=0){
                        sb.append("'Ext.toolbar.Paging',").append(ls);
                        sb.append("    displayInfo: true,").append(ls);
                        sb.append("    displayMsg: '当前记录 {0} - {1} of {2}',").append(ls);
                        sb.append("    emptyMsg: '无数据',").append(ls);
                    }else{
                        sb.append("'Ext.toolbar.Toolbar',").append(ls);
                    }
                }else {
                    sb.append("'Ext.Toolbar',").append(ls);
                }
                sb.append("    id: '").append(conid).append("',").append(ls);
                sb.append("    controller: '").append(controlName).append("',").append(ls);
                // The toolbar config carries objname and storeId only in S windows, and always an
                // empty defvalues object.
                sb.append("    config:{").append(ls);
                if (wt==WindowTypes.S){
                    sb.append("    \t objname:'").append(objname).append("',").append(ls);
                    sb.append("    \t storeId:'").append(storeId).append("',").append(ls);
                }
                sb.append("    \t defvalues:{}").append(ls);
                sb.append("    },").append(ls);
                break;
            default:
                break;
        }
        // Only panel, form and searchform print a layout block. A toolbar instead requires its
        // alignment to be top, bottom, left or right and prints it as dock on PC or docked on
        // other devices. Other types print nothing here.
        if (StringUtils.isNotBlank(layouttype) || StringUtils.isNotBlank(layoutalign)){
            switch (ct) {
                case panel:
                case form:
                case searchform:
                    sb.append("    layout: {").append(ls);
                    sb.append("        type: '").append(layouttype).append("',").append(ls);
                    sb.append("        align: '").append(layoutalign).append("'").append(ls);
                    sb.append("    },").append(ls);
                    break;
                case toolbar:
                    if (!(layoutalign.equals(AlignTypes.top.name()) || layoutalign.equals(AlignTypes.bottom.name())
                            || layoutalign.equals(AlignTypes.left.name()) || layoutalign.equals(AlignTypes.right.name()))){
                        throw new Exception("工具栏的对齐方式只能为顶部(top),底部(bottom),左边(left),右边(right)！");
                    }
                    if (dt==DeviceTypes.PC) {
                        sb.append("    dock: '").append(layoutalign).append("',").append(ls);
                    }else {
                        sb.append("    docked: '").append(layoutalign).append("',").append(ls);
                    }
                    break;
                default:
                    break;
            }
        }
        // The container's own elements are fetched once. Tab and card panels may hold only child
        // containers, so any element there aborts generation.
        List<LinkedHashMap<String,Object>> elelst=nativeSQLService.getElements(containerid);
        if ((ct==ContainerTypes.cardpanel||ct==ContainerTypes.tabpanel) && elelst.size()>0){
            throw new Exception("TAB面板与CARD面板容器下只允许创建子容器，不得创建界面元素！");
        }else{
            // Non-grid containers with elements open items here. Grids and trees instead get a
            // columns array, opened after their docked toolbars.
            if (elelst.size()>0){
                if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                    sb.append("    items: [").append(ls);
                }
            }
            switch (ct){
                case panel:
                case tabpanel:
                case cardpanel:
                case form:
                case searchform:
                case grid:
                case tree:
                    // Children are printed into the parent's items, or into dockedItems for grids
                    // and trees, before any element. Each child is generated recursively right
                    // after its entry is printed. Forms and search forms may not have children.
                    List<LinkedHashMap<String,Object>> sublayouts=nativeSQLService.getWindowLayOut(windowid,containerid);
                    sublayoutcnt=sublayouts.size();
                    cnt=0;
                    if ((ct==ContainerTypes.form || ct==ContainerTypes.searchform || ct==ContainerTypes.toolbar) && sublayoutcnt>0){
                        throw new Exception("FORM表单、查询面板、工具栏下不允许创建子容器！");
                    }else {
                        for (LinkedHashMap<String, Object> sublay:sublayouts
                        ) {
                            cnt++;
                            // Child rows are read with the same defaults and null rules as
                            // top-level rows. iconcls is read here because it is printed as a tab
                            // icon.
                            String subconid=sublay.get("conid").toString();
                            Integer subrefwindowid=sublay.get("refwindowid") == null ? null : Integer.valueOf(sublay.get("refwindowid").toString());
                            Integer subcontainerid=Integer.valueOf(sublay.get("containerid").toString());
                            String subcontainername=sublay.get("containername").toString();
                            // The same name clash rule as at the top level applies, since child
                            // files also land in the window's folder.
                            if (subcontainername.equals(windowname)){
                                throw  new Exception("容器名称与窗口名称不能重名！");
                            }
                            String subcontainerdesc=sublay.get("containerdesc") == null ? null : sublay.get("containerdesc").toString();
                            ContainerTypes subct=ContainerTypes.valueOf(sublay.get("containertype").toString());
                            String sublayouttype=sublay.get("layouttype") == null ? null :  sublay.get("layouttype").toString();
                            String sublayoutalign=sublay.get("layoutalign") == null ? null : sublay.get("layoutalign").toString();
                            BigDecimal layoutwidth=sublay.get("width") == null ? null : new BigDecimal(sublay.get("width").toString());
                            BigDecimal layoutheight=sublay.get("height") == null ? null : new BigDecimal(sublay.get("height").toString());
                            String subflex=sublay.get("flex") == null ? null : sublay.get("flex").toString();
                            String sublayoutfilter=sublay.get("layoutfilter") == null ? null : sublay.get("layoutfilter").toString();
                            String subobjfilter=sublay.get("subobjfilter") == null ? null : sublay.get("subobjfilter").toString();
                            Boolean subloaddata=Boolean.valueOf(sublay.get("loaddata").toString());
                            Boolean subcheckbox=Boolean.valueOf(sublay.get("checkbox").toString());
                            Boolean subreadonly=Boolean.valueOf(sublay.get("readonly").toString());
                            String iconcls= sublay.get("iconcls")==null ? null : sublay.get("iconcls").toString();
                            Integer masterobjid=sublay.get("masterobjid") == null ? null : Integer.valueOf(sublay.get("masterobjid").toString());
                            Integer sub_objid=sublay.get("subobjid") == null ? null : Integer.valueOf(sublay.get("subobjid").toString());
                            String sub_objname=sublay.get("subobjname") == null ? null : sublay.get("subobjname").toString();
                            String sub_datasource=sublay.get("datasource") == null ? null : sublay.get("datasource").toString();
                            Boolean subismaster = sublay.get("ismaster") == null ? false : Boolean.valueOf(sublay.get("ismaster").toString());
                            Integer subtableid= sublay.get("tableid")==null ? -999 : Integer.valueOf(sublay.get("tableid").toString()) ;
                            String subslaveset =  sublay.get("slaveset")==null ? null : sublay.get("slaveset").toString();
                            boolean subtreetab =sublay.get("treetab")==null ? false : Boolean.valueOf(sublay.get("treetab").toString()) ;
                            boolean subgridfilter =sublay.get("gridfilter")==null ? false : Boolean.valueOf(sublay.get("gridfilter").toString()) ;
                            Integer subpagesize=Integer.valueOf(sublay.get("pagesize").toString());
                            Boolean subforcefit=Boolean.valueOf(sublay.get("forcefit").toString());
                            Boolean subshowpage=Boolean.valueOf(sublay.get("showpage").toString());
                            String submodelkey=sublay.get("modelkey")==null ? null : sublay.get("modelkey").toString();
                            // Child names follow the top-level pattern: itemId
                            // windowname_childname_childid and class
                            // Admin.view.p<prodid>.v<version>.<windowname>.<childname>. A
                            // referenced window replaces both the xtype and the class.
                            String sublayoutid=windowname+"_"+subcontainername+"_"+subcontainerid;
                            String sub_ViewClassName="Admin.view.p"+prodid+".v"+versionid+"."+windowname+"."+subcontainername;
                            String subxtype=sublayoutid;
                            // A child bound to a sub-object must also belong to the window's
                            // object, with a non-null masterobjid when the window has one.
                            if (sub_objid!=null){
                                if (objid!=null && masterobjid.intValue()!=objid.intValue()){
                                    throw new Exception("容器["+subcontainername+"]绑定子对象不属于窗口绑定对象！");
                                }
                            }
                            if (subrefwindowid!=null){
                                if (subct!=ContainerTypes.window){
                                    throw new Exception("指定的参考窗口的容器类型必须为window！");
                                }
                                LinkedHashMap<String,Object> refnwin=nativeSQLService.getWindowById(subrefwindowid);
                                if (refnwin==null){
                                    throw new Exception("指定的参考窗口不存在！");
                                }
                                subxtype=refnwin.get("windowname").toString();
                                sub_ViewClassName="Admin.view.p"+prodid+".v"+versionid+"."+subxtype+"."+subxtype;
                            }
                            requireList.add(sub_ViewClassName);
                            // items is opened here only for the first child of a container without
                            // elements; otherwise it was already opened with the elements.
                            if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                                if (cnt==1 && elelst.size()==0){
                                    sb.append("    items: [").append(ls);
                                }
                                sb.append("    {xtype: '").append(subxtype).append("',").append(ls);
                                if (StringUtils.isNotBlank(sublayoutalign)){
                                    sb.append("     region: '").append(sublayoutalign).append("',").append(ls);
                                }
                                if (StringUtils.isNotBlank(subflex)){
                                    sb.append("     flex: ").append(subflex).append(",").append(ls);
                                }
                                if (layoutwidth!=null && layoutwidth.compareTo(BigDecimal.ZERO)!=0){
                                    sb.append("     width: ").append(layoutwidth).append(",").append(ls);
                                }
                                if (layoutheight!=null && layoutheight.compareTo(BigDecimal.ZERO)!=0){
                                    sb.append("     height: ").append(layoutheight).append(",").append(ls);
                                }
                            }else{
                                if (subct!= ContainerTypes.toolbar){
                                    throw new Exception("表格/树下只允许增加toolbar容器！");
                                }
                                if (cnt==1){
                                    sb.append("    dockedItems: [").append(ls);
                                }
                                sb.append("      {xtype: '").append(subxtype).append("',").append(ls);
                            }
                            // Children of a tab panel become tabs: the container description is
                            // the tab title and iconcls its icon.
                            if (ct==ContainerTypes.tabpanel){
                                if (StringUtils.isNotBlank(subcontainerdesc)){
                                    sb.append("     title: '").append(subcontainerdesc).append("',").append(ls);
                                }
                                if (StringUtils.isNotBlank(iconcls)){
                                    sb.append("     iconCls: '").append(iconcls).append("',").append(ls);
                                }
                                sb.append("     border: false,").append(ls);
                            }
                            // After the last child, a non-grid container closes items only when it
                            // has no elements, since otherwise the elements section prints the
                            // closing bracket. Grids always close dockedItems here. Between
                            // children a comma is printed.
                            sb.append("     itemId: '").append(sublayoutid).append("'").append(ls).append("     }").append(ls);
                            if (cnt==sublayouts.size()){
                                if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                                    if (elelst.size()==0){
                                        sb.append("  ],").append(ls);
                                    }
                                }else{
                                    sb.append("  ],").append(ls);
                                }
                            }else{
                                if (cnt<sublayouts.size() || elelst.size()>0){
                                    sb.append("     ,").append(ls);
                                }
                            }
                            // The recursive call passes this container as parentType and its id as
                            // parent. It also passes this container's own pagesize and showpage as
                            // the parent values that decide whether a child toolbar pages.
                            if (subrefwindowid==null){
                                generateWidgetUI(controllerRequireList, dt,prodid,versionid,prodcode,subconid,ct,containerid,
                                        viewPath,sub_ViewClassName,windowid,windowname,objid,objname,objtype,subobjfilter,windowfilter,
                                        subtableid,subslaveset,subtreetab,subcontainerid,subcontainername,subcontainerdesc,subct,sublayouttype,
                                        sublayoutalign,sublayoutfilter,sub_objid,sub_objname,sub_datasource,submodelkey,
                                        subismaster,sublayoutid,cb,wt,controlClassName,controlName,subloaddata,subcheckbox,
                                        subreadonly,subrefwindowid,subpagesize,subforcefit,subshowpage,
                                        pagesize,showpage,subgridfilter,vb);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // columns opens only when a grid or tree has elements; fields and columns share the
            // same emission loop.
            if ((ct==ContainerTypes.grid || ct == ContainerTypes.tree) && elelst.size()>0){
                sb.append("  columns: [").append(ls);
            }
            cnt=0;
            boolean firstel=false;
            Integer prerowid=-1;
            List<Map<String,Object>> gridRenderStoreList = new ArrayList<>();
            boolean hasid=false;
            // Data containers get a hidden isnew element with default true and element id -1,
            // inserted at position 0. Forms and search forms also get a hidden id element with
            // element id -2 at position 1, unless one of their elements is already named id. These
            // rows carry elementid, type, elementname, title and tag, the keys the loop reads
            // without null checks.
            if (elelst.size()>0){
                // 数据容器默认附加隐藏的 isnew 元素，表单还需要隐藏的 id 元素
                switch (ct){
                    case form:
                    case searchform:
                    case grid:
                    case tree:
                        LinkedHashMap<String,Object> isnewelement=new LinkedHashMap<>();
                        isnewelement.put("elementid","-1");
                        isnewelement.put("tag",0);
                        isnewelement.put("elementname","isnew");
                        isnewelement.put("type","hidden");
                        isnewelement.put("objelement","isnew");
                        isnewelement.put("defvalue","true");
                        isnewelement.put("title","是否为新增记录");
                        elelst.add(0,isnewelement);
                        if (ct==ContainerTypes.form || ct==ContainerTypes.searchform){
                            for (LinkedHashMap<String,Object> ele:elelst
                            ) {
                                if ("id".equals(ele.get("elementname").toString())){
                                    hasid=true;
                                    break;
                                }
                            }
                            if (!hasid){
                                LinkedHashMap<String,Object> idelement=new LinkedHashMap<>();
                                idelement.put("elementid","-2");
                                idelement.put("tag",0);
                                idelement.put("elementname","id");
                                idelement.put("type","hidden");
                                idelement.put("objelement","id");
                                idelement.put("title","ID");
                                elelst.add(1,idelement);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Elements are emitted for containers without children, and for grids and trees even
            // when they have docked toolbars. A non-grid container that has children emits only
            // its children.
            if (elelst.size()>0 && (sublayoutcnt == 0|| ct==ContainerTypes.grid || ct == ContainerTypes.tree) && refwindowid==null){
                for (LinkedHashMap<String,Object> ele:elelst
                ) {
                    cnt++;
                    // Element type checks come first. Toolbar items (tbfill, tbspacer,
                    // tbseparator) need a toolbar, and grids and trees reject label, htmleditor,
                    // image, uploadfile and urlframe. Row numberers and action columns need a grid
                    // or tree. ElementTypes.valueOf throws for an unknown type name.
                    int elementid=Integer.valueOf(ele.get("elementid").toString());
                    String type=ele.get("type").toString();
                    String xtype=type;
                    ElementTypes et=ElementTypes.valueOf(type);
                    if (ct!=ContainerTypes.toolbar && ( et==ElementTypes.tbfill || et==ElementTypes.tbspacer || et==ElementTypes.tbseparator)){
                        throw new Exception("非工具栏容器下不允许创建工具栏元素！");
                    }
                    if ((ct==ContainerTypes.grid || ct == ContainerTypes.tree ) && (et==ElementTypes.label|| et==ElementTypes.htmleditor||et==ElementTypes.image||et==ElementTypes.uploadfile || et==ElementTypes.urlframe)){
                        throw new Exception("表格容器下不允许创建标签、富文本编辑器、图片、文件浏览上传、网页容器等元素！");
                    }
                    if ((ct!=ContainerTypes.grid && ct != ContainerTypes.tree) && ( et==ElementTypes.rownumberer || et==ElementTypes.actioncolumn)){
                        throw new Exception("非表格容器下不允许创建表格行号、表格操作列元素！");
                    }
                    String elename= ele.get("elementname").toString();
                    String title=ele.get("title").toString();
                    // The title is passed through StringUtils.escapeStr because it is placed
                    // inside single-quoted JavaScript strings as label, text or tooltip.
                    title= StringUtils.escapeStr(title) ;
                    Integer tag=Integer.valueOf(ele.get("tag").toString());
                    //元素宽度
                    BigDecimal width = ele.get("width") == null ? null : new BigDecimal(ele.get("width").toString());
                    if (width!=null && width.compareTo(new BigDecimal(1))==1 && (ct==ContainerTypes.form||ct==ContainerTypes.searchform) ){
                        throw new Exception("FORM表单元素["+elename+"]宽度请设置为比例，且不能大于1！");
                    }
                    String iconcls= ele.get("iconcls")==null ? null : ele.get("iconcls").toString();
                    //行数
                    Integer rowid= ele.get("rowid")==null ? 0 : Integer.valueOf(ele.get("rowid").toString());
                    String eventName=null;
                    //字段可见性
                    String visible=ele.get("visible")==null ?  null : ele.get("visible").toString();
                    //字段可编辑性
                    String elementstatus=ele.get("elementstatus")==null ? null :  ele.get("elementstatus").toString();
                    // id starts as windowname_containername_elementname_ and later gets a suffix.
                    // For window order, container head and element qty with id 15 it ends as
                    // order_head_qty_15, while the inserted fields end as order_head_isnew__1 and
                    // order_head_id__2.
                    String id=windowname+"_"+containername+"_"+elename+"_";
                    String objelement=ele.get("objelement")==null ? "" : ele.get("objelement").toString();
                    // Action columns are not printed in place. Their settings are stored and
                    // printed together as one actioncolumn after the last grid element.
                    if (et==ElementTypes.actioncolumn){
                        Map<String, Object> mp= new HashMap<String,Object>();
                        mp.put("id",id);
                        mp.put("elementid",elementid);
                        mp.put("elementname",elename);
                        mp.put("objelement",objelement);
                        mp.put("title",title);
                        mp.put("iconcls",iconcls);
                        mp.put("tag",tag);
                        mp.put("width",width);
                        mp.put("visible",visible);
                        mp.put("elementstatus",elementstatus);
                        gridactions.add(mp);
                    }else{
                        //元素绑定对象的顺序
                        int rank= ele.get("rank")==null ? 1 : Integer.valueOf(ele.get("rank").toString());
                        if (rank>1 && (ct==ContainerTypes.form || ct==ContainerTypes.grid || ct == ContainerTypes.tree)){
                            throw new Exception("数据容器不允许重复绑定对象元素！");
                        }
                        // Margins default to 0 on every side and are printed in CSS shorthand
                        // order: top, right, bottom, left.
                        int topmargin= ele.get("topmargin")==null ? 0 : Integer.valueOf(ele.get("topmargin").toString());
                        int leftmargin= ele.get("leftmargin")==null ? 0 : Integer.valueOf(ele.get("leftmargin").toString());
                        int bottommargin= ele.get("bottommargin")==null ? 0 : Integer.valueOf(ele.get("bottommargin").toString());
                        int rightmargin= ele.get("rightmargin")==null ? 0 : Integer.valueOf(ele.get("rightmargin").toString());
                        BigDecimal height =  ele.get("height")==null ? null : new BigDecimal(ele.get("height").toString());
                        String defvalue= ele.get("defvalue")==null ? null : ele.get("defvalue").toString();
                        Boolean isnullable= ele.get("isnullable")==null ? null : Boolean.valueOf(ele.get("isnullable").toString());
                        String fieldtype=ele.get("fieldtype")==null ? null : ele.get("fieldtype").toString();
                        // quo is the quote placed around literal defaults: a single quote for
                        // DATETIME, TIME, VARCHAR and TEXT fields and none for other types, so a
                        // numeric default is printed as a bare number. DataTypes.valueOf throws
                        // for an unknown fieldtype.
                        DataTypes datatype=null;
                        String quo="";
                        if (StringUtils.isNotBlank(fieldtype)){
                            datatype=DataTypes.valueOf(fieldtype);
                            if (datatype!=null){
                                switch (datatype){
                                    case DATETIME:
                                    case TIME:
                                    case VARCHAR:
                                    case TEXT:
                                        quo= "'";
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The objelements of DATETIME fields are collected once each and pushed
                        // into dtfldlist in S windows.
                        if (StringUtils.isNotBlank(fieldtype) && DataTypes.DATETIME.name().equals(fieldtype)){
                            if (!datefldlst.contains(objelement)){
                                datefldlst.add(objelement);
                            }
                        }
                        // searchop defaults to eq. It is recorded with mustsetfiltercon and
                        // searchsql in the form's element descriptors.
                        String searchop= ele.get("searchop")==null ?  LogicOpTypes.eq.name() : ele.get("searchop").toString();
                        boolean mustsetfiltercon= ele.get("mustsetfiltercon")==null ? false : Boolean.valueOf(ele.get("mustsetfiltercon").toString());
                        String searchsql=ele.get("searchsql")==null ? "" : ele.get("searchsql").toString();
                        boolean readonly=ele.get("readonly")==null ? false : Boolean.valueOf(ele.get("readonly").toString());
                        boolean astablevar= ele.get("astablevar")==null ? false : Boolean.valueOf(ele.get("astablevar").toString());
                        boolean asdatasource= ele.get("asdatasource")==null ? false : Boolean.valueOf(ele.get("asdatasource").toString());
                        // && binds tighter than ?:, so istreecolumn is read only for trees and is
                        // false for every other container.
                        boolean istreecolumn = ct==ContainerTypes.tree && ele.get("istreecolumn")!=null? Boolean.valueOf(ele.get("istreecolumn").toString()) : false;
                        String displayformat=ele.get("displayformat")==null ? null : ele.get("displayformat").toString();
                        // Formats default by element type: 0 for numbers, Y-m-d for dates and
                        // H:i:s for times. The value also feeds the column format, the date
                        // renderer and decimalPrecision.
                        if (StringUtils.isBlank(displayformat)){
                            switch (et){
                                case numberfield:
                                    displayformat="0";
                                    break;
                                case datefield:
                                    displayformat="Y-m-d";
                                    break;
                                case timefield:
                                    displayformat="H:i:s";
                                    break;
                                default:
                                    break;
                            }
                        }
                        String emptytext=ele.get("emptytext")==null ? null : ele.get("emptytext").toString();
                        Integer popwindowid= ele.get("popwindowid")==null ? null : Integer.valueOf(ele.get("popwindowid").toString());
                        String popkeyfield=ele.get("popkeyfield")==null ? null : ele.get("popkeyfield").toString();
                        String inputwindowname=ele.get("inputwindowname")==null ? null : ele.get("inputwindowname").toString();
                        String writebackflds=ele.get("writebackflds")==null ? null : ele.get("writebackflds").toString();
                        String combowritebackflds=ele.get("combowritebackflds")==null ? null : ele.get("combowritebackflds").toString();
                        String keyinputsql=ele.get("keyinputsql")==null ? null : ele.get("keyinputsql").toString();
                        boolean allowerrorvalue=ele.get("allowerrorvalue")==null ? false : Boolean.valueOf(ele.get("allowerrorvalue").toString());
                        boolean lstallowerrorvalue=ele.get("lstallowerrorvalue")==null ? false : Boolean.valueOf(ele.get("lstallowerrorvalue").toString());
                        // editable defaults to true and uploadable to true; the other flags of
                        // this group default to false when the column is missing.
                        boolean editable=ele.get("editable")==null ? true : Boolean.valueOf(ele.get("editable").toString());
                        GridFilterTypes gridfiltertype=ele.get("gridfiltertype")==null ? null : GridFilterTypes.valueOf(ele.get("gridfiltertype").toString());
                        VerifyTypes verifytype=ele.get("verifytype")==null ? null : VerifyTypes.valueOf(ele.get("verifytype").toString());
                        String verifyformula=ele.get("verifyformula")==null ? null : ele.get("verifyformula").toString();
                        String verifyinfo=ele.get("verifyinfo")==null ? null : ele.get("verifyinfo").toString();
                        String iptfilter=ele.get("iptfilter")==null ? null : ele.get("iptfilter").toString();
                        String bindkey=ele.get("bindkey")==null ? null : ele.get("bindkey").toString();
                        String specobjname=ele.get("objname")==null ? null : ele.get("objname").toString();
                        String specobjid=ele.get("objid")==null ? null : ele.get("objid").toString();
                        //文件属性
                        String filetype= ele.get("filetype")==null ?  null : ele.get("filetype").toString();
                        Boolean singlefile= ele.get("singlefile")==null ? false : Boolean.valueOf(ele.get("singlefile").toString());
                        Boolean ismobile= ele.get("ismobile")==null ? false : Boolean.valueOf(ele.get("ismobile").toString());
                        Boolean uploadable= ele.get("uploadable")==null ? true : Boolean.valueOf(ele.get("uploadable").toString());
                        Boolean savebeforeup= ele.get("savebeforeup")==null ? false : Boolean.valueOf(ele.get("savebeforeup").toString());
                        BigDecimal imgwidth=ele.get("imgwidth")==null ? null : new BigDecimal(ele.get("imgwidth").toString());
                        BigDecimal imgheight=ele.get("imgheight")==null ? null :  new BigDecimal(ele.get("imgheight").toString());
                        String valuefld=ele.get("valuefld")==null ?  null : ele.get("valuefld").toString();
                        String displayfld= ele.get("displayfld")==null ? null : ele.get("displayfld").toString();
                        // eleid is windowid_containerid_elementid, for example 3_7_15. It names
                        // the controller handlers such as e_3_7_15_change, and selectDsStoreId
                        // d_3_7_15 is the store id of this element's list data.
                        String eleid=windowid+"_"+containerid+"_"+elementid;
                        String selectDsStoreId="d_"+eleid;
                        String listdatasource="";
                        int columns=0;
                        // For combobox and tagfield, a db data source is scanned for local
                        // parameters. The data source text must be JSON whose type matches a
                        // DataSourceTypes constant, and each param type must match a ParamsTypes
                        // constant, or valueOf throws. A non-db source or one without params
                        // records nothing.
                        if (et == ElementTypes.combobox || et == ElementTypes.tagfield){
                            listdatasource=ele.get("datasource")==null ? null : ele.get("datasource").toString();
                            columns= ele.get("columns")==null ? 0 : Integer.valueOf(ele.get("columns").toString());
                            if (StringUtils.isNotBlank(listdatasource)) {
                                JSONObject dsJson = JSON.parseObject(listdatasource);
                                if (DataSourceTypes.valueOf(dsJson.getString("type")) == DataSourceTypes.db ){
                                    JSONArray dsParams = dsJson.getJSONArray("params");
                                    if (dsParams!=null){
                                        boolean haslocal = false;
                                        List<String> locallist = new ArrayList<>();
                                        Iterator it = dsParams.iterator();
                                        while (it.hasNext()) {
                                            Object o =  it.next();
                                            JSONObject jo = (JSONObject) o;
                                            String paramType = jo.getString("type");
                                            ParamsTypes pt = ParamsTypes.valueOf(paramType);
                                            if (pt==ParamsTypes.local){
                                                haslocal=true;
                                                // Each local value is split at @: @userid gives
                                                // userid from the part after the sign, while a value
                                                // without @ is used whole. Names are stored already
                                                // quoted so the list prints as a JavaScript array.
                                                String []ps=jo.getString("value").split("@");
                                                String getParamName =  ps[0];
                                                if (ps.length>1){
                                                    getParamName=ps[1];
                                                }
                                                locallist.add("'"+getParamName+"'");
                                            }
                                        }
                                        if (haslocal) {
                                            filterByLocalVars.put(selectDsStoreId, locallist);
                                        }
                                    }
                                }
                            }
                        }else{
                            listdatasource= ele.get("datasource")==null ? null : ele.get("datasource").toString();
                            columns= ele.get("columns")==null ? 0 : Integer.valueOf(ele.get("columns").toString());
                        }
                        //自定义脚本
                        String script= ele.get("script")==null ? null : ele.get("script").toString();
                        String availableat= ele.get("availableat")==null ? null : ele.get("availableat").toString();
                        // Row grouping: in forms and panels, each change of rowid closes the
                        // previous fieldcontainer (except before the first) and opens a new
                        // column-layout fieldcontainer. The first element of a row gets no leading
                        // comma. Elsewhere only the first element, seen while prerowid is still
                        // -1, counts as first. For rows 0, 0, 1 the first two share one
                        // fieldcontainer and the third opens a second.
                        firstel=false;
                        if (isform && rowid!=prerowid) {
                            firstel=true;
                            if (prerowid!=-1){
                                sb.append("]},").append(ls);
                            }
                            sb.append("    {").append(ls);
                            sb.append("        xtype: 'fieldcontainer',").append(ls);
                            sb.append("        layout: 'column',").append(ls);
                            sb.append("        defaults: {").append(ls);
                            sb.append("            flex: 1,").append(ls);
                            sb.append("            labelAlign: 'right',").append(ls);
                            sb.append("            hideLabel: false").append(ls);
                            sb.append("        },").append(ls);
                            sb.append("        items: [").append(ls);
                        }else if (!isform  && prerowid==-1){
                            firstel=true;
                        }
                        // Every element after the first of its group is separated from the
                        // previous one by a comma.
                        if (!firstel){sb.append(",").append(ls);}
                        String elementname = null;
                        // The field name is the bound object element, with the rank appended above
                        // 1, or the element's own name when it is unbound.
                        if (StringUtils.isNotBlank(objelement)){
                            elementname=objelement;
                            if (rank>1){
                                elementname=elementname+rank;
                            }
                        }else{
                            elementname=elename;
                        }
                        // The field names recorded here are printed in initComponent as
                        // dataSourceFieldName and tableNameFieldName; a later flagged element
                        // overrides an earlier one.
                        if (asdatasource){customdsname=elementname;}
                        if (astablevar){customtbname=elementname;}
                        // A selectds element always posts its value as dataSourceFieldName and is
                        // treated as unbound.
                        if (et==ElementTypes.selectds){
                            elementname="dataSourceFieldName";
                            objelement = null;
                        }
                        // In grids a radio or checkbox group shows as a widget column. A hidden
                        // plain column with the same dataIndex is printed first, giving the field
                        // a column of its own beside the widget column.
                        if ((ct==ContainerTypes.grid || ct == ContainerTypes.tree) && (et==ElementTypes.radiogroup || et==ElementTypes.checkboxgroup)){
                            sb.append("    {").append(ls);
                            sb.append("      text: '").append(title).append("',").append(ls);
                            if (!istreecolumn) { sb.append("      align : 'center',").append(ls);}
                            sb.append("      hidden : true,").append(ls);
                            sb.append("      dataIndex : '").append(elementname).append("'").append(ls);
                            sb.append("    },").append(ls);
                        }
                        // Non-grid elements get an id, an itemId and a reference; itemId and
                        // reference are both 'e' plus the element id. That lets the render
                        // listener find an element through getReferences.
                        sb.append("    {").append(ls);
                        if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                            if (et!=ElementTypes.tbfill && et!=ElementTypes.tbspacer && et!=ElementTypes.tbseparator ){
                                if ("isnew".equals(elename) ){
                                    id=id+"_1";
                                }else if ("id".equals(elename)){
                                    id=id+"_2";
                                }else{
                                    id=id+elementid;
                                }
                                if (width!=null&& width.compareTo(BigDecimal.ZERO)!=0){
                                    sb.append("            columnWidth: ").append(width).append(",").append(ls);
                                }
                                if (height!=null&& height.compareTo(BigDecimal.ZERO)!=0){
                                    sb.append("            height: ").append(height).append(",").append(ls);
                                }
                                sb.append("     id: '").append(id).append("',").append(ls);
                                sb.append("     itemId: 'e").append(elementid).append("',").append(ls);
                                sb.append("     reference: 'e").append(elementid).append("',").append(ls);
                                sb.append("\t\tmargin: '").append(topmargin).append(" ").append(rightmargin).append(" ").append(bottommargin).append(" ").append(leftmargin).append("',").append(ls);
                                // Non-button fields get a name and a label: fieldLabel in forms
                                // and boxLabel elsewhere. In S windows they bind to
                                // '{subobjname.fieldname}': groups bind their value object, and
                                // images bind src and reload it on click. Search form fields and
                                // upload elements are not bound.
                                if (et!=ElementTypes.button){
                                    sb.append("            name: '").append(elementname).append("',").append(ls);
                                    if (ct==ContainerTypes.form || ct==ContainerTypes.searchform){
                                        sb.append("            fieldLabel: '").append(title).append("',").append(ls);
                                    }else{
                                        sb.append("            boxLabel: '").append(title).append("',").append(ls);
                                    }
                                    if (wt==WindowTypes.S && StringUtils.isNotBlank(elementname)){
                                        if (et== ElementTypes.radiogroup || et == ElementTypes.checkboxgroup ){
                                            sb.append("            bind:{").append(ls);
                                            sb.append("                   \tvalue:{").append(elementname).append(":'{").append(subobjname).append(".").append(elementname).append("}'}").append(ls);
                                            sb.append("            },").append(ls);
                                        }else if (et== ElementTypes.image){
                                            sb.append("            bind:{src:'{").append(subobjname).append(".").append(elementname).append("}'},").append(ls);
                                            sb.append("            style:{cursor:'pointer'},").append(ls);
                                            sb.append("            listeners:{").append(ls);
                                            sb.append("               el:{").append(ls);
                                            sb.append("                   click:function(eventOps){").append(ls);
                                            sb.append("                     var img = Ext.getCmp('").append(id).append("');").append(ls);
                                            sb.append("                     img.setSrc(img.src);").append(ls);
                                            sb.append("                   }").append(ls);
                                            sb.append("               }").append(ls);
                                            sb.append("            },").append(ls);
                                        }else if (et!= ElementTypes.uploadfile && ct != ContainerTypes.searchform){
                                            sb.append("            bind:'{").append(subobjname).append(".").append(elementname).append("}',").append(ls);
                                        }
                                    }
                                    // Upload elements only record their id here. Every other field
                                    // gets side error messages, allowBlank false when it is not
                                    // nullable, and the read-only state when the container or the
                                    // element is read-only.
                                    if (et== ElementTypes.uploadfile){
                                        uploadfiles.add(id);
                                    }else{
                                        sb.append("            msgTarget: 'side',").append(ls);
                                        if (isnullable!=null && !isnullable){
                                            sb.append("            allowBlank: false,").append(ls);
                                            // Required elements of input types are also listed in
                                            // notblanklst, which forms print as this.notblanklst
                                            // pushes.
                                            switch (et){
                                                case textfield:
                                                case textarea:
                                                case password:
                                                case numberfield:
                                                case datefield:
                                                case timefield:
                                                case combobox:
                                                case tagfield:
                                                case radiogroup:
                                                case checkboxgroup:
                                                case selectds:
                                                    notblanklst.add(elementname);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Groups are made read-only with disabled, other fields
                                        // with readOnly.
                                        if (conreadonly || readonly){
                                            if (et== ElementTypes.radiogroup || et == ElementTypes.checkboxgroup ){
                                                sb.append("            disabled: true,").append(ls);
                                            }else{
                                                sb.append("            readOnly: true,").append(ls);
                                            }
                                        }
                                        // Form, search form and panel fields are described for the
                                        // form's elelist array, except isnew and the inserted id
                                        // field. An id field the form defines itself (hasid true)
                                        // is kept. The array is printed only for forms and search
                                        // forms in S windows.
                                        if ((ct==ContainerTypes.form|| ct==ContainerTypes.searchform || ct==ContainerTypes.panel)&& !"isnew".equals(elename)
                                                && (hasid || !"id".equals(elename))){
                                            Map<String, Object>  elemp = new HashMap<String, Object>();
                                            elemp.put("elementid","e"+elementid);
                                            elemp.put("elementname",elementname);
                                            elemp.put("title",title);
                                            elemp.put("objelement",objelement);
                                            elemp.put("elementype",et.name());
                                            elemp.put("searchop",searchop);
                                            elemp.put("mustsetfiltercon",mustsetfiltercon);
                                            elemp.put("searchsql",searchsql);
                                            elelist.add(elemp);
                                        }
                                    }
                                }else{
                                    sb.append("            text: '").append(title).append("',").append(ls);
                                    if (StringUtils.isNotBlank(iconcls)){
                                        sb.append("            iconCls: '").append(iconcls).append("',").append(ls);
                                    }
                                    if (ct==ContainerTypes.toolbar){
                                        sb.append("            ui:'default',").append(ls);
                                    }
                                }
                            }
                        }else{
                            sb.append("            text: '").append(title).append("',").append(ls);
                            if (!istreecolumn) { sb.append("            align : 'center',").append(ls);}
                            switch (et){
                                case button:
                                case radiogroup:
                                case checkboxgroup:
                                    sb.append("            xtype: 'widgetcolumn',").append(ls);
                                    break;
                                case textfield:
                                case textarea:
                                    if (istreecolumn){
                                        sb.append("            xtype: 'treecolumn',").append(ls);//设置此列为树显示列
                                    }
                                    // Filters are printed only when the container has gridfilter
                                    // on and the element names a filter type. def gives a typed
                                    // filter (string, number, date or boolean) and list gives a
                                    // list filter.
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype){
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'string',").append(ls);
                                                sb.append("              itemDefaults: {emptyText: '输入搜索...'}").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case password:
                                    // Passwords never show their value in a cell: the renderer
                                    // always returns asterisks.
                                    sb.append("            renderer: function (value, metaData, record, rowIndex, colIndex) {").append(ls);
                                    sb.append("              return '*******';").append(ls);
                                    sb.append("            },").append(ls);
                                    break;
                                case numberfield:
                                    sb.append("            xtype: 'numbercolumn',").append(ls);
                                    if (StringUtils.isNotBlank(displayformat)){
                                        sb.append("            format: '").append(displayformat).append("',").append(ls);
                                    }
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype){
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'number'").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case datefield:
                                    sb.append("            xtype: 'datecolumn',").append(ls);
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype){
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'date'").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Date columns get a renderer that formats any truthy value
                                    // through new Date with displayformat, so Date objects and
                                    // date strings display alike. Time columns format only object
                                    // values and leave strings as they are.
                                    if (StringUtils.isNotBlank(displayformat)){
                                        sb.append("            format: '").append(displayformat).append("',").append(ls);
                                    }
                                    sb.append("            renderer: function (value, metaData, record, rowIndex, colIndex) {").append(ls);
                                    sb.append("                var datatype = typeof value;").append(ls);
                                    sb.append("                if (value) {").append(ls);
                                    sb.append("                    return Ext.util.Format.date(new Date(value), '").append(displayformat).append("');").append(ls);
                                    sb.append("                }").append(ls);
                                    sb.append("                return value;").append(ls);
                                    sb.append("            },").append(ls);
                                    break;
                                case timefield:
                                    sb.append("            renderer: function (value, metaData, record, rowIndex, colIndex) {").append(ls);
                                    sb.append("                var datatype = typeof value;").append(ls);
                                    sb.append("                if (value && datatype=='object') {").append(ls);
                                    sb.append("                    return Ext.util.Format.date(new Date(value), '").append(displayformat).append("');").append(ls);
                                    sb.append("                }").append(ls);
                                    sb.append("                return value;").append(ls);
                                    sb.append("            },").append(ls);
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype){
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'string',").append(ls);
                                                sb.append("              itemDefaults: {emptyText: '输入搜索...'}").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Hidden columns cannot be shown from the column menu, and
                                // readonly is forced so their editor is read-only too.
                                case hidden:
                                    sb.append("            hidden : true,").append(ls);
                                    sb.append("            hideable: false,").append(ls);
                                    readonly=true;
                                    break;
                                case combobox:
                                case tagfield:
                                    // A grid list must name a data source, a value field and a
                                    // display field. When the value and display fields differ, the
                                    // cell renderer looks up the render store d_<eleid>_render and
                                    // the list store and returns getTextByValue's display text. It
                                    // returns the raw value while the render store is absent.
                                    if (et!=ElementTypes.selectds){
                                        if (StringUtils.isBlank(listdatasource)){
                                            throw new Exception("下拉列表"+elementid+"必须指定数据源！");
                                        }
                                        if (StringUtils.isBlank(valuefld)){
                                            throw new Exception("下拉列表"+elementid+"必须指定值字段！");
                                        }
                                        if (StringUtils.isBlank(displayfld)){
                                            throw new Exception("下拉列表"+elementid+"必须指定显示字段！");
                                        }
                                        // 单元格通过渲染数据集将值转换为显示文本
                                        if (!valuefld.equals(displayfld)){
                                            String originStoreClass="Admin.data.p"+prodid+".v"+versionid+".select."+selectDsStoreId;
                                            String originStoreId=selectDsStoreId;
                                            String originStoreName="store"+elementid;
                                            String renderStoreClass=originStoreClass+"_render";
                                            String renderStoreId=selectDsStoreId+"_render";
                                            String renderStoreName=originStoreName+"_render";
                                            sb.append("            renderer: function (value, metaData, record, rowIndex, colIndex) {").append(ls);
                                            sb.append("              var ").append(renderStoreName).append(" = Ext.data.StoreManager.lookup('").append(renderStoreId).append("');").append(ls);
                                            sb.append("              var ").append(originStoreName).append(" = Ext.data.StoreManager.lookup('").append(originStoreId).append("');").append(ls);
                                            sb.append("              if (").append(renderStoreName).append("!=undefined){").append(ls);
                                            sb.append("                var disval = this.getTextByValue(").append(renderStoreName).append(",").append(originStoreName).append(",'").append(valuefld).append("',value,'").append(displayfld).append("');").append(ls);
                                            sb.append("                return disval;").append(ls);
                                            sb.append("      \t     }").append(ls);
                                            sb.append("              return value;").append(ls);
                                            sb.append("            },").append(ls);
                                            // The render store is queued with getdata true, so
                                            // initComponent creates it and loads it from the
                                            // server when it is empty.
                                            Map<String, Object>  storemp = new HashMap<String, Object>();
                                            storemp.put("storeid",renderStoreId);
                                            storemp.put("storeclass",renderStoreClass);
                                            storemp.put("elementid",elementid);
                                            storemp.put("getdata",true);
                                            gridRenderStoreList.add(storemp);
                                        }
                                    }
                                    if (istreecolumn){
                                        sb.append("            xtype: 'treecolumn',").append(ls);//设置此列为树显示列
                                    }
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype){
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'string',").append(ls);
                                                sb.append("              itemDefaults: {emptyText: '输入搜索...'}").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // Editable containers get an interactive check column with a
                                // header checkbox. Read-only ones show a check mark for true and
                                // nothing for false.
                                case checkbox:
                                    if (!conreadonly && !readonly){
                                        sb.append("            xtype: 'checkcolumn',").append(ls);
                                        sb.append("            headerCheckbox: true,").append(ls);
                                        sb.append("            stopSelection: false,").append(ls);
                                    }else{
                                        sb.append("            xtype: 'booleancolumn',").append(ls);
                                        sb.append("            trueText: '&#x2713;', falseText: '', align: 'center',").append(ls);
                                    }
                                    if (gridfilter && gridfiltertype!=null){
                                        switch (gridfiltertype) {
                                            case def:
                                                sb.append("            filter: {").append(ls);
                                                sb.append("              type: 'boolean',").append(ls);
                                                // The boolean filter starts with value true.
                                                sb.append("              value: true,").append(ls);//默认为true，过滤时选择的是true
                                                sb.append("              yesText: '是',").append(ls);
                                                sb.append("              noText: '否'").append(ls);
                                                sb.append("            },").append(ls);
                                                break;
                                            case list:
                                                sb.append("            filter: 'list',").append(ls);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case rownumberer:
                                    sb.append("            xtype: 'rownumberer'").append(ls);
                                    readonly=true;
                                    break;
                                default:
                                    if (istreecolumn){
                                        sb.append("            xtype: 'treecolumn',").append(ls);//设置此列为树显示列
                                    }
                                    break;
                            }
                            // Column width is in pixels here, unlike the form fraction; row
                            // numberers keep their default width.
                            if (width!=null&& width.compareTo(BigDecimal.ZERO)!=0 && et!=ElementTypes.rownumberer){
                                sb.append("            width: ").append(width).append(",").append(ls);
                            }
                            // Buttons and groups open a widget object. Other columns except row
                            // numberers get a dataIndex and, unless they are display fields, an
                            // editor object, so display fields cannot be edited in the cell.
                            // Either object is closed after the field settings.
                            if (et==ElementTypes.button || et==ElementTypes.radiogroup || et==ElementTypes.checkboxgroup){
                                sb.append("            widget: {").append(ls);
                            }else if (et!=ElementTypes.rownumberer ){
                                sb.append("            dataIndex: '").append(elementname).append("'");
                                if (et!=ElementTypes.displayfield ){
                                    sb.append(",").append(ls);
                                    sb.append("            editor: {").append(ls);
                                    if (conreadonly || readonly){
                                        if (et== ElementTypes.radiogroup || et == ElementTypes.checkboxgroup ){
                                            sb.append("            disabled: true,").append(ls);
                                        }else{
                                            sb.append("            readOnly: true,").append(ls);
                                        }
                                    }
                                }
                            }
                        }
                        // A form whose key field is this element clears that value in the view
                        // model when initDefvalue runs.
                        if ((ct==ContainerTypes.form || ct==ContainerTypes.searchform) && StringUtils.isNotBlank(modelkey) && modelkey.equals(elementname)){
                            vsb.append("    vm.data.").append(subobjname).append(".data.").append(elementname).append("=null;").append(ls);
                        }
                        // Defaults, except for isnew and buttons, are stored for this.defvalues.
                        // The literal "" stays a two-quote string, plain values are wrapped in
                        // quo, and values starting with $, @ or ! are always quoted as strings.
                        // For example, default 5 on a numeric field prints 5, while on a VARCHAR
                        // field it prints '5'.
                        if (!"isnew".equals(elementname)){
                            if (StringUtils.isNotBlank(defvalue)&&et!=ElementTypes.button){
                                Map<String, Object>  elemp = new HashMap<String, Object>();
                                elemp.put("fieldname",elementname);
                                if (defvalue.equals("\"\"")){
                                    elemp.put("defvalue","'\"\"'");
                                }else if (!defvalue.startsWith("$") && !defvalue.startsWith("@") && !defvalue.startsWith("!")){
                                    elemp.put("defvalue",quo+defvalue+quo);
                                }else {
                                    elemp.put("defvalue","'"+defvalue+"'");
                                }
                                defvaluelst.add(elemp);
                                // Panels, forms and search forms also put the default into vsb,
                                // which forms print inside initDefvalue. "" becomes an empty
                                // string, $now becomes new Date(), @name becomes Ext.vglobal.name
                                // when defined, and plain values are copied. Other $ and ! values
                                // are left to reInitDefvalue.
                                switch (ct){
                                    case panel:
                                    case form:
                                    case searchform:
                                        if ("\"\"".equals(defvalue)){ //设置空字符串
                                            vsb.append("    vm.data.").append(subobjname).append(".data.").append(elementname).append("=").append("'"+"'").append(";").append(ls);
                                        }else if ("$now".equals(defvalue)){ //设置当前时间为默认值
                                            vsb.append("    vm.data.").append(subobjname).append(".data.").append(elementname).append("=").append("new Date()").append(";").append(ls);
                                        }else if (defvalue.startsWith("@")){ //设置全局变量为默认值
                                            // @userid splits into an empty first part and userid,
                                            // so the global read is Ext.vglobal.userid.
                                            String []ps=defvalue.split("@");
                                            String getParamName =  ps[0];
                                            if (ps.length>1){
                                                getParamName=ps[1];
                                            }
                                            vsb.append("    if (").append("Ext.vglobal."+getParamName).append("!=undefined) {").append(ls);
                                            vsb.append("        vm.data.").append(subobjname).append(".data.").append(elementname).append("=").append("Ext.vglobal."+getParamName).append(";").append(ls);
                                            vsb.append("    }").append(ls);
                                        }else if (!defvalue.startsWith("!") && !defvalue.startsWith("$")){//设置自定义值为默认值，公式、流水号除外
                                            vsb.append("    vm.data.").append(subobjname).append(".data.").append(elementname).append("=").append(quo+defvalue+quo).append(";").append(ls);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Verification rules apply only to input types. Cases ending with break
                        // verify leave the whole outer switch. alpha and alphanum end with a plain
                        // break that leaves only the inner switch, so they also get the regex for
                        // text starting with a letter. Rules that cannot apply to number, date or
                        // time fields are skipped for them.
                        verify:switch (et){
                            case textfield:
                            case textarea:
                            case password:
                            case numberfield:
                            case datefield:
                            case timefield:
                            case combobox:
                            case tagfield:
                                if (verifytype!=null){
                                    switch (verifytype){
                                        case alpha: //字母
                                            if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     vtype:'alpha',").append(ls);
                                                sb.append("     vtypeText:'只能输入字母！',").append(ls);
                                            }
                                            break;
                                        case alphanum: //字母及数字
                                            break;
                                        case integer: //整数
                                            if (et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     regex:/^[0-9]*$/,").append(ls);
                                                sb.append("     regexText:'只能输入整数！',").append(ls);
                                            }
                                            break verify;
                                        case decimal: //数字
                                            if (et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     regex:/^\\d+(\\.\\d+)?$/,").append(ls);
                                                sb.append("     regexText:'只能输入数字！',").append(ls);
                                            }
                                            break verify;
                                        case zh_cn:
                                            if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     regex:/^[\\u4e00-\\u9fa5]+$/i,").append(ls);
                                                sb.append("     regexText:'只能输入汉字！',").append(ls);
                                            }
                                            break verify;
                                        case email:
                                            if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     vtype:'email',").append(ls);
                                                sb.append("     vtypeText:'邮箱格式不正确！',").append(ls);
                                            }
                                            break verify;
                                        case url:
                                            if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     vtype:'url',").append(ls);
                                                sb.append("     vtypeText:'网站格式不正确！',").append(ls);
                                            }
                                            break verify;
                                        case mobile:
                                            if (et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                sb.append("     regex:/^((1[3,5,8][0-9])|(14[5,7])|(17[0,3,6,7,8])|(19[7]))\\d{8}$/,").append(ls);
                                                sb.append("     regexText:'手机号格式不正确！',").append(ls);
                                            }
                                            break verify;
                                        case idcard:
                                            if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                                // idcard hands vb to the idcard helper and names the
                                                // vtype IdCodeValid for this field.
                                                vtypeIdCard.IdCodeValid(vb);
                                                sb.append("     vtype:'IdCodeValid',").append(ls);
                                            }
                                            break verify;
                                        // A custom regex or vtype takes its formula and message
                                        // from the element. A custom vtype is named
                                        // <fieldname>Vtype, and its function and message text are
                                        // appended to vb for the window's vtype file.
                                        case regex: //自定义正则
                                            if (et==ElementTypes.textarea||et==ElementTypes.textfield||et==ElementTypes.password ||
                                                    et==ElementTypes.numberfield||et==ElementTypes.datefield||et==ElementTypes.timefield||
                                                    et==ElementTypes.combobox||et==ElementTypes.tagfield){
                                                sb.append("     regex:").append(verifyformula).append(",").append(ls);
                                                sb.append("     regexText:'").append(verifyinfo).append("',").append(ls);
                                            }
                                            break verify;
                                        case vtype: //自定义校验类型
                                            if (et==ElementTypes.textarea||et==ElementTypes.textfield||et==ElementTypes.password ||
                                                    et==ElementTypes.numberfield||et==ElementTypes.datefield||et==ElementTypes.timefield||
                                                    et==ElementTypes.combobox||et==ElementTypes.tagfield) {
                                                sb.append("     vtype:'").append(elementname).append("Vtype',").append(ls);//绑定虚拟校验类型
                                                vb.append(elementname).append("Vtype").append(":function(val,field){").append(ls);
                                                vb.append(verifyformula).append(ls);
                                                vb.append("},").append(ls);
                                                vb.append(elementname).append("VtypeText:'").append(verifyinfo).append("',").append(ls);
                                            }
                                            break verify;
                                        default:
                                            break verify;
                                    }
                                    // 字母、字母及数字校验：以字母开头的字母和数字
                                    if (et!=ElementTypes.numberfield&&et!=ElementTypes.datefield&&et!=ElementTypes.timefield){
                                        sb.append("     regex:/^([a-zA-z_]{1})([\\w]*)$/,").append(ls);
                                        sb.append("     regexText:'只能输入以字母开头的字母和数字！',").append(ls);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Event wiring for value fields. Groups get event-only handling, and date,
                        // time and list fields get select handling. A text or number field with a
                        // pop-up window becomes an input trigger: its xtype becomes
                        // objelement_elementid_trigger and its class text goes to tsb.
                        switch (et){
                            case textfield:
                            case textarea:
                            case htmleditor:
                            case password:
                            case numberfield:
                            case datefield:
                            case timefield:
                            case hidden:
                            case combobox:
                            case checkbox:
                            case tagfield:
                            case radiogroup:
                            case checkboxgroup:
                            case selectds:
                                String filterevent="";
                                boolean generateEvent=true;
                                boolean hasformat=false;
                                boolean eventonly=false;
                                boolean select=false;
                                if (StringUtils.isNotBlank(script)){
                                    //生成格式化函数
                                    hasformat=true;
                                }
                                // The inserted isnew and id hidden fields get neither events nor a
                                // format script.
                                if (et==ElementTypes.hidden && ("isnew".equals(objelement) || "id".equals(objelement)) ){
                                    generateEvent=false;
                                    hasformat=false;
                                }
                                if (et== ElementTypes.radiogroup || et == ElementTypes.checkboxgroup ){
                                    eventonly=true;
                                }
                                if (et==ElementTypes.datefield || et==ElementTypes.timefield || et==ElementTypes.combobox || et==ElementTypes.tagfield||et==ElementTypes.selectds){
                                    select=true;
                                }
                                if ((et==ElementTypes.textfield||et==ElementTypes.numberfield) && popwindowid!=null){
                                    xtype = objelement+"_"+elementid+"_trigger";
                                    filterevent=inputTrigger.generateInputTrigger(prodid, versionid, windowid,ct,conid,subobjname,xtype,popwindowid,
                                            inputwindowname,elementname,eleid,popkeyfield,writebackflds,iptfilter,keyinputsql,allowerrorvalue,tsb,cb);
                                }
                                if (generateEvent){
                                    ActionTypes changeActionType = null;
                                    String changeActionName = null;
                                    String onchangeevent=null;
                                    ActionTypes blurActionType = null;
                                    String blurActionName = null;
                                    String onblurevent=null;
                                    ActionTypes keypressActionType = null;
                                    String keypressActionName = null;
                                    String onkeyevent=null;
                                    // processEditorAction returns the change, blur and keypress
                                    // action types and names in a JSONObject. The type values are
                                    // cast to ActionTypes, so they must be stored as enum values;
                                    // a string there would throw ClassCastException.
                                    JSONObject actionResult= processActions.processEditorAction(prodid, windowid, containername, ct, conid,
                                            ismaster, subobjname, elementid, elementname, elename,cb);
                                    changeActionType = actionResult.get("changeActionType") ==null ? null :  (ActionTypes) actionResult.get("changeActionType");
                                    blurActionType = actionResult.get("blurActionType") ==null ? null : (ActionTypes) actionResult.get("blurActionType");
                                    keypressActionType = actionResult.get("keypressActionType") ==null ? null :  (ActionTypes) actionResult.get("keypressActionType");
                                    changeActionName =actionResult.getString("changeActionName");
                                    blurActionName = actionResult.getString("blurActionName");
                                    keypressActionName = actionResult.getString("keypressActionName");
                                    onchangeevent =actionResult.getString("onchangeevent");
                                    onblurevent = actionResult.getString("onblurevent");
                                    onkeyevent = actionResult.getString("onkeyevent");
                                    elementEvent.generateEleEvent(prodid,versionid,windowid,ct,conid,containername,elementid,eleid,objelement,et,eventonly,select,subobjname,ismaster,
                                            onchangeevent,onblurevent,onkeyevent,
                                            changeActionType,blurActionType,keypressActionType,
                                            changeActionName,blurActionName,keypressActionName,filterevent,combowritebackflds,hassubfilterlst,cb);
                                }
                                // An element with a script gets a format method through
                                // formatSearch, and its id is listed so the container's
                                // formatsearch calls me.controller.formatsearch<elementid>.
                                if (hasformat){
                                    formatSearch.generateFormatSearch("formatsearch",prodid,windowid, ct,conid,containername,objid,subobjname,elementid,elementname,script,availableat, cb);
                                    formatlst.add(String.valueOf(elementid));
                                }
                                // Toolbars and plain containers right-align labels per field; form
                                // fields get this from the fieldcontainer defaults.
                                if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree && !isform){
                                    sb.append("                 labelAlign: 'right',").append(ls);
                                }
                                break;
                            default:
                                break;
                        }
                        // Buttons get their handler name from processClickAction, which also
                        // receives controllerRequireList and cb. The grid case passes true where
                        // the form case passes false as the first of its two flags. A blank name
                        // prints no handler.
                        switch (et){
                            case button :
                                if (ct==ContainerTypes.grid|| ct == ContainerTypes.tree){
                                    sb.append("                 text: '").append(title).append("',").append(ls);
                                    if (StringUtils.isNotBlank(iconcls)){
                                        sb.append("                 iconCls: '").append(iconcls).append("',").append(ls);
                                    }
                                    eventName=processActions.processClickAction(viewPath,prodid, versionid,prodcode, windowid, windowname,
                                            containername, ct, conid,objid,objname,objtype, subobjid, subobjname,datasource,modelkey,tableid,
                                            slaveset,ismaster, storeId,storeClassName, elementid, elementname, elename, objelement,et,true,true,title,tag,
                                            controllerRequireList,cb);
                                    if (StringUtils.isNotBlank(eventName)){
                                        sb.append("                 handler : '").append(eventName).append("',").append(ls);
                                    }
                                }else{
                                    eventName=processActions.processClickAction(viewPath,prodid, versionid,prodcode, windowid, windowname,
                                            containername, ct, conid,objid,objname,objtype, subobjid, subobjname,datasource,modelkey,tableid,
                                            slaveset,ismaster, storeId,storeClassName, elementid, elementname, elename, objelement,et,false,true,title,tag,
                                            controllerRequireList,cb);
                                    if (StringUtils.isNotBlank(eventName)){
                                        sb.append("\t   handler : '").append(eventName).append("',").append(ls);
                                    }
                                }
                                break;
                            case label:
                                sb.append("                 text: '").append(title).append("',").append(ls);
                                break;
                            case textfield:
                            case password:
                            case numberfield:
                                // decimalPrecision counts the digits after the first dot of
                                // displayformat: 0.00 gives 2 and 0 gives 0.
                                if (et==ElementTypes.numberfield){
                                    int decimalPrecision=2;
                                    if (StringUtils.isNotBlank(displayformat)){
                                        String []strs=displayformat.split("\\.");
                                        if (strs.length>1){
                                            decimalPrecision=strs[1].length();
                                        }else{
                                            decimalPrecision=0;
                                        }
                                    }
                                    sb.append("     decimalPrecision:").append(decimalPrecision).append(",").append(ls);
                                }else if (et==ElementTypes.password){
                                    // Passwords are textfields with inputType password. Text,
                                    // password and number fields all send change, blur and
                                    // keypress to the controller handlers e_<eleid>_change, _blur
                                    // and _keypress.
                                    xtype="textfield";
                                    sb.append("     inputType:'password',").append(ls);
                                }
                                sb.append("     enableKeyEvents : true,").append(ls);
                                sb.append("     editable: ").append(editable).append(",").append(ls);
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change',").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       keypress : 'e_").append(eleid).append("_keypress'").append(ls);
                                sb.append("     },").append(ls);
                                if (StringUtils.isNotBlank(emptytext)){
                                    sb.append("     emptyText:'").append(emptytext).append("',").append(ls);
                                }
                                break;
                            case textarea:
                                sb.append("     editable: ").append(editable).append(",").append(ls);
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change',").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       keypress : 'e_").append(eleid).append("_keypress'").append(ls);
                                sb.append("     },").append(ls);
                                if (StringUtils.isNotBlank(emptytext)){
                                    sb.append("     emptyText:'").append(emptytext).append("',").append(ls);
                                }
                                // A text area in a grid is edited through a generated trigger
                                // field, whose class text goes to tsb.
                                if (ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                                    xtype = objelement+"_"+elementid+"_trigger";
                                    inputTrigger.generateGridTextAreaTrigger(windowid,ct,conid,xtype,elementname,title,eleid,tsb,cb);
                                }
                                break;
                            // htmleditor sets the return value to true. With a data source and
                            // both fields, it also builds a symbol list plugin and a custom editor
                            // class named <elementname>HtmlEditor, which becomes the xtype and is
                            // required.
                            case htmleditor:
                                hasHtml=true;
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change',").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       keypress : 'e_").append(eleid).append("_keypress'").append(ls);
                                sb.append("     },").append(ls);
                                if (StringUtils.isNotBlank(listdatasource) && StringUtils.isNotBlank(valuefld) && StringUtils.isNotBlank(displayfld)){
                                    selectStoreClassName=comboDataSource.parseDataSource(staticPach,prodid,versionid,windowid,ct,containerid,
                                            elementid,listdatasource,valuefld,displayfld,false);
                                    String symbolListClassName="Admin.view.p"+prodid+".v"+versionid+"."+windowname+"."+elename;
                                    addHtmlEditorSymbolList.generateAddHtmlEditorSymbolList(viewPath,elename,symbolListClassName,
                                            selectDsStoreId,selectStoreClassName,valuefld,displayfld);// 生成插件
                                    xtype=elename+"HtmlEditor";
                                    String htmlEditorClassName="Admin.view.p"+prodid+".v"+versionid+"."+windowname+"."+xtype;
                                    customHtmlEditor.generateCustomHtmlEditor(viewPath,symbolListClassName,htmlEditorClassName,xtype); // 生成自定义组件
                                    requireList.add(htmlEditorClassName);
                                }
                                break;
                            // When the field type is known, a time field must map to TIME and a
                            // date field to DATETIME. Both add a select listener to the usual
                            // three.
                            case datefield:
                            case timefield:
                                if (et==ElementTypes.timefield){
                                    if (StringUtils.isNotBlank(fieldtype)&&!DataTypes.TIME.name().equals(fieldtype)){
                                        throw new Exception("元素 '"+title+"("+elementname+")' 字段类型不是时间类型，请检查对象元素及表字段中的字段类型！");
                                    }
                                    sb.append("     increment:1,").append(ls);
                                }else{
                                    if (StringUtils.isNotBlank(fieldtype)&&!DataTypes.DATETIME.name().equals(fieldtype)){
                                        throw new Exception("元素 '"+title+"("+elementname+")' 字段类型不是日期类型，请检查对象元素及表字段中的字段类型！");
                                    }
                                }
                                sb.append("     enableKeyEvents : true,").append(ls);
                                sb.append("     editable: ").append(editable).append(",").append(ls);
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change',").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       keypress : 'e_").append(eleid).append("_keypress',").append(ls);
                                sb.append("\t       select : 'e_").append(eleid).append("_select'").append(ls);
                                sb.append("     },").append(ls);
                                if (StringUtils.isNotBlank(emptytext)){
                                    sb.append("     emptyText:'").append(emptytext).append("',").append(ls);
                                }
                                if (StringUtils.isNotBlank(displayformat)){
                                    sb.append("     format: '").append(displayformat).append("',").append(ls);
                                }
                                break;
                            // Hidden fields other than isnew and id forward their changes to the
                            // controller.
                            case hidden:
                                if (!"isnew".equals(objelement) && !"id".equals(objelement)){
                                    sb.append("\t\tlisteners: {").append(ls);
                                    sb.append("\t       change : 'e_").append(eleid).append("_change'").append(ls);
                                    sb.append("     },").append(ls);
                                }
                                break;
                            case combobox:
                            case tagfield:
                            case selectds:
                                // selectds uses the fixed store id datasource_8_8_8 with value
                                // field dsname and display field dsdesc. Other lists must name a
                                // data source and both fields, and parseDataSource returns their
                                // store class.
                                if (et==ElementTypes.selectds){
                                    xtype="combobox";
                                    selectStoreClassName="Admin.data.select.datasource_8_8_8";
                                    selectDsStoreId="datasource_8_8_8";
                                    valuefld="dsname";
                                    displayfld="dsdesc";
                                }else{
                                    if (StringUtils.isBlank(listdatasource)){
                                        throw new Exception("下拉列表"+elementid+"必须指定数据源！");
                                    }
                                    if (StringUtils.isBlank(valuefld)){
                                        throw new Exception("下拉列表"+elementid+"必须指定值字段！");
                                    }
                                    if (StringUtils.isBlank(displayfld)){
                                        throw new Exception("下拉列表"+elementid+"必须指定显示字段！");
                                    }
                                    selectStoreClassName=comboDataSource.parseDataSource(staticPach,prodid,versionid,windowid,ct,containerid,
                                            elementid,listdatasource,valuefld,displayfld,true);
                                }
                                // In grids the list store is queued with getdata false, so
                                // initComponent creates it if it is missing. When value and
                                // display differ, the matching _render class is also required for
                                // the cell renderer.
                                if (ct==ContainerTypes.grid|| ct == ContainerTypes.tree){
                                    Map<String, Object>  storemp = new HashMap<String, Object>();
                                    String dsStoreId=selectDsStoreId;
                                    storemp.put("storeid",dsStoreId);
                                    storemp.put("storeclass",selectStoreClassName);
                                    storemp.put("elementid",elementid);
                                    storemp.put("getdata",false);
                                    gridRenderStoreList.add(storemp);
                                }
                                requireList.add(selectStoreClassName);
                                if (!valuefld.equals(displayfld) && (ct==ContainerTypes.grid|| ct == ContainerTypes.tree)){
                                    requireList.add(selectStoreClassName+"_render");
                                }
                                // Lists filter locally and match anywhere in the text.
                                // forceSelection is the inverse of lstallowerrorvalue, so allowing
                                // error values lets free text stand. The store is referenced by
                                // type, the selectDsStoreId, and in grids the cascade filter code
                                // goes to csb for the beforeEdit listener.
                                sb.append("     forceSelection: ").append(!lstallowerrorvalue).append(",").append(ls);
                                sb.append("     editable: ").append(editable).append(",").append(ls);
                                sb.append("     displayField: '").append(displayfld).append("',").append(ls);
                                sb.append("     valueField: '").append(valuefld).append("',").append(ls);
                                sb.append("     queryMode: 'local',").append(ls);
                                sb.append("     anyMatch: true,").append(ls);
                                sb.append("     triggerAction: 'all',").append(ls);
                                sb.append("     store: {type:'").append(selectDsStoreId).append("'},").append(ls);
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       keypress : 'e_").append(eleid).append("_keypress',").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change',").append(ls);
                                sb.append("\t       select : 'e_").append(eleid).append("_select'").append(ls);
                                sb.append("     },").append(ls);
                                if (StringUtils.isNotBlank(emptytext)){
                                    sb.append("     emptyText:'").append(emptytext).append("',").append(ls);
                                }
                                if (et==ElementTypes.tagfield){
                                    sb.append("     filterPickList: true,").append(ls);
                                }
                                if (et!=ElementTypes.selectds && (ct==ContainerTypes.grid|| ct == ContainerTypes.tree) ){
                                    cascadeFilter.generateCascadeFilter(prodid,versionid,windowid,containername,objid,subobjname,conid,ct,objelement,listdatasource,selectDsStoreId,csb);
                                }
                                break;
                            case checkbox:
                                sb.append("\t\tlisteners: {").append(ls);
                                sb.append("\t       blur : 'e_").append(eleid).append("_blur',").append(ls);
                                sb.append("\t       change : 'e_").append(eleid).append("_change'").append(ls);
                                sb.append("     },").append(ls);
                                // inputValue true makes a checked checkbox submit true.
                                sb.append("     inputValue:true,").append(ls);
                                break;
                            case uploadfile:
                                // An upload element becomes a generated <elementname>Uploader
                                // class that this container requires.
                                xtype = elename+"Uploader";
                                String className="Admin.view.p"+prodid+".v"+versionid+"."+windowname+"."+xtype;
                                uploadFileElement.generateUploadFileElement(ismaster, prodcode, windowid,ct,containername,conid,objname, subobjid,
                                        subobjname,viewPath,elementid, elename, elementname, objelement, title, className, controlClassName,
                                        controlName, filetype, singlefile, ismobile, uploadable, savebeforeup, xtype, imgwidth, imgheight, cb,
                                        bindkey, specobjname,specobjid);
                                requireList.add(className);
                                break;
                            // Groups need a data source and both fields. Their items are built now
                            // from the rows of getDataSourceData, so the choices are fixed in the
                            // file. Each row must have both fields, and the row whose value equals
                            // the default is checked.
                            case radiogroup:
                            case checkboxgroup:
                                if (StringUtils.isBlank(listdatasource)){
                                    throw new Exception("单选钮分组/复选框分组必须指定数据源！");
                                }
                                if (StringUtils.isBlank(valuefld)){
                                    throw new Exception("单选钮分组/复选框分组必须指定值字段！");
                                }
                                if (StringUtils.isBlank(displayfld)){
                                    throw new Exception("单选钮分组/复选框分组必须指定显示字段！");
                                }
                                selectStoreClassName=comboDataSource.parseDataSource(staticPach,prodid,versionid,windowid,ct,containerid,
                                        elementid,listdatasource,valuefld,displayfld,false);
                                requireList.add(selectStoreClassName);
                                if (columns!=0){
                                    sb.append("\t\tcolumns:").append(columns).append(",").append(ls);
                                }
                                sb.append("\t\titems:[").append(ls);
                                List<LinkedHashMap<String, Object>> datas=getDataSourceData.getDatas(listdatasource);
                                int itmcnt=0;
                                for (LinkedHashMap<String, Object> mp:datas
                                ) {
                                    itmcnt++;
                                    if (mp.get(displayfld) ==null){
                                        throw new Exception("列表自定义数据源中显示字段["+displayfld+"]不存在！");
                                    }
                                    if (mp.get(valuefld) ==null){
                                        throw new Exception("列表自定义数据源中值字段["+valuefld+"]不存在！");
                                    }
                                    sb.append("\t\t       {boxLabel:'").append(mp.get(displayfld).toString()).append("',inputValue:'").append(mp.get(valuefld).toString()).append("'");
                                    if (StringUtils.isNotBlank(defvalue) && defvalue.equals(mp.get(valuefld).toString())){
                                        sb.append(",checked: true");
                                    }
                                    sb.append("}");
                                    if (itmcnt<datas.size()){
                                        sb.append(",");
                                    }
                                    sb.append(ls);
                                }
                                sb.append("\t\t       ],").append(ls);
                                // In forms a change copies the new value into the view-model
                                // record and calls the controller's e_<eleid>_Event with the old
                                // and new values. In grids the render handler sets the value from
                                // the row record while grid.rprendered is true, so the change
                                // handler ignores that change. rplist collects each field name
                                // with its widget id.
                                if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree ){
                                    sb.append("     listeners : {").append(ls);
                                    sb.append("      change : function(rg, newValue, oldValue, eOpts ){").append(ls);
                                    sb.append("        if (oldValue && newValue != oldValue) {").append(ls);
                                    sb.append("           var oldval=oldValue[rg.id],val=newValue[rg.id],").append(ls);
                                    sb.append("               form=Ext.getCmp('").append(conid).append("');").append(ls);
                                    if (StringUtils.isNotBlank(subobjname)){
                                        sb.append("           var vm = form.getViewModel().data.").append(subobjname).append(";").append(ls);
                                        sb.append("               vm.set('").append(elementname).append("',val);").append(ls);
                                    }
                                    sb.append("           form.controller.e_").append(eleid).append("_Event(oldval,val,null,null);").append(ls);
                                    sb.append("        }").append(ls);
                                    sb.append("      }").append(ls);
                                    sb.append("     },").append(ls);
                                }else{
                                    sb.append("\t\tscope: this,").append(ls);
                                    sb.append("     listeners : {").append(ls);
                                    sb.append("      change : function(rg, newValue, oldValue, eOpts ){").append(ls);
                                    sb.append("        if (oldValue && newValue != oldValue) {").append(ls);
                                    sb.append("           var grid=Ext.getCmp('").append(conid).append("');").append(ls);
                                    sb.append("           if (!grid.rprendered){").append(ls);
                                    sb.append("             var oldval=oldValue[rg.id],val=newValue[rg.id],").append(ls);
                                    sb.append("                 rec = rg.getWidgetRecord();").append(ls);
                                    sb.append("             rec.set('").append(elementname).append("',val);").append(ls);
                                    sb.append("             grid.controller.e_").append(eleid).append("_Event(oldval,val,rec,null,null);").append(ls);
                                    sb.append("           }").append(ls);
                                    sb.append("        }").append(ls);
                                    sb.append("      },").append(ls);
                                    sb.append("      render:function(rg, eOpts ) {").append(ls);
                                    sb.append("        var rec = rg.getWidgetRecord(),").append(ls);
                                    sb.append("            val={[rg.id]:rec.data.").append(elementname).append("},").append(ls);
                                    sb.append("            grid=Ext.getCmp('").append(conid).append("');").append(ls);
                                    sb.append("        grid.rprendered=true;").append(ls);
                                    sb.append("        rg.setValue(val);").append(ls);
                                    sb.append("        grid.rprendered=false;").append(ls);
                                    sb.append("        grid.rplist.push({'key':'").append(elementname).append("','value':rg.id});").append(ls);
                                    sb.append("      }").append(ls);
                                    sb.append("     },").append(ls);
                                }
                                break;
                            default:
                                break;
                        }
                        // The xtype printed here belongs to the field, or in grids to the editor
                        // or widget, whose object is closed next. Row numberers and display fields
                        // get none.
                        if (et!=ElementTypes.rownumberer && et!=ElementTypes.displayfield){
                            sb.append("     xtype: '").append(xtype).append("'").append(ls);
                            if (ct==ContainerTypes.grid|| ct == ContainerTypes.tree){
                                sb.append("                    }").append(ls);
                            }
                        }
                        sb.append("    }");
                        // After the last element of a form or panel, the open fieldcontainer's
                        // items and the container itself are closed.
                        if (isform && cnt==elelst.size()){
                            sb.append("]").append(ls);
                            sb.append("    }");
                        }
                        // An element with a visibility or status rule is listed, so the
                        // container's visiblecontrol or statuscontrol calls
                        // me.controller.visiblecontrol<elementid> or statuscontrol<elementid>. The
                        // rule is handed to the visibility helper together with cb.
                        if (StringUtils.isNotBlank(visible)){
                            visiblectllst.add(String.valueOf(elementid));
                            visibleOrStatusControl.generateVisibleControl(prodid, windowid, ct, conid, containername,
                                    objid, subobjname, et, id, elementid, elementname, "visiblecontrol", visible, cb);
                        }
                        if (StringUtils.isNotBlank(elementstatus)){
                            statusctllst.add(String.valueOf(elementid));
                            visibleOrStatusControl.generateVisibleControl(prodid, windowid, ct, conid, containername,
                                    objid, subobjname, et, id, elementid, elementname, "statuscontrol", elementstatus, cb);
                        }
                    }
                    // After the last grid element, all stored action items form one action column.
                    // Its width is 15 per action with a minimum of 80, so 3 actions give 80 and 6
                    // give 90.
                    if ((ct==ContainerTypes.grid|| ct == ContainerTypes.tree) && cnt==elelst.size()){
                        cnt=0;
                        if (gridactions.size()>0){
                            int colwidth=gridactions.size()*15;
                            if (colwidth<80){
                                colwidth=80;
                            }
                            sb.append(",").append(ls);
                            sb.append("    {");
                            sb.append("      xtype: 'actioncolumn',").append(ls);
                            sb.append("      text:'操作',").append(ls);
                            sb.append("      align : 'center',").append(ls);
                            sb.append("      width: ").append(colwidth).append(",").append(ls);
                            sb.append("      menuDisabled: true,").append(ls);
                            sb.append("      sortable: false,").append(ls);
                            sb.append("      hideable: false,").append(ls);
                            sb.append("      items: [").append(ls);
                        }
                        for (Map<String, Object> mp:gridactions
                        ) {
                            cnt++;
                            id= mp.get("id").toString();
                            elementid= Integer.valueOf(mp.get("elementid").toString());
                            String elementname= mp.get("elementname")==null ? null : mp.get("elementname").toString();
                            String actionobjelement= mp.get("objelement")==null ? null :  mp.get("objelement").toString();
                            title=mp.get("title")==null ? null : mp.get("title").toString();
                            tag=Integer.valueOf(mp.get("tag").toString());
                            iconcls= mp.get("iconcls")==null ?  null : mp.get("iconcls").toString();
                            visible=mp.get("visible")==null ?  null : mp.get("visible").toString();
                            elementstatus=mp.get("elementstatus")==null ? null : mp.get("elementstatus").toString();
                            // Each item's handler name comes from processClickAction with the
                            // action's own id, name, objelement, title and tag.
                            eventName= processActions.processClickAction(viewPath,prodid, versionid,prodcode, windowid, windowname,
                                    containername, ct, conid,objid,objname,objtype, subobjid, subobjname,datasource,modelkey,
                                    tableid,slaveset,ismaster, storeId,storeClassName, elementid, elementname, elename, actionobjelement,et,true,false,title,tag,
                                    controllerRequireList,cb);
                            // Each item carries eleid, which the render listener matches to
                            // disable it, plus icon, tooltip, handler and an isActionDisabled
                            // function whose body comes from the status rule.
                            sb.append("               {").append(ls);
                            sb.append("                 eleid: ").append(elementid).append(",").append(ls);
                            sb.append("                 iconCls: '").append(iconcls).append("',").append(ls);
                            sb.append("                 tooltip: '").append(title).append("',").append(ls);
                            if (StringUtils.isNotBlank(eventName)){
                                sb.append("                 handler: '").append(eventName).append("',").append(ls);
                            }
                            sb.append("                 isActionDisabled:function(view,rowIndex,colIndex,item,record){").append(ls);
                            if (StringUtils.isNotBlank(elementstatus)){
                                visibleOrStatusControl.generateGridActionColumnControl(prodid, windowid, ct, conid, containername,
                                        objid, subobjname, id, elementid, mp.get("elementname").toString(), "statuscontrol", elementstatus, sb);
                            }
                            sb.append("                 }").append(ls);
                            sb.append("               }");
                            if (cnt<gridactions.size()){
                                sb.append(",");
                            }
                            sb.append(ls);
                        }
                        if (gridactions.size()>0){
                            sb.append("      ]").append(ls);
                            sb.append("    }");
                        }
                    }
                    // prerowid keeps the previous element's row for the grouping test.
                    prerowid=rowid;
                }
            }
            // Closes the items or columns array opened for the elements.
            if (elelst.size()>0){
                sb.append("  ],").append(ls);
            }
            // Forms and search forms get four functions. initDefvalue marks the record new and
            // runs the vsb assignments in S windows, and reInitDefvalue fills only empty fields
            // from defvalues. formatsearch calls each format method with the view-model record,
            // and clearallsubfilterstore resets each sub-filter.
            switch (ct){
                case form:
                case searchform:
                    sb.append("  initDefvalue : function() {").append(ls);
                    sb.append("    var me=this;").append(ls);
                    if (wt==WindowTypes.S){
                        sb.append("    var vm = me.getViewModel();").append(ls);
                        sb.append("    vm.data.").append(subobjname).append(".data.isnew=true;").append(ls);
                        if (vsb.length()>0){
                            sb.append(vsb.toString());
                        }
                    }
                    sb.append("  },").append(ls);
                    // reInitDefvalue reads a field's value from the form, falling back to the view
                    // model in S windows, and skips the field when the value is non-empty; false
                    // counts as set. Then "" sets an empty string, $now the current date, $autoid
                    // 1 in S windows, @name a defined global, and values not starting with ! or $
                    // are set as they are.
                    sb.append("  reInitDefvalue : function() {").append(ls);
                    sb.append("    var me=this,vm = me.getViewModel(),form = this.getForm(),defvalue,defvaluestr,start,ps,wt='").append(wt.name()).append("';").append(ls);
                    sb.append("    for(var fieldname in this.defvalues){").append(ls);
                    sb.append("       var currvalue=null;").append(ls);
                    sb.append("       defvalue = this.defvalues[fieldname];").append(ls);
                    sb.append("       defvaluestr = ''+defvalue;").append(ls);
                    sb.append("       if (form && form.findField(fieldname)){").append(ls);
                    sb.append("         currvalue=form.findField(fieldname).getValue();").append(ls);
                    sb.append("         if (currvalue===false){currvalue='false';}").append(ls);
                    sb.append("       }").append(ls);
                    sb.append("       if (wt=='S' && (currvalue===undefined || currvalue==null || currvalue=='')){").append(ls);
                    sb.append("         currvalue = vm.data.").append(subobjname).append(".data[fieldname];").append(ls);
                    sb.append("       }").append(ls);
                    sb.append("       if (currvalue!=undefined && currvalue!=null && currvalue!=''){continue;}").append(ls);
                    sb.append("       if (defvalue=='\"\"'){").append(ls);
                    sb.append("         if (form && form.findField(fieldname)){form.findField(fieldname).setValue('')};").append(ls);
                    sb.append("         if (wt=='S'){vm.data.").append(subobjname).append(".data[fieldname]='';}").append(ls);
                    sb.append("       }else if (defvalue=='$now'){").append(ls);
                    sb.append("         if (form && form.findField(fieldname)){form.findField(fieldname).setValue(new Date())};").append(ls);
                    sb.append("         if (wt=='S'){vm.data.").append(subobjname).append(".data[fieldname]=new Date();}").append(ls);
                    sb.append("       }else if (defvalue=='$autoid'){").append(ls);
                    sb.append("         if (wt=='S'){vm.data.").append(subobjname).append(".data[fieldname]=1;}").append(ls);
                    sb.append("       }else {").append(ls);
                    sb.append("          start = defvaluestr.indexOf('@');").append(ls);
                    sb.append("          if (start==0){").append(ls);
                    sb.append("            ps = defvalue.split('@');").append(ls);
                    sb.append("            if (Ext.vglobal[ps[1]]){").append(ls);
                    sb.append("              if (form && form.findField(fieldname)){form.findField(fieldname).setValue(Ext.vglobal[ps[1]]);}").append(ls);
                    sb.append("              if (wt=='S'){vm.data.").append(subobjname).append(".data[fieldname]=Ext.vglobal[ps[1]];}").append(ls);
                    sb.append("            }").append(ls);
                    sb.append("          }else{").append(ls);
                    sb.append("            start = defvaluestr.indexOf('!');").append(ls);
                    sb.append("            if (start!=0){").append(ls);
                    sb.append("              start = defvaluestr.indexOf('$');").append(ls);
                    sb.append("              if (start!=0){").append(ls);
                    sb.append("                if (form && form.findField(fieldname)){form.findField(fieldname).setValue(defvalue);}").append(ls);
                    sb.append("                if (wt=='S'){vm.data.").append(subobjname).append(".data[fieldname]=defvalue;}").append(ls);
                    sb.append("              }").append(ls);
                    sb.append("            }").append(ls);
                    sb.append("          }").append(ls);
                    sb.append("       }").append(ls);
                    sb.append("    }").append(ls);
                    sb.append("  },").append(ls);
                    sb.append("  formatsearch: function(recordstatus){").append(ls);
                    sb.append("      var me = this,record=null;").append(ls);
                    if (StringUtils.isNotBlank(subobjname)){
                        sb.append("      record=me.getViewModel().data.").append(subobjname).append(";").append(ls);
                    }
                    for (String s:formatlst
                    ) {
                        sb.append("      me.controller.formatsearch").append(s).append("(record,recordstatus);").append(ls);
                    }
                    sb.append("  },").append(ls);
                    sb.append("  clearallsubfilterstore: function(){").append(ls);
                    sb.append("      var me = this;").append(ls);
                    for (String s:hassubfilterlst
                    ) {
                        sb.append("      me.controller.e_").append(s).append("_filter_Event(me,null,null,null);").append(ls);
                    }
                    sb.append("  },").append(ls);
                    break;
                // The grid and tree version works on one store record and marks it new. $autoid
                // takes the largest numeric value of the field in the store plus one: rows holding
                // 2, 5 and 3 give 6, and an empty store gives 1.
                case grid:
                case tree:
                    sb.append("  reInitDefvalue : function(storerec) {").append(ls);
                    sb.append("        var me=this,thisdefvalues=me.defvalues,defvalue,defvaluestr,start,ps;").append(ls);
                    sb.append("            storerec.set('isnew',true);").append(ls);
                    sb.append("            for(var fieldname in thisdefvalues){").append(ls);
                    sb.append("               defvalue = thisdefvalues[fieldname];").append(ls);
                    sb.append("               defvaluestr = ''+defvalue;").append(ls);
                    sb.append("               var currvalue=storerec.get(fieldname);").append(ls);
                    sb.append("               if (currvalue===false){currvalue='false';}").append(ls);
                    // For the model key with a $autoid default, any existing value is dropped, so
                    // a new number is always assigned.
                    if (StringUtils.isNotBlank(modelkey)){
                        sb.append("               if (fieldname=='").append(modelkey).append("' && defvalue=='$autoid' && currvalue!=undefined && currvalue!=null && currvalue!=''){currvalue=null;}").append(ls);
                    }
                    sb.append("               if (currvalue!=undefined && currvalue!=null && currvalue!=''){continue;}").append(ls);
                    sb.append("               if (defvalue=='\"\"'){").append(ls);
                    sb.append("                  storerec.set(fieldname,'');").append(ls);
                    sb.append("               }else if (defvalue=='$now'){").append(ls);
                    sb.append("                  storerec.set(fieldname,new Date());").append(ls);
                    sb.append("               }else if (defvalue=='$autoid'){").append(ls);
                    sb.append("                  var store=me.getStore(),rowautoid;").append(ls);
                    sb.append("                  defvalue=0;").append(ls);
                    sb.append("                  if (store.data.length>0){").append(ls);
                    sb.append("                     for(var i=0;i<store.data.length;i++){").append(ls);
                    sb.append("                        rowautoid = store.data.items[i].data[fieldname];").append(ls);
                    sb.append("                        if (rowautoid && rowautoid!='' && (rowautoid*1)>defvalue){").append(ls);
                    sb.append("                           defvalue = rowautoid*1;").append(ls);
                    sb.append("                        }").append(ls);
                    sb.append("                     }").append(ls);
                    sb.append("                  }").append(ls);
                    sb.append("                  defvalue++;").append(ls);
                    sb.append("                  storerec.set(fieldname,defvalue);").append(ls);
                    sb.append("               }else{").append(ls);
                    sb.append("                  start = defvaluestr.indexOf('@');").append(ls);
                    sb.append("                  if (start==0){").append(ls);
                    sb.append("                    ps = defvalue.split('@');").append(ls);
                    sb.append("                    if (Ext.vglobal[ps[1]]){").append(ls);
                    sb.append("                      storerec.set(fieldname,Ext.vglobal[ps[1]]);").append(ls);
                    sb.append("                    }").append(ls);
                    sb.append("                  }else{").append(ls);
                    sb.append("                    start = defvaluestr.indexOf('!');").append(ls);
                    sb.append("                    if (start!=0){").append(ls);
                    sb.append("                     start = defvaluestr.indexOf('$');").append(ls);
                    sb.append("                     if (start!=0){").append(ls);
                    sb.append("                       storerec.set(fieldname,defvalue);").append(ls);
                    sb.append("                     }").append(ls);
                    sb.append("                    }").append(ls);
                    sb.append("                  }").append(ls);
                    sb.append("               }").append(ls);
                    sb.append("            }").append(ls);
                    sb.append("  },").append(ls);
                    // formatsearch runs formatsearchrec for each store record, which calls every
                    // listed element's format method for that record.
                    sb.append("  formatsearchrec: function(record,recordstatus){").append(ls);
                    sb.append("      var me = this;").append(ls);
                    for (String s:formatlst
                    ) {
                        sb.append("      me.controller.formatsearch").append(s).append("(record,recordstatus);").append(ls);
                    }
                    sb.append("  },").append("  formatsearch: function(recordstatus){").append(ls);
                    sb.append("      var me = this,store=me.getStore();").append(ls);
                    sb.append("      for(var i=0;i<store.data.length;i++){").append(ls);
                    sb.append("        me.formatsearchrec(store.data.items[i],recordstatus);").append(ls);
                    sb.append("      }").append(ls);
                    sb.append("  },").append(ls);
                    // clearallsubfilterstore calls each listed element's e_<id>_filter_Event with
                    // the widget record.
                    sb.append("  clearallsubfilterstore: function(widegetrec){").append(ls);
                    sb.append("      var me = this;").append(ls);
                    for (String s:hassubfilterlst
                    ) {
                        sb.append("      me.controller.e_").append(s).append("_filter_Event(me,null,null,widegetrec);").append(ls);
                    }
                    sb.append("  },").append(ls);
                    break;
                default:
                    break;
            }
            // refreshcomboboxstore copies the this.localvars values named in each selectstorelist
            // entry into the store's proxy extraParams and reloads the store, so lists with local
            // parameters follow the current values.
            switch (ct){
                case form:
                case searchform:
                case grid:
                case tree:
                    sb.append("  refreshcomboboxstore : function() {").append(ls);
                    sb.append("    for(var i=0;i<this.selectstorelist.length;i++){").append(ls);
                    sb.append("       var storeid=this.selectstorelist[i].storeid,").append(ls);
                    sb.append("           thisStore = Ext.data.StoreManager.lookup(storeid),").append(ls);
                    sb.append("           searchParams=thisStore.proxy.extraParams,").append(ls);
                    sb.append("           local=this.selectstorelist[i].local;").append(ls);
                    sb.append("       for(var j=0;j<local.length;j++){").append(ls);
                    sb.append("          searchParams[local[j]]=this.localvars[local[j]];").append(ls);
                    sb.append("       }").append(ls);
                    sb.append("       Ext.apply(thisStore.proxy.extraParams, searchParams);").append(ls);
                    sb.append("       thisStore.reload();").append(ls);
                    sb.append("    }").append(ls);
                    sb.append("  },").append(ls);
                    break;
                default:
                    break;
            }
            // initComponent first fills defvalues, then in S windows the date field list and
            // selectstorelist, then the custom data source and table field names. A
            // filterByLocalVars value prints through ArrayList.toString, so a list holding
            // 'userid' and 'deptid' becomes ['userid', 'deptid'].
            sb.append("  initComponent : function() {").append(ls);
            switch (ct){
                case form:
                case searchform:
                case grid:
                case tree:
                    for (Map<String, Object> elemp:defvaluelst
                    ) {
                        sb.append("    this.defvalues.").append(elemp.get("fieldname")).append("=").append(elemp.get("defvalue")).append(";").append(ls);
                    }
                    if (wt==WindowTypes.S){
                        for (String dtf:datefldlst
                        ) {
                            sb.append("    this.dtfldlist.push('").append(dtf).append("');").append(ls);
                        }
                        for (Map.Entry<String, Object> e : filterByLocalVars.entrySet()) {
                            sb.append("    this.selectstorelist.push({'storeid':'").append(e.getKey()).append("','local':").append(e.getValue().toString()).append("});").append(ls);
                        }
                    }
                    if (StringUtils.isNotBlank(customdsname)){
                        sb.append("    this.").append("dataSourceFieldName").append("='").append(customdsname).append("';").append(ls);
                    }
                    if (StringUtils.isNotBlank(customtbname)){
                        sb.append("    this.").append("tableNameFieldName").append("='").append(customtbname).append("';").append(ls);
                    }
                    break;
                default:
                    break;
            }
            // Forms in S windows also list their upload ids and element descriptors; searchsql is
            // wrapped in double quotes. Required fields are listed for both form types. Only a
            // plain form calls initDefvalue, and it does so before callParent.
            switch (ct){
                case form:
                case searchform:
                    if (wt==WindowTypes.S){
                        for (String s:uploadfiles
                        ) {
                            sb.append("    this.uploadfiles.push('").append(s).append("');").append(ls);
                        }
                        for (Map<String, Object> elemp:elelist
                        ) {
                            sb.append("    this.elelist.push({");
                            sb.append("'elementid':'").append(elemp.get("elementid")).append("',");
                            sb.append("'elementname':'").append(elemp.get("elementname")).append("',");
                            sb.append("'title':'").append(elemp.get("title")).append("',");
                            sb.append("'objelement':'").append(elemp.get("objelement")).append("',");
                            sb.append("'elementype':'").append(elemp.get("elementype")).append("',");
                            sb.append("'searchop':'").append(elemp.get("searchop")).append("',");
                            sb.append("'mustsetfiltercon':").append(elemp.get("mustsetfiltercon")).append(",");
                            sb.append("'searchsql':\"").append(elemp.get("searchsql")).append("\"");
                            sb.append("});").append(ls);
                        }
                    }
                    for (String s:notblanklst
                    ) {
                        sb.append("    this.notblanklst.push('").append(s).append("');").append(ls);
                    }
                    if (ct!=ContainerTypes.searchform){
                        sb.append("    this.initDefvalue();").append(ls);
                    }
                    break;
                default:
                    break;
            }
            // Editable grids and trees get a one-click cell editing plugin whose beforeEdit runs
            // the collected cascade filter code. It is applied to the instance before callParent,
            // so the grid is built with it.
            if (!conreadonly && (ct==ContainerTypes.grid || ct == ContainerTypes.tree )){
                sb.append("    var tCellEdit = Ext.create('Ext.grid.plugin.CellEditing', {").append(ls);
                sb.append("        clicksToEdit: 1,").append(ls);
                sb.append("        listeners: {").append(ls);
                sb.append("            beforeEdit: function (editor, e) {").append(ls);
                if (csb.length()>0){
                    sb.append(csb.toString());
                }
                sb.append("            }").append(ls);
                sb.append("        }").append(ls);
                sb.append("    });").append(ls);
                sb.append("    Ext.apply(this, {plugins : [tCellEdit]});").append(ls);
            }
            // After callParent, grids and trees run init, and grids, trees and forms with loaddata
            // run initParams.
            sb.append("    this.callParent(arguments);").append(ls);
            if (ct==ContainerTypes.grid|| ct == ContainerTypes.tree){
                sb.append("    this.init();").append(ls);
            }
            if (loaddata&&(ct==ContainerTypes.grid||ct == ContainerTypes.tree||ct==ContainerTypes.form)){
                sb.append("    this.initParams();").append(ls);
            }
            // Each queued list store is looked up and created unloaded if it is missing. The fixed
            // data source store gets request_prodid in its extra params. Render stores that are
            // still empty are filled from the server's getselect action for this window and
            // element, and a failure shows an error box.
            if (ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                for (Map<String, Object> storemp:gridRenderStoreList
                ) {
                    String storeName="store"+storemp.get("elementid").toString();
                    String dsStoreId= storemp.get("storeid").toString();
                    selectStoreClassName= storemp.get("storeclass").toString();
                    sb.append("    var  ").append(storeName).append(" = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls);
                    sb.append("    if (").append(storeName).append("==undefined){").append(ls);
                    sb.append("      Ext.create('").append(selectStoreClassName).append("', {autoLoad: false});").append(ls);
                    sb.append("      ").append(storeName).append(" = Ext.data.StoreManager.lookup('").append(dsStoreId).append("');").append(ls);
                    sb.append("    }").append(ls);
                    if (dsStoreId.equals("datasource_8_8_8")){
                        sb.append("    var searchParams = {'request_prodid': ").append(prodid).append("};").append(ls);
                        sb.append("    Ext.apply(").append(storeName).append(".proxy.extraParams, searchParams);").append(ls);
                    }
                    if (Boolean.valueOf(storemp.get("getdata").toString())){
                        sb.append("    if (").append(storeName).append(".data.items.length==0){").append(ls);
                        sb.append("            var requesturl = 'getdata.action?code=getselect&request_prodid=").append(prodid).append("&request_windowid=").append(windowid).append("&request_elementid=").append(storemp.get("elementid").toString()).append("';").append(ls);
                        sb.append("            Ext.ajaxrequest(requesturl,").append(ls);
                        sb.append("                            null,").append(ls);
                        sb.append("                            false,").append(ls);
                        sb.append("                            'GET', ").append(ls);
                        sb.append("                            function(json) {").append(ls);
                        sb.append("                               if (json.data){").append(ls);
                        sb.append("                                 for (var i=0;i<json.data.length;i++){").append(ls);
                        sb.append("                                    ").append(storeName).append(".add(json.data[i]);").append(ls);
                        sb.append("                                 }").append(ls);
                        sb.append("                               }").append(ls);
                        sb.append("                            },").append(ls);
                        sb.append("                            function(json) {").append(ls);
                        sb.append("                                 Ext.MessageBox.show({title: '数据获取失败',msg: json.message,icon: Ext.MessageBox.ERROR,buttons: Ext.Msg.OK});").append(ls);
                        sb.append("                            });").append(ls);
                        sb.append("    }").append(ls);
                    }
                }
            }
            sb.append(" },").append(ls);
            // visiblecontrol and statuscontrol call every listed element's rule method: with the
            // view-model record in forms, and with null in other non-grid containers. Grids call
            // each rule once per store record, or once with null when the store is empty.
            if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                sb.append("  visiblecontrol: function(){").append(ls);
                sb.append("      var me = this,record=null;").append(ls);
                if (StringUtils.isNotBlank(subobjname) && ct==ContainerTypes.form){
                    sb.append("      record=me.getViewModel().data.").append(subobjname).append(";").append(ls);
                }
                for (String s:visiblectllst
                ) {
                    sb.append("      me.controller.visiblecontrol").append(s).append("(record);").append(ls);
                }
                sb.append("  },").append(ls);
            }else{
                sb.append("  visiblecontrol: function(){").append(ls);
                sb.append("      var me = this,store=me.getStore();").append(ls);
                sb.append("      if (store.data.length==0){"+ls);
                for (String s:visiblectllst
                ) {
                    sb.append("      me.controller.visiblecontrol").append(s).append("(null);").append(ls);
                }
                sb.append("      }").append(ls);
                sb.append("      for(var i=0;i<store.data.length;i++){").append(ls);
                for (String s:visiblectllst
                ) {
                    sb.append("      me.controller.visiblecontrol").append(s).append("(store.data.items[i]);").append(ls);
                }
                sb.append("      }").append(ls);
                sb.append("  },").append(ls);
            }
            if (ct!=ContainerTypes.grid && ct != ContainerTypes.tree){
                sb.append("  statuscontrol: function(){").append(ls);
                sb.append("      var me = this,record=null;").append(ls);
                if (StringUtils.isNotBlank(subobjname) && ct==ContainerTypes.form){
                    sb.append("      record=me.getViewModel().data.").append(subobjname).append(";").append(ls);
                }
                for (String s:statusctllst
                ) {
                    sb.append("      me.controller.statuscontrol").append(s).append("(record);").append(ls);
                }
                sb.append("  },").append(ls);
            }else{
                sb.append("  statuscontrol: function(){").append(ls);
                sb.append("     var me = this,store=me.getStore();").append(ls);
                sb.append("     if (store.data.length==0){"+ls);
                for (String s:statusctllst
                ) {
                    sb.append("      me.controller.statuscontrol").append(s).append("(null);").append(ls);
                }
                sb.append("      }").append(ls);
                sb.append("      for(var i=0;i<store.data.length;i++){").append(ls);
                for (String s:statusctllst
                ) {
                    sb.append("      me.controller.statuscontrol").append(s).append("(store.data.items[i]);").append(ls);
                }
                sb.append("      }").append(ls);
                sb.append("  },").append(ls);
            }
            // Containers with elements, panels excepted, get a render listener. It filters the
            // allElementsAuthority store by window, container and eletype 1. Matching elements are
            // hidden by reference in forms, search forms and toolbars; in grids, matching columns
            // are hidden by objelement and action items disabled by eleid.
            if (elelst.size()>0 && ct!=ContainerTypes.panel){
                sb.append(" listeners : {").append(ls);
                sb.append("    render: function(me, eOpts){").append(ls);
                sb.append("      var allelestore=Ext.data.StoreManager.lookup('allElementsAuthority'),alleledata,").append(ls);
                sb.append("          filterparams = [],refs = me.getReferences();").append(ls);
                sb.append("      if (allelestore!=undefined || allelestore){").append(ls);
                sb.append("        filterparams.push({property:'windowid',value:").append(windowid).append(",anyMatch:false,exactMatch:true});").append(ls);
                sb.append("        filterparams.push({property:'containerid',value:").append(containerid).append(",anyMatch:false,exactMatch:true});").append(ls);
                if (ct==ContainerTypes.form || ct==ContainerTypes.searchform || ct==ContainerTypes.toolbar ||ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                    sb.append("        filterparams.push({property:'eletype',value:1,anyMatch:false,exactMatch:true});").append(ls);
                    sb.append("        allelestore.clearFilter();").append(ls);
                    sb.append("        allelestore.filter(filterparams);").append(ls);
                    sb.append("        alleledata=allelestore.getData().items;").append(ls);
                    if (ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                        sb.append("        var gridcols=me.columns;").append(ls);
                    }
                    sb.append("        Ext.each(alleledata, function(rec) {").append(ls);
                    if (ct!=ContainerTypes.form && ct!=ContainerTypes.searchform && ct!=ContainerTypes.toolbar ){
                        sb.append("          var objelement=rec.data.objelement;").append(ls);
                        sb.append("          Ext.each(gridcols,function(col){").append(ls);
                        sb.append("             if (objelement && col.dataIndex==objelement){").append(ls);
                        sb.append("                col.hideable=false;").append(ls);
                        sb.append("                col.setConfig('hideable',false);").append(ls);
                        sb.append("                col.setVisible(false);").append(ls);
                        sb.append("             }").append(ls);
                        sb.append("          });").append(ls);
                    }else{
                        sb.append("\t         var eleitemid='e'+rec.data.eleid,thiselement=refs[eleitemid];").append(ls);
                        sb.append("          thiselement.setVisible(false);").append(ls);
                    }
                    sb.append("\t     });").append(ls);
                }
                if (ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                    sb.append("        Ext.each(alleledata, function(rec) {").append(ls);
                    sb.append("          var eleid=rec.data.eleid;").append(ls);
                    sb.append("          Ext.each(gridcols,function(col){").append(ls);
                    sb.append("             if (col.config.xtype=='actioncolumn'){").append(ls);
                    sb.append("                var actionitems=col.items;").append(ls);
                    sb.append("                Ext.each(actionitems,function(item){").append(ls);
                    sb.append("                  if (eleid==item.eleid){").append(ls);
                    sb.append("                    item.disabled=true;").append(ls);
                    sb.append("                  }").append(ls);
                    sb.append("                });").append(ls);
                    sb.append("             }").append(ls);
                    sb.append("          });").append(ls);
                    sb.append("\t    });").append(ls);
                }
                sb.append("      }").append(ls);
                // After the authority step the listener applies the visibility and status rules. A
                // form without loaddata creates a new record when newreconrender is set.
                sb.append("      me.visiblecontrol();").append(ls);
                sb.append("      me.statuscontrol();").append(ls);
                if (!loaddata && ct==ContainerTypes.form){
                    sb.append("    if (me.newreconrender) {me.newrecord();}").append(ls);
                }
                sb.append("    }").append(ls);
                // Trees recalculate their height on every load; the listener helper then adds
                // further grid and tree listeners.
                if (ct==ContainerTypes.tree){
                    sb.append(",").append(ls);
                    sb.append("    load:function(me, records, successful, operation, node, eOpts ){").append(ls);
                    sb.append("       this.getgridheight();").append(ls);
                    sb.append("       this.setgridheight();").append(ls);
                    sb.append("    }").append(ls);
                }
                if (ct==ContainerTypes.grid || ct == ContainerTypes.tree){
                    defineGridLayOutListener.generateListener(windowid,conid,objid,subobjid,ismaster,sb);
                }
                sb.append(" },").append(ls);
            }
            // The requires block lists this container's classes and is left out when the list is
            // empty. tsb's trigger classes follow the class in the same file, which is written as
            // <containername>.js.
            cnt=0;
            if (requireList.size()>0){
                sb.append("    requires: [").append(ls);
                for (String s:requireList
                ) {
                    cnt++;
                    sb.append("        '").append(s).append("'");
                    if (cnt<requireList.size()){
                        sb.append(",");
                    }
                    sb.append(ls);
                }
                sb.append("      ]").append(ls);
            }
            sb.append("});");
            if (tsb.length()>0){
                sb.append(ls).append(ls).append(tsb.toString());
            }
            FileUtils.writeToFile(viewPath+File.separatorChar+containername+".js", sb.toString(), false);
            // Tells the caller whether this container itself used an htmleditor element.
            return hasHtml;
        }
    }
}
