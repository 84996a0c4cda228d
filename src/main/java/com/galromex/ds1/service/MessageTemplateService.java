/*
 * Builds and stores sample JSON message templates for business objects, listeners and window
 * actions, and links each one to a registered service's target template through a trans record.
 * Entry points read metadata rows from NativeSQLService and generate sample values for each field
 * from its declared data type. They assemble a request body with global, variables, Datas and
 * optional search sections. The body is saved through SaveSourceParamsTemplate, which upserts a
 * source template and then expands it into detail rows via MessageTemplateDetailService.
 * SaveParamTrans and generateServiceParamTrans then find or insert the trans row and write its id
 * back onto the owning record.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.CrudService;
import com.galromex.common.utils.StringUtils;
import com.galromex.ds1.entity.MessageTemplateEntity;
import com.galromex.ds1.mapper.MessageTemplateDao;
import com.galromex.enums.ActionTypes;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.MessageTempTypes;
import com.galromex.enums.ParamsFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads run in read-only transactions on the mysqltransactionManager by default. Every write
 * method overrides this with readOnly=false and rolls back on any Exception. When these methods
 * call each other inside the class, the calls do not pass through the Spring proxy, so the inner
 * method runs in the outer method's transaction.
 */
@Service
@Transactional(value="mysqltransactionManager", readOnly = true)
public class MessageTemplateService extends CrudService<MessageTemplateDao, MessageTemplateEntity> {

	/**
	 * Supplies every raw metadata lookup and the hand-built SQL inserts and updates used below.
	 */
	@Autowired
	private NativeSQLService nativeSQLService;
	/**
	 * Expands parsed template JSON into per-field detail records.
	 */
	@Autowired
	private MessageTemplateDetailService messageTemplateDetailService;
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public void generateMsgTempDetail(Integer templateid) throws Exception {
		// The DAO key is a String, so the integer id is converted first; a missing template makes
		// the call a silent no-op.
		MessageTemplateEntity template=get(String.valueOf(templateid));
		if(template!=null) {
			// Assumes tempcontent holds a JSON object; text that is not valid JSON makes parsing
			// throw, and the transaction rolls back.
			JSONObject jsonObj=JSON.parseObject(template.getTempcontent());
			messageTemplateDetailService.generateMsgTempDetail(templateid, jsonObj);
		}
	}
	/**
	 * Looks up a template by product, name and paramtype; SaveSourceParamsTemplate passes the
	 * source ordinal so the lookup only matches source templates.
	 */
	public MessageTemplateEntity getByTemplateName(Integer prodid,String templatename,Integer paramtype) {
		return dao.getByTemplateName(prodid, templatename, paramtype);
	}
	
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public void parseMessageTemplate(Integer templateid) throws Exception {
		// Reads the content through a native query instead of the entity DAO. It is called right
		// after save, so it must see the row written in the same transaction.
		Map<String,Object> mp = nativeSQLService.getMessageTemplate(templateid);
    	// Nothing is expanded when the template row is missing or has no content yet.
    	if(mp==null||mp.get("tempcontent")==null) {
    		return ;
    	}
    	JSONObject jsonObj=JSON.parseObject(mp.get("tempcontent").toString());
    	messageTemplateDetailService.generateMsgTempDetail(templateid, jsonObj); 
	}
	
