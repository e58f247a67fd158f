/*
 * Routes probe log text to fixed category keys through EUMLog.log; each category wrapper delegates
 * to log(key, str), and each Throwable overload appends the exception message to the text before
 * printing the stack trace to standard error.
 */
package com.talrazo.probe.wlc.util;

import com.manageengine.eum.util.EUMLog;

public class WLCLogger {
	
	public static final String DEFAULT = "WLC";
	public static final String WLC_DC_LOG = "WLCDC";
	public static final String AP_DC_LOG = "APDC";
	public static final String WLC_UPLOAD_LOG = "WLCUPLOAD";
	public static final String AP_UPLOAD_LOG = "APUPLOAD";
	
	/**
	 * A null Throwable is skipped, so every Throwable overload accepts null and then logs only the
	 * text.
	 */
	public static void errorLog(Throwable t){
		if(t != null){
			t.printStackTrace();
		}
	}
	public static void log(String key,String str){
		// Every entry reaches the underlying logger with one leading space added to the text.
		EUMLog.log(key," "+str);
	}
	public static void log(String key,String str,Throwable t){
		// A Throwable whose getMessage() is null still adds " null", so "fail" is logged as "fail
		// null".
		log(key,str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
	public static void log(String str){
		log(DEFAULT, str);
	}
	public static void log(String str,Throwable t){
		log(str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
	public static void wlcUploadLog(String str){
		log(WLC_UPLOAD_LOG,str);
	}
	public static void apUploadLog(String str){
		log(AP_UPLOAD_LOG,str);
	}
	public static void apUploadLog(String str,Throwable t){
		apUploadLog(str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
	public static void wlcUploadLog(String str,Throwable t){
		wlcUploadLog(str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
	public static void wlcDcLog(String str){
		log(WLC_DC_LOG,str);
	}
	public static void wlcDcLog(String str,Throwable t){
		wlcDcLog(str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
	public static void apDcLog(String str){
		log(AP_DC_LOG,str);
	}
	public static void apDcLog(String str,Throwable t){
		apDcLog(str+(t != null ? " "+t.getMessage() : ""));
		errorLog(t);
	}
}
