/*
 * Full-screen dialog with no title that hosts a CustomGuideView and walks it through a list of
 * guide elements. The static curIndex is the step shared with the view, which draws the element at
 * that index. The next button advances the step. The close button, or a tap on the background,
 * dismisses the dialog and records the guide item as shown through Utils.setGuided.
 */
package com.hi.baby.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.model.GuideElement;

import java.util.ArrayList;

public class CustomGuideDialog extends Dialog {
	private Context mContext;
	private String showText;
	private ImageView ivNext;
	private CustomGuideView guideView;
	private ArrayList<GuideElement> guideData;
	/**
	 * Static, so CustomGuideView reads the same value and it carries over to later dialogs;
	 * nothing in this class resets it.
	 */
	public static int curIndex = 0;

	private Rect rect;
	private String guideItem;

	public CustomGuideDialog(Context context, int theme, String item, ArrayList<GuideElement> data) {
		super(context, theme);
		this.mContext = context;
		this.guideItem = item;
		this.guideData = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_guide);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		guideView = (CustomGuideView) findViewById(R.id.guide);
		guideView.setShowParam(guideData);

		ImageView iv = (ImageView) findViewById(R.id.guide_close);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				Utils.setGuided(mContext, guideItem, true);
			}
		});
		
		ivNext = (ImageView) findViewById(R.id.guide_next);
		// The next button appears only when there are at least two elements and the current step
		// is not the last.
		if (guideData.size() > 1 && curIndex < guideData.size() - 1) {
			ivNext.setVisibility(View.VISIBLE);
			ivNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides the button when moving onto the last step; with 3 elements, a click at
					// index 1 hides it and moves to 2.
					if (curIndex == guideData.size() - 2) {
						ivNext.setVisibility(View.GONE);
					}
					// invalidate only schedules a redraw, which runs after curIndex++ and so shows
					// the new step.
					guideView.invalidate();
					curIndex++;
				}
			});
		}

		RelativeLayout guideBg = (RelativeLayout) findViewById(R.id.bg_transparent);
		guideBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				Utils.setGuided(mContext, guideItem, true);
			}
		});
	}

	public interface OnCancelButtonClickListener {
		public void onClick();
	}

	public interface OnOKButtonClickListener {
		public void onClick();
	}
}