	/**
	 * Returns null when objid is null. Otherwise it returns a JSON string with global, Datas and,
	 * when variables are given, variables. Each subobject of objid becomes an entry in Datas keyed
	 * by its name. A master subobject holds one sample row object, and any other subobject holds a
	 * one-element array of that row. With batchtrans the whole Datas object is wrapped in an
	 * array, so a caller gets {"Datas":[{...}]} instead of {"Datas":{...}}.
	 */
	public String getObjectParamsBody(Integer objid,JSONObject variables ,boolean batchtrans) {
        JSONObject templatejson=new JSONObject();
        // The global block is produced the same way for every object, so it is added before the
        // objid check.
        templatejson.put("global", nativeSQLService.createGlobalSample());
        
        String requestbody=null;
        if(objid!=null) {
	        List<Map<String,Object>> sublst=nativeSQLService.getSubobjects(objid);
	        JSONObject subjsons=new JSONObject();
	        for(Map<String,Object> subobj:sublst) {
	        	// The id, subobjname and ismaster columns must be present; a null in any of them
	        	// throws NullPointerException. Only tableid is optional.
	        	Integer subobjid=Integer.valueOf(subobj.get("id").toString());
	            String subobjname=subobj.get("subobjname").toString();
	            Integer tableid=subobj.get("tableid")==null?null:Integer.valueOf(subobj.get("tableid").toString());
	            // Boolean.valueOf is true only for the text "true" in any case; any other value,
	            // such as "1", gives false and is treated as a detail subobject.
	            Boolean ismaster=Boolean.valueOf(subobj.get("ismaster").toString());
	        	
	        	
	        	List<Map<String,Object>> elelst=nativeSQLService.getSubObjectElement(subobjid,tableid);
	            JSONObject jo=new JSONObject();
	            // Each sample row is marked with CurdStatus R ahead of its field values.
	            jo.put("CurdStatus", "R");
	            for(Map<String,Object> emp:elelst) {
	            	Object samplevalue = null;
        		      // A blank or missing fieldtype leaves samplevalue null, so the element still
        		      // appears in the row with a null value.
        		      String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
        		      DataTypes datatype=null;
    	            if(StringUtils.isNotBlank(fieldtype)) {
    	            	// valueOf needs the exact enum constant name; any other text throws
    	            	// IllegalArgumentException and aborts the whole body.
    	            	datatype=DataTypes.valueOf(fieldtype);
    		            switch(datatype) {
    		    	        case BIT:
    		    	        	samplevalue=false;
    		    	        	break;
    		    	        case INT:
    		    	        case BIGINT:    
    		    	        case NUMERIC:
    		    	        	// For example, an INT, BIGINT or NUMERIC column gets the number 0,
    		    	        	// while the default branch below gives the string "0".
    		    	        	samplevalue=0;
    		    	        	break;
    		    	        case DATETIME:
    		    	        	samplevalue="1900-01-01";
    		    	        	break;
    		    	        case TIME:
    		    	        	samplevalue="12:00:00";
    		    	        	break;
    		    	        case VARCHAR:
    		    	        case TEXT:     
		    	        	 samplevalue="sample";
    		    	        	break;
    		    	        default:
    		    	        	samplevalue="0";
    		    	        	break;
    		            }
    	            }
            		// If two elements share a name, the later one replaces the earlier sample
            		// value.
            		jo.put(emp.get("elementname").toString(), samplevalue);
	            }
	            // A master subobject maps to a single object. A detail subobject maps to an array
	            // holding that one sample row.
	            if(ismaster) {
	            	subjsons.put(subobjname, jo);
	            }else {
	            	JSONArray subarray=new JSONArray();
	            	subarray.add(jo);
	            	subjsons.put(subobjname, subarray);
	            }
	        }
	        // Batch mode wraps the subobject map in an array so that the body describes a list of
	        // records.
	        if(batchtrans) {
	        	JSONArray Datas=new JSONArray();
	        	Datas.add(subjsons);
	        	templatejson.put("Datas", Datas);
	        }else {
	        	templatejson.put("Datas", subjsons);
	        }
	        if(variables!=null) {
	        	templatejson.put("variables", variables);
	        }
            // Serialised only inside the objid branch, which is why a null objid yields a null
            // body.
            requestbody=templatejson.toJSONString();
        }
        return requestbody;
	}

