/*
 * Offers logging-style entry points (print, w, d, e, println) whose bodies are all empty, so any
 * call returns at once with no output and no effect; the isLog constant is fixed at false.
 */
package com.cyrotor.approval.utils;

/**
 * 日志打印的一些辅助方法
 */
@SuppressWarnings("unused")
public class LogUtils {
	
	private static final boolean isLog = false;
	
	public static void print(String str) {
	}
	
	public static void print(Object obj, String tag) {
	}
	
	public static void print(Object obj) {
	}
	
	public static void w(Object obj, String tag) {
	}
	
	public static void w(String tag, String msg) {
	}
	
	public static void w(String tag, String msg, Throwable tr) {
	}
	
	public static void d(String tag, String msg) {
	}

    public static void d(String tag, String msg, Throwable tr) {
    }
	
	public static void e(String tag, String msg) {
	}

    public static void e(String tag, String msg, Throwable tr) {
    }
	
	public static void println(Object obj) {
	}
	
}
