/*
 * Wraps a list of Rows for a table view. Counts give 0 and lookups give 0 or null while the list
 * is unset. The list is held by reference, not copied.
 */
package com.hi.baby.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class TableData {

	private ArrayList<Row> mRows;

	// table row 最多
	private static final int MAX_ROW_DATA = 6;
	private String httpHead = null;

	public String getHttpHead() {
		return httpHead;
	}

	public TableData() {
	}

	public TableData(ArrayList<Row> datas) {
		this.mRows = datas;
	}

	public void setDatas(ArrayList<Row> datas) {
		this.mRows = datas;
	}

	public int getRowCount() {
		return mRows == null ? 0 : mRows.size();
	}

	/**
	 * A non-null list with a bad index throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public Row getRowItem(int index) {
		return mRows == null ? null : mRows.get(index);
	}

	public long getItemId(int index) {
		return mRows == null ? 0 : mRows.get(index).getId();
	}

	/**
	 * The size check only guards an empty list; an index at or past the size still throws.
	 */
	public int getColumnCount(int index) {
		return mRows != null && mRows.size() > 0 ? mRows.get(index)
				.getColumnCount() : 0;
	}

	public void saveSettings(SharedPreferences settings) {
	}

}