	/**
	 * Validates the service before any write. It merges the input-box variable into custvariables,
	 * builds the body with getObjectParamsBody and upserts the source template named
	 * windowname_template. It returns {"data":{...}} with the source and destination template ids
	 * and the trans name and description, but it does not create a trans row itself.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public JSONObject SaveSourceParamsTemplate(
			Integer tenantid//租户ID
			,Integer prodid//产品ID
			,String windowname//名称
			,String windowtitle//描述			
			,Integer objid//对象ID
			,Integer serviceid//动作（注册服务）
			,int inputbox
			,String inputvarname//文本框对应的变量名称
			,String custvariables//源变量
			,boolean batchtrans//是否批量，如果是批量，直接多包装一层
			) throws Exception {
		
		if(serviceid==null) throw new Exception("未指定要调用的注册服务！");
		Map<String,Object> service=nativeSQLService.getService(serviceid);
		if(service==null) throw new Exception("指定的注册服务不存在！");
		if(service.get("templateid")==null) throw new Exception("未指定调用注册服务报文模板！");
		
		// Service ids 50 and 60 force batch mode, whatever the caller passed.
		if(serviceid==50||serviceid==60) {
			batchtrans=true;
		}
		// The servicename and servicedesc columns must be non-null, or toString throws.
		Integer desttemplateid=Integer.valueOf(service.get("templateid").toString());
		String servicename=service.get("servicename").toString();
		String servicedesc=service.get("servicedesc").toString();
		
		// For example, window orders and service save give the trans name orders_save.
		String transname=windowname+"_"+servicename;
		String transdesc=windowtitle+"_"+servicedesc;
		
		String templatename=windowname+"_template";
		String templatedesc=windowtitle+"_报文模板";
		/*0 first not visible element
		1 first text element
		2 first button element
		3 first combobox element
		4 first checkbox element*/
		if((inputbox==1||inputbox==2||inputbox==4)&&StringUtils.isNotBlank(inputvarname)&&StringUtils.isBlank(custvariables)) {
			// Input box kinds 1, 2 and 4 need a variables object to carry the input variable, so
			// an empty one is created when none was supplied.
			custvariables="{}";
		}
		JSONObject variables=null;
		if(StringUtils.isNotBlank(custvariables)) {
			variables=JSON.parseObject(custvariables);
			// Only these input box kinds contribute a variable; kinds 0 and 3 leave custvariables
			// as given.
			if((inputbox==1||inputbox==2||inputbox==4)&&StringUtils.isNotBlank(inputvarname)) {
				// Every @ is stripped, so @keyword becomes the key keyword with the value
				// "sample".
				inputvarname=inputvarname.replace("@", "");
				variables.put(inputvarname, "sample");
			}
		}
		String requestbody=getObjectParamsBody(objid,variables,batchtrans);
        
        // Calls the five-argument overload, which saves the body and expands it into detail rows.
        Integer srctemplateid=SaveSourceParamsTemplate(tenantid,prodid,templatename,templatedesc,requestbody);

