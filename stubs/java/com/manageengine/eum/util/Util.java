// Stand-in for the agent core's Util: stack traces, zip files, property files, value parsing, monitor ids, AES hex.
package com.manageengine.eum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Util {

	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean createZipFile(List<String> files, String zipPath) {
		try {
			File zip = new File(zipPath);
			if (zip.getParentFile() != null) {
				zip.getParentFile().mkdirs();
			}
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (String f : files) {
					File file = new File(f);
					out.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), out);
					out.closeEntry();
				}
			}
			return true;
		} catch (Exception e) {
			EUMLog.log("stdout", "createZipFile failed for " + zipPath + " : " + e);
			return false;
		}
	}

	public static boolean isValidZipFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				try (InputStream in = zip.getInputStream(entries.nextElement())) {
					in.transferTo(OutputStream.nullOutputStream());
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static Properties getFileAsProperties(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
			return props;
		} catch (Exception e) {
			EUMLog.log("stdout", "Unable to read " + path + " : " + e);
			return null;
		}
	}

	public static void updatePropertyFile(String path, Properties props) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (Exception e) {
			EUMLog.log("stdout", "Unable to write " + path + " : " + e);
		}
	}

	public static boolean getBooleanValue(String value, boolean def) {
		if (value == null || value.trim().isEmpty() || "null".equals(value)) {
			return def;
		}
		return Boolean.parseBoolean(value.trim());
	}

	public static int parseInt(String value, int def) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String value, long def) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String getProperty(Hashtable cfg, String key, String def) {
		Object value = cfg == null ? null : cfg.get(key);
		return value == null ? def : String.valueOf(value);
	}

	/** Key of a monitor in the agent's config cache. */
	public static String getMonitorId(String mid, String monitorType) {
		return monitorType + "_" + mid;
	}

	/** Id the server gave to a child resource: CHILD_IDS {type:{"Values":{name:id}}}, looked up by the element's HOSTNAME. */
	public static String getChildId(String childType, Element el, Hashtable cfg) {
		String name = el.getAttribute("HOSTNAME");
		Object childIds = cfg == null ? null : cfg.get("CHILD_IDS");
		if (childIds != null) {
			JSONObject ids = childIds instanceof JSONObject ? (JSONObject) childIds : new JSONObject(childIds.toString());
			JSONObject values = ids.has(childType) ? ids.getJSONObject(childType).optJSONObject("Values") : null;
			if (values != null && values.has(name)) {
				return values.get(name).toString();
			}
		}
		return null;
	}

	private static Cipher aes(int mode, String key) throws Exception {
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
		return cipher;
	}

	/** AES (key derived from the given text) of the UTF-8 text, as lower-case hex. */
	public static String getAesEncryptedHexString(String plain, String key) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : aes(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			EUMLog.log("stdout", "AES encryption failed : " + e);
			return null;
		}
	}

	public static String getAesDecryptedHexString(String hex, String key) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			EUMLog.log("stdout", "AES decryption failed : " + e);
			return null;
		}
	}
}
