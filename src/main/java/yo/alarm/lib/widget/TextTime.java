package yo.alarm.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import timeformat.TimeFormats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import yo.app.R;

/**
 * Displays a fixed hour and minute of the current day, choosing between a 12-hour and 24-hour
 * pattern from the device setting.
 */
public class TextTime extends TextView {
	private int minute;
	private int hourOfDay;
	private boolean attached;
	private CharSequence format24Hour;
	private CharSequence format12Hour;
    private CharSequence activeFormat;

	/**
	 * String form of the active format, used for the content description.
	 */
	private String activeFormatText;

	public static final CharSequence defaultFormat12Hour;
	public static final CharSequence defaultFormat24Hour;

	static {
		// Patterns follow DateFormat syntax; 14:05 renders as "2:05 PM" with the 12-hour one and
		// "14:05" with the 24-hour one.
		defaultFormat12Hour = "h:mm a";
		defaultFormat24Hour = "H:mm";
	}

	/**
	 * Both onChange overloads do the same work, so the pattern and text are refreshed whichever
	 * one the platform calls.
	 */
	private final ContentObserver formatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshFormat(TextTime.this);
			refreshText(TextTime.this);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			refreshFormat(TextTime.this);
			refreshText(TextTime.this);
		}
	};

	private void registerObserver() {
	}

	private void unregisterObserver() {
	}

	/**
	 * Selects either one of {@link #getFormat12Hour()} or
	 * {@link #getFormat24Hour()} depending on whether the user has selected
	 * 24-hour format.
	 */
	static void refreshFormat(final TextTime instance) {
		instance.chooseFormat();
	}

	static void refreshText(final TextTime instance) {
		instance.updateText();
	}

	/**
	 * Falls back to the default pattern when no custom one is set, so activeFormat is never null
	 * after this runs.
	 */
	private void chooseFormat() {
		final boolean format24 = DateFormat.is24HourFormat(getContext());
        if (format24) {
            activeFormat = (format24Hour == null) ? defaultFormat24Hour
                    : format24Hour;
        } else {
            activeFormat = (format12Hour == null) ? defaultFormat12Hour
                    : format12Hour;
        }
		activeFormatText = activeFormat.toString();
	}

	private void updateText() {

        // Only hour and minute are overwritten; date, seconds and milliseconds keep the current
        // values from getInstance.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
		Date selectedTime = new Date(c.getTimeInMillis());

		// The visible text always uses the default patterns, so custom formats affect only the
		// content description.
		if (DateFormat.is24HourFormat(this.getContext())) {

			SimpleDateFormat format = new SimpleDateFormat(
                    defaultFormat24Hour.toString());
			setText(format.format(selectedTime));

		} else {

			SimpleDateFormat format = new SimpleDateFormat(
                    defaultFormat12Hour.toString());
			setText(format.format(selectedTime));

		}

		// activeFormat is null until chooseFormat has run, which the constructor skips in edit
		// mode.
		if (activeFormatText != null) {
			setContentDescription(DateFormat.format(activeFormatText, c));
		} else {
			setContentDescription(DateFormat.format(activeFormat, c));
		}

	}

	/**
	 * Values are stored as given and not range-checked; Calendar.set with a lenient calendar rolls
	 * overflow, so hour 25 shows as 1:00 the next day.
	 */
	public void setTime(int hourOfDay, int minute) {
		this.hourOfDay = hourOfDay;
		this.minute = minute;
		updateText();
	}

	/**
	 * Returns the formatting pattern used to display the date and/or time in
	 * 12-hour mode. The formatting pattern syntax is described in
	 * {@link DateFormat}.
	 * 
	 * @return A {@link CharSequence} or null.
	 * 
	 */
	public CharSequence getFormat12Hour() {
		return format12Hour;
	}

	/**
	 * Returns the formatting pattern used to display the date and/or time in
	 * 24-hour mode. The formatting pattern syntax is described in
	 * {@link DateFormat}.
	 * 
	 * @return A {@link CharSequence} or null.
	 */
	public CharSequence getFormat24Hour() {
		return format24Hour;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The attached flag keeps a repeated attach from registering twice.
		if (!attached) {
			attached = true;

			registerObserver();
			updateText();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (attached) {
			unregisterObserver();
			attached = false;
		}
	}

    /**
     * Replaces both patterns, and each setter redraws, so the text updates twice.
     */
    public void setFormat(int weekdayStyle) {
        setFormat12Hour(TimeFormats.get12HourFormat(weekdayStyle));
        setFormat24Hour(TimeFormats.get24HourFormat());
    }

	/**
	 * Specifies the formatting pattern used when the device is configured for
	 * 12-hour mode. The formatting pattern syntax is described in
	 * {@link DateFormat}.
	 * 
	 * @param format12Hour
	 *            the format12Hour to set
	 */
	public void setFormat12Hour(CharSequence format12Hour) {
		this.format12Hour = format12Hour;
		chooseFormat();
		updateText();
	}

	/**
	 * Specifies the formatting pattern used when the device is configured for
	 * 24-hour mode. The formatting pattern syntax is described in
	 * {@link DateFormat}.
	 * 
	 * @param format24Hour
	 *            the format24Hour to set
	 */
	public void setFormat24Hour(CharSequence format24Hour) {
		this.format24Hour = format24Hour;
		chooseFormat();
		updateText();
	}

	/**
	 * Passing 0 as defStyle means no default style attribute is applied.
	 */
	public TextTime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Returns before reading attributes or choosing a format, so in the layout editor
		// activeFormat stays null.
		if (isInEditMode()) {
			return;
		}

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.TextTime, defStyle, 0);
		try {
			format12Hour = styledAttrs
					.getText(R.styleable.TextTime_format12Hour);
			format24Hour = styledAttrs
					.getText(R.styleable.TextTime_format24Hour);
		} finally {
			// The TypedArray is recycled even if reading fails, since it comes from a shared pool.
			styledAttrs.recycle();
		}
        chooseFormat();
	}

}
