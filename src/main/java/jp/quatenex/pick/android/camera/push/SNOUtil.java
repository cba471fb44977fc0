/*
 * Builds a per-device identifier from the telephony device ID and a MAC address, hashes it into a
 * 20-character hex string and caches it for the process. The MAC address comes from a private file
 * when that file holds a well-formed value. Otherwise an emulator gets a random address, which is
 * written to the file, and a real device reads it from the Wi-Fi connection info, briefly enabling
 * Wi-Fi if needed and saving any good result to the same file. The operator-name and network-type
 * helpers read system services on their own and share only the logger.
 */
package jp.quatenex.pick.android.camera.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * SNO utility class
 * 
 */

public class SNOUtil {
	/**
	 * Uses the push logger so identifier messages appear under the same tag.
	 */
	private static final LogObject LOG = PushUtilities.LOG;

	/**
	 * Base delay for the MAC retries; each wait is a multiple of it (100, 200, up to 3200 ms).
	 */
	private static final int RETRY_INIT_MILLI_SEC = 100;
	/**
	 * Private app file whose first line keeps the MAC address between runs.
	 */
	private static final String DEVICE_INFO_FILE = "device_info.mhg";
	/**
	 * Accepts six two-digit hex groups joined by any single non-hex character, e.g.
	 * "0a:1B:2c:3d:4e:5f" or "0a-1b-2c-3d-4e-5f".
	 */
	private static final String MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";
	/**
	 * Volatile so that a value written inside the lock in getSNO is visible to threads that read
	 * it outside the lock.
	 */
	private static volatile String sSNO;

	public static String getSNO(Context context) {
		if (sSNO == null) {
			synchronized (SNOUtil.class) {
				if (sSNO == null) {
					// A null result from getUdid is not cached, so a later call tries again.
					sSNO = getUdid(context);
				}
			}
		}
		return sSNO;
	}

	public static String getUdid(Context context) {
		String tempId = null;
		String macAddr = null;
		String udid = null;
		// If getDeviceId throws, both values stay null; if only getMacAddress throws, the device
		// ID is kept but the MAC is null. Either way no identifier is built.
		try {
			tempId = getDeviceId(context);
			macAddr = getMacAddress(context);
		} catch (Exception e) {
			LOG.error("Fail to get Device ID.", e);
		}

		if (AppConfig.isDebug()) {
			LOG.debug("getUdid> Device ID = " + tempId);
			LOG.debug("getUdid> Mac Address = " + macAddr);
		}

		// An empty device ID still passes, because getDeviceId returns an empty string instead of
		// null; only a missing MAC or a failed lookup gives a null result.
		if (!TextUtils.isEmpty(macAddr) && tempId != null) {
			// Hashes the MAC followed by the device ID, encoded with the platform default charset.
			udid = encryptByteArrayTo20Chars((macAddr + tempId).getBytes());
			if (AppConfig.isDebug()) {
				LOG.debug("Encrypted String : " + udid);
			}
		}
		return udid;
	}

	public static String getDeviceId(Context context) throws Exception {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telManager.getDeviceId();
		return deviceId == null ? "" : deviceId;
	}

	public static String getMacAddress(Context context) throws Exception {
		String macAddress = null;
		// A stored address is used first, so later runs reuse the same address instead of reading
		// the hardware again.
		if (existFile(context)) {
			if (AppConfig.isDebug()) {
				LOG.debug("Device info file exists.");
			}
			macAddress = getStringFromFile(context);
		}
		if (macAddress != null) {
			// A stored value that fails the pattern is ignored and the address is looked up again
			// below; a good result then overwrites the file.
			if (macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
				if (AppConfig.isDebug()) {
					LOG.debug("Return Correct MacAddress. " + macAddress);
				}
				return macAddress;
			} else {
				if (AppConfig.isDebug()) {
					LOG.debug("Device info has wrong MacAddress. " + macAddress);
				}
			}
		} else {
			if (AppConfig.isDebug()) {
				LOG.debug("MacAddress has not been saved before.");
			}
		}

		// On an emulator a random address is generated and saved, so later calls read the same one
		// back from the file.
		if (isRunningOnEmulator()) {
			macAddress = generateMacAddress();
			saveMacAddressToFile(context, macAddress);
		} else {
			macAddress = getMacAddressFromDevice(context);
		}

		return macAddress;
	}

