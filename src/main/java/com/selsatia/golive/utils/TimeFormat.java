/*
 * Formats times of day as text. The three shared formats are built per thread on first use, and
 * each picks 24- or 12-hour output from the device preference read at that moment. Instances
 * instead read the system 12/24 setting once in the constructor and lowercase their output. Giving
 * every thread its own SimpleDateFormat means no formatter's internal state is shared between
 * threads.
 */
package com.selsatia.golive.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.selsatia.golive.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeFormat {
	/**
	 * The pattern is chosen on each thread's first get; a later change to the 24-hour preference
	 * does not affect a thread that has already built its format.
	 */
	public static final ThreadLocal<SimpleDateFormat> BASE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			if(DateFormat.is24HourFormat(App.getContext())){
				return new SimpleDateFormat("HH:mm:ss", Locale.US);
			} else {
				return new SimpleDateFormat("hh:mm:ss a", Locale.US);
			}
		}
	};

	public static final ThreadLocal<SimpleDateFormat> CATCHUP_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
			// GMT leaves a millisecond count unshifted, so 3,661,000 ms formats as 01:01:01.
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
	};

	public static final ThreadLocal<SimpleDateFormat> SEARCH_PAGE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			if(DateFormat.is24HourFormat(App.getContext())){
				return new SimpleDateFormat("dd MMM HH:mm", Locale.US);
			} else {
				return new SimpleDateFormat("dd MMM hh:mma", Locale.US);
			}
		}
	};

    private static final String FORMAT_12 = "hh:mm a";
    private static final String FORMAT_24 = "HH:mm";
    private static final String USER_TIME_TYPE_12 = "12";

    /**
     * Built lazily on the first get, which runs after the constructor has set is12Format.
     */
    private final ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(is12Format ? FORMAT_12 : FORMAT_24, Locale.US);
        }
    };

    private boolean is12Format;

    public TimeFormat(Context context) {
        // Only an exact "12" selects 12-hour output; null or any other value gives 24-hour.
        is12Format = USER_TIME_TYPE_12.equals(Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));
    }

    public String format(Date date) {
        return format.get().format(date).toLowerCase(Locale.getDefault());
    }

    public String format(long date) {
        return format(new Date(date));
    }
}
