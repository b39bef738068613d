/*
 * Full-screen overlay that draws the current guide step, chosen by CustomGuideDialog.curIndex from
 * the list passed to setShowParam. It lays out the step's text in white below the element's
 * rectangle and then makes that rectangle transparent. setShowParam must be called before the
 * first draw, because onDraw reads the list.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.hi.baby.model.GuideElement;

import java.util.ArrayList;

public class CustomGuideView extends View {
	private Context mContext;
	private String showText;
	private ArrayList<GuideElement> guideData;
	private Paint markPaint;
	private Paint bgPaint;
	private Paint textPaint;

	public CustomGuideView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setShowParam(ArrayList<GuideElement> data) {
		this.guideData = data;
	}

	public void init() {
		markPaint = new Paint();
		markPaint.setAntiAlias(true);
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setColor(Color.WHITE);
		markPaint.setStrokeWidth(2);
		markPaint.setAlpha(120);

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(Color.BLACK);
		bgPaint.setStrokeWidth(2);
		bgPaint.setAlpha(200);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(26);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing once the shared index has moved past the last element.
		if (CustomGuideDialog.curIndex > guideData.size() - 1)
			return;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		GuideElement currentElement = guideData.get(CustomGuideDialog.curIndex);
		Rect currentRect = currentElement.getRect();

		Paint clearPaint = new Paint();
		TextPaint textLayoutPaint = new TextPaint();
		textLayoutPaint.setColor(Color.WHITE);
		textLayoutPaint.setTextSize(30);
		textLayoutPaint.setAntiAlias(true); 
		// Text wraps at 500 pixels with 1.5 line spacing and starts 80 pixels left of the
		// rectangle and 40 pixels below it; a rectangle with left 200 and bottom 300 puts the text
		// at (120, 340).
		StaticLayout layout = new StaticLayout(currentElement.getShowText(), textLayoutPaint, 500, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0.0f, false);
		canvas.save();
		canvas.translate(currentRect.left - 80, currentRect.bottom + 40);
		layout.draw(canvas);
		canvas.restore();

		// punch a transparent hole over the highlighted element
		canvas.save();
		// Clipping to the screen and then intersecting with the element's rectangle limits the
		// next two draws to that rectangle.
		canvas.clipRect(0, 0, screenWidth, screenHeight);
		canvas.clipRect(currentRect, Region.Op.INTERSECT);
		canvas.drawColor(Color.WHITE);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// CLEAR sets every pixel inside the clip to fully transparent, wiping the white fill drawn
		// just before.
		canvas.drawPaint(clearPaint);
		super.onDraw(canvas);
	}
}