		JSONObject result=new JSONObject();
		JSONObject data=new JSONObject();
		data.put("tenantid", tenantid);
		data.put("srctemplateid", srctemplateid);
		data.put("desttemplateid", desttemplateid);
		data.put("transname", transname);
		data.put("transdesc", transdesc);
		result.put("data", data);
		return result;
	}
	
	/**
	 * Saves the body as a JSON source template and returns its id. A template with the same
	 * product and name is reused and only its content is replaced, so its tenant and description
	 * stay as first saved.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public Integer SaveSourceParamsTemplate(
			Integer tenantid//租户ID
			,Integer prodid//产品ID
			,String templatename//名称
			,String templatedesc//描述
			,String requestbody//请求报文
			) throws Exception {
		Integer srctemplateid=null;
		MessageTemplateEntity tempentity=getByTemplateName(prodid, templatename, MessageTempTypes.source.ordinal());
        // Only a new template gets tenant, product, name, description, JSON format and source
        // type.
        if(tempentity==null) {//不存在，新建
        	tempentity=new MessageTemplateEntity();
        	tempentity.setTenantid(tenantid);
        	tempentity.setProdid(prodid);
        	tempentity.setTemplatename(templatename);
        	tempentity.setTemplatedesc(templatedesc);
        	tempentity.setParamformat(ParamsFormat.JSON.name());
        	tempentity.setParamtype(MessageTempTypes.source.ordinal());
        }//存在，更新模板报文
        // A null requestbody is stored as is, and parseMessageTemplate then skips the expansion.
        tempentity.setTempcontent(requestbody);
    	save(tempentity);
    	// The id is read right after save, so save must leave incid filled for a new row; a null
    	// incid becomes "null" and makes Integer.valueOf throw NumberFormatException.
    	srctemplateid=Integer.valueOf(String.valueOf(tempentity.getIncid()));
    	//报文存储完成后展开报文属性
    	parseMessageTemplate(srctemplateid);
    	
		// The detail rows are rebuilt from the content just written before the id is returned.
		return srctemplateid;
	}
	
	/**
	 * Saves the source template, then finds the trans for its source/destination pair or inserts
	 * one. It then points row id of table tabname at that trans. The service is checked before
	 * anything is written, so an invalid serviceid leaves no template behind.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public Integer SaveParamTrans(
			Integer tenantid//租户ID
			,Integer id//依赖对象ID
			,Integer serviceid//动作（注册服务）
			,String templatename//名称
			,String templatedesc//描述
			,Integer prodid//产品ID
			,String requestbody//请求报文
			,String name
			,String desc
			,String tabname
			) throws Exception {
		Integer messagetransid=null;
		if(serviceid==null) throw new Exception("未指定要调用的注册服务！");
		Map<String,Object> service=nativeSQLService.getService(serviceid);
		if(service==null) throw new Exception("指定的注册服务不存在！");
		if(service.get("templateid")==null) throw new Exception("未指定调用注册服务报文模板！");
        
        // The template is saved before the trans lookup, because the lookup needs its id.
        Integer srctemplateid=SaveSourceParamsTemplate(tenantid,prodid,templatename,templatedesc,requestbody);
        
        Integer desttemplateid=Integer.valueOf(service.get("templateid").toString());
		String servicename=service.get("servicename").toString();
		String servicedesc=service.get("servicedesc").toString();
		
		String transname=name+"_"+servicename;
		String transdesc=desc+"_"+servicedesc;
		
		//生成或获取trans
        Map<String,Object> transtemp=nativeSQLService.getTemplateTransBySrcAndDest(srctemplateid, desttemplateid);
        StringBuilder sb=new StringBuilder();
        Map<String,Object> entity=new HashMap<String,Object>();
        // Reuses an existing trans for the same source and destination pair, so repeated calls do
        // not add duplicate rows.
        if(transtemp==null) {
        	sb.delete(0,sb.length());
        	sb.append("insert into tb_message_template_trans(tenantid,transname,transdesc,srctemplateid,desttemplateid)values(");
        	// Name and description are written into single-quoted literals, so they pass through
        	// escapeSql; the numeric ids are appended as they are.
        	sb.append(tenantid).append(",'").append(escapeSql(transname)).append("','").append(escapeSql(transdesc)).append("',")
        	.append(srctemplateid).append(",").append(desttemplateid).append(")");
        	entity.put("sql", sb.toString());
        	nativeSQLService.insertGenerateId(entity);
        	// insertGenerateId is expected to put the generated key under "id" in the same map.
        	messagetransid=Integer.valueOf(entity.get("id").toString());
        }else {
        	messagetransid=Integer.valueOf(transtemp.get("messagetransid").toString());
        }
        if(messagetransid!=null) {
        	//更新依赖对象的messagetransid
        	sb.delete(0,sb.length());
        	// tabname and id are written straight into the statement, so the caller decides which
        	// table and row change.
        	sb.append("update ").append(tabname).append(" set messagetransid=").append(messagetransid).append(" ");
        	// The ifnull guard skips rows that already hold this trans id and treats NULL as -1. A
        	// row holding NULL is updated to 7, while a row already holding 7 is left unchanged.
        	sb.append("where id=").append(id).append(" and ifnull(messagetransid,-1)<>").append(messagetransid);
        	entity.put("sql", sb.toString());
        	nativeSQLService.update(entity);
    	}
        return messagetransid;
	}
	
	/**
	 * Builds an unbatched body with no variables for the listener's object. It saves the body as
	 * object_<objid>_template, for example object_12_template, then links the listener row in
	 * tb_object_listener through SaveParamTrans.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public Integer generateObjListenerParamTrans(
			Integer tenantid//租户ID
			,Integer id//监听ID
			) throws Exception {
		
		// serviceid, objid and prodid may be null. A null serviceid makes SaveParamTrans throw,
		// and objname and objdesc must be present.
		Map<String,Object> mp=nativeSQLService.getSubobjListener(id);
		if(mp==null) throw new Exception("未找到要执行的监听！");
		Integer serviceid=mp.get("serviceid")==null?null:Integer.valueOf(mp.get("serviceid").toString());//动作（注册服务）
		Integer objid=mp.get("objid")==null?null:Integer.valueOf(mp.get("objid").toString());//对象Id
		Integer prodid=mp.get("prodid")==null?null:Integer.valueOf(mp.get("prodid").toString());//产品ID
		String objname=mp.get("objname").toString();//名称
		String objdesc=mp.get("objdesc").toString();//描述
		
		String requestbody=getObjectParamsBody(objid,null,false);
		
		String templatename="object_"+objid+"_template";//名称
		String templatedesc="对象["+objname+"]报文模板";//描述
		
		return SaveParamTrans(tenantid,id,serviceid,templatename,templatedesc,prodid,requestbody,objname,objdesc,"tb_object_listener");
	}
	
	/**
	 * Does the same as the object listener path, but reads an approval listener and updates
	 * tb_object_approval_listener.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public Integer generateApprovalListenerParamTrans(
			Integer tenantid//租户ID
			,Integer id//监听ID
			) throws Exception {
		
		Map<String,Object> mp=nativeSQLService.getObjApprovalListener(id);
		if(mp==null) throw new Exception("未找到要执行的监听！");
		Integer serviceid=mp.get("serviceid")==null?null:Integer.valueOf(mp.get("serviceid").toString());//动作（注册服务）
		Integer objid=mp.get("objid")==null?null:Integer.valueOf(mp.get("objid").toString());//对象Id
		Integer prodid=mp.get("prodid")==null?null:Integer.valueOf(mp.get("prodid").toString());//产品ID
		String objname=mp.get("objname").toString();//名称
		String objdesc=mp.get("objdesc").toString();//描述
		
		String requestbody=getObjectParamsBody(objid,null,false);
		
		String templatename="object_"+objid+"_template";//名称
		String templatedesc="对象["+objname+"]报文模板";//描述
		
		return SaveParamTrans(tenantid,id,serviceid,templatename,templatedesc,prodid,requestbody,objname,objdesc,"tb_object_approval_listener");
	}
	
	/**
	 * Builds the body for a window element action that calls a registered service. It adds
	 * variables, global, search parameters from searchform containers and sample rows for every
	 * window subobject. It then saves the template, and finds or inserts the trans and writes its
	 * id onto the action row.
	 */
	@Transactional(value = "mysqltransactionManager",readOnly = false,rollbackForClassName = "java.lang.Exception")
	public Integer generateServiceParamTrans(
			Integer tenantid//租户ID
			,Integer id//依赖对象ID
			) throws Exception {
		
		Map<String,Object> mp=nativeSQLService.getWinElementActionService(id);
		if(mp==null) throw new Exception("未找到要执行的动作！");
		
		// bindevent must name an ActionTypes constant; any action other than RegisterService is
		// rejected.
		ActionTypes actiontype=ActionTypes.valueOf(mp.get("bindevent").toString());
		if(actiontype!=ActionTypes.RegisterService) throw new Exception("当前指定动作非调用注册服务！");
		
		if(mp.get("serviceid")==null) throw new Exception("未指定要调用的注册服务！");
		Integer serviceid=Integer.valueOf(mp.get("serviceid").toString());
		Map<String,Object> service=nativeSQLService.getService(serviceid);
		if(service==null) throw new Exception("指定的注册服务不存在！");
		if(service.get("templateid")==null) throw new Exception("未指定调用注册服务报文模板！");

		// A missing batchtrans value defaults to batch mode, unlike the entry points that take the
		// flag as an argument.
		boolean batchtrans=mp.get("batchtrans")==null?true:Boolean.valueOf(mp.get("batchtrans").toString());
		if(serviceid==50||serviceid==60) {
			batchtrans=true;
		}
			
		Integer messagetransid=mp.get("messagetransid")==null?null:Integer.valueOf(mp.get("messagetransid").toString());
		String custvariables=mp.get("custvariables")==null?null:mp.get("custvariables").toString();
		// inputbox must be present; a null value throws NullPointerException.
		int inputbox=Integer.valueOf(mp.get("inputbox").toString());
		String inputvarname=mp.get("inputvarname")==null?null:mp.get("inputvarname").toString();
		
		Integer windowid=Integer.valueOf(mp.get("windowid").toString());//窗口
		Integer prodid=Integer.valueOf(mp.get("prodid").toString());//产品ID
		String windowname=mp.get("windowname").toString();//名称
		String windowtitle=mp.get("windowtitle").toString();//描述
		
		String templatename=windowname+"_template";//名称
		String templatedesc=windowtitle+"_报文模板";//描述
		
		// Fetched up front; its rows become the sample Datas entries further down.
		List<Map<String,Object>> sublst=nativeSQLService.getWindowSubObject(windowid);
		
		/**
		 * variables 对应注册服务的依赖变量
		 * global 全局参数
		 * searchparams	任意对象的查询
		 */
		JSONObject templatejson=new JSONObject();
		/*0 first not visible element
		1 first text element
		2 first button element
		3 first combobox element
		4 first checkbox element*/
		if((inputbox==1||inputbox==2||inputbox==4)&&StringUtils.isNotBlank(inputvarname)&&StringUtils.isBlank(custvariables)) {
			// Input box kinds 1, 2 and 4 with a named input variable need a variables object even
			// when none is configured.
			custvariables="{}";
		}
		if(StringUtils.isNotBlank(custvariables)) {
			JSONObject variables=JSON.parseObject(custvariables);
			if((inputbox==1||inputbox==2||inputbox==4)&&StringUtils.isNotBlank(inputvarname)) {
				inputvarname=inputvarname.replace("@", "");
				variables.put(inputvarname, "sample");
			}
			templatejson.put("variables", variables);
		}
		// global is added after variables, and both sit beside searchparams and Datas at the top
		// level.
		templatejson.put("global", nativeSQLService.createGlobalSample());
		/*
		 * 获取searchform类型的容器
		 */
		List<Map<String,Object>> objlsts=nativeSQLService.getWindowSubLayOutByType(windowid,ContainerTypes.searchform.name());
		// Each searchform container that has a subobject name adds a block of sample search
		// parameters.
		if(objlsts!=null&&objlsts.size()>0) {
			for(Map<String,Object> obj:objlsts) {
				Integer containerid=Integer.valueOf(obj.get("id").toString());//容器ID
				String subobjname=obj.get("subobjname")==null?null:obj.get("subobjname").toString();
				if(StringUtils.isBlank(subobjname)) continue;
				boolean ismaster=obj.get("ismaster")==null?false:Boolean.valueOf(obj.get("ismaster").toString());//是否主对象
				
				// Reassigning objlsts does not disturb the enhanced for loop, which keeps the
				// iterator from the original container list. From here on, the variable holds the
				// current container's elements.
				objlsts=null;
				objlsts=nativeSQLService.getWindowLayOutSubObjElement(containerid);
				if(objlsts!=null&&objlsts.size()>0) {
					JSONObject searchparams=new JSONObject();//查询对象的参数
					for(Map<String,Object> emp:objlsts) {
						String elename=emp.get("elementname").toString();
						String objelement=emp.get("objelement")==null?"":emp.get("objelement").toString();
						
						DataTypes datatype=emp.get("fieldtype")==null?null:DataTypes.valueOf(emp.get("fieldtype").toString());
						// A missing rank counts as 1.
						int rank=emp.get("rank")==null?1:Integer.valueOf(emp.get("rank").toString());
						
						// Search parameters default to "sample" when no fieldtype is set, unlike
						// Datas rows, which store null.
						Object samplevalue = "sample";
						String elementname=null;
						// A bound object element name is used as the key, with the rank appended
						// above 1. For example, amount with rank 2 becomes amount2; unbound
						// elements use their own element name.
						if(StringUtils.isNotBlank(objelement)) {
							elementname=objelement;
							if(rank>1) elementname=elementname+rank;
						}else {
							elementname=elename;
						}
						
						if(datatype!=null) {
		    		            switch(datatype) {
		    		    	        case BIT:
		    		    	        	samplevalue=false;
		    		    	        	break;
		    		    	        case INT:
		    		    	        case BIGINT:    
		    		    	        case NUMERIC:
		    		    	        	samplevalue=0;
		    		    	        	break;
		    		    	        case DATETIME:
		    		    	        	samplevalue="1900-01-01";
		    		    	        	break;
		    		    	        case TIME:
		    		    	        	samplevalue="12:00:00";
		    		    	        	break;
		    		    	        case VARCHAR:
		    		    	        case TEXT:     
				    	        	 samplevalue="sample";
		    		    	        	break;
		    		    	        default:
		    		    	        	samplevalue="0";
		    		    	        	break;
		    		            }
						 }
						 searchparams.put(elementname, samplevalue);
					}
					
					// Only one searchparams block is kept, so a later master container replaces an
					// earlier one.
					if(ismaster) {
						templatejson.put("searchparams", searchparams);
					}else {
						// Detail search blocks are collected under detailsearchparams and keyed by
						// subobject name.
						JSONObject detailsearchparams=templatejson.getJSONObject("detailsearchparams");
						if(detailsearchparams==null) {
							detailsearchparams=new JSONObject();
						}
						detailsearchparams.put(subobjname, searchparams);
						templatejson.put("detailsearchparams", detailsearchparams);
					}
				}
			}
		}
		
		
        JSONObject subjsons=new JSONObject();//所有子对象的格式
        // The subobject map carries a keyvalue entry set to "uuid" alongside the subobject
        // entries.
        subjsons.put("keyvalue", "uuid");
        
        for(Map<String,Object> subobj:sublst) {
        	// Window subobject rows without a subobjid are skipped.
        	if(subobj.get("subobjid")==null) continue;
        	Integer subobjid=Integer.valueOf(subobj.get("subobjid").toString());
            String subobjname=subobj.get("subobjname").toString();
            Integer tableid=subobj.get("tableid")==null?null:Integer.valueOf(subobj.get("tableid").toString());
            Boolean ismaster=Boolean.valueOf(subobj.get("ismaster").toString());
        	
        	
        	List<Map<String,Object>> elelst=nativeSQLService.getSubObjectElement(subobjid,tableid);
            JSONObject jo=new JSONObject();//一个子对象的格式
            jo.put("CurdStatus", "R");
            for(Map<String,Object> emp:elelst) {
            	Object samplevalue = null;
    		      String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
    		      DataTypes datatype=null;
	            if(StringUtils.isNotBlank(fieldtype)) {
	            	datatype=DataTypes.valueOf(fieldtype);
		            switch(datatype) {
		    	        case BIT:
		    	        	samplevalue=false;
		    	        	break;
		    	        case INT:
		    	        case BIGINT:    
		    	        case NUMERIC:
		    	        	samplevalue=0;
		    	        	break;
		    	        case DATETIME:
		    	        	samplevalue="1900-01-01";
		    	        	break;
		    	        case TIME:
		    	        	samplevalue="12:00:00";
		    	        	break;
		    	        case VARCHAR:
		    	        case TEXT:     
    		    	        	 samplevalue="sample";
		    	        	break;
		    	        default:
		    	        	samplevalue="0";
		    	        	break;
		            }
	            }
    		    jo.put(emp.get("elementname").toString(), samplevalue);
            }
            if(ismaster) {
            	subjsons.put(subobjname, jo);//一个子对象的值
            }else {
            	JSONArray subarray=new JSONArray();
            	subarray.add(jo);
            	subjsons.put(subobjname, subarray);
            }
        }
        // Batch mode wraps the subobject map in a one-element Datas array.
        if(batchtrans) {
        	JSONArray Datas=new JSONArray();
        	Datas.add(subjsons);
        	templatejson.put("Datas", Datas);
        }else {
        	templatejson.put("Datas", subjsons);
        }
        // The template is saved before the trans lookup, because the lookup needs the source id.
        Integer srctemplateid=SaveSourceParamsTemplate(tenantid,prodid,templatename,templatedesc,templatejson.toJSONString());
        //生成或获取trans
        Integer desttemplateid=Integer.valueOf(service.get("templateid").toString());
		String servicename=service.get("servicename").toString();
		String servicedesc=service.get("servicedesc").toString();
        Map<String,Object> transtemp=nativeSQLService.getTemplateTransBySrcAndDest(srctemplateid, desttemplateid);
        StringBuilder sb=new StringBuilder();
        Map<String,Object> entity=new HashMap<String,Object>();
        // Inserts a trans named windowname_servicename only when none exists yet for this source
        // and destination pair.
        if(transtemp==null) {
        	sb.delete(0,sb.length());
        	sb.append("insert into tb_message_template_trans(tenantid,transname,transdesc,srctemplateid,desttemplateid)values(");
        	sb.append(tenantid).append(",'").append(escapeSql(windowname)).append("_").append(escapeSql(servicename)).append("','")
        	.append(escapeSql(windowtitle)).append("_").append(escapeSql(servicedesc)).append("',")
        	.append(srctemplateid).append(",").append(desttemplateid).append(")");
        	entity.put("sql", sb.toString());
        	nativeSQLService.insertGenerateId(entity);
        	messagetransid=Integer.valueOf(entity.get("id").toString());
        }else {
        	messagetransid=Integer.valueOf(transtemp.get("messagetransid").toString());
        }
        if(messagetransid!=null) {
        	//更新service 的messagetransid
        	sb.delete(0,sb.length());
        	sb.append("update tb_window_element_action_service set messagetransid=").append(messagetransid).append(" ");
        	// The ifnull guard leaves the action row unchanged when it already points at this
        	// trans.
        	sb.append("where id=").append(id).append(" and ifnull(messagetransid,-1)<>").append(messagetransid);
        	entity.put("sql", sb.toString());
        	nativeSQLService.update(entity);
    	}
        return messagetransid;
	}

	//转义SQL字符串字面量中的反斜杠和单引号
	private static String escapeSql(String value) {
		// Backslashes are doubled first, then each single quote is doubled, so it's becomes it''s
		// inside the literal. value must not be null.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
