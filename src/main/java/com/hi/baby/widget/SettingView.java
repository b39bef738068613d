/*
 * Builds a horizontal setting row from the same labeltext attributes and labletext layout as
 * LabelText: a label, a separator and a value. The two-argument constructor reads the attributes,
 * inflates the layout into itself and looks up the three views. The setters then change text or
 * colour, and the separator is kept in the label's colour.
 */
package com.hi.baby.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class SettingView extends LinearLayout{
	private TextView mLabel;
	private TextView mText;
	private TextView mComm;
	/**
	 * Leaves mLabel, mText and mComm unassigned, so the setters rely on views found in the
	 * two-argument constructor.
	 */
	public SettingView(Context context) {
		super(context);
	}
	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 setOrientation(HORIZONTAL);
		 TypedArray a = context.obtainStyledAttributes(attrs,
	                R.styleable.labeltext);
		 CharSequence l = a.getText(R.styleable.labeltext_lt1Label);//标签
		 CharSequence t = a.getText(R.styleable.labeltext_lt2Text);//值
		 int lc =a.getColor(R.styleable.labeltext_lt3LabelColor, 0xFFFF0000);//标签颜色
		 int tc =a.getColor(R.styleable.labeltext_lt4TextColor, 0xFF000000);//值颜色
		 int ls =a.getInteger(R.styleable.labeltext_lt5LabelSize, 30);//标签字体大小
	     int ts =a.getInteger(R.styleable.labeltext_lt6TextSize, 30);//值字体大小
	     // The TypedArray is released only after all six values are copied out, since it cannot be
	     // read afterwards.
	     a.recycle();
	     LayoutInflater inflate = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // Attaching to this row lets the findViewById calls below locate label, text and commar.
	      inflate.inflate(R.layout.labletext, this,true);
	      
	      mLabel=(TextView) findViewById(R.id.label);
	      mText=(TextView)findViewById(R.id.text);
	      mComm=(TextView)findViewById(R.id.commar);
	      // Colour defaults are non-zero, so only an explicit 0 attribute skips the call and keeps
	      // the layout's colour.
	      if(lc!=0){
	    	  setLabelColor(lc);
	      }
	      if(tc!=0){
	    	  setTextColor(tc);
	      }
	      if (l != null) {
	          setLabel(l);
	      }
	      if (t != null) {
	          mText.setText(t);
	      }
	      // Sizes are in sp. The default of 30 applies to label and separator together, while 0
	      // leaves the layout's size unchanged.
	      if(ls!=0){
	    	  mLabel.setTextSize(ls);
	    	  mComm.setTextSize(ls);
	      }
	      if(ts!=0){
	    	  mText.setTextSize(ts);
	      }
	}
	
	public void setLabel(CharSequence t) {
        mLabel.setText(t);
    }

    public void setLabel(int resid) {
        setLabel(getContext().getResources().getText(resid));
    }

    public void setText(CharSequence t) {
    	mText.setText(t);
    }

    public void setText(int id) {
        setText(getContext().getResources().getText(id));
    }
    public void setLabelColor(int color){
    	mLabel.setTextColor(color);
    	mComm.setTextColor(color);
    }
    public void setTextColor(int color) {
    	mText.setTextColor(color);
    }
}
