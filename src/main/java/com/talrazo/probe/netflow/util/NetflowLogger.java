/*
 * Routes probe log messages to named EUMLog categories: general messages, data-collection messages
 * and metrics messages. Data-collection messages go to the unified category instead when
 * NetflowModuleConfig enables unified collection. Each Throwable overload appends the exception
 * message, then prints the stack trace.
 */
package com.talrazo.probe.netflow.util;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;

public class NetflowLogger {
	
	public static final String DEFAULT = "NETWORK";
	public static final String DC_LOG = "NETFLOW_DC";
	public static final String METRICS_DC_LOG = "NETFLOW_METRICS_DC";
	public static final String UNIFIED_DC_LOG = "NETFLOW_UNIFIED_DC";

	public static void log(String message){
		EUMLog.log(DEFAULT, " " + message);
	}

	/**
	 * A null Throwable adds an empty message after the colon and skips the stack trace.
	 */
	public static void log(String message, Throwable th){
		 log(message + ":" + (th != null ? th.getMessage() : ""));
		 ErrorLog(th);
	}

	/**
	 * The unified-collection flag is read on each call; when it is set, the message gets the
	 * unified prefix instead of the leading space.
	 */
	public static void DCLog(String message){
		if(NetflowModuleConfig.isUnifiedDcEnabled()){
			UnifiedDcLog(message);
		}else{
		 EUMLog.log(DC_LOG, " " + message);
		}
	}

	public static void DCLog(String message, Throwable th){
		 DCLog(message + ":" + (th != null ? th.getMessage() : ""));
		 ErrorLog(th);
	}

	public static void UnifiedDcLog(String message){
		EUMLog.log(UNIFIED_DC_LOG, "[NetflowUnifiedDataCollector] : " + message);
	}

	public static void UnifiedDcLog(String message, Throwable th){
		 UnifiedDcLog(message + ":" + (th != null ? th.getMessage() : ""));
		 ErrorLog(th);
	}

	public static void MetricsDCLog(String message){
		EUMLog.log(METRICS_DC_LOG, " " + message);
	}

	public static void MetricsDCLog(String message, Throwable th){
		 MetricsDCLog(message + ":" + (th != null ? th.getMessage() : ""));
		 ErrorLog(th);
	}

	public static void ErrorLog(Throwable th){
		if(th!=null) {
			th.printStackTrace();
		}
	}

}
