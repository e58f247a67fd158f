/*
 * Parses one trap JSON object into fields in the constructor and then exposes them through
 * getters, so callers read isValidTrap and getErrorReason to learn whether the trap was accepted.
 * Parsing runs a fixed chain of checks: marker or limit-alert text, monitored device, processor
 * key lookup, then daily limit, and only then varbind extraction. The first failing check records
 * its reason and stops the chain. Limit-alert traps return before the processor lookup, so s247Id
 * stays empty and varbinds stay empty. Any error thrown while parsing marks the trap invalid.
 */
package com.talrazo.probe.network.trap;

import com.manageengine.eum.util.EUMLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrapMessage {

	public static final String KEY_TRAP_MSG = "--TRAPMONITOR--";
	/**
	 * Regex-escaped separators: "^^" splits the text into varbinds and "##" splits each varbind
	 * into key and value.
	 */
	private static final String VARBIND_PARTS_SPLIT_KEY = "\\^\\^";
	private static final String VARBIND_VALUE_SPLIT_KEY = "\\#\\#";
	private JSONObject trap = null;
	private String rawMessage = "";
	private Long eventId;
	private String name = "";
	private String s247Id = "";
	private JSONArray varbinds = new JSONArray();
	private String source = "";
	private String ttime = "";
	private String severity = "";
	private String entity = "";
	private boolean isValidTrap = true;
	/**
	 * Returned unchanged while the trap stays valid; setTrapError replaces it together with
	 * clearing isValidTrap.
	 */
	private String errorReason = "Some error occured";
	private boolean isDeviceTrapLimitAlert = false;
	private boolean isPollerTrapLimitAlert = false;

	public TrapMessage(JSONObject trap) {
		this.trap = trap;
		parseTrapMessage();
	}

	public boolean isDeviceTrapLimitAlert() {
		return isDeviceTrapLimitAlert;

	}

	public boolean isPollerTrapLimitAlert() {
		return isPollerTrapLimitAlert;

	}

	public boolean isValidTrap() {
		return isValidTrap;

	}

	public String getErrorReason() {
		return errorReason;
	}

	public String getTrapName() {
		return name;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getTrapSeverity() {
		return severity;
	}

	public String getTrapEntity() {
		return entity;
	}

	public String getS247ID() {
		return s247Id;
	}

	public String getSource() {
		return source;
	}

	public String getTrapTime() {
		return ttime;
	}

	public JSONArray getVarbinds() {
		return varbinds;
	}

	private void parseTrapMessage() {

		try {
			// optLong and optString give 0 and "" for missing keys, so later checks see empty
			// values rather than null.
			eventId = trap.optLong("id");
			ttime = trap.optString("ttime");
			source = trap.optString("source");
			rawMessage = trap.optString("text");
			entity = trap.optString("entity");
			severity = trap.optString("severity");

			isDeviceTrapLimitAlert = rawMessage.contains("Trap processing is temporarily paused for this device");
			isPollerTrapLimitAlert = rawMessage
					.contains("Trap processing is temporarily paused in this OpManager server");

			// The "Site24x7" rewrite runs before the active-device check, which accepts that
			// source without asking TrapConfig.
			if ("OpManager".equals(source) || "OpManager".equals(entity)) {
				source = "Site24x7";
				entity = "Site24x7";
				
				EUMLog.log("TRAPDC",
						"[TrapMessage] : Trap limit reached for the device/poller, rawMessage : " + trap);
			}
			// Limit alerts are let through without the marker, and parseTrapName then names them
			// "Limit_reached".
			if (!rawMessage.contains(KEY_TRAP_MSG) && !isDeviceTrapLimitAlert && !isPollerTrapLimitAlert) {
				setTrapError("Received improper trap message from OPM");
				return;
			}
			name = parseTrapName();

			if (!TrapConfig.isActiveDevice(source) && !"Site24x7".equals(source)) {
				setTrapError("Device is not monitored or Suspended or the SNMP trap is not associated to the device");
				return;
			}

			// Limit alerts end here, so no processor lookup, daily-limit check or varbind parse
			// happens for them.
			if (isDeviceTrapLimitAlert || isPollerTrapLimitAlert) {
				EUMLog.log("TRAPDC",
						"[TrapMessage] : Trap limit reached for the device/poller, but processing for alerting.  Details : "
								+ trap);
				return;
			}

			String trapKey = TrapConfig.getTrapProcessorKey(source, name);

			if (trapKey == null) {
				setTrapError("Trap Processor is not configured or suspended");
				return;
			}
			s247Id = trapKey;

			if (TrapConfig.isTrapLimitExceeded(s247Id)) {
				setTrapError("Daily Limit reached - Limit : " + TrapConfig.getTrapAllowedLimit(s247Id));
				return;
			}

			varbinds = parseVarbinds();

		} catch (Throwable th) {
			EUMLog.log("TRAPDC", "[TrapMessage] : Excecption in parseTrapMessage : " + trap);
			th.printStackTrace();
			setTrapError("Exception while parsing Trap Message");
		}
	}

	private String parseTrapName() {

		if (rawMessage.contains(KEY_TRAP_MSG)) {
			// For "linkDown--TRAPMONITOR--a##1" the name is "linkDown"; an empty string results
			// when the marker is at the start.
			return rawMessage.substring(0, rawMessage.indexOf(KEY_TRAP_MSG));
		}
		EUMLog.log("TRAPDC", "[TrapMessage] : Trap message does not contain the name as it must be alert trap for limit exceeded for device/poller: " + rawMessage);
		return "Limit_reached";
		
	}

	private JSONArray parseVarbinds() {
		JSONArray varbinds = new JSONArray();
		try {
			// Takes the text after the first marker. For "a##1^^b##2^^junk" the parts are "a##1",
			// "b##2" and "junk": the first two become varbinds 1 and 2, and "junk" is skipped. A
			// part such as "a##" splits into one piece because trailing empty strings are dropped,
			// so it is skipped too.
			String varbindsTxt = rawMessage.substring(rawMessage.indexOf(KEY_TRAP_MSG) + KEY_TRAP_MSG.length(),
					rawMessage.length());

			String[] parts = varbindsTxt.split(VARBIND_PARTS_SPLIT_KEY);
			int i = 1;
			for (String part : parts) {
				String[] vals = part.split(VARBIND_VALUE_SPLIT_KEY);
				if (vals != null && vals.length == 2) {
					JSONObject varbind = new JSONObject();
					varbind.put("no", i);
					varbind.put("key", vals[0]);
					varbind.put("value", vals[1]);
					varbinds.put(varbind);
				}
				// The counter advances for skipped parts as well, so "no" keeps each varbind's
				// position in the raw text.
				i++;
			}
		} catch (Exception e) {
			EUMLog.log("TRAPDC", "[TrapMessage] : Excecption in getVarbinds : " + trap);
			e.printStackTrace();
			// A failure here marks the trap invalid even though every earlier check passed.
			setTrapError("Exception while parsing Varbinds");
		}
		return varbinds;
	}

	private void setTrapError(String msg) {
		isValidTrap = false;
		errorReason = msg;
	}
}
