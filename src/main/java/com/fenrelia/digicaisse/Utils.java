/*
 * Static helpers for an Android app. They check that text fields are filled (with a toast), hide
 * the soft keyboard, count characters, convert dp to pixels, and manage files in the app's private
 * directory. They also generate view IDs and format the time between two instants as days, hours
 * and minutes. Every elapsed-time string overload ends in the two-DateTime version, which prints
 * through the one shared formatter. The only other shared state is the atomic ID counter.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class Utils {
	/**
	 * Starts at 1, so the first generated ID is 1; threads share it and update it only through
	 * compareAndSet in generateViewId.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	/**
	 * Days and hours are left out when zero, but minutes are always printed: 1 day 2 h 5 min
	 * prints "1 j 2 h 5 min", and 45 minutes prints "45 min".
	 */
	private static final PeriodFormatter formatter = new PeriodFormatterBuilder()
			.printZeroNever()
			.appendDays()
			.appendSuffix(" j ")
			.printZeroNever()
			.appendHours()
			.appendSuffix(" h ")
			.printZeroAlways()
			.appendMinutes()
			.appendSuffix(" min")
			.toFormatter();

	/**
	 * The view must be an EditText or the cast throws. Whitespace-only text counts as empty, and a
	 * null msg fails the check without a toast.
	 */
	public static boolean checkIsFilled(final View view, String msg) {
		EditText editText = (EditText) view;
		if (editText.getText().toString().trim().isEmpty()) {
			if (msg != null) {
				Popup.toast(String.format("Veuillez remplir le champ '%s'.", msg));
			}
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean checkIsFilled(final View view) {
		// The field's hint is the name shown in the message, so the field needs a hint set.
		return checkIsFilled(view, ((EditText) view).getHint().toString());
	}
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View focusedView = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
	
	public static int countMatches(String input, char c) {
		int count = 0;
		for (int i = 0, length = input.length(); i < length; i++) {
			if (input.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
	
	public static int dpToPx(Context context, float dp) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // At a density of 2.0, 16 dp gives 32 px; the cast truncates any fraction.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	public static File getFileHandle(Context context, String filename) {
        return new File(context.getFilesDir(), filename);
    }
	
	public static void deleteFileRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        // Children go first because a directory must be empty before it can be deleted.
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteFileRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	public static void copyFile(File src, File dst) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(src);
			outputStream = new FileOutputStream(dst);
			FileChannel inChannel = inputStream.getChannel();
			FileChannel outChannel = outputStream.getChannel();
			
			try {
				// Copies from position 0 for the source's full size. Failures at any step are only
				// printed, and the method returns normally.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					inChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// A stream stays null when opening it failed, which is why each close is guarded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        // When the counter holds 0x00FFFFFF, that value is returned and 1 is stored next.
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        // Fails when another thread changed the counter first; the loop then rereads and
	        // retries.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}
	
	public static String getElapsedTime(long time1, long time2) {
		DateTime dateTime1 = new DateTime(time1);
		DateTime dateTime2 = new DateTime(time2);
		return getElapsedTime(dateTime1, dateTime2);
	}
	
	public static String getElapsedTime(long time) {
		DateTime dateTime = new DateTime(time);
		return getElapsedTime(dateTime);
	}
	
	/**
	 * Milliseconds from time until now; negative when time is in the future.
	 */
	public static long getElapsedTimeWith(long time) {
		return System.currentTimeMillis() - time;
	}
	
	public static String getElapsedTime(DateTime dateTime) {
		// In Joda-Time a null instant means now, so this measures the time from dateTime until the
		// present.
		return getElapsedTime(dateTime, null);
	}
	
	public static String getElapsedTime(DateTime dateTime1, DateTime dateTime2) {
		// Puts the earlier instant first so the period is never negative. The day-time type has no
		// weeks or months, so 40 days prints as "40 j".
		Period period = dateTime1.isBefore(dateTime2) ? new Period(dateTime1, dateTime2, PeriodType.dayTime()) : new Period(dateTime2, dateTime1, PeriodType.dayTime());
		return formatter.print(period);
	}

	/**
	 * Sets the hour to 02:00, when a business day starts, or to 03:00 where 02:00 does not exist
	 * locally, as on a daylight-saving gap day.
	 */
	public static void setStartHour(MutableDateTime time) {
		// The exception is reported to both crash services before the fallback hour is set.
		try {
			time.setHourOfDay(2);
		} catch (IllegalArgumentException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			time.setHourOfDay(3);
		}
	}
}
