/*
 * Pairs a screen rectangle with the text to show for it; a plain mutable holder whose fields may
 * be null.
 */
package com.hi.baby.model;

import android.graphics.Rect;

public class GuideElement {
	private Rect rect;
	private String showText;

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}

	public String getShowText() {
		return showText;
	}

	public void setShowText(String showText) {
		this.showText = showText;
	}

	public GuideElement(Rect rect, String showText) {
		super();
		this.rect = rect;
		this.showText = showText;
	}

}
