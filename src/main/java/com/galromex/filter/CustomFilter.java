/*
 * Servlet filter on every URL that, when request.encyptdata is true, lets a request through only
 * if its session already holds a "tokentime" attribute or it carries a fresh timestamp, nonce and
 * signature that StringUtils.checkSignature accepts against the server.token key. doFilter asks
 * tokenValide and then either continues the chain or writes a refusal through writeResponseErrMsg.
 * A successful check stores the current time in the session, so later requests in that session
 * skip the signature check.
 */
package com.galromex.filter;

import com.galromex.common.utils.StringUtils;
import com.galromex.common.utils.Xml2Json;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Value;

/**
 * 请求发起的过滤器，用于校验访问的合法性，如果请求头或参数中有加密格式的timestamp,nonce,signature,则进行安全校验
 */
@WebFilter(filterName = "customFilter", urlPatterns = { "/*" })
public class CustomFilter implements Filter {
	// When this is false, tokenValide accepts every request without touching the session.
	@Value("${request.encyptdata}")
	private boolean encyptData;
	@Value("${server.token}")
	private String TOKEN;//请求消息签名KEY
	
	@Override
	public void destroy() {

	}

	// 在这里对全局请求做检查
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (tokenValide((HttpServletRequest)request)) {
			chain.doFilter(request, response);
		} else {
			writeResponseErrMsg(response,((HttpServletRequest)request).getMethod());
		}
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	
	}

	/**
	 * 验证传入的签名参数是否合法
	 * 
	 * @return 是或否
	 */
	private Boolean tokenValide(HttpServletRequest request) {
		if(!encyptData) return true;
		HttpSession session=request.getSession();
		// Any non-null value counts; the stored time is never compared, so one successful check
		// admits the whole session.
		Object tokentime=session.getAttribute("tokentime");//session中已有验证成功的时间，则直接通过验证
		if(tokentime!=null) return true;
		// Parameters take priority; each value falls back to the same-named header only when
		// blank.
		String timestamp = request.getParameter("timestamp");
		String nonce = request.getParameter("nonce");
		String signature = request.getParameter("signature");
		// 参数中没有时从头部取
		if (StringUtils.isBlank(timestamp))
			timestamp = request.getHeader("timestamp");
		if (StringUtils.isBlank(nonce))
			nonce = request.getHeader("nonce");
		if (StringUtils.isBlank(signature))
			signature = request.getHeader("signature");
		// 从头部和参数里都找不到，说明未进行签名验证
		if (StringUtils.isBlank(timestamp) || StringUtils.isBlank(nonce) || StringUtils.isBlank(signature)) {
				return false;
		}
		Long nowtime=System.currentTimeMillis();
		// The difference is absolute, so timestamps ahead of the clock also pass: now=1,000,000
		// and timestamp=1,100,000 gives 100,000 ms, which is accepted.
		Long period=Math.abs(nowtime-Long.valueOf(timestamp));//时间间隔
		if(period>120000) return false;//120000ms,两分钟后不能再发起
		// 有签名的话需要正确
		if (StringUtils.checkSignature(TOKEN, timestamp, nonce, signature)){
			session.setAttribute("tokentime", nowtime);
			return true;
		}
		return false;
	}
	
	/**
	 * 输出错误信息给客户端显示
	 * @param response 响应
	 */
	private void writeResponseErrMsg(ServletResponse response,String method) {
		response.setCharacterEncoding("UTF-8");
		try {
			PrintWriter out = response.getWriter();
			// POST callers get a JSON body from Xml2Json.newResult; every other method gets a
			// small HTML page with the same text.
			if("POST".equals(method)){
				response.setContentType("application/json;charset=UTF-8");
				Map<String, Object> result = Xml2Json.newResult(false, "-1","对不起，您没有访问权限！");
				out.write(result.toString());
			}else{
				response.setContentType("text/html; charset=UTF-8");
				out.print("<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'/><title>出错啦</title></head><body>对不起，您没有访问权限！</body></html>");
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
