/*
 * Holds an id and an array of Columns. Its index accessors fall back to defaults (TYPE_UNKNOW,
 * weight 1.0, empty text) when the array is null.
 */
package com.hi.baby.model;

public class Row {

	private Column[] mColumn;
	private int mId;

	public static enum DataType {
		TYPE_UNKNOW, TEXT_VIEW, EDIT_TEXT, BUTTON, SELECT_LIST, SWITCH_VIEW
	};

	public Row(int id, Column[] column) {
		mId = id;
		mColumn = column;
	}

	/**
	 * With a non-null array, an index out of range throws ArrayIndexOutOfBoundsException; only
	 * getColumn checks bounds.
	 */
	public DataType getDataType(int index) {
		return mColumn != null ? mColumn[index].getType() : DataType.TYPE_UNKNOW;
	}

	public float getViewWeight(int index) {
		return mColumn != null ? mColumn[index].getWeight() : 1.0f;
	}

	public String getViewContent(int index) {
		return mColumn != null ? mColumn[index].getContent() : "";
	}

	public long getId() {
		return mId;
	}

	public int getColumnCount() {
		return mColumn != null ? mColumn.length : 0;
	}

	/**
	 * A count of 0 or an index at or past the count gives null, but a negative index passes the
	 * check and throws.
	 */
	public Column getColumn(int index) {
		return index >= this.getColumnCount()
				|| this.getColumnCount() <= 0 ? null : mColumn[index];
	}

}
