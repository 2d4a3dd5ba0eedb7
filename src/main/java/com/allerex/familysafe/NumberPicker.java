package com.allerex.familysafe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number field between an increment and a decrement button. The buttons step the value by one
 * within the range, and a value typed in the field within the range is taken as the current one.
 */
public class NumberPicker extends LinearLayout {
	private EditText mText;
	private String[] mDisplayedValues;
	private int mStart;
	private int mEnd;
	private int mCurrent;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mText = (EditText) findViewById(R.id.timepicker_input);
		Button increment = (Button) findViewById(R.id.increment);
		increment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int current = getCurrent();
				if (current < mEnd) setCurrent(current + 1);
			}
		});
		Button decrement = (Button) findViewById(R.id.decrement);
		decrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int current = getCurrent();
				if (current > mStart) setCurrent(current - 1);
			}
		});
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	/* Displayed values, when given, are shown in place of the numbers start to end */
	public void setRange(int start, int end, String[] displayedValues) {
		mDisplayedValues = displayedValues;
		mStart = start;
		mEnd = end;
		setCurrent(start);
	}

	public void setCurrent(int current) {
		mCurrent = current;
		if (mDisplayedValues == null) {
			mText.setText(Integer.toString(current));
		} else {
			mText.setText(mDisplayedValues[current - mStart]);
		}
	}

	public int getCurrent() {
		String text = mText.getText().toString();
		try {
			int typed = Integer.parseInt(text);
			if (mDisplayedValues == null && typed >= mStart && typed <= mEnd) {
				mCurrent = typed;
			}
		} catch (NumberFormatException nfe) {}
		return mCurrent;
	}
}