	private static boolean isRunningOnEmulator() {
		String fingerprinting = fingerprinting();
		// Both substrings must appear: a fingerprint containing "generic" and "sdk" counts as an
		// emulator, one with only "generic" does not.
		return fingerprinting.contains("generic") && fingerprinting.contains("sdk");
	}

	private static String fingerprinting() {
		// Falls back to DEVICE:MODEL:PRODUCT when the platform fingerprint is empty.
		return TextUtils.isEmpty(Build.FINGERPRINT) ? buildFingerprint() : Build.FINGERPRINT;
	}

	private static String buildFingerprint() {
		StringBuilder builder = new StringBuilder();
		builder.append(Build.DEVICE).append(":");
		builder.append(Build.MODEL).append(":");
		builder.append(Build.PRODUCT);
		return builder.toString();
	}

	private static String generateMacAddress() {
		// Gives ff:ff:ff:xx:xx:xx, with each of the last three octets random in 00 to ff.
		return generateMacAddress("ff:ff:ff:00:00:00", "ff:ff:ff:ff:ff:ff");
	}

	private static String generateMacAddress(String min, String max) {
		String[] minAttrs = min.split(":");
		String[] maxAttrs = max.split(":");
		StringBuilder macAddressBuilder = new StringBuilder();

		Random random = new Random();
		for (int i = 0; i < 6; i++) {
			int minValue = Integer.valueOf(minAttrs[i], 16);
			int maxValue = Integer.valueOf(maxAttrs[i], 16);
			// The +1 makes the upper bound inclusive: min 00 and max ff give 0 to 255, and min =
			// max = ff gives 255.
			int value = random.nextInt(maxValue - minValue + 1) + minValue;
			// Two-digit lowercase hex, so a value of 10 becomes "0a".
			macAddressBuilder.append(String.format("%02x", value));
			if (i != 5) {
				macAddressBuilder.append(":");
			}
		}
		return macAddressBuilder.toString();
	}

	public static void loadMacAddressFromDevice(final Context context) {
		// Runs the lookup off the calling thread. The return value is discarded, but a matching
		// address is saved to the device info file for later getMacAddress calls.
		new Thread() {
			@Override
			public void run() {
				getMacAddressFromDevice(context);
			}
		}.start();
	}

	private static boolean setWifiOnOrThrow(Context context) throws Exception {
		// Throws when Wi-Fi is already on; the caller catches this and stops retrying, because
		// enabling Wi-Fi cannot help in that case.
		if (isWifiOn(context)) {//wifi 이미 켜져 있음. 그런데도 MacAddress를 못가져옴 이때는 그냥 함수 빠져나가기.
			throw new IllegalStateException("Fail to get MAC Address cause of unknown error.");
		}

		setWifiMode(context, true);//wifi Mode를 Enable로 설정하기
		return true;
	}

	private static String getMacAddressFromDevice(Context context) {
		String macAddress = null;
		boolean isSwitchedWifi = false;

		try {
			// Up to six reads, with waitTime 1, 2, 4, 8, 16 and 32. After each failed read it
			// sleeps waitTime × 100 ms, about 6.3 s in total.
			for (int waitTime = 1; waitTime <= 32; waitTime = waitTime * 2) {
				macAddress = getMacAddrByWifiManager(context);
				if (macAddress != null && macAddress.matches(MAC_ADDRESS_REG_EXPRESSION)) {
					saveMacAddressToFile(context, macAddress);
					// Wi-Fi is switched back off only when this method turned it on.
					if (isSwitchedWifi) {
						setWifiMode(context, false);
					}
					break;
				}
				try {
					// Wi-Fi is enabled only after the first failed read. If it was already on, the
					// exception is caught below and the loop ends.
					if (waitTime == 1) {
						isSwitchedWifi = setWifiOnOrThrow(context);
					}
					Thread.sleep(waitTime * RETRY_INIT_MILLI_SEC);
				} catch (InterruptedException e) {
					LOG.error("Fail to retry to get MAC Address.");
					break;
				} catch (Exception e) {
					LOG.error("Fail to set enable wifi.", e);
					break;
				}
			}
		} catch (Exception e) {
			LOG.error("Fail to get MAC Address.");
		}
		// Returns the last value read, which is null or fails the pattern when every attempt
		// failed.
		return macAddress;
	}

	public static String getOperatorName(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telManager.getNetworkOperatorName();
		return operatorName == null ? "" : operatorName;
	}

