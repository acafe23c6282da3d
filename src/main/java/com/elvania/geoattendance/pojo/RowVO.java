/*
 * A row as a map from column id to value; a repeated column id replaces the earlier value.
 */
package com.elvania.geoattendance.pojo;

import java.util.HashMap;

public class RowVO extends HashMap<String , String> {
	public static final long serialVersionUID = 1111111111L;
	public void addColVal(String columnId, String value) {
		put(columnId, value);
	}
}
