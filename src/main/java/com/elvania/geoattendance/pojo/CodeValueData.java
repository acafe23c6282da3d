/*
 * Plain holder for one code and its value, plus CommonData's shared fields.
 */
package com.elvania.geoattendance.pojo;

/**
 * One code value (table SUB_CODE_VALUE_MASTER); the code is the NAME column.
 */
public class CodeValueData extends CommonData {

	/**
	 * Write-only here: type has a setter but no getter.
	 */
	private String type;
	private String code;
	private String value;

	public void setType(String type) {
		this.type = type;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