	public static String getNetworkType(Context context) {
		String networkType = "unknown";
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			// getActiveNetworkInfo returns null when there is no connection; the resulting
			// exception is caught and "unknown" is returned.
			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = "3g";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "wifi";
			} else {
				// Other network types report their platform type name.
				networkType = activeNetwork.getTypeName().toString();
			}
		} catch (Exception e) {
			LOG.error("getNetworkType Error ", e);
		}

		return networkType;
	}

	/**
	 * SHA-1 다이제스트의 앞 절반과 뒤 절반을 XOR하여 20자리 16진 문자열로 만든다.
	 */
	private static String encryptByteArrayTo20Chars(byte[] plane) {
		try {
			byte[] buf = MessageDigest.getInstance("SHA-1").digest(plane);
			StringBuilder hex = new StringBuilder();
			// SHA-1 gives 20 bytes, so 10 XORed pairs produce 20 hex characters.
			for (int i = 0; i < buf.length / 2; i++) {
				int n1 = buf[i];
				int n2 = buf[i + buf.length / 2];
				// Java bytes are signed; adding 256 maps e.g. -1 to 255, so the XOR works on
				// values from 0 to 255.
				if (n1 < 0) {
					n1 += 256;
				}

				if (n2 < 0) {
					n2 += 256;
				}

				// E.g. 0x12 ^ 0x34 = 0x26, appended as the high nibble "2" and then the low nibble
				// "6". Writing each nibble separately keeps leading zeros.
				int kq = n1 ^ n2;
				int kr = (kq & 240) >> 4;
				hex.append(Integer.toHexString(kr));
				int dem = kq & 15;
				hex.append(Integer.toHexString(dem));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Rethrown as an unchecked error, so callers need not handle it.
			throw new InternalError("SHA-1 not supported");
		}
	}

	private static boolean existFile(Context context) {
		boolean isExist = false;
		File target = context.getFileStreamPath(DEVICE_INFO_FILE);
		try {
			if (target.exists()) {
				isExist = true;
			}
		} catch (Exception e) {
			LOG.error("Fail to check existFile.");
		}
		return isExist;
	}

	private static String getStringFromFile(Context context) {
		String macAddress = null;
		BufferedReader bufferReader = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(DEVICE_INFO_FILE);
			bufferReader = new BufferedReader(new InputStreamReader(fis));
			// Only the first line is read, which is where writeToFile stores the address.
			macAddress = bufferReader.readLine();
		} catch (IOException e) {
			LOG.error("Fail to read file.");
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				LOG.error("Fail to close file stream.");
			}
		}
		if (AppConfig.isDebug()) {
			LOG.debug("Finished file reading.");
		}
		return macAddress;
	}

	private static void saveMacAddressToFile(Context context, String macAddress) {
		if (writeToFile(context, macAddress)) {
			if (AppConfig.isDebug()) {
				LOG.debug("Success to save device info file");
			}
		} else {
			LOG.error("Fail to save device info file");
		}
	}

	//파일에 데이터 쓰기
	private static boolean writeToFile(Context context, String content) {

		File saveFile = context.getFileStreamPath(DEVICE_INFO_FILE);

		FileWriter writer = null;
		try {
			// FileWriter replaces any existing content, so the file keeps only the latest address.
			writer = new FileWriter(saveFile);
			writer.append(content);
			writer.flush();
			return true;
		} catch (IOException e) {
			LOG.error("Fail to write file.", e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOG.error("Fail to write file.", e);
				}
			}
		}
	}

	//wifi mode(on,off) 설정하기
	private static void setWifiMode(Context context, boolean isEnable) throws Exception {
		WifiManager wManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wManager.setWifiEnabled(isEnable);
		if (AppConfig.isDebug()) {
			LOG.debug("Enable WifiMode : " + isEnable);
		}
	}

	//wifi 상태 체크하기
	private static boolean isWifiOn(Context context) throws Exception {
		WifiManager wManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wManager.isWifiEnabled();
	}

	private static String getMacAddrByWifiManager(Context context) throws Exception {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddr = null;
		if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
			macAddr = wifiInfo.getMacAddress();
		}

		if (AppConfig.isDebug()) {
			LOG.debug("MAC Address1 : " + macAddr);
		}

		if (macAddr != null) {
			// Every character other than hex digits and colons becomes a colon, so the value can
			// match the pattern.
			macAddr = macAddr.replaceAll("[^0-9a-fA-F:]", ":");
		}

		if (AppConfig.isDebug()) {
			LOG.debug("MAC Address2 : " + macAddr);
		}

		return macAddr;
	}

}
