/*
 * Looks up a tenant's home window and writes its id, title and view path into the caller's map.
 * The window id comes from tb_tenant through the injected UserNativeSQLService, while the window
 * details are resolved through the inherited NativeSelect.
 */
package com.galromex.ds1.service;

import com.galromex.common.utils.StringUtils;
import com.galromex.ds3.service.UserNativeSQLService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HomeWinService extends NativeSQLService {
	@Autowired
	private UserNativeSQLService userNativeSQLService;
	/**
	 * Fills and returns the same result map; if the tenant row is missing, homewinid is blank, or
	 * the window query finds nothing, the map comes back unchanged.
	 */
	public Map<String, Object> getHomeWinPath(Integer tenantid, Map<String,Object> result) throws Exception {
		// --------------------获取首页窗口信息-----------------
		StringBuilder sb = new StringBuilder();
		sb.append("select homewinid from tb_tenant where id=").append(tenantid);
		List<Map<String, Object>> appset = userNativeSQLService.NativeSelect(sb.toString());
		if (appset != null && appset.size() > 0) {
			Map<String, Object> mp = appset.get(0);
			String homewinid = (mp != null && mp.get("homewinid") != null) ? mp.get("homewinid").toString() : null;
			if (StringUtils.isNotBlank(homewinid)) {// 首页窗口ID
				// The builder is reused, so it is cleared before the second query.
				sb.delete(0, sb.length());
				// The version is the vendor product's designversionid when that product belongs to
				// this tenant, otherwise the tenant product's versionid; e.g. product 7, version
				// 3, window Home with id 12 gives winid window_Home_12 and path
				// Admin.view.p7.v3.Home.Home.
				sb.append("select CONCAT('window_',a.windowname,'_',a.id) as winid,a.windowtitle, ")
						.append("       CONCAT('Admin.view.p',e.id,'.v',case when e.tenantid=").append(tenantid)
						.append(" then e.designversionid else d.versionid end,'.',a.windowname,'.',a.windowname) as windowpath ")
						.append("from tb_window a inner join ").append("     tb_tenant_prod d on a.prodid=d.prodid inner join ")
						.append("     tb_isv_vendor_prod e on d.prodid=e.id ")
						.append("where a.id=").append(homewinid).append(" and d.tenantid=").append(tenantid).append(" ");
				appset = null;
				appset = NativeSelect(sb.toString());
				if (appset != null && appset.size() > 0) {
					// Only the first row is used if the joins return several.
					mp = appset.get(0);
					result.put("homewinid", mp.get("winid").toString());
					result.put("homewindowtitle", mp.get("windowtitle").toString());
					result.put("homewindowpath", mp.get("windowpath").toString());
				}
			}
		}
		return result;
	}

}
