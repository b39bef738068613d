/*
 * Describes one cell of a Row: its position, the kind of view to show it as (Row.DataType), its
 * text and its layout weight. It is a mutable holder, and nothing checks its values.
 */
package com.hi.baby.model;

public class Column {

	private String mContent;
	private Row.DataType mType;
	private int mColumnIndex;
	// 该项所占权重
	private float mWeight;

	/**
	 * position becomes the column index unchecked; Row does not compare it with the cell's slot in
	 * its array.
	 */
	public Column(int position, Row.DataType type, String content,
			float weight) {
		mColumnIndex = position;
		this.mType = type;
		this.mContent = content;
		this.mWeight = weight;
	}

	public Row.DataType getType() {
		return mType;
	}

	public int getColumnIndex() {
		return mColumnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.mColumnIndex = columnIndex;
	}

	public void setmType(Row.DataType type) {
		this.mType = type;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public float getWeight() {
		return mWeight;
	}

	public void setmWeight(float weight) {
		this.mWeight = weight;
	}

}
