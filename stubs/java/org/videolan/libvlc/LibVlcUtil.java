/*
 * Stand-in for org.videolan.libvlc.LibVlcUtil of the customised libVLC this app was built with (not
 * served by any registry). It reports the facts of the machine it runs on: the processor count, the
 * CPU architecture from os.arch and the BogoMIPS from /proc/cpuinfo when there is one.
 */
package org.videolan.libvlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import android.content.Context;
import android.os.Build;

public class LibVlcUtil {

    public static class MachineSpecs {
        public int processors;
        public float bogoMIPS;
        public boolean hasArmV7;
        public boolean hasNeon;
        public boolean hasFpu;
    }

    private static MachineSpecs sMachineSpecs;

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The stand-in player runs no native code, so every CPU can run it.
     */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    public static synchronized MachineSpecs getMachineSpecs() {
        if (sMachineSpecs == null) {
            MachineSpecs specs = new MachineSpecs();
            specs.processors = Runtime.getRuntime().availableProcessors();
            String arch = System.getProperty("os.arch", "");
            boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");
            // ARMv8 has NEON and a floating point unit in every core
            specs.hasArmV7 = arm64 || arch.startsWith("armv7") || arch.startsWith("armv8");
            specs.hasNeon = arm64;
            specs.hasFpu = arm64 || arch.equals("x86") || arch.equals("i386") || arch.equals("amd64")
                    || arch.equals("x86_64");
            specs.bogoMIPS = readBogoMIPS();
            sMachineSpecs = specs;
        }
        return sMachineSpecs;
    }

    private static float readBogoMIPS() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.toLowerCase().startsWith("bogomips")) {
                        return Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // no /proc/cpuinfo
        }
        return 0;
    }
}
