package com.hi.baby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month grid: a weekday header row (Sunday first) and up to six rows of days. Today's number is
 * red, the last tapped day is drawn on a blue circle. Tapping a day reports its date at 00:00.
 */
public class CustomCalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int ROWS = 7;

	// First day of the month shown
	private Calendar showMonth = Calendar.getInstance();
	private Calendar today = Calendar.getInstance();
	private Calendar selected = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float cellWidth;
	private float cellHeight;
	private OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}

	public CustomCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMonthStart(showMonth);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
	}

	private static void setMonthStart(Calendar c) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * The month shown, as text such as "2026年12月".
	 */
	public String getYearAndmonth() {
		return showMonth.get(Calendar.YEAR) + "年" + (showMonth.get(Calendar.MONTH) + 1) + "月";
	}

	public String clickLeftMonth() {
		showMonth.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		showMonth.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		cellWidth = width / 7f;
		cellHeight = cellWidth * 0.7f;
		setMeasuredDimension(width, (int) (cellHeight * ROWS));
	}

	// Blank cells before day 1: 0 when the month starts on a Sunday
	private int firstOffset() {
		return showMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private boolean isDay(Calendar c, int day) {
		return c != null && c.get(Calendar.YEAR) == showMonth.get(Calendar.YEAR)
				&& c.get(Calendar.MONTH) == showMonth.get(Calendar.MONTH)
				&& c.get(Calendar.DAY_OF_MONTH) == day;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textOffset = (paint.descent() + paint.ascent()) / 2;
		paint.setColor(Color.GRAY);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), cellHeight / 2 - textOffset, paint);
		}
		int offset = firstOffset();
		int days = showMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int pos = offset + day - 1;
			float x = cellWidth * (pos % 7 + 0.5f);
			float y = cellHeight * (pos / 7 + 1.5f);
			if (isDay(selected, day)) {
				paint.setColor(0xFF3F8FE0);
				canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) * 0.45f, paint);
				paint.setColor(Color.WHITE);
			} else if (isDay(today, day)) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.BLACK);
			}
			canvas.drawText(String.valueOf(day), x, y - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int col = (int) (event.getX() / cellWidth);
			int row = (int) (event.getY() / cellHeight);
			int day = (row - 1) * 7 + col - firstOffset() + 1;
			if (row >= 1 && col < 7 && day >= 1
					&& day <= showMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				selected = (Calendar) showMonth.clone();
				selected.set(Calendar.DAY_OF_MONTH, day);
				invalidate();
				if (onItemClickListener != null) {
					onItemClickListener.OnItemClick(selected.getTime());
				}
			}
		}
		return true;
	}
}
