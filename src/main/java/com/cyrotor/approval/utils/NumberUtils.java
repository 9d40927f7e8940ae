/*
 * Parses numbers from strings, returning fallback values instead of throwing, and formats doubles
 * with two or zero decimals, including a byte-count formatter built on the two-decimal format. The
 * two DecimalFormat instances are public statics shared by every caller.
 */
package com.cyrotor.approval.utils;

import java.text.DecimalFormat;

public class NumberUtils {
	
	public static final int DEFAULT_VALUE = 0;
	
	/**
	 * At least one integer digit and exactly two decimals: 3 gives 3.00 and 0.5 gives 0.50.
	 */
	public static DecimalFormat df = new DecimalFormat("#0.00");
	public static DecimalFormat dfNoPoint = new DecimalFormat("#0");
	
	public static final int parseToInt(final String num) {
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return DEFAULT_VALUE;
		}
	}
	
	public static final int parseToInt(final String num, int defaultValue) {
		try {
			return Integer.parseInt(num);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static final float parseToFloat(final String num) {
		try {
			return Float.parseFloat(num);
		} catch (Exception e) {
			return 0f;
		}
	}
	
	public static final float[] parseToFloat(final String... num) {
		// Null gives null, empty gives an empty array, and each entry that fails to parse becomes
		// 0 without affecting the others.
		if (num == null) {
			return null;
		}
		if (num.length == 0) {
			return new float[0];
		}
		float[] result = new float[num.length];
		for (int i = 0; i < num.length; i ++) {
			try {
				result[i] = Float.parseFloat(num[i]);
			} catch (Exception e) {
				result[i] = 0;
			}
		}
		return result;
	}
	
	public static final double parseToDouble(final String num) {
		try {
			return Double.parseDouble(num);
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	public static String formatDouble(double value) {
		return df.format(value);
	}
	
	public static String formatDoubleNoPoint(double value) {
		return dfNoPoint.format(value);
	}
	
	/**
	 * 格式化文件大小
	 * @param size
	 * @return
	 */
	public final static String formatFileSize(String size) {
		String fileSize = null;
		// The cast drops fractional bytes and unparseable input prints 0B. Example: 1536 is at
		// least 1024 and below 1048576, so 1536/1024.0 = 1.5 prints 1.50KB.
		long value = (long) parseToDouble(size);
		if (value < 1024) {
			fileSize = value + "B";
		}
		else {
			if (value < 1048576) {
				fileSize = df.format(value / 1024.0) + "KB";
			}
			else {
				if (value < 1073741824) {
					fileSize = df.format(value / 1048576.0) + "MB";
				}
				else {
					fileSize = df.format(value / 1073741824.0) + "GB";
				}
			}
		}
		return fileSize;
	}
	
}
