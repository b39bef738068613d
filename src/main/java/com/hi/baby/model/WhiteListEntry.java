package com.hi.baby.model;

/**
 * One number of the white list.
 */
public class WhiteListEntry {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
