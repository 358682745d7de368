/*
 * Static helpers with no state beyond three constants: toasts and a CustomDialog builder, network
 * and process checks, bitmap transforms, input validators, MD5 hex digests, great-circle distance,
 * and file copying and unzipping. showWarnningDialog builds on showChooiceDialog, which wires each
 * button through setDialogButton. copyCoupon and upZipFile both end in copyStream, which closes
 * the streams it is given. Coupon image paths are built under BusinessStatic.IMAGE_PATH.
 */
package com.cybetia.card.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetia.card.R;
import com.cybetia.card.vo.CouponData;
import com.cybetia.widget.custom.CustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonUtil {
	/**
	 * Radius in metres, so gps2m returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;
	/**
	 * One weight per digit of the first 17 characters of an 18-character ID; IDCardValidate
	 * multiplies digit i by ID_WEIGHTS[i].
	 */
	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	/**
	 * Eleven characters, one for each possible value of the weighted sum mod 11 (0 to 10); the
	 * character at that index is the expected last ID character.
	 */
	private static final String ID_CHECK_CODES = "10X98765432";

	public static void toast(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示自定义对话框。为null的标题、内容、按钮文字不显示，为null的监听只关闭对话框
	 */
	public static Dialog showChooiceDialog(Context c, String title, String message, String positiveText,
			String negativeText, View contentView, DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		// Views are looked up by id inside the CustomDialog, so its layout must contain title,
		// message, content, positiveButton and negativeButton.
		CustomDialog dialog = new CustomDialog(c);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
		if (title != null) {
			txtTitle.setText(title);
		} else {
			txtTitle.setVisibility(View.GONE);
		}
		TextView txtMessage = (TextView) dialog.findViewById(R.id.message);
		if (message != null) {
			txtMessage.setText(message);
		} else {
			txtMessage.setVisibility(View.GONE);
		}
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.content);
		if (contentView != null) {
			// The caller's view is attached as-is, so it must not already have a parent.
			content.addView(contentView);
		} else {
			content.setVisibility(View.GONE);
		}
		setDialogButton(dialog, (Button) dialog.findViewById(R.id.positiveButton), positiveText, onPositive,
				DialogInterface.BUTTON_POSITIVE);
		setDialogButton(dialog, (Button) dialog.findViewById(R.id.negativeButton), negativeText, onNegative,
				DialogInterface.BUTTON_NEGATIVE);
		// Shown before returning, so callers can adjust the live dialog, as showWarnningDialog
		// does with setCancelable.
		dialog.show();
		return dialog;
	}

	private static void setDialogButton(final Dialog dialog, Button button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		// A null text hides the button; passing null negativeText gives a one-button dialog.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(dialog, which);
				}
				// Dismiss runs after the listener in every case, so a listener cannot keep the
				// dialog open.
				dialog.dismiss();
			}
		});
	}

	/**
	 * 单按钮警告框，只能通过按钮关闭
	 */
	public static void showWarnningDialog(Context c, String title, String message, String buttonText,
			View contentView, DialogInterface.OnClickListener l) {
		Dialog dialog = showChooiceDialog(c, title, message, buttonText, null, contentView, l, null);
		// With cancelable off, the back key and outside taps no longer close the dialog, so only
		// its single button does.
		dialog.setCancelable(false);
	}

	/**
	 * 判断网络是否可用
	 */
	public static boolean haveInternet(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * 把src中index位置的字符替换为replacement
	 */
	public static String replaceIndex(int index, String src, String replacement) {
		// Example: replaceIndex(3, "1.2.3", "") gives "1.2" + "" + "3" = "1.23"; an empty
		// replacement deletes the character. The index must be 0 to length-1, or substring throws
		// StringIndexOutOfBoundsException.
		return src.substring(0, index) + replacement + src.substring(index + 1);
	}

	public static int dipToPx(Context c, int dip) {
		float density = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5 = 5.0, so 5.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap convert2Cornner(Bitmap src, float roundPx) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		// Starts from fully transparent pixels, so the corners cut off by the mask stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the mask must
		// be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}

	/**
	 * 灰度图片
	 */
	public static Bitmap convert2GrayImage(Bitmap src) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 removes all colour, leaving each pixel grey while alpha is kept.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(src, 0, 0, paint);
		return output;
	}

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, not a new one, so recycling the result also
			// affects the drawable.
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
		// getting a zero or negative size.
		int w = Math.max(d.getIntrinsicWidth(), 1);
		int h = Math.max(d.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bitmap;
	}

	public static boolean isNumber(String s) {
		// matches must cover the whole string, and "+" needs at least one digit, so "" returns
		// false.
		return s.matches("[0-9]+");
	}

	public static boolean isEmail(String s) {
		return s.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
	}

	/**
	 * 只含英文字母和数字
	 */
	public static boolean isENOrDigit(String s) {
		return s.matches("[A-Za-z0-9]+");
	}

	/**
	 * 身份证号码校验：15位全数字，或18位(末位可为X)且校验码正确；出生日期须有效
	 */
	public static boolean IDCardValidate(String s) {
		String birth;
		if (s.length() == 15) {
			if (!isNumber(s)) {
				return false;
			}
			// The 15-character form carries a yyMMdd birth date at characters 6 to 11, so "19" is
			// prefixed; "800101" becomes "19800101".
			birth = "19" + s.substring(6, 12);
		} else if (s.length() == 18) {
			// Only the first 17 characters must be digits; the 18th is checked against the check
			// code, and toUpperCase lets 'x' match 'X'.
			if (!isNumber(s.substring(0, 17))) {
				return false;
			}
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
			}
			// Example: a weighted sum of 22 gives 22 % 11 = 0, so the last character must equal
			// ID_CHECK_CODES.charAt(0), which is '1'.
			if (Character.toUpperCase(s.charAt(17)) != ID_CHECK_CODES.charAt(sum % 11)) {
				return false;
			}
			// The 18-character form carries a full yyyyMMdd birth date at characters 6 to 13.
			birth = s.substring(6, 14);
		} else {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as month 13 or February 30 instead of
		// rolling them into the next month.
		format.setLenient(false);
		try {
			Date date = format.parse(birth);
			// A birth date later than now fails; a date of today or earlier passes.
			return !date.after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * MD5加密，返回32位小写十六进制
	 */
	public static String MD5Encryption(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff avoids sign extension of negative bytes, and each byte gives
				// two lowercase hex digits, so the 16-byte digest becomes 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform requires both MD5 and UTF-8 to be present, so these checked
			// exceptions are only rethrown unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 把已缓存的优惠券图片拷贝到自己的优惠券目录，源文件不存在时不做任何事
	 */
	public static void copyCoupon(int rid, int couponId, String fileName, int type) {
		String srcDir;
		String destDir;
		// The type selects the source and destination folders; any other type returns without
		// doing anything.
		if (type == CouponData.TYPE_SMALL) {
			srcDir = BusinessStatic.IMAGE_PATH + "/" + "COUPON_" + rid;
			destDir = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + couponId;
		} else if (type == CouponData.TYPE_BIG) {
			srcDir = BusinessStatic.IMAGE_PATH + "/" + "COUPON_BIG" + "/" + rid;
			destDir = BusinessStatic.IMAGE_PATH + "/" + "COUPON_OWN" + "/" + "COUPON_BIG" + "/" + couponId;
		} else {
			return;
		}
		File src = new File(srcDir, fileName);
		File dest = new File(destDir, fileName);
		// Returns when the source is missing or the destination already exists, so an existing
		// copy is never overwritten.
		if (!src.isFile() || dest.exists()) {
			return;
		}
		// Creates the whole destination folder chain first, since FileOutputStream cannot create
		// missing folders.
		new File(destDir).mkdirs();
		try {
			copyStream(new FileInputStream(src), new FileOutputStream(dest));
		} catch (IOException e) {
			e.printStackTrace();
			// Deletes a partly written file so a later call's dest.exists() check does not take it
			// for a finished copy.
			dest.delete();
		}
	}

	public static void hideSoftInputFromWindow(Activity a, EditText e) {
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
	}

	/**
	 * 两个经纬度之间的距离(米)
	 */
	public static double gps2m(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle. Example: one degree of latitude gives s ≈ 0.017453, times 6378137,
		// about 111319 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * 解压zip文件到folderPath目录
	 */
	public static void upZipFile(File zip, String folderPath) throws IOException {
		// The finally block closes the ZipFile even when an entry fails partway.
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created per file because an archive may list a file before,
				// or without, its folder entry.
				out.getParentFile().mkdirs();
				// copyStream closes both the entry stream and the output file.
				copyStream(zipFile.getInputStream(entry), new FileOutputStream(out));
			}
		} finally {
			zipFile.close();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} finally {
			// Closes both streams in every case, so callers hand over ownership and must not use
			// them afterwards.
			in.close();
			out.close();
		}
	}

	/**
	 * 服务是否在运行
	 */
	public static boolean msgPushServiceIsRunning(Context c, String serviceClassName) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests every running service; a match needs the exact fully
		// qualified class name.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(serviceClassName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 程序是否处于前台
	 */
	public static boolean appIsRunning(Context c) {
		ActivityManager am = (ActivityManager) c.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = c.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named exactly like the package counts, and only at foreground
			// importance.
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
