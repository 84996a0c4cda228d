/*
 * Spring MVC controller offering spreadsheet import, window-definition import and export,
 * print-template download, and a generic JSON command dispatcher. At startup, init passes the
 * injected services to a shared ObjectHandler and reads system configuration rows to pick out the
 * OAuth and print-server settings. Both jsonreq.do and getdata.do turn the request into one
 * JSONObject and pass it to processRequest. That method checks login, either through the session
 * userid or by posting a bearer token to the OAuth server, then switches on the lowercased "code"
 * to call a handler or service. The session attribute tenantid is read by the import and by the
 * dispatcher, and failures come back as failure results instead of exceptions.
 */
package com.galromex.webcontrol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.config.DynamicDataSourceContextHolder;
import com.galromex.common.config.LogConfig;
import com.galromex.common.utils.Encodes;
import com.galromex.common.utils.FileUtils;
import com.galromex.common.utils.HttpUtils;
import com.galromex.common.utils.IdGen;
import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.XLSXCovertCSVReader;
import com.galromex.common.utils.Xml2Json;
import com.galromex.dynamic.service.DynamicSQLService;
import com.galromex.enums.GetEnumValues;
import com.galromex.service.ImportSapObjectService;
import com.galromex.service.MetaTableService;
import com.galromex.service.NativeSQLService;
import com.galromex.service.ObjectHandler;
import com.galromex.service.WindowGuideService;
import com.galromex.service.ui.Main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class BaseController {
	/**
	 * Root directory for temporary import files; upLoad appends a separator if the configured
	 * value lacks one.
	 */
	@Value("${extfiles.path}")
	private String extfilepath;
	/**
	 * Set by init from the system configuration row whose configcode is oauth_server_url, and used
	 * as the base address for the getUser call in processRequest.
	 */
	private String oauthServerUrl;
	/**
	 * This and the next three fields are set by init from the rows with the matching configcode;
	 * they stay null if no such row exists.
	 */
	private String oauthClientId;
	private String oauthClientSecret;
	private String printServerUrl;
	private String printServerToken;
	
	@Autowired
	private DynamicDataSourceContextHolder dsholder;
	@Autowired
	private NativeSQLService nativeSQLService;
	@Autowired
	private DynamicSQLService dynamicSQLService;
	@Autowired
	private ImportSapObjectService importSapObjectService;
	@Autowired
	private MetaTableService metaTableService;
	@Autowired
	private Main main;
	@Autowired
	private WindowGuideService windowGuideService;
	/**
	 * Created with new rather than injected, so it starts without services; init must copy them in
	 * before any request reaches the handler.
	 */
	private final ObjectHandler objectHandler = new ObjectHandler();
	//系统配置信息
	private List<Map<String,Object>> syscfgs = null;
	
	/**
	 * Runs after injection, before any request. A service is set on the handler only when the
	 * handler does not already hold one. Each configuration row is read with toString on
	 * configcode and configvalue, so a row with either value null throws here. If two rows share a
	 * code, the later row wins.
	 */
	@PostConstruct
	private void init() {
		if(objectHandler.getDsholder() == null) {
			objectHandler.setDsholder(dsholder);
		}
		if(objectHandler.getNativeSQLService() == null) {
			objectHandler.setNativeSQLService(nativeSQLService);
		}
		if(objectHandler.getDynamicSQLService() == null) {
			objectHandler.setDynamicSQLService(dynamicSQLService);
		}
		if(objectHandler.getImportSapObjectService() == null) {
			objectHandler.setImportSapObjectService(importSapObjectService);
		}
		// The whole configuration list is kept in syscfgs; the loop below only copies five known
		// codes into fields.
		syscfgs = nativeSQLService.getSystemConfig();
		for(Map<String,Object> o:syscfgs) {
			if("oauth_server_url".equals(o.get("configcode").toString())) {
				oauthServerUrl = o.get("configvalue").toString();
			}
			if("oauth_client_id".equals(o.get("configcode").toString())) {
				oauthClientId = o.get("configvalue").toString();
			}
			if("oauth_client_secret".equals(o.get("configcode").toString())) {
				oauthClientSecret = o.get("configvalue").toString();
			}
			if("print_server_url".equals(o.get("configcode").toString())) {
				printServerUrl = o.get("configvalue").toString();
			}
			if("print_server_token".equals(o.get("configcode").toString())) {
				printServerToken = o.get("configvalue").toString();
			}
		}
	}
	
	/**
	 * Saves the uploaded "excelfile" to a temporary .xlsx file and maps its header titles to
	 * element names of the sub-object. The rows come back as a JSON array in "data", with the
	 * primary-key element names in "ukfields". The temporary file is then deleted. The reply is
	 * JSON written as text/html.
	 */
	@RequestMapping(value = "/import", method = RequestMethod.POST)
	public void upLoad(HttpServletRequest request, HttpServletResponse response) throws IOException {
		MultipartFile file = ((MultipartHttpServletRequest) request).getFile("excelfile");
    	JSONObject result = new JSONObject();
    	result.put("success", true);
		result.put("msg", "导入成功!");

		HttpSession session = request.getSession();
		// Null when the session holds no tenant; string concatenation then puts the text "null"
		// into the directory path.
		Integer tenantid = (session.getAttribute("tenantid")==null) ? null:Integer.valueOf(session.getAttribute("tenantid").toString());
		String windowid = request.getParameter("request_windowid");
		String objid = request.getParameter("objid");
		String subobjid = request.getParameter("subobjid");
		String tableid = request.getParameter("tableid");
		// A missing tableid, or the literal text "null" sent by the client, both give a null table
		// id.
		Integer tabid = (tableid==null || tableid.equals("null")) ? null : Integer.valueOf(tableid);
		String localFilePath=extfilepath;
		if (!localFilePath.endsWith(File.separator)) {
			localFilePath+=File.separator;
		}
		// Example: extfilepath "/data/ext", tenant 3, window 10, object 20, sub-object 30 gives
		// "/data/ext/import/3/10/20/30/" on a system whose separator is "/".
		localFilePath=localFilePath+"import"+File.separator+tenantid+File.separator+windowid+File.separator+objid+File.separator+subobjid+File.separator;
		//generate directory path if not exists
		FileUtils.createDirectory(localFilePath);
		
		// Each upload gets a fresh name from IdGen.dateid() inside the per-sub-object directory.
		localFilePath+=IdGen.dateid()+".xlsx";
		byte[] b;
		int len;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		File f = new File(localFilePath);
		try {
			bis = new BufferedInputStream(file.getInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(f));
			
			// Copies in 2048-byte chunks; len is then reused to hold the count each read returns,
			// so only the bytes actually read are written.
			len = 2048;
			b = new byte[len];
			while ((len = bis.read(b)) != -1) {
				bos.write(b, 0, len);
			}
			bos.flush();
			// The input is closed here so parsing starts on a fully written file; the finally
			// block closes both streams again.
			bis.close();
			
			List<String> xlscolumns = new ArrayList<String>();
			List<String> csvcolumns = new ArrayList<String>();
			//主键列之间以英文逗号分隔
			String ukfields = "";
			// subobjid must parse as an integer; a NumberFormatException lands in the catch below
			// and its message is returned as msg.
			List<LinkedHashMap<String,Object>> elelst=nativeSQLService.getSubObjectElement(Integer.valueOf(subobjid), tabid);
			for(Map<String,Object> mp:elelst) {
				// Only elements with a header title take part. xlscolumns and csvcolumns are
				// filled together, so the i-th header title always maps to the i-th element name.
				if(mp.get("xlsheadtitle")!=null) {
					String elementname = mp.get("elementname").toString();
					Integer ispk = (mp.get("ispk") == null) ? null : Integer.valueOf(mp.get("ispk").toString());
					//主键列
					if(ispk != null && ispk != 0) {
						// Example: elements code (ispk 1), plant (ispk 1) and qty (ispk 0) give
						// "code,plant"; a null or zero ispk is left out.
						ukfields = (ukfields.equals("")) ? elementname : ukfields+","+elementname;
					}
					xlscolumns.add(mp.get("xlsheadtitle").toString());
					csvcolumns.add(mp.get("elementname").toString());
				}
			}
			String importxlsjson = XLSXCovertCSVReader.transExcelToJson(localFilePath, -1, xlscolumns, csvcolumns);
			result.put("ukfields", ukfields);
			result.put("data", JSON.parseArray(importxlsjson));
		} catch (Exception e) {
			e.printStackTrace();
			result.put("success", false);
			result.put("msg", e.getMessage());
		}finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
				//输出后删除临时文件
				FileUtils.deleteFile(localFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// response
		response.reset();
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write(result.toJSONString()); 
	}
	
	/**
	 * Reads the uploaded "file" as UTF-8 JSON and hands it, with request_prodid and windowname, to
	 * insertAllWindowData. A decoding, parsing or insert error sets success false and returns the
	 * message.
	 */
	@RequestMapping(value = "/importwindow", method = RequestMethod.POST)
	public void importWindow(HttpServletRequest request, HttpServletResponse response) throws IOException {
		MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");
    	JSONObject result = new JSONObject();
    	result.put("success", true);
		result.put("msg", "导入成功!");
		String prodid=request.getParameter("request_prodid");
		String windowname=request.getParameter("windowname");
        try {
        	String windowdata = new String(file.getBytes(),"UTF-8");
        	JSONObject wdata=JSON.parseObject(windowdata);
        	this.metaTableService.insertAllWindowData(prodid,windowname,wdata);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("success", false);
    		result.put("msg", e.getMessage());
        } 
        // response
        response.reset();
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(result.toJSONString());
	}
	
	/**
	 * Shared dispatcher for jsonreq.do and getdata.do. It starts from a default success map, which
	 * branches either replace or add keys to. Every exception is caught, logged and turned into a
	 * failure map, so callers always get a Map back.
	 */
	private Map<String,Object> processRequest(JSONObject json,HttpServletRequest request, HttpServletResponse response){
		//默认返回成功
		Map<String,Object> result = Xml2Json.newResult(true, "2000", "操作成功！");
		long start = 0;
		long end = 0;
		String opcode = "";
		Integer messagetransid = null;
		Integer userid = null;
		Integer versiontype = null;
		String version = null;
		String publishurl = null;

		HttpSession session = request.getSession();
		Integer tenantid = (session.getAttribute("tenantid")==null) ? null:Integer.valueOf(session.getAttribute("tenantid").toString());
		Integer request_prodid = json.getInteger("request_prodid");
		//请求所传输的数据库名称，这个属性主要用来处理集团版，集团包含多个数据库的情况，此情况下，不同的数据库区分出不同的版本例如：北京、广东、广西等，tenantid则用来区分跨版本的情况
		String request_dsname = json.getString("request_dsname");
		//存放从oauth2.0中获取到的用户token信息
		String token = json.getString("token");
		
		try {
			// A missing "code" throws here, inside the try; opcode then stays "" and the catch
			// produces the failure result.
			opcode=json.getString("code").toLowerCase();
			//如果从传入的请求中未传入租户ID,则使用登陆时保存在session中的租户ID
			if(json.get("tenantid")==null) {
				json.put("tenantid", tenantid);
			}
			// Token path: posts {"code":"getUser"} to oauthServerUrl + "/jsonreq.action" with an
			// Authorization Bearer header. The reply replaces result. When its "result" is false,
			// any "message" is copied to "errmsg" and the reply returns at once. Otherwise the
			// reply becomes the base map the switch adds to. A reply without "result" throws and
			// ends in the catch.
			if (StringUtils.isNotBlank(token)) {
				/**oauth2 getUser调用格式 begin*/
				Map<String,String> headers = new HashMap<>();
				JSONObject params = new JSONObject();
				params.put("code", "getUser");
				String loginrStr = "";
				headers.put("Authorization", "Bearer " + token);
				loginrStr = HttpUtils.postJsonData(oauthServerUrl+"/jsonreq.action", null, headers, params.toJSONString());
				result = JSON.parseObject(loginrStr);
				if (!Boolean.valueOf(result.get("result").toString())) {
					if(result.get("message")!=null) {
						result.put("errmsg", result.get("message").toString());
					}
					return result;
				}
				/**oauth2 调用格式 end*/
			} else if(!"login".equals(opcode) && !"loginout".equals(opcode) && !"loginstatus".equals(opcode)) {
				if(session.getAttribute("userid")==null) {
					result = Xml2Json.newResult(false, "-999", "未登录！");
					JSONObject jo = new JSONObject();
					jo.put("result", false);
					jo.put("loginstatus", -999);
					result.put("data", jo);
					return result;
				}
			}
			
			// Timing starts after the login check, so costtime measures only the dispatch below.
			start = System.currentTimeMillis();
			
			// Codes are matched after lowercasing, so "getList" and "getlist" reach the same case.
			switch(opcode) {
			   case "getlist":
				   // getlist, getselect and registerservice replace result with the handler's
				   // return value; most other cases add to the existing map in place.
				   result = objectHandler.getlist(json, session, result);
				break;
			   case "getselect":
				   result = objectHandler.getselect(json, session, result);
					break;
			   case "executesql":
				   objectHandler.executesql(json, session, result);
					break;
			   case "formatsearch":
				   objectHandler.formatsql(json, session, result);
					break;
			   // The batch and single remove codes call the same handler method; any difference
			   // must come from the request content.
			   case "batchremoveobject":
				   objectHandler.removeobject(json, session, result);
					break;
			   case "removeobject":
				   objectHandler.removeobject(json, session, result);
					break;
			   case "copywindow":
				   String srcwindowid = json.getString("srcwindowid");
					String newwindowname =  json.getString("newwindowname");
					String newwindowtitle =  json.getString("newwindowtitle");
					metaTableService.copyWindow(newwindowname, newwindowtitle, srcwindowid);
					break;
			   case "copyobject":
				   String srcobjectid = json.getString("srcobjectid");
					String newobjectname =  json.getString("newobjectname");
					this.metaTableService.copyObject(newobjectname, srcobjectid);
					break;
			   case "commit":
				   objectHandler.commit(json, session, result);
					break;
			   case "listenersql":
				   objectHandler.listenersql(json, session, result);
					break;
			   case "windowtransparam":
				   Integer actionid = json.getInteger("actionid");
					messagetransid = nativeSQLService.generateFormParamTrans(tenantid, actionid);
					result.put("messagetransid", messagetransid);
					break;
			   case "getmessagetransid":
					Integer invokeserviceid = json.getInteger("invokeserviceid");
					messagetransid = nativeSQLService.generateServiceParamTrans(tenantid, invokeserviceid);
					result.put("messagetransid", messagetransid);
					break;
			   // These two codes do nothing on the server but still return success with a
			   // costtime.
			   case "statuscontrol":
					//服务端不做处理
					break;
			   case "visiblecontrol":
					//服务端不做处理
					break;
			   case "registerservice":
					result=objectHandler.invokeThirdService(json, session, result);
					break;
			   case "genwinui":
					String windowname = json.getString("windowname");
					main.generateWindowUI(json.getInteger("request_prodid"), windowname);
					break;
			   case "inisubobject":
					Integer subobjid = json.getInteger("subobjid");
					nativeSQLService.tabfield2objelement(subobjid);
					break;
			   case "uptmenuleaf":
					this.nativeSQLService.updateMenuLeaf();
					break;
			   case "uptconleaf":
					this.nativeSQLService.updateWinLayOutLeaf();
					break;
			   // Both codes read the same tableid and tablen and then branch on opcode, so
			   // createdb creates and reversedb reads back from the database.
			   case "createdb":
			   case "reversedb":
				    Integer tableid = json.getInteger("tableid");
					String tablen = json.getString("tablen");
					if(opcode.equals("createdb")) {
						metaTableService.createDb(tenantid, tableid, tablen);
					}else if(opcode.equals("reversedb")) {
						metaTableService.reverseFromDb(tenantid, tableid, tablen);
					}
					break;
			   case "datasources":
				   result.put("data", nativeSQLService.getDatasourceByTenantidAndProdId(tenantid, request_prodid));
					break;
			   case "getsysenums":
					String enumcode = json.getString("enumcode");
					result.put("data", GetEnumValues.getEnumValues(enumcode));
					break;
			   case "recreateappallwinui":
				   // Takes the product id from "prodid" in the request, replacing the
				   // request_prodid read earlier.
				   request_prodid = json.getInteger("prodid");
					this.nativeSQLService.generateProdAllWindowUI(request_prodid);
					break;
			   case "releaseapp":
				   request_prodid = json.getInteger("prodid");
				   userid = json.getInteger("userid");
				   versiontype = json.getInteger("versiontype");
				   version = json.getString("version");
				   publishurl = json.getString("publishurl");
				   this.nativeSQLService.releaseApp(request_prodid, versiontype, version, userid, publishurl);
					break;
			   case "changeappver":
				   tenantid = json.getInteger("tenantid");
				   request_prodid = json.getInteger("prodid");
				   Integer versionid = json.getInteger("versionid");
				   userid = json.getInteger("userid");
				   this.nativeSQLService.changeAppVersion(tenantid, request_prodid, versionid, userid);
					break;
			   case "subscribeapp":
				   tenantid = json.getInteger("tenantid");
				   request_prodid = json.getInteger("prodid");
				   userid = json.getInteger("userid");
				   this.nativeSQLService.subscribeApp(tenantid, request_prodid, userid);
					break;
			   case "upgradeapp":
				   tenantid = json.getInteger("tenantid");
				   request_prodid = json.getInteger("prodid");
				   userid = json.getInteger("userid");
				   this.nativeSQLService.upgradeApp(tenantid, request_prodid, userid);
					break;
			   case "parsejsonparam":
					Integer templateid = json.getInteger("templateid");
					this.nativeSQLService.parseMessageTemplate(templateid);
					break;
			   case "generatewindowbyguide":
				    Integer guidewinid = json.getInteger("guidewinid");
					this.windowGuideService.genrateWindowByGuide(guidewinid);
					break;
			   // Handled by the same formatsql call as formatsearch.
			   case "decisionexp":
				   objectHandler.formatsql(json, session, result);
					break;
			// An unknown code replaces the result with a failure; costtime is still added after
			// the switch.
			default:
				result = Xml2Json.newResult(false, "-1", "请求代码不正确！");
			}
			end = System.currentTimeMillis();
			result.put("costtime", String.valueOf(end-start));
			
		}catch(Exception e) {
	        // Logs the exception together with fields drawn from the session and the request
	        // before building the failure reply.
	        Map<String,Object> otherField = LogConfig.parseOtherField(session, json);
	        LogConfig.error(e, otherField);
	        otherField = null;
			result = Xml2Json.newResult(false, "-1", e.getMessage());
			// For list and select codes the error is also put in a "data" object with result false
			// and a message, so callers that read "data" find the error there.
			if(opcode.equals("getlist") || opcode.equals("getselect")) {
				JSONObject jo = new JSONObject();
				jo.put("result", false);
				jo.put("message", e.getMessage());
				result.put("data", jo);
			}
		}
		return result;
	}

	/**
	 * The body map is turned into a JSONObject by a JSON round-trip. URL and form parameters then
	 * overwrite body keys of the same name, and only the first value of each parameter is used.
	 */
	@RequestMapping(value = "/jsonreq.do")
	public @ResponseBody Map<String,Object> jsonreq(@RequestBody Map<String,Object> json,HttpServletRequest request, HttpServletResponse response){
		JSONObject jo=JSON.parseObject(JSON.toJSONString(json));
		for(Entry<String, String[]> e:request.getParameterMap().entrySet()) {
			jo.put(e.getKey(), e.getValue()[0]);
		}
		return this.processRequest(jo, request, response);
	}
	
	/**
	 * Builds the command from request parameters alone. Known names, matched case-insensitively,
	 * become top-level keys; limit becomes pageSize and page becomes currentPage; _dc is dropped.
	 * Every other parameter goes into the nested "data" object under its original name.
	 */
	@RequestMapping("/getdata.do")
	public @ResponseBody Map<String,Object> getdata(HttpServletRequest request, HttpServletResponse response) {
		JSONObject jo = new JSONObject();
		JSONObject jb = new JSONObject();
		for(Entry<String, String[]> e:request.getParameterMap().entrySet()) {
			switch(e.getKey().toLowerCase()) {
			   case "_dc":
				   break;
			   case "request_prodid":
				   jo.put("request_prodid", e.getValue()[0]);
					break;
			   case "request_tablename":
				   jo.put("request_tablename", e.getValue()[0]);
				   break;
			   case "request_dsname":
				   jo.put("request_dsname", e.getValue()[0]);
				   break;
			   case "request_actionid":
				   jo.put("request_actionid", e.getValue()[0]);
				   break;
			   case "request_slavename":
				   jo.put("request_slavename", e.getValue()[0]);
				   break;
			   case "request_windowid":
				   jo.put("request_windowid", e.getValue()[0]);
				   break;
			   case "request_elementid":
				   jo.put("request_elementid", e.getValue()[0]);
				   break;
			   case "request_listenerid":
				   jo.put("request_listenerid", e.getValue()[0]);
				   break;
			   case "code":
				   jo.put("code", e.getValue()[0]);
				   break;
			   case "objname":
				   jo.put("objname", e.getValue()[0]);
				   break;
			   case "subobjname":
				   jo.put("subobjname", e.getValue()[0]);
				   break;
			   case "start":
				   jo.put("start", e.getValue()[0]);
				   break;
			   case "limit":
				   jo.put("pageSize", e.getValue()[0]);
				   break;
			   case "page":
				   jo.put("currentPage", e.getValue()[0]);
				   break;
			   case "sort":
				   // An invalid sort value makes parseArray throw here, outside processRequest's
				   // try, so it is not turned into a failure result.
				   JSONArray sortjo = JSON.parseArray(e.getValue()[0]);
				   jo.put("sort", sortjo);
				   break;
			   case "dir":
				   jo.put("dir", e.getValue()[0]);
				   break;
			   case "enumcode":
				   jo.put("enumcode", e.getValue()[0]);
				   break;
			   case "token":
				   jo.put("token", e.getValue()[0]);
				   break;
			default:
				jb.put(e.getKey(), e.getValue()[0]);
			}
		}
		// Example: ?Code=getlist&limit=20&page=2&name=abc gives {code:"getlist", pageSize:"20",
		// currentPage:"2", data:{name:"abc"}}.
		jo.put("data", jb);
		return this.processRequest(jo, request, response);
	}
	
	/**
	 * Sends the window's print template as a downloaded file named windowname + "_report.json",
	 * URL-encoded for the header, by copying the UTF-8 bytes in 1024-byte chunks.
	 */
	@RequestMapping(value = "/printtemplate",method = RequestMethod.GET)
	public void printtemplate(@RequestParam(required=true, value="windowid") Integer windowid, @RequestParam(required=true, value="windowname") String windowname, 
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		byte[] content=this.nativeSQLService.getWindowPrintTemplate(windowid).getBytes("UTF-8");
		InputStream inStream = new ByteArrayInputStream(content);
		// 重置response对象
		response.reset();
		// 配置文件下载
		response.setContentType("bin");
		// 下载文件能正常显示中文
		response.addHeader("Content-Disposition", "attachment; filename=\"" + Encodes.urlEncode(windowname+"_report.json") + "\"");
		// 创建输出流
		byte[] b = new byte[1024];
		int len;
		while ((len = inStream.read(b)) > 0)
			response.getOutputStream().write(b, 0, len);
		inStream.close();
	}
	
	/**
	 * Sends all of the window's data from getWindowAllData as a JSON download named windowname +
	 * "_data.json", using the same reset, header and 1024-byte copy as printtemplate.
	 */
	@RequestMapping(value = "/exportwindow",method = RequestMethod.GET)
	public void getWindowAllData(@RequestParam(required=true, value="windowid") Integer windowid, @RequestParam(required=true, value="windowname") String windowname, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		byte[] content=this.metaTableService.getWindowAllData(String.valueOf(windowid)).toJSONString().getBytes("UTF-8");
		InputStream inStream = new ByteArrayInputStream(content);
		// 重置response对象
		response.reset();
		// 配置文件下载
		response.setContentType("bin");
		// 下载文件能正常显示中文
		response.addHeader("Content-Disposition", "attachment; filename=\"" + Encodes.urlEncode(windowname+"_data.json") + "\"");
		// 创建输出流
		byte[] b = new byte[1024];
		int len;
		while ((len = inStream.read(b)) > 0)
			response.getOutputStream().write(b, 0, len);
		inStream.close();
	}
}
