/*
 * Decides whether the JPEG library can be used on this device, from Build.CPU_ABI and the text of
 * /proc/cpuinfo. The cpuinfo text is read once in the static initializer, lowercased and kept in
 * cpuInfoString, and the feature checks search it by substring.
 */
package jp.quatenex.common.cpu;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class CpuUtil {

	protected static final LogObject LOG = new LogObject("njapp_native");

    private static String CPU_ABI_X86 = "x86";
    private static String CPU_ABI_MIPS = "mips";
    private static String CPU_FEATURE_NEON = "neon";
    private static String CPU_FEATURE_ARMV7 = "armv7";
    private static String cpuInfoString = null;
    
    static {
    	HandyProfiler profiler = new HandyProfiler(LOG);
    	// Lines are joined with no separator; if reading fails the string is empty, so both
    	// feature checks return false.
    	cpuInfoString = readCPUinfo().toLowerCase();
        if(AppConfig.isDebug()) {
        	profiler.tockWithInfo("ReadCPUinfo");
        }
    }
    
    /**
     * False on x86 or MIPS, or on ARMv7 without NEON; for example, a cpuinfo that mentions armv7
     * but not neon gives false, while an unreadable cpuinfo gives true on any other ABI.
     */
    public static boolean isJpegTurboAvailable() {
        return !isX86() && !isMips() && !(isArmV7Supported() && !isNeonSupported());
    }

    public static boolean isX86() {
        return Build.CPU_ABI.toLowerCase().startsWith(CPU_ABI_X86);
    }
    
    public static boolean isMips() {
        return Build.CPU_ABI.toLowerCase().startsWith(CPU_ABI_MIPS);
    }

    public static boolean isNeonSupported() {
        boolean isNeon = cpuInfoString.contains(CPU_FEATURE_NEON);
        if(isNeon) {
        	LOG.debug("isNeonSupported is true");
        } else {
        	LOG.debug("isNeonSupported is false");
        }
        return isNeon;
    }

    public static boolean isArmV7Supported() {
        boolean isArmV7 = cpuInfoString.contains(CPU_FEATURE_ARMV7);
        if(isArmV7) {
        	LOG.debug("isArmV7Supported is true");
        } else {
        	LOG.debug("isArmV7Supported is false");
        }
        return isArmV7;
    }
   
    private static String readCPUinfo() {
        StringBuilder sb = new StringBuilder();
        
        BufferedReader br = null;
        try {
            File file = new File("/proc/cpuinfo");
            br = new BufferedReader(new FileReader(file));
            String text = null;
            while ((text = br.readLine()) != null) {
                sb.append(text);
            }
        } catch (IOException e) {
        	// The IOException is only logged, and whatever was read before it is returned.
        	LOG.info(e);
        } finally {
            if(br != null) {
	            try {
	                br.close();
	            } catch (IOException e) {
	            	LOG.warn(e);
	            }
            }
        }
        return sb.toString();
    }
}
