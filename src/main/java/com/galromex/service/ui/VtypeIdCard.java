/*
 * Emits, as JavaScript source text, a validator for mainland Chinese resident ID numbers and
 * appends it to a caller-supplied StringBuilder, where it sits among the other entries of an
 * object literal. The generated function first checks the shape with a regular expression. It then
 * looks up the two-digit region prefix in a table. For 18-character input only, it also verifies
 * the final check character.
 */
package com.galromex.service.ui;

import com.galromex.common.service.BaseService;

import org.springframework.stereotype.Service;

@Service
public class VtypeIdCard extends BaseService {
	/**
	 * Platform line separator placed between generated JavaScript lines; it changes only the
	 * layout of the emitted text.
	 */
	private final String ls = System.lineSeparator();
	
	//身份证验证
	public void IdCodeValid(StringBuilder sb) throws Exception {
		// The check character comes from the sum of the first 17 digits times the matching
		// weights, taken mod 11 and used as an index into parity; e.g. a sum of 189 gives 189 % 11
		// = 2, so the last character must be X (upper-cased first, so x passes too). The loose !=
		// lets numeric parity entries equal digit characters. Inputs of any other length the
		// pattern accepts return true after the region check. The output ends with a comma after
		// the IdCodeValidText message, so further entries can follow.
		sb.append("IdCodeValid:function(val,field){"
				).append(ls
				).append("    \tvar city={11:\"北京\",12:\"天津\",13:\"河北\",14:\"山西\",15:\"内蒙古\",21:\"辽宁\",22:\"吉林\",23:\"黑龙江\","
				).append("31:\"上海\",32:\"江苏\",33:\"浙江\",34:\"安徽\",35:\"福建\",36:\"江西\",37:\"山东\",41:\"河南\",42:\"湖北\",43:\"湖南\","
				).append("44:\"广东\",45:\"广西\",46:\"海南\",50:\"重庆\",51:\"四川\",52:\"贵州\",53:\"云南\",54:\"西藏\",61:\"陕西\",62:\"甘肃\","
				).append("63:\"青海\",64:\"宁夏\",65:\"新疆\",71:\"台湾\",81:\"香港\",82:\"澳门\",91:\"国外\"};"
				).append(ls
				).append("\t    var row={'pass':true,'msg':'验证成功'},result=true;"
				).append(ls
				).append("\t    if(!val || !/^\\d{6}(18|19|20)?\\d{2}(0[1-9]|1[012])(0[1-9]|[12]\\d|3[01])\\d{3}(\\d|[xX])$/.test(val)){"
				).append(ls
				).append("\t\t   row={'pass':false,'msg':'身份证号格式错误'};"
				).append(ls
				).append("\t\t   result=false;"
				).append(ls
				).append("\t    }else if(!city[val.substr(0,2)]){"
				).append(ls
				).append("\t\t   row={'pass':false,'msg':'身份证号地址编码错误'};"
				).append(ls
				).append("    \t   result=false;"
				).append(ls
				).append("\t    }else{"
				).append(ls
				).append("\t    \tif(val.length == 18){"
				).append(ls
				).append("\t    \t\tval = val.split('');"
				).append(ls
				).append("\t    \t\tvar factor = [ 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 ];"
				).append(ls
				).append("\t   \t\t\tvar parity = [ 1, 0, 'X', 9, 8, 7, 6, 5, 4, 3, 2 ];"
				).append(ls
				).append("\t   \t\t\tvar sum = 0;"
				).append(ls
				).append("\t   \t\t\tvar ai = 0;"
				).append(ls
				).append("\t    \t\tvar wi = 0;"
				).append(ls
				).append("\t    \t\tfor (var i = 0; i < 17; i++){"
				).append(ls
				).append("\t      \t\t\tai = val[i];"
				).append(ls
				).append("\t      \t\t\twi = factor[i];"
				).append(ls
				).append("\t      \t\t\tsum += ai * wi;"
				).append(ls
				).append("\t    \t\t}"
				).append(ls
				).append("\t    \t\tif(parity[sum % 11] != val[17].toUpperCase()){"
				).append(ls
				).append("\t    \t\t\trow={'pass':false,'msg':'身份证号校验位错误'};"
				).append(ls
				).append("\t    \t\t\tresult=false;"
				).append(ls
				).append("\t    \t\t}"
				).append(ls
				).append("\t    \t}"
				).append(ls
				).append("\t    }"
				).append(ls
				).append("\t    return result;"
				).append(ls
				).append("},"
				).append(ls
				).append("IdCodeValidText:'身份证号输入错误！',"
				).append(ls
				);
	}
	
}
