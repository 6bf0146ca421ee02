package com.brarinix.fenrinia.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiUtils
{
	/**
	 * Loads a bitmap from an app-private file, first reading only its bounds and
	 * then decoding it downsampled by a power of two so that it is close to 75 pixels.
	 * 
	 * @param ctxt Context used to open the file.
	 * @param fileName Name of the app-private file.
	 * 
	 * @return The decoded, possibly downsampled bitmap.
	 */
	public static Bitmap loadScaledBitmap(final Context ctxt, final String fileName) throws IOException
	{
		// First pass reads only the size: with inJustDecodeBounds, decodeStream fills outWidth and
		// outHeight without allocating pixels.
		BitmapFactory.Options withoutContent = new BitmapFactory.Options();
		withoutContent.inPurgeable = false;
		withoutContent.inInputShareable = true;
		withoutContent.inTempStorage = new byte[32 * 1024];
		withoutContent.inJustDecodeBounds = true;

		// The file is opened twice because the first pass consumes the stream.
		FileInputStream fis = ctxt.openFileInput(fileName);
		BitmapFactory.decodeStream(fis, null, withoutContent);
		fis.close();

		int scale = 1;
		int desiredSize = 75;

		// Images with both sides at most 75 pixels keep scale 1 and are decoded at full size.
		if ((withoutContent.outHeight > desiredSize) || (withoutContent.outWidth > desiredSize)) 
		{
			// Rounds log base 0.5 of 75 / longest side to a power of two, e.g. 300 px gives 0.25,
			// exponent 2, scale 4, 75 px; 200 px gives exponent 1.4, rounded to 1, scale 2, 100
			// px.
			scale = (int) Math.pow(2, (int) Math.round(Math.log(desiredSize / (double) Math.max(withoutContent.outHeight, withoutContent.outWidth)) / Math.log(0.5)));
		}

		BitmapFactory.Options withContent = new BitmapFactory.Options();
		withContent.inSampleSize = scale;
		withContent.inPurgeable = false;
		withContent.inInputShareable = true;
		withContent.inTempStorage = new byte[32 * 1024];
		// RGB_565 uses two bytes per pixel instead of four and drops any alpha channel.
		withContent.inPreferredConfig = Bitmap.Config.RGB_565;

		withContent.inPreferredConfig = Bitmap.Config.RGB_565;

		fis = ctxt.openFileInput(fileName);
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, withContent);
		fis.close();

		return bitmap;
	}

	/**
	 * True only for what parseInt accepts: an optional sign, digits, int range; null and
	 * "12345678901" give false.
	 */
	public static boolean isNumeric(final String string)
	{
		try
		{
			Integer.parseInt(string);
			return true;
		}
		catch (NumberFormatException nfe) 
		{
			return false;
		}
	}

	public static Integer parseColor(final String string)
	{
		if (string == null)
		{
			return null;
		}

		// Picks the first three runs of one to three digits, e.g. "rgb(255, 128, 0)" gives 255, 128,
		// 0; "1234" splits into 123 and 4; an alpha value after them is left out.
		Pattern colors = Pattern.compile("([0-9]{1,3})");
		Matcher matcher = colors.matcher(string);

		final int maxValues = 3;
		// Components not found stay 0, so "255" alone gives pure red.
		int[] values = new int[maxValues];

		for (int i = 0; i < maxValues && matcher.find(); i++)
		{
			values[i] = Integer.parseInt(matcher.group());
		}

		return Color.rgb(values[0], values[1], values[2]);
	}
	
	/**
	 * Returns the date parts of the calendar.
	 * @param timeSent calendar to read
	 * @return array of year, month (1-based) and day of month
	 */
	public static int[] toDateParts(Calendar timeSent)
	{
		 // Calendar.MONTH is zero-based, hence the +1; January yields 1.
		 int[] array =  new int[] {timeSent.get(Calendar.YEAR), 1 + timeSent.get(Calendar.MONTH),timeSent.get(Calendar.DAY_OF_MONTH)};
		return array;
	}
	
	/** toUnixSeconds under its callers' other name. */
	public static int toUnixTime(final Calendar time) {
		return toUnixSeconds(time);
	}

	/**
	 * Converts the given calendar, or the current time if it is null, to epoch seconds.
	 * 
	 * @return The UNIX time value in an integer, or <code>0</code> if it does not fit into an int.
	 */
	public static int toUnixSeconds(final Calendar timeSent)
	{
		Calendar toConvert = timeSent;

		if (timeSent == null)
		{
			toConvert = Calendar.getInstance();
		}

		// Integer division truncates milliseconds; instants beyond Integer.MAX_VALUE seconds come
		// back as 0.
		return toIntSafe(toConvert.getTimeInMillis() / 1000);
	}
	
	/**
	 * Converts milliseconds to seconds.
	 * 
	 * @param seconds The millis value to convert.
	 * 
	 * @return The number of integer seconds.
	 */
	public static int millisToSeconds(final Long seconds)      
	{
		// seconds must be non-null; the division unboxes it.
		return toIntSafe(seconds / 1000);
	}
	
	/**
	 * Converts a long to an int, logging and returning <code>0</code> if it does not fit.
	 * 
	 * @param val The number to convert.
	 * 
	 * @return The integer value, or <code>0</code> on overflow.
	 */
	private static int toIntSafe(final Long val)
	{
		int toUnixTime = 0;

		try
		{
			// Going through the decimal string makes an out-of-range value throw instead of
			// wrapping like an int cast; a null also lands in the catch and yields 0.
			toUnixTime = Integer.valueOf(val.toString());
		}
		catch (Exception e)
		{
			Logger.error(ApiUtils.class.getName(), "Interger capacity overflow!");
		}

		return toUnixTime;
	}
	
	/**
	 * Converts seconds to milliseconds.
	 * 
	 * @param seconds The number of seconds.
	 * 
	 * @return The number of milliseconds.
	 */
	public static long secondsToMillis(final int seconds)
	{
		// The long literal forces long arithmetic, so 3000000 seconds gives 3000000000 rather than
		// wrapping.
		return seconds * 1000L;
	}

	/**
	 * Returns the last eight characters of a string.
	 * 
	 * @param word The string to evaluate.
	 * 
	 * @return The substring, or the string itself if it has eight characters or less.
	 */
	public static String lastEight(final String word)
	{
		// return last 8 digits of a string
		String phoneToCheck = "";

		// word must be non-null; e.g. "5551234567" gives "51234567".
		if (word.length() > 8)
		{
			phoneToCheck = word.substring(word.length() - 8);
		}
		else 
		{
			phoneToCheck = word;
		}

		return phoneToCheck;
	}
	
	/**
	 * Verifies a string pattern against the standard email word structure.
	 * 
	 * @param string The word to verify.
	 * 
	 * @return A boolean result.
	 */
	public static boolean isValidEmail(final String string)
	{
		Pattern p = Pattern.compile("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+\\.[a-zA-Z0-9.]+$");
		// The whole string must match, and a null argument throws.
		Matcher m = p.matcher(string);

		return m.matches();
	}

	/**
	 * Returns a copy of the bitmap with rounded corners.
	 * 
	 * @param bitmap Source image.
	 * @param radius Corner radius in pixels.
	 * 
	 * @return A new bitmap of the same size with rounded corners.
	 */
	public static Bitmap roundCorners(final Bitmap bitmap, final int radius)
	{
		// ARGB_8888 is needed so the clipped corners can stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the opaque alpha of this color matters; the mask's own RGB is replaced by the
		// bitmap below.
		paint.setColor(color);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * MD5 hash.
	 * 
	 * @param source String to be hashed with MD5 algorithm.
	 * 
	 * @return The hash as a 32-character lowercase hex string, or null on null input or error.
	 */
	public static String md5(final String source)
	{
		if (source == null)
		{
			return null;
		}
		
		try
		{
	        final MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(source.getBytes("UTF-8"));
	        final byte[] messageDigest = md.digest();
	        final StringBuffer hexString = new StringBuffer();

	        for (byte aMessageDigest : messageDigest) 
	        {
	            // Masking with 0xFF stops negative bytes from sign-extending into "ffffff..".
	            String h = Integer.toHexString(0xFF & aMessageDigest);

	            // Pads each byte to two digits, so 16 digest bytes always give 32 characters.
	            while (h.length() < 2)
	            {
	                h = "0" + h;
	            }

	            hexString.append(h);
	        }

	        return hexString.toString();
		}
		catch (Exception e)
		{
			Logger.error(ApiUtils.class.getName(), "md5(): " + e.getMessage());
		}

	    return null;
	}
}
