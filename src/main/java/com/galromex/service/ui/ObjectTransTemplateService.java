/*
 * Generates ExtJS JavaScript into a caller-supplied StringBuilder that copies field values from
 * the containers of one window into the containers of a button's target window, driven by an
 * object-transformation template read through NativeSQLService. It first checks that the template
 * exists, has element mappings, and that its source and target objects match the two windows'
 * objects. It then walks the target window's form, search-form and grid containers. For each
 * source sub-object mapped to one of them, it finds the matching source container and emits a
 * block of assignments. Any inconsistency throws an Exception, leaving cb partly written.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.service.NativeSQLService;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 对象转换模板生成服务类
 */
@Service
public class ObjectTransTemplateService extends BaseService {
    /**
     * Appended after every emitted statement so each JavaScript statement sits on its own line.
     */
    private final String ls = System.lineSeparator();
    /**
     * Supplies the template header, its detail rows and window layouts; every lookup in the
     * generator goes through it.
     */
    @Autowired
    private NativeSQLService nativeSQLService;

    /**
     * 开始向按钮或弹出窗口写入数据的前部代码，判断模板和结果模板一致性
     * 注意：检查了窗口模型和模板的配置与引用和模板数据本身的一致性
     *
     * @param windowid      要处理的按钮/多选按钮所在窗口ID
     * @param windowObjid   要处理的按钮/多选按钮所在窗口对应对象ID
     * @param btnwindowid   要处理的按钮/多选按钮所指向的窗口ID
     * @param btnwindowobj  要处理的按钮/多选按钮所指向的窗口对应对象ID
     * @param objtransid    定义的对象转换模板id
     * @param cb            要输出的文本对象
     * @throws Exception 各种检查不通过产生的异常，直接抛到调用函数中
     */
    public void generateObjectTransTemplateService(Integer windowid, Integer windowObjid, Integer btnwindowid,
                                                   Integer btnwindowobj, Integer objtransid, StringBuilder cb)
            throws Exception{
        // The header row must carry srcobjid and destobjid, which are read as strings and parsed
        // below.
        LinkedHashMap<String, Object> objtemptrans = nativeSQLService.getObjectTransTemplate(objtransid);
        if(objtemptrans==null)
            throw new Exception("指定的对象转换模板编号不存在！");

        // 看是否有配置对象转换模板详情，未配置将无法生成服务代码！
        Integer detailcnt = nativeSQLService.getObjectTransTemplateDetailCount(objtransid);
        // A null count is treated the same as zero, so the template has no mappings.
        if(detailcnt==null||detailcnt==0)
            throw new Exception("指定的对象转换模板未配置元素映射关系！");

        // 检查模板的对象是否正确，源对象是否与当前窗口对象一致，目标对象是否与窗口引用对象一致
        Integer srcobjid = Integer.valueOf(objtemptrans.get("srcobjid").toString());
        Integer destobjid = Integer.valueOf(objtemptrans.get("destobjid").toString());
        // Integer.equals is false when the parameter is null, so a null windowObjid or
        // btnwindowobj also fails these checks.
        if(!srcobjid.equals(windowObjid))
            throw new Exception("对象转换模板中源对象与当前窗口对象不一致！");
        if(!destobjid.equals(btnwindowobj))
            throw new Exception("对象转换模板中目标对象与弹出窗口对象不一致！");
        // Declares the JavaScript variables once, ahead of every generated block, so later blocks
        // only reassign them.
        cb.append("        var destsubcon,srcsubcon,srcrec,destrec={};").append(ls);

        // 获取源窗口和目标窗口的对象布局，用于判断子对象容器类型，选择适当复制方式
        // 同时根据元素的子对象ID号和目标容器类型，源容器类型区分复制方式
        List<LinkedHashMap<String,Object>> srcsublays = nativeSQLService.getWindowSubLayOut(windowid);
        List<LinkedHashMap<String,Object>> destsublays = nativeSQLService.getWindowSubLayOut(btnwindowid);
        // These working variables are declared outside the loops and overwritten for each target
        // container and source sub-object.
        Integer srcsubobjid = null;
        ContainerTypes srcsubct = null;
        String srcsubconid = null,destsubconid = null;
        Integer destsubobjid = null;
        ContainerTypes destsubct=null;
        String srcelementname=null,destelementname=null;
        List<LinkedHashMap<String,Object>> templateDetail=null;
        // 循环处理目标窗口的布局，按目标可以处理表格、表单和搜索表单的子容器进行处理（按钮和树不适合）
        for(LinkedHashMap<String,Object> sublay:destsublays){
            // Each layout row gives the sub-object id, the ExtJS component id (conid) and a
            // container type name that must match a ContainerTypes constant.
            destsubobjid = Integer.valueOf(sublay.get("subobjid").toString());
            destsubconid = sublay.get("conid").toString();
            destsubct = ContainerTypes.valueOf(sublay.get("containertype").toString());
            // Only forms, search forms and grids can receive values; any other container type in
            // the target layout is skipped.
            if((destsubct!=ContainerTypes.form)&&(destsubct!=ContainerTypes.searchform)
                    &&(destsubct!=ContainerTypes.grid)) continue;

            // 查看对象模板中是否配置本目标子对象ID号元素转换关系
            List<LinkedHashMap<String,Object>> subsrcobjs = nativeSQLService
                    .getObjectTransTemplateDetailSubObject(objtransid,destsubobjid);
            // A target sub-object with no mapped source sub-objects produces no code at all.
            if((subsrcobjs==null)||(subsrcobjs.size()==0)) continue;

            // Looked up by component id at run time in the browser.
            cb.append("            destsubcon = Ext.getCmp('").append(destsubconid).append("');").append(ls);

            // 循环处理该目标子对象中转换的每组源子对象，将其中元素复制给本目标对象对应元素
            for(LinkedHashMap<String,Object> subsrcobj:subsrcobjs){
                // Each row names one source sub-object whose elements feed this target sub-object.
                srcsubobjid = Integer.valueOf(subsrcobj.get("srcsubobjid").toString());
                // 根据源对象子对象编号获取对应的容器ID号和容器类型
                srcsubconid=null;
                srcsubct=null;
                // Scans the source window layout for a form, search form or grid whose subobjid
                // matches, taking the first such container.
                for(LinkedHashMap<String,Object> sub : srcsublays){
                    srcsubct = ContainerTypes.valueOf(sub.get("containertype").toString());
                    if((srcsubct!=ContainerTypes.form)&&(srcsubct!=ContainerTypes.searchform)
                            &&(srcsubct!=ContainerTypes.grid)) continue;
                    if(!srcsubobjid.equals(Integer.valueOf(sub.get("subobjid").toString()))) continue;
                    if((srcsubct!=ContainerTypes.form)&&(srcsubct!=ContainerTypes.searchform)
                            &&(srcsubct!=ContainerTypes.grid)) continue;
                    srcsubconid=sub.get("conid").toString();
                    break;
                }
                // A source sub-object with no usable container aborts the whole generation rather
                // than being skipped.
                if(StringUtils.isBlank(srcsubconid))
                    throw new Exception("对象转换模板中源子对象" + srcsubobjid + "没有对应容器!");
                // 获取模板中定义的源子对象与目标子对象元素映射
                templateDetail = nativeSQLService.getObjectTransTemplateDetail(objtransid,srcsubobjid,destsubobjid);
                // If this source and target pair has no element mappings, no code is emitted for
                // the source container.
                if((templateDetail==null)||(templateDetail.size()==0)) continue;

                cb.append("            srcsubcon = Ext.getCmp('").append(srcsubconid).append("');").append(ls);

                // 如果源对象子对象为表单或者搜索表单，则直接用表单values获取记录值
                if((srcsubct==ContainerTypes.form)||(srcsubct==ContainerTypes.searchform))
                    cb.append("            srcrec = srcsubcon.getValues();").append(ls);

                // Emits how srcrec is obtained for the target kind. For a form target, a grid
                // source contributes its first selected record. For a grid target, the code
                // fetches the target store, and a grid source opens a JavaScript loop over every
                // store record that resets destrec for each one. After the mappings, a grid target
                // gets store.add(destrec), followed by the loop's closing brace when the source is
                // a grid.
                switch (destsubct){
                    case form:
                    case searchform:
                        // 如果源对象子对象为表格，则直接将其中选中记录值给srcrec，否则上面值已选定
                        if(srcsubct==ContainerTypes.grid)
                            cb.append("            srcrec = srcsubcon.getSelectionModel().getSelection()[0].data;").append(ls);
                        // 本身目标对象，选定记录已由上面代码参数srcrec给定，无需进行其他操作
                        break;
                    case grid:
                        cb.append("            var store = destsubcon.getStore();").append(ls);
                        // 如果源对象子对象为表格，则循环其全部记录，逐条赋给srcrec
                        if(srcsubct==ContainerTypes.grid)
                            cb.append("            var data=srcsubcon.getStore().getData();").append(ls)
                                    .append("            for (var i=0;i<data.length;i++){").append(ls)
                                    .append("\t               srcrec = data.items[i].data;").append(ls)
                                    .append("                destrec={};").append(ls);
                        break;
                }
                // Each detail row maps one source element to one target element, and it must agree
                // with the header objects and with the current sub-object pair.
                for(LinkedHashMap<String,Object> detail : templateDetail){
                    // 如果模板配置有误，设定的源对象和目标对象与窗口对应对象不一致，抛出异常！
                    if(!Integer.valueOf(detail.get("srcobjid").toString()).equals(srcobjid))
                        throw new Exception("对象转换模板中源对象元素与当前窗口对象元素非同一对象！");
                    if(!Integer.valueOf(detail.get("destobjid").toString()).equals(destobjid))
                        throw new Exception("对象转换模板中目标对象元素与弹出窗口对象元素非同一对象！");
                    srcelementname = detail.get("srcelementname").toString();
                    destelementname = detail.get("destelementname").toString();

                    // The element's own sub-object ids must equal the pair used in the detail
                    // query; otherwise the template is inconsistent.
                    if(!Integer.valueOf(detail.get("elesrcsubobjid").toString()).equals(srcsubobjid))
                        throw new Exception("对象转换模板中源对象元素" +srcelementname+ "对应子对象错误!");
                    if(!Integer.valueOf(detail.get("eledestsubobjid").toString()).equals(destsubobjid))
                        throw new Exception("对象转换模板中目标对象元素" +destelementname+ "对应子对象错误!");
                    // 根据目标容器的类型决定用setValue还是destrec来赋值
                    switch (destsubct){
                        // A form target is filled field by field; for names code and code this
                        // emits destsubcon.findField('code').setValue(srcrec.code);
                        case form:
                        case searchform:
                            cb.append("            destsubcon.findField('")
                                    .append(destelementname)
                                    .append("').setValue(srcrec.")
                                    .append(srcelementname)
                                    .append(");").append(ls);
                            break;
                        // A grid target builds a record object instead; for names name and title
                        // this emits destrec['name'] = srcrec.title; which is later added to the
                        // store.
                        case grid:
                            cb.append("            destrec['")
                                    .append(destelementname)
                                    .append("'] = srcrec.")
                                    .append(srcelementname)
                                    .append(";").append(ls);
                            break;
                    }
                }
                // 如果目标是表格需增加将其添加存储中的语句
                if(destsubct==ContainerTypes.grid)
                    cb.append("                store.add(destrec);").append(ls)
                            .append(srcsubct==ContainerTypes.grid ? "\t           }"+ls : "");
            }
        }
    }
}
