package com.belvevik.quartis.runtime.util;

import java.io.File;

/**
 * Helpers about the running JVM and operating system.
 */
public class Utils {

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * The java executable of the running JVM: java.home/bin/java, or java.exe on Windows.
     */
    public static String findJavaExe() {
        String exe = isWindows() ? "java.exe" : "java";
        return new File(System.getProperty("java.home"), "bin" + File.separator + exe).getAbsolutePath();
    }

    /**
     * Whether the operating system is 64-bit. On Windows a 32-bit JVM on a 64-bit system reports
     * the real architecture in PROCESSOR_ARCHITEW6432.
     */
    public static boolean isOS64Bit() {
        if (isWindows()) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            return (arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64"));
        }
        return System.getProperty("os.arch", "").contains("64");
    }
}
