/*
 * Runs at client start: calls two static initializers by reflection, one after another, and
 * records a one-line description of each failure instead of letting it stop startup. When nothing
 * fails it prints one load message. Otherwise it prints the failure count to stderr and writes a
 * text report under the game directory's logs folder. Any error from writing that report is
 * swallowed, so reporting cannot break initialization either.
 */
package com.beltemex.heiprism.client;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

public final class HeiPrismClient implements ClientModInitializer {
    public static final String MOD_ID = "hei_prism";
    public static final String VERSION = "1.0.0-beta.2";

    @Override
    public void onInitializeClient() {
        List<String> failures = new ArrayList<>();
        invokeSafe("com.beltemex.heiprism.client.gui.HpV14Bootstrap", "init", failures);
        invokeSafe("com.beltemex.heiprism.client.gui.HpFpsCap", "load", failures);

        if (failures.isEmpty()) {
            System.out.println("[Hei Prism] v" + VERSION + " carregado para Minecraft 26.2");
        } else {
            System.err.println("[Hei Prism] inicialização com recuperação: " + failures.size() + " problema(s). Veja logs/" + "hei-prism-startup-report.txt");
            try {
                writeStartupReport(failures);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The target must be a static method with no parameters, since it is invoked with a null
     * receiver. Any Throwable is reduced to its root cause and recorded, whether it is a missing
     * class, a missing method, or an InvocationTargetException wrapping the method's own error. A
     * failure in one call does not skip the next.
     */
    private static void invokeSafe(String className, String methodName, List<String> failures) {
        try {
            Class<?> type = Class.forName(className);
            Method method = type.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (Throwable throwable) {
            Throwable root = root(throwable);
            // Example: "- a.B#init -> java.lang.IllegalStateException: boom". The ": message" part
            // is left out when the message is null or blank.
            String line = "- " + className + "#" + methodName + " -> " + root.getClass().getName() + (root.getMessage() != null && !root.getMessage().isBlank() ? ": " + root.getMessage() : "");
            failures.add(line);
            System.err.println("[Hei Prism] " + line);
            root.printStackTrace(System.err);
        }
    }

    private static Throwable root(Throwable throwable) {
        Throwable current = throwable;
        // The self-cause check stops the loop on a Throwable that reports itself as its own cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static void writeStartupReport(List<String> failures) throws Exception {
        Path logsDir = gameDir().resolve("logs");
        Files.createDirectories(logsDir);
        Path report = logsDir.resolve("hei-prism-startup-report.txt");
        StringBuilder text = new StringBuilder(2048);
        text.append("============================================================\n");
        text.append("Hei Prism startup recovery report\n");
        text.append("Time: ").append(OffsetDateTime.now()).append('\n');
        text.append("Version: ").append(VERSION).append('\n');
        text.append("Java: ").append(System.getProperty("java.version", "unknown")).append('\n');
        text.append("OS: ").append(System.getProperty("os.name", "unknown")).append(' ').append(System.getProperty("os.version", "")).append('\n');
        text.append("Failures:\n");
        for (String failure : failures) text.append(failure).append('\n');
        text.append("\nStack traces completos: latest.log / console do launcher.\n");
        // CREATE plus TRUNCATE_EXISTING means each startup with failures replaces the previous
        // report rather than adding to it.
        Files.writeString(report, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Uses reflection, so there is no compile-time dependency on the loader API. If the lookup
     * fails or returns a non-Path, it falls back to user.dir, or to the absolute, normalized
     * current directory when that property is blank.
     */
    private static Path gameDir() {
        try {
            Class<?> loaderType = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderType.getMethod("getInstance").invoke(null);
            Object result = loaderType.getMethod("getGameDir").invoke(loader);
            if (result instanceof Path path) return path;
        } catch (Throwable ignored) {
        }
        String fallback = System.getProperty("user.dir", "").trim();
        return fallback.isEmpty() ? Path.of(".").toAbsolutePath().normalize() : Path.of(fallback);
    }
}
