package com.weldarix.android.utils;

import android.net.Uri;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class GeneralUtils {

	/**
	 * Joins the items' strings with the separator; a null array gives "null".
	 */
	public static String toString(Object[] items, String separator) {
		if (items == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String toString(List<?> items, String separator) {
		return items == null ? "null" : toString(items.toArray(), separator);
	}

	/**
	 * Headers as "name: value" pairs joined by ", ".
	 */
	public static String toString(Header[] headers) {
		if (headers == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Header header : headers) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(header.getName()).append(": ").append(header.getValue());
		}
		return sb.toString();
	}

	/**
	 * The local day as yyyymmdd, e.g. 20240131.
	 */
	public static int getDayId(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * An absent or unreadable parameter gives -1.
	 */
	public static int getIntQueryParameter(Uri uri, String name) {
		String value = uri.getQueryParameter(name);
		try {
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * An absent or unreadable parameter gives -1.
	 */
	public static long getLongQueryParameter(Uri uri, String name) {
		String value = uri.getQueryParameter(name);
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static long[] toLongArray(List<Long> list) {
		long[] result = new long[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
}
