/*
 * Shows a three-page swipe-through introduction until the agreement flag is stored, and after that
 * skips straight to ChangeTerminalActivity. Touches go to a GestureDetector whose onFling turns a
 * horizontal swipe of more than 80 pixels into a page change. It then calls setSelect, which
 * highlights the matching indicator icon and sets that page's title and text. A left swipe on the
 * last page, or a call to login, ends the guide and opens DeclareActivity.
 */
package com.hi.baby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hi.baby.R;

public class UserGuide extends Activity implements GestureDetector.OnGestureListener{
	
	private static final String TAG="UserGuide";
	private ViewFlipper viewFlipper;
	private GestureDetector detector;
	private ImageView[] imageViews;
	private Animation leftInAnimation, leftOutAnimation;
	private Animation rightInAnimation, rightOutAnimation;
	private ImageView dingwei, smart_alarm, route_listen;
	private TextView title, content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing flag reads as false, so a fresh install sees the guide.
		if (!readPreference_ForAgree()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.user_guide);
			dingwei = (ImageView) findViewById(R.id.dingwei);
			smart_alarm = (ImageView) findViewById(R.id.smart_alarm);
			route_listen = (ImageView) findViewById(R.id.route_listen);
			viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
			title = (TextView) findViewById(R.id.guide_discribe_title);
			content = (TextView) findViewById(R.id.guide_discribe_content);

			detector = new GestureDetector(this);
			imageViews = createImageViews();
			addFliperView();
			leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.left_in);
			leftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.left_out);
			rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.right_in);
			rightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.right_out);
			// Page 0 is shown first, so its indicator and text are set to match before any swipe.
			setSelect(0);
		} else {
			startActivity(new Intent().setClass(UserGuide.this, ChangeTerminalActivity.class));
			finish();
		}
	}

	//读取是否已同意
	private boolean readPreference_ForAgree()
	{
		SharedPreferences prefs = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(Utils.PRE_KEY_DECLARE_AGREE, false);
	}
	
	/**
	 * Clears all three indicators before selecting one, and an index outside 0 to 2 leaves none
	 * selected and the text unchanged. Index 0 is location, 1 alarm and 2 listen, the same order
	 * as createImageViews.
	 */
	private void setSelect(int index) {
		dingwei.setSelected(false);
		smart_alarm.setSelected(false);
		route_listen.setSelected(false);
		if (index == 0) {
			setupText(R.string.guide_location_title, R.string.guide_location_content);
			findViewById(R.id.dingwei).setSelected(true);
		} else if (index == 1) {
			setupText(R.string.guide_alarm_title, R.string.guide_alarm_content);
			findViewById(R.id.smart_alarm).setSelected(true);
		} else if (index == 2) {
			setupText(R.string.guide_listen_title, R.string.guide_listen_content);
			findViewById(R.id.route_listen).setSelected(true);
		}
		
	}
	
	private void setupText(int id_title, int id_content) {
			title.setText(id_title);
			
			String mContent = getString(id_content);
			// No spans are added, so the content shows as plain text.
			SpannableStringBuilder mFullString = new SpannableStringBuilder(mContent);
			content.setText(mFullString);
			
	}

	private ImageView[] createImageViews() {
		// Array order fixes the page order, which must match the indices used by setSelect.
		ImageView[] imageViews  = new ImageView[] {
				getImageView(R.drawable.guide_dingwei),
				getImageView(R.drawable.guide_smart_alrm),
				getImageView(R.drawable.guide_route_listen)
		};
		return imageViews;
	}

	private void addFliperView() {
		for (int i = 0; i < imageViews.length; i++) {
			viewFlipper.addView(imageViews[i]);
		}
		
	}
	
	private ImageView getImageView(int id) {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(id);
		return imageView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned as whether the touch was handled.
        return detector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {

	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag = false;
		Log.i(TAG, "start=" + viewFlipper.getDisplayedChild());
		// The distance is start x minus end x: a finger moving from x=400 to x=250 gives 150,
		// which is over 80, so it counts as a left swipe. A drag between -80 and 80 changes
		// nothing and returns false.
		if (e1.getX() - e2.getX() > 80) {
			// On the last page a left swipe leaves the guide instead of wrapping round to page 0.
			if(viewFlipper.getDisplayedChild()==imageViews.length-1){
				viewFlipper.stopFlipping();
				loginActivity();
			} else {	
				viewFlipper.setInAnimation(leftInAnimation);
				viewFlipper.setOutAnimation(leftOutAnimation);
				viewFlipper.showNext();
				// The index is read after showNext, so the highlight follows the page actually
				// shown.
				int index = viewFlipper.getDisplayedChild();
				setSelect(index);
				flag = true;
			}
			
		} else if (e1.getX() - e2.getX() < -80) {
			// On the first page a right swipe only stops flipping and returns false.
			if(viewFlipper.getDisplayedChild()==0){
				viewFlipper.stopFlipping();
			} else {
				viewFlipper.setInAnimation(rightInAnimation);
				viewFlipper.setOutAnimation(rightOutAnimation);
				viewFlipper.showPrevious();
				int index = viewFlipper.getDisplayedChild();
				setSelect(index);
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Takes a View to fit the click-handler form and skips any remaining pages.
	 */
	public void login(View v) {
		loginActivity();
	}

	private void loginActivity() {
		// finish only marks the activity to close, so the start that follows still runs and the
		// guide does not stay in the back stack.
		finish();
		Intent startLogin = new Intent();
		startLogin.setClass(UserGuide.this, DeclareActivity.class);
		startActivity(startLogin);
	}
}
