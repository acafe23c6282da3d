/*
 * An ArrayList of RowVO rows; getRow throws IndexOutOfBoundsException outside 0 to
 * getRowCount()-1.
 */
package com.elvania.geoattendance.pojo;

import java.util.ArrayList;

public class TableVO extends ArrayList<RowVO>{

	private static final long serialVersionUID = 1L;
	public void addRow(RowVO e){
		add(e);
	}
	public RowVO getRow(int ix){
		return get(ix);
	}
	public int getRowCount(){
		return size();
	}
}
