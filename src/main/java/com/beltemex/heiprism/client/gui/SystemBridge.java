/*
 * Reports Java and OS labels plus RAM, CPU and GPU usage as whole percentages. All three
 * percentage getters read from shared static fields that sample() refreshes at most once per
 * second. A value of -1 means the reading is not available.
 */
package com.beltemex.heiprism.client.gui;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

final class SystemBridge {
    /**
     * Earliest millisecond time for the next refresh; it starts at 0, so the first call samples
     * right away.
     */
    private static long nextSample;
    private static int cpu = -1;
    private static int ram = -1;
    private static int gpu = -1;

    private SystemBridge() {
    }

    static String javaLabel() {
        return System.getProperty("java.version", "Java");
    }

    static String osLabel() {
        return System.getProperty("os.name", "Sistema");
    }

    static int ramPercent() {
        sample();
        return ram;
    }

    static int cpuPercent() {
        sample();
        return cpu;
    }

    static int gpuPercent() {
        sample();
        return gpu;
    }

    private static void sample() {
        long now = System.currentTimeMillis();
        if (now < nextSample) {
            return;
        }
        // The deadline is set before any reading, so a failed reading also waits a full second
        // before it is retried.
        nextSample = now + 1000L;

        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Measured against maxMemory, not totalMemory; for example, 512 MiB used of a 2048 MiB max
        // gives 25.
        ram = max > 0L ? clampPercent(used * 100.0D / max) : -1;

        cpu = -1;
        try {
            Object os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof OperatingSystemMXBean bean) {
                // A negative load means the bean has no reading yet, so cpu stays at -1.
                double load = bean.getProcessCpuLoad();
                if (load >= 0.0D) {
                    cpu = clampPercent(load * 100.0D);
                }
            }
        } catch (Throwable ignored) {
            // CPU load stays unavailable (-1).
        }

        gpu = -1;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                // The gpuUtilization field is read by reflection; a missing field or a non-numeric
                // value leaves gpu at -1.
                Field field = Minecraft.class.getDeclaredField("gpuUtilization");
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value instanceof Number number) {
                    double raw = number.doubleValue();
                    if (raw >= 0.0D) {
                        // Values up to 1.0 are treated as a fraction.
                        if (raw <= 1.0D) {
                            raw *= 100.0D;
                        }
                        // For example, 0.42 becomes 42 and 37.0 stays 37, while exactly 1.0 is
                        // read as 100.
                        gpu = clampPercent(raw);
                    }
                }
            }
        } catch (Throwable ignored) {
            // GPU usage stays unavailable (-1).
        }
    }

    private static int clampPercent(double value) {
        // Rounds first and then clamps to 0..100; for example, 100.6 rounds to 101 and is clamped
        // to 100.
        return (int) Math.max(0L, Math.min(100L, Math.round(value)));
    }
}
