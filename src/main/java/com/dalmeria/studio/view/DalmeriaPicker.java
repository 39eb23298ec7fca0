/*
 * Opens date, time or combined date-and-time dialogs for one TextView, preselecting the value
 * parsed from the view's current text and writing the chosen value back into it. Each show method
 * first parses the text with the caller's pattern and falls back to the Calendar taken at
 * construction when parsing fails. Each listener builds a loose string such as "5-3-2024 " and has
 * Record.formatDateCustom convert it from a fixed internal pattern into the caller's pattern. The
 * chosen pattern is kept in a field, so a listener formats with the pattern of the dialog that
 * opened it. setTheme must be called before a show method to affect the date or time dialog.
 */
package com.dalmeria.studio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.data.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DalmeriaPicker {
	private Activity mContext;
	private final TextView mTargetElement;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private String mDatePickerFormat;
	private String mTimePickerFormat;
	private String mTargetElementText;
	private int mHour;
	private int mMinute;
	private int mYear 		= 0;
	private int mMonth 		= 0;
	private int mDay 		= 0;
	private int mYear_date_time = 0;
	private int mMonth_date_time = 0;
	private int mDay_date_time 	= 0;
	private int mHour_date_time;
	private int mMinute_date_time;
	private int mTheme			= 0;
	/**
	 * Created once per picker, so the fallback when parsing fails is the moment this object was
	 * built, not the moment a dialog opens.
	 */
	final Calendar c 			= Calendar.getInstance();
	
	protected static final String DEFAULT_TIME_FORMAT = "hh:mm:ss";
	protected static final String TIME_FORMAT_SHORT = "HH:mm";
	protected static final String TIME_FORMAT = "hh:mm a";
	protected static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	protected static final String DATE_FORMAT = "dd-MM-yyyy";
	protected static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	protected static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	private SimpleDateFormat dateFormat;
	private Date date;
	/**
	 * Used for both parsing the existing text and formatting the chosen value, so both sides read
	 * month and AM/PM names the same way.
	 */
	private Locale locale		= Locale.US;

	public DalmeriaPicker(Activity context, TextView targetElement) {
		mContext = context;
		mTargetElement = targetElement;
	}

	public void showDatePicker() {
		showDatePicker(DEFAULT_DATE_FORMAT);
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void showDatePicker(String format) {
		mTargetElementText = mTargetElement.getText().toString();
		mDatePicker = new DatePicker(mContext);
		mDatePickerFormat = format;
		DatePickerDialog datePicker;
		try {
			date 	= (new SimpleDateFormat(format, locale)).parse(mTargetElementText);
			// Date.getYear counts years from 1900 and getMonth is 0-based, which matches what
			// DatePickerDialog expects.
			mYear 	= date.getYear() + 1900;
			mMonth 	= date.getMonth();
			mDay 	= date.getDate();
			// The subclass clears the dialog window background to transparent once the dialog is
			// created; the fallback branch below builds the same dialog.
			datePicker = new DatePickerDialog(mContext, mTheme, datePickerListener, mYear, mMonth, mDay) {
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
				}
			};
		} 
		catch(ParseException e) {
			mYear 	= c.get(Calendar.YEAR);
			mMonth 	= c.get(Calendar.MONTH);
			mDay 	= c.get(Calendar.DAY_OF_MONTH);
			datePicker = new DatePickerDialog(mContext, mTheme, datePickerListener, mYear, mMonth, mDay) {
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
				}
			};
		}
		datePicker.show();
	}

	private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			mYear = selectedYear;
			mMonth = selectedMonth;
			mDay = selectedDay;
			
			// The day-month-year order matches DATE_FORMAT, and the month is shifted to 1-based,
			// so selectedMonth 2 is written as 3; the result is then read back from the record's
			// "time" field.
			Record record = new Record("time", (mDay) + "-" + (mMonth + 1) + "-"
					+ mYear + " ");
			record.formatDateCustom("time", DATE_FORMAT, mDatePickerFormat, locale);
			mTargetElement.setText(record.get("time"));
		}
	};

	public void showTimePicker() {
		showTimePicker(TIME_FORMAT);
	}

	public void showTimePicker(String format) {
		mTargetElementText = mTargetElement.getText().toString();
		mTimePicker = new TimePicker(mContext);
		mTimePickerFormat = format;
		dateFormat = new SimpleDateFormat(format, locale);
		TimePickerDialog timePickerDialog;
		try {
			date = dateFormat.parse(mTargetElementText);
			mHour = date.getHours();
			mMinute = date.getMinutes();
			// The last argument forces a 24-hour clock in the dialog regardless of the display
			// pattern.
			timePickerDialog = new TimePickerDialog(mContext, mTheme, timePickerListener,
					mHour, mMinute, true){
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
				}
			};
		} catch (ParseException e) {
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);

			mTimePicker.setCurrentHour(mHour);
			mTimePicker.setCurrentMinute(mMinute);
			timePickerDialog = new TimePickerDialog(mContext, mTheme, timePickerListener,
					mHour, mMinute, true){
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
				}
			};
		}
		timePickerDialog.show();
	}

	private final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// Hour and minute are not zero-padded, e.g. 9 and 5 give "9:5 ", which is parsed
			// against TIME_FORMAT_SHORT; here the return value of formatDateCustom becomes the
			// text.
			Record record = new Record("time", mHour + ":" + mMinute + " ");
			mTargetElement.setText(record.formatDateCustom("time", TIME_FORMAT_SHORT, mTimePickerFormat, locale));
		}
	};

	public void showDateTimePicker() {
		showDateTimePicker(DEFAULT_DATE_TIME_FORMAT);
	}

	public void showDateTimePicker(final String format) {
		mTargetElementText = mTargetElement.getText().toString();
		dateFormat = new SimpleDateFormat(format, locale);
		mDatePicker = new DatePicker(mContext);
		mTimePicker = new TimePicker(mContext);
		mTimePicker.setIs24HourView(true);
		try {
			date = dateFormat.parse(mTargetElementText);
			// The year comes from the text only while mYear_date_time is still 0; after a Set or
			// setYear_date_time, that stored year is kept, while month and day are always taken
			// from the text.
			mDatePicker.init(
					mYear_date_time == 0 ? mYear_date_time = date.getYear() + 1900
							: mYear_date_time,
					mMonth_date_time = date.getMonth(),
					mDay_date_time = date.getDate(), null);
			mTimePicker.setCurrentHour(date.getHours());
			mTimePicker.setCurrentMinute(date.getMinutes());
		} catch (ParseException e) {
			// Unlike the success branch, this also overwrites the stored year and the hour and
			// minute fields with the construction-time Calendar values.
			mYear_date_time = c.get(Calendar.YEAR);
			mMonth_date_time = c.get(Calendar.MONTH);
			mDay_date_time = c.get(Calendar.DAY_OF_MONTH);
			mHour_date_time = c.get(Calendar.HOUR_OF_DAY);
			mMinute_date_time = c.get(Calendar.MINUTE);
			mDatePicker.init(mYear_date_time, mMonth_date_time,
					mDay_date_time, null);
			mTimePicker.setCurrentHour(mHour_date_time);
			mTimePicker.setCurrentMinute(mMinute_date_time);
		}

		LinearLayout layout = new LinearLayout(mContext);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mDatePicker);
		layout.addView(mTimePicker);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		builder.setTitle("Set Date and Time");
		builder.setPositiveButton("Set",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mYear_date_time = mDatePicker.getYear();
						// After Set, mMonth_date_time holds a 1-based month, whereas the parse
						// branches store it 0-based.
						mMonth_date_time = mDatePicker.getMonth() + 1;
						mDay_date_time = mDatePicker.getDayOfMonth();
						mHour_date_time = mTimePicker.getCurrentHour();
						mMinute_date_time = mTimePicker.getCurrentMinute();
						

						// Builds "year-month-day hour:minute " without padding, e.g. 2024, 3, 5,
						// 9, 7 gives "2024-3-5 9:7 ", which DATE_TIME_FORMAT must then parse
						// before it is rewritten in the caller's pattern.
						Record record = new Record("time", mYear_date_time + "-"
								+ mMonth_date_time + "-" + mDay_date_time
								+ " " + mHour_date_time + ":"
								+ mMinute_date_time + " ");
						mTargetElement
								.setText(record.formatDateCustom("time", DalmeriaPicker.DATE_TIME_FORMAT, format, locale));
					}
				});

		// The negative button empties the target view instead of only dismissing the dialog.
		builder.setNegativeButton("Clear",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTargetElement.setText("");
					}
				});
		builder.show();
	}

	public int getYear_date_time() {
		return mYear_date_time;
	}

	public void setYear_date_time(int mYear_date_time) {
		this.mYear_date_time = mYear_date_time;
	}
	
	/**
	 * Returns this so it can be chained; the theme reaches the date and time dialogs only, not the
	 * combined date-and-time AlertDialog.
	 */
	public DalmeriaPicker setTheme(int theme) {
		this.mTheme = theme;
		return this;
	}
}
