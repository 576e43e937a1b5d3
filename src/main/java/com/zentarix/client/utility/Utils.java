/*
 * Static helpers for several concerns: analytics events sent through FlurryAgent behind an
 * API-level check, with a once-per-name guard kept in a shared preferences file; Parcelable round
 * trips through raw Parcel bytes and Base64 text; device capability probing that combines
 * LibVlcUtil machine specs with sysfs files; and string, date, dialog, view-tree and orientation
 * helpers. Callers use the static methods directly with no setup. The only shared state is the two
 * cached CPU values, the single date format used by epochToIso and isoToEpoch, and the
 * "flurryEvents" preferences file read and written by tryLogFlurryEvent.
 */
package com.zentarix.client.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.ui.FullScreenDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.videolan.libvlc.LibVlcUtil;

import ru.obratec.camera.R;

public class Utils {
	private static final Logger m_log = Logger.getLogger(Utils.class);
	/**
	 * Zero means "not computed yet"; getCpuCoreCount fills it on first use and later calls return
	 * it. Volatile makes a value written on one thread visible to others; two threads racing may
	 * both compute it, but they store the same result.
	 */
	private static volatile int cpuCoreCount = 0;
	/**
	 * Cached like cpuCoreCount, in MHz; if the computed frequency were 0 it would not count as
	 * cached and would be recomputed on every call.
	 */
	private static volatile int cpuFrequencyMHz = 0;
	/**
	 * Date-only pattern shared by epochToIso and isoToEpoch, so the time of day is dropped; it
	 * formats and parses in the JVM's default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The output is sized to the rotated bounds, so rotating a 640x480 bitmap by 90 degrees
	 * returns a 480x640 bitmap; the final true turns on filtering to smooth the resampled pixels.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
								   source.getHeight(), matrix, true);
	}

	/**
	 * setupFlurry runs before onStartSession so event logging is already on when the session
	 * opens; pair this with stopFlurrySession on the same context.
	 */
	public static void startFlurrySession(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			setupFlurry();
			FlurryAgent.onStartSession(context, ZentaRixApplication.flurryAppId());
		}
	}
	
	public static void stopFlurrySession(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	public static void setFlurryUserId(long mailRuAccountId) {
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			String sUserId = String.valueOf(mailRuAccountId);
			FlurryAgent.setUserId(sUserId);
		}
	}

	public static void setupFlurry() {
		if (android.os.Build.VERSION.SDK_INT >= 10) {
		    FlurryAgent.setLogEvents(true);
		}
	}

	/**
	 * Resolves the string resource to an event name and defers to the String overload, which
	 * applies the API check and the once-only guard.
	 */
	public static boolean tryLogFlurryEvent(Context context, int EventNameId) {
	    // Get text by id
	    String eventName = context.getResources().getString(EventNameId);
	    // try log event
	    return tryLogFlurryEvent(context, eventName);
	}

	/**
	 * Inverse of unserializeParcelable, which must decode with the same Base64.DEFAULT flag;
	 * DEFAULT inserts line breaks into long output.
	 */
	public static String serializeParcelable(Parcelable parceable) {
		return Base64.encodeToString(marshallParcelable(parceable), Base64.DEFAULT);
	}
	
	public static <T extends Parcelable> T unserializeParcelable(String serialized, Parcelable.Creator<T> creator) {
		byte[] array = Base64.decode(serialized, Base64.DEFAULT);
		return unmarshallParcelable(array, creator);
	}

	public static byte[] marshallParcelable(Parcelable parceable) {
		Parcel parcel = Parcel.obtain();
		// Flags 0 writes the plain form; the parcel is recycled right after marshalling, so only
		// the returned byte array survives.
		parceable.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	public static <T extends Parcelable> T unmarshallParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
		Parcel parcel = unmarshallParcel(bytes);
		// The creator reads from position 0, set by unmarshallParcel; the parcel is recycled
		// afterwards, so the created object must not keep a reference to it.
		T result = creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	public static Parcel unmarshallParcel(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// After unmarshall the read position sits at the end of the data; without this reset
		// createFromParcel would read nothing.
		parcel.setDataPosition(0); // very important!
		return parcel;
	}

	public static void printStackTrace() {
		// Get an array of the current stack trace
		StackTraceElement[] st = Thread.currentThread().getStackTrace();

		// The first frames logged are getStackTrace and this method itself, above the caller's
		// frame.
		for (StackTraceElement ste : st) {
			m_log.debug(ste);
		}
	}
	
	/**
	 * Takes the larger of LibVlcUtil's processor count (at least 1, or 1 without specs) and the
	 * range in /sys/devices/system/cpu/present. Example: specs report 2 and the file holds "0-3",
	 * giving max(2, 3 - 0 + 1) = 4.
	 */
	public static int getCpuCoreCount() {
		if (cpuCoreCount != 0)
			return cpuCoreCount;
		
		int cores;
		
		LibVlcUtil.MachineSpecs specs = LibVlcUtil.getMachineSpecs();
		
		if (specs != null)
			cores = Math.max(1,  specs.processors);
		else
			cores = 1;

		boolean gotCoresInfo = false;
		String cpuPresent = "";

		try {
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/present", "r");
			cpuPresent = reader.readLine();
			reader.close();
			gotCoresInfo = true;
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		}

		if (gotCoresInfo) {
			// Only a "first-last" range is used; a single core line such as "0" has no dash and
			// leaves the count from the machine specs.
			if (cpuPresent.contains("-")) {
				String[] tmp = cpuPresent.split("-", 2);

				int firstCore = Integer.parseInt(tmp[0]);
				int lastCore = Integer.parseInt(tmp[1]);

				cores = Math.max(cores, lastCore - firstCore + 1);
				
				m_log.debug("CPU first core: " + firstCore + " last core: " + lastCore);
			}
		}
		
		cpuCoreCount = cores;
		
		return cpuCoreCount;
	}

	/**
	 * Estimates the current speed as bogoMIPS / 2 (800 without specs) and compares it with cpu0's
	 * maximum frequency, read in kHz. Example: bogoMIPS 1500 gives 750, the file holds "1512000",
	 * which is 1512 MHz, so 1512 is returned and cached.
	 */
	public static int getCpuFrequencyMHz() {
		if (cpuFrequencyMHz != 0)
			return cpuFrequencyMHz;
		
		int frequency = 0;
		int currentFrequency = 0;
		
		LibVlcUtil.MachineSpecs specs = LibVlcUtil.getMachineSpecs();
		
		if (specs != null)
			currentFrequency = (int) specs.bogoMIPS / 2;
		else
			currentFrequency = 800;
		
		boolean gotInfo = false;
		String cpuInfoString = "";

		try {
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			cpuInfoString = reader.readLine();
			reader.close();
			gotInfo = true;
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		}

		if (gotInfo) {
			// The sysfs value is in kHz; dividing by 1000 converts it to MHz before comparing with
			// the estimate.
			int maxFreq = (int) (Double.parseDouble(cpuInfoString) / 1000);
			frequency = Math.max(maxFreq, currentFrequency);
		}
		else
			frequency = currentFrequency;
		
		cpuFrequencyMHz = frequency;
		
		return cpuFrequencyMHz;
	}
	
	/**
	 * False below ICS; otherwise true only with ARMv7, NEON and FPU support, at least 2 cores and
	 * at least 1000 MHz. The hasCompatibleCPU result is logged but plays no part in the decision.
	 * Example: 4 cores at 1512 MHz with all three flags passes; 2 cores at 998 MHz fails.
	 */
	public static boolean isGoodDevice(Context context) {
		if (!LibVlcUtil.isICSOrLater())
			return false;
		
		boolean res = LibVlcUtil.hasCompatibleCPU(context);
		m_log.debug(String.format("Has compatible CPU check result = %b", res));
		
		LibVlcUtil.MachineSpecs specs = LibVlcUtil.getMachineSpecs();
		int cores = getCpuCoreCount();
		int frequency = getCpuFrequencyMHz();
		
		m_log.debug("CPU: " + cores + " cores, frequency " + frequency + "MHz");
		
		if ((specs != null && specs.hasArmV7 && specs.hasNeon && specs.hasFpu) && cores >= 2 && frequency >= 1000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when Build.MODEL equals, ignoring case, one of the fixed model strings below; any
	 * other model string, including one with an extra suffix, returns false.
	 */
	public static boolean deviceTestedWithHdVideo() {
		String model = Build.MODEL;
		m_log.debug("Device model: " + model);
		
		if (model.equalsIgnoreCase("GT-I9505"))
			return true;
		if (model.equalsIgnoreCase("GT-I9500"))
			return true;
		if (model.equalsIgnoreCase("GT-I9506"))
			return true;
		if (model.equalsIgnoreCase("Nexus 5"))
			return true;
		if (model.equalsIgnoreCase("HUAWEI Ascend P6"))
			return true;
		if (model.equalsIgnoreCase("HUAWEI P6-U06"))
			return true;
		if (model.equalsIgnoreCase("HUAWEI P6-U06-orange"))
			return true;
		if (model.equalsIgnoreCase("PMP5597D"))
			return true;
		if (model.equalsIgnoreCase("C6903"))
			return true;
		if (model.equalsIgnoreCase("Lenovo S820"))
			return true;
		if (model.equalsIgnoreCase("HUAWEI MediaPad"))
			return true;
		if (model.equalsIgnoreCase("Huawei S7-312u"))
			return true;
		if (model.equalsIgnoreCase("HUAWEI SpringBoard"))
			return true;
		if (model.equalsIgnoreCase("MediaPad 10 FHD"))
			return true;

		return false;
	}
	
	/**
	 * Example: "ab cd ef" has length 8, so the search starts at 4; the forward space at 5 is 1
	 * away and the backward one at 2 is 2 away, so 5 is returned.
	 */
	public static int findNearestCharToMid(String str, String ch) {
		return findNearestChar(str, ch, str.length() / 2);
	}
	
	/**
	 * The forward search includes off itself, so a match there has distance 0; the backward search
	 * only covers indexes before off. Ties go to the backward match because the comparison is
	 * strict, and -1 means no match on either side. off must lie between 0 and the string length
	 * for substring.
	 */
	public static int findNearestChar(String str, String ch, int off) {
		int forward = str.indexOf(ch, off);
		int f_result = forward - off;
		
		String substr  = str.substring(0, off);
		int backward = substr.lastIndexOf(ch);
		int b_result = off - backward;
		
		// forward is -1 when nothing follows, which makes f_result negative; the extra check stops
		// that from winning. A missing backward match never wins over a forward one.
		if (forward != -1 && (backward == -1 || f_result < b_result))
			return forward;
		else
			return backward;
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive. Example: manufacturer "abc" and model "X1" give "Abc
		// X1", while model "abc X1" gives "Abc X1" without repeating the maker.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character changes; null and empty both give "".
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getAppVersion(Context context) {
		// Returned unchanged when the package lookup fails.
		String result = "<unknown>";
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The delimiter goes only between elements: {"a","b","c"} with ", " gives "a, b, c", and an
	 * empty array gives "".
	 */
	public static String implode(String[] ary, String delim) {
		StringBuilder sb= new StringBuilder();
		for (int i=0; i<ary.length; i++) {
		    sb.append(ary[i]);
		    if (i<ary.length-1) {
		        sb.append(delim);
		    }
		}
		
		return sb.toString();
	}

	
	public static String implode(String[] ary) {
		return Utils.implode(ary, ", ");
	}
	
	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getApplicationPath(Context context) {
		String result = null;
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return result;
	}
	
	/**
	 * "logcat -d" dumps the current log and exits; its output overwrites logcat.txt in the
	 * external storage root. Returns null when there is no external directory or on any I/O error.
	 * The finally block closes the streams again, which closeQuietly tolerates, and destroys the
	 * process.
	 */
	public static File getLogcatAsFile(Context context) {
		File f = null;
		
		File extPath = Environment.getExternalStorageDirectory();
		if (extPath != null) {
			f = new File(extPath, "logcat.txt");
			Process p = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				p = Runtime.getRuntime().exec("logcat -d");
				is = p.getInputStream();
				fos = new FileOutputStream(f);
				copyStream(is, fos);
				is.close();
				fos.close();
			} catch (IOException e) {
				f = null;
				e.printStackTrace();
			} finally {
				closeQuietly(is);
				closeQuietly(fos);
				if (p != null)
					p.destroy();
			}
		}
		return f;
	}

	/**
	 * Accepts null and swallows close errors, so cleanup in a finally block cannot replace an
	 * earlier exception.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	/**
	 * Copies in 16 KiB chunks until end of stream; neither stream is flushed or closed here, so
	 * the caller still owns both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
	    byte[] buffer = new byte[16 * 1024];
	    int bytesRead;
	    
	    while ((bytesRead = input.read(buffer)) != -1) {
	        output.write(buffer, 0, bytesRead);
	    }
	}
	
	public static FullScreenDialog messageBox(Context context, String message, String caption) {
		// The last argument tells the dialog whether the current configuration is landscape.
		FullScreenDialog messagebox = new FullScreenDialog(context, caption, message, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		messagebox.show();
		return messagebox;
	}
	
	public static FullScreenDialog messageBox(Context context, int messageId, int captionId) {
		return messageBox(context, context.getString(messageId), context.getString(captionId));
	}
	
	public static boolean isEmailValid(String target) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public static void setHtmlText(TextView tv, String text) {
	    tv.setText(Html.fromHtml(text));
	    tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Only text containing "href" is parsed as HTML with clickable links; other text is set
	 * verbatim, so tags without a link show literally.
	 */
	public static void smartHtmlText(TextView tv, String text) {
		if (text.contains("href")) {
			setHtmlText(tv, text);
		} else {
			tv.setText(text);
		}
	}
	
	public static String epochToIso(long value) {
		// The value is in seconds, scaled to milliseconds for Date. Example: 86400 gives
		// "1970-01-02" when the default zone is UTC.
		Date date = new Date(value * 1000);
		return iso8601DateFormat.format(date);
	}

	@SuppressLint("DefaultLocale")
	public static String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
	    // The offset is taken at the current moment, so it includes daylight saving time. Example:
	    // -12600000 ms becomes -210 minutes, 210 absolute, 3 hours 30 minutes, giving "-03:30".
	    int offset = tz.getOffset(new Date().getTime());
	    
	    int absOffset = Math.abs(offset / 1000 / 60);
	    int hours = absOffset / 60;
	    int minutes = absOffset % 60;

	    // sign is taken from the raw offset, since hours and minutes are absolute
	    return String.format("%s%02d:%02d", offset < 0 ? "-" : "+", hours, minutes);
	}
	
	/**
	 * Parses a yyyy-MM-dd date as midnight in the default zone and returns seconds; a parse
	 * failure returns 0, which callers cannot tell apart from the epoch itself.
	 */
	public static long isoToEpoch(String value) {
		long epoch = 0;
		try {
			epoch = iso8601DateFormat.parse(value).getTime() / 1000L;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return epoch;
	}

	/**
	 * The dialog cannot be dismissed by back or an outside touch; only OK, which cancels it,
	 * closes it.
	 */
	public static void nativeMessageBox(Context context, int messageId, int titleId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId)
		       .setMessage(messageId)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static View getActivityRootView(Activity activity) {
		return activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}
	
	/**
	 * Walks from the activity's content view and discards the traversal result.
	 */
	public static void enumView(Activity activity, IEnumView handler) {
		Utils.enumView(Utils.getActivityRootView(activity), handler);
	}
	
	/**
	 * Depth-first, parent before children; the handler returns true to keep going. A plain View
	 * fails the ViewGroup cast, which ends recursion there and keeps the handler's result. A false
	 * result stops the child loop and propagates up, halting the whole walk.
	 */
	public static boolean enumView(View view, IEnumView handler) {
		boolean result = false;
		
		try {
			result = handler.onView(view);
			ViewGroup queue = (ViewGroup)view;
			
			for (int i = 0; result && i < queue.getChildCount(); i++) {
				result = Utils.enumView(queue.getChildAt(i), handler);
			}

		} catch (ClassCastException ex) {
			// stop recursion
		}
		
		return result;
	}

	public static void forcePotrtaitOrientationForPhones(Activity activity) {
		// Orientation is left alone unless the portrait_only boolean resource is true for the
		// current configuration.
		if (activity.getResources().getBoolean(R.bool.portrait_only)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void forceLandscapeOrientationForTV(Activity activity) {
		if (Utils.isGoogleTV(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	public static boolean isGoogleTV(Context context) {
	    return context.getPackageManager().hasSystemFeature("com.google.android.tv");
	}
	
	@SuppressLint("DefaultLocale")
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void removeObserver_16(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		observer.removeOnGlobalLayoutListener(listener);
	}

	@SuppressWarnings("deprecation")
	private static void removeObserver_1(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		observer.removeGlobalOnLayoutListener(listener);
	}

	/**
	 * Chooses the API 16 method on Jelly Bean and later and the deprecated one before it; keeping
	 * the newer call in its own TargetApi method confines it to devices that have it.
	 */
	public static void removeObserver(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			removeObserver_16(observer, listener);
		else
			removeObserver_1(observer, listener);
	}

	/**
	 * Removal only works with the same listener instance that was added and while the observer is
	 * still alive.
	 */
	public static void enableLayoutListener(View root, ViewTreeObserver.OnGlobalLayoutListener listener, boolean enabled) {
		final ViewTreeObserver observer = root.getViewTreeObserver();
		if (enabled)
			observer.addOnGlobalLayoutListener(listener);
		else 
			Utils.removeObserver(observer, listener);	
	}

	public static void startOrBringToFront(Context context) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		// Clearing the package leaves the launcher intent resolved by its component alone.
		i.setPackage(null);
		i.addFlags(2113536);
		context.startActivity(i);
	}

	/**
	 * The locale's medium date format is used only to learn whether the day field comes before the
	 * month field; the result is then built from the day number and the abbreviated month, first
	 * letter upper case and the rest lower. Example: a day-first locale gives "5 Mar", otherwise
	 * "Mar 5".
	 */
	public static String shortDateString(Context context, Date date) {
		Locale locale = context.getResources().getConfiguration().locale;
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		FieldPosition date_fp = new FieldPosition(DateFormat.DATE_FIELD);
		FieldPosition month_fp = new FieldPosition(DateFormat.MONTH_FIELD);
		StringBuffer sb = new StringBuffer();
		df.format(date, sb, date_fp);
		StringBuffer sb1 = new StringBuffer();
		df.format(date, sb1, month_fp);
		
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", locale);
		String monthStr = sdfMonth.format(date);
		monthStr = monthStr.substring(0, 1).toUpperCase(locale) + monthStr.substring(1).toLowerCase(locale);
		
		String dayStr = String.valueOf(date.getDate());
		
		if (date_fp.getBeginIndex() < month_fp.getBeginIndex())
			return dayStr.toString() + " " + monthStr.toString();
		else
		  	return monthStr.toString() + " " + dayStr.toString();
	}
	
	public static String smartDateString(Context context, Date date) {
		// DateUtils.isToday compares against the current day in the default zone.
		if (DateUtils.isToday(date.getTime())) {
			return context.getString(R.string.todayWord);
		} else {
			return shortDateString(context, date);
		}
	}
	
	public static String smartTimeString(Context context, Date date) {
		// Follows the user's 24-hour setting; both patterns include seconds.
		String f = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a";
		SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.getDefault());
		return sdf.format(date);
	}

	public static void rescanMediaInPath(Context context, File file) {
		// A null MIME type list lets the scanner infer the type; completion is only logged, from
		// the scanner's callback.
		MediaScannerConnection.scanFile(context,
				new String[]{file.getAbsolutePath()}, null,
				new MediaScannerConnection.OnScanCompletedListener(){
			@Override
			public void onScanCompleted(String path, Uri uri) {
				m_log.info("Scanned " + path + ":");
				m_log.info("-> uri=" + uri);
			}
		});
	}
	
	public static boolean isDebug(Context context) {
		// Tests the debuggable flag of the running application.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Both buttons close the dialog and log their own event; the positive button opens the cloud
	 * archive URL first. Because of the once-only guard, each button's event is sent only on its
	 * first click ever.
	 */
	public static void showCloudRecordingProposal(final Context context, final String remoteSessionId, final String cloudSessionId, final int channel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("")
		       .setMessage(context.getString(R.string.cloudRecordingProposal))
		       .setCancelable(false)
		       .setNegativeButton(context.getString(R.string.cloudRecordingProposalCancelButton), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                tryLogFlurryEvent(context, R.string.flurryEvent_CloudRecordingProposal_NegativeClicked);
		           }
		       })
		       .setPositiveButton(context.getString(R.string.cloudRecordingProposalOkButton), new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		    		   openAddCloudRecordingUrl(context, remoteSessionId, cloudSessionId, channel);
		    		   dialog.cancel();
		    		   tryLogFlurryEvent(context, R.string.flurryEvent_CloudRecordingProposal_PositiveClicked);
		    	   };
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void openAddCloudRecordingUrl(Context context, String remoteSessionId, String cloudSessionId, int channel) {
		// The channel is passed to WebResources as a decimal string; ACTION_VIEW lets the system
		// pick an app for the URL.
		Uri uri = Uri.parse(WebResources.getCloudArchiveUrl(context, remoteSessionId, cloudSessionId, String.valueOf(channel)));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	context.startActivity(intent);
	}

	/**
	 * cloudSessionId comes before remoteSessionId here, unlike the two methods it calls, so the
	 * arguments are reordered when passed on; forceOpen skips the dialog.
	 */
	public static void proposalOrOpenAddCloudRecordingUrl(Context context, String cloudSessionId, int channel, String remoteSessionId, boolean forceOpen) {
		if (forceOpen)
			openAddCloudRecordingUrl(context, remoteSessionId, cloudSessionId, channel);
		else 
			showCloudRecordingProposal(context, remoteSessionId, cloudSessionId, channel);
	}

	/**
	 * Each event name is sent at most once while the preferences file lasts: the first call stores
	 * the current epoch seconds under that name, sends the event and returns true; later calls
	 * find the stored value and return false. -1 marks a name never stored. commit writes
	 * synchronously, so the stamp is saved before the event goes out. A null name or an API level
	 * below 10 returns false.
	 */
	public static boolean tryLogFlurryEvent(Context context, String eventName) {
		boolean result = false;
		// try to execute flurry event only if it's supported to not crash on older devices/emulators
		if (android.os.Build.VERSION.SDK_INT >= 10 && eventName != null) {
			final SharedPreferences flurrySession = context.getSharedPreferences("flurryEvents", Context.MODE_PRIVATE);
			if (flurrySession.getLong(eventName, -1) == -1) {
				final SharedPreferences.Editor editor = flurrySession.edit();
				editor.putLong(eventName, System.currentTimeMillis() / 1000L);
				editor.commit();
				// send flurry event
				FlurryAgent.logEvent(eventName);
				result = true;
			}
		}
		return result;
	}

}
