/*
 * Builds a sample JSON document for a window's print template. The "global" entry comes from
 * nativeSQLService.createGlobalSample. Each form, grid or tree sub-layout of the window then adds
 * one array, named after its sub-object, that holds a single object. That object's keys are the
 * sub-object's field names with placeholder values by type, extended with names taken from the
 * container's input elements. The document is returned as a JSON string.
 */
package com.galromex.ds1.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galromex.common.service.BaseService;
import com.galromex.service.NativeSQLService;
import com.galromex.common.utils.StringUtils;
import com.galromex.enums.ContainerTypes;
import com.galromex.enums.DataTypes;
import com.galromex.enums.ElementTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(
	value="mysqltransactionManager",
	readOnly=true,
	rollbackForClassName="java.lang.Exception"
)
public class ReportService extends BaseService {
	@Autowired
	private NativeSQLService nativeSQLService;
	
	public String getWindowPrintTemplate(Integer windowid) {
		JSONObject templatejson=new JSONObject();
		templatejson.put("global", nativeSQLService.createGlobalSample());
		
		List<LinkedHashMap<String, Object>> sublays=nativeSQLService.getWindowSubLayOut(windowid);
		ContainerTypes subct = null;
		for(Map<String, Object> sublay:sublays) {
			// valueOf throws IllegalArgumentException for a container type that is not in
			// ContainerTypes; valid types other than form, grid and tree are skipped.
			subct=ContainerTypes.valueOf(sublay.get("containertype").toString());
			if(subct!=ContainerTypes.form&&subct!=ContainerTypes.grid&&subct!=ContainerTypes.tree)continue;
			Integer containerid=Integer.valueOf(sublay.get("containerid").toString());
			Integer subobjid=Integer.valueOf(sublay.get("subobjid").toString());
			// tableid is optional and is passed on as null when absent.
			Integer tableid=sublay.get("tableid")==null?null:Integer.valueOf(sublay.get("tableid").toString());
			String subobjname=sublay.get("subobjname").toString();
			
			List<LinkedHashMap<String, Object>> objelelst=nativeSQLService.getSubObjectElement(subobjid,tableid);
			List<LinkedHashMap<String, Object>> conelelst=nativeSQLService.getElements(containerid);
			JSONObject jo = new JSONObject();
			for(Map<String, Object> emp:objelelst) {
				Object samplevalue = null;
				String fieldtype=emp.get("fieldtype")==null?null:emp.get("fieldtype").toString();
				DataTypes datatype = null;
				// A blank fieldtype leaves the placeholder null, and the container pass below
				// replaces it with "sample" because it checks for a null value. An unknown type
				// name makes valueOf throw.
				if(StringUtils.isNotBlank(fieldtype)) {
					datatype = DataTypes.valueOf(fieldtype);
					switch(datatype) {
						case INT:
						case BIGINT:
						case NUMERIC:
							samplevalue=0;
							break;
						case BIT:
							samplevalue=false;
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
			for(Map<String, Object> ele:conelelst) {
				String elename=ele.get("elementname").toString();
				ElementTypes et = ElementTypes.valueOf(ele.get("type").toString());
				switch(et) {

					case displayfield:
					case textfield:
					case textarea:
					case htmleditor:
					case password:
					case numberfield:
					case datefield:
					case timefield:
					case hiddenfield:
					case combobox:
					case checkbox:
					case tagfield:
					case radiogroup:
					case checkboxgroup:
					case selectds:
						int rank=ele.get("rank")==null?Integer.valueOf(1):Integer.valueOf(ele.get("rank").toString());
						String objelement=ele.get("objelement")==null?"":ele.get("objelement").toString();
						String valuefld=ele.get("valuefld")==null?null:ele.get("valuefld").toString();
						String displayfld=ele.get("displayfld")==null?null:ele.get("displayfld").toString();
						String elementname=null;
						// The JSON key prefers the bound object element, suffixed with the rank
						// when the rank exceeds 1 (objelement "price" with rank 2 gives "price2"),
						// and falls back to the element's own name.
						if(StringUtils.isNotBlank(objelement)) {
							elementname=objelement;
							if(rank>1)elementname+=rank;
						}else {
							elementname=elename;
						}
						// Data-source selectors always use a fixed key, with value field "dsname"
						// and display field "dsdesc". These differ, so such selectors always get a
						// "_lk" entry as well.
						if(et==ElementTypes.selectds) {
							elementname="dataSourceFieldName";
							objelement=null;
							valuefld="dsname";
							displayfld="dsdesc";
						}
						
						// Keys already filled from the field list keep their typed placeholder.
						if(jo.get(elementname)==null)jo.put(elementname, "sample");
						if(et==ElementTypes.selectds||et==ElementTypes.combobox||et==ElementTypes.tagfield||et==ElementTypes.radiogroup||et==ElementTypes.checkboxgroup) {
							// Lookup-style elements get an extra "<name>_lk" key when the value
							// and display fields differ; two nulls count as equal.
							if(!Objects.equals(valuefld, displayfld)) {
								jo.put(elementname+"_lk", "sample");
							}
						}
						break;


				default:
						;
				}
			}
			JSONArray subarray=new JSONArray();
			subarray.add(jo);
			
			// A later sub-layout with the same sub-object name replaces the earlier array.
			templatejson.put(subobjname, subarray);
		}
		
		
		return templatejson.toJSONString();
	}
}
