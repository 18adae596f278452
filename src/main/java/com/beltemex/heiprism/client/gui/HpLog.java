/*
 * Reports client errors in two places: a one-line summary on standard error and a block appended
 * to logs/hei-prism-error-report.txt under the game directory. warn reduces the throwable to its
 * deepest cause for the console line but writes the full stack trace to the file, and compact
 * builds the same short summary as a string. The report is rotated once it reaches the size limit.
 * Every failure while writing the report is swallowed, so logging never throws to the caller.
 */
package com.beltemex.heiprism.client.gui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

final class HpLog {
    /**
     * Rotation threshold: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long MAX_REPORT_BYTES = 1024L * 1024L;
    /**
     * Serialises writers within this JVM so two warnings never interleave their blocks or race the
     * rotation move.
     */
    private static final Object REPORT_LOCK = new Object();

    private HpLog() {
    }

    static void warn(String context, Throwable error) {
        if (error == null) {
            System.err.println("[Hei Prism] " + context);
            appendReport(context, null);
            return;
        }
        Throwable root = root(error);
        String message = root.getMessage();
        System.err.println("[Hei Prism] " + context + " — "
                + root.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message));
        appendReport(context, error);
    }

    static String compact(Throwable error) {
        if (error == null) {
            // Fallback text for a null throwable, returned instead of throwing.
            return "erro desconhecido";
        }
        Throwable root = root(error);
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    private static Throwable root(Throwable error) {
        Throwable cur = error;
        // Follows getCause to the innermost throwable; the self-reference test stops on a
        // throwable that names itself as its own cause.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }

    private static void appendReport(String context, Throwable error) {
        synchronized (REPORT_LOCK) {
            try {
                Path logsDir = gameDir().resolve("logs");
                Files.createDirectories(logsDir);
                Path report = logsDir.resolve("hei-prism-error-report.txt");
                // Rotation runs before each append, so a file at or above the limit is moved aside
                // and this block starts a fresh file.
                rotateIfNeeded(report);
                StringBuilder text = new StringBuilder(1024);
                text.append("============================================================\n");
                text.append("Hei Prism error report\n");
                text.append("Time: ").append(OffsetDateTime.now()).append('\n');
                text.append("Context: ").append(context == null ? "(none)" : context).append('\n');
                text.append("Java: ").append(System.getProperty("java.version", "unknown")).append('\n');
                text.append("OS: ").append(System.getProperty("os.name", "unknown")).append(' ').append(System.getProperty("os.version", "")).append('\n');
                if (error == null) {
                    text.append("Error: no Throwable supplied\n");
                } else {
                    Throwable root = root(error);
                    text.append("Root cause: ").append(root.getClass().getName());
                    if (root.getMessage() != null && !root.getMessage().isBlank()) {
                        text.append(": ").append(root.getMessage());
                    }
                    text.append('\n');
                    StringWriter stack = new StringWriter();
                    error.printStackTrace(new PrintWriter(stack));
                    text.append(stack);
                    // Adds a newline only when the trace is empty or lacks a trailing one, so the
                    // blank separator line after each block is always present.
                    if (stack.getBuffer().length() == 0 || stack.getBuffer().charAt(stack.getBuffer().length() - 1) != '\n') {
                        text.append('\n');
                    }
                }
                text.append('\n');
                Files.writeString(report, text.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void rotateIfNeeded(Path report) {
        try {
            if (Files.isRegularFile(report) && Files.size(report) >= MAX_REPORT_BYTES) {
                // Only one previous generation is kept; REPLACE_EXISTING overwrites the older
                // copy.
                Files.move(report, report.resolveSibling("hei-prism-error-report.previous.txt"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Path gameDir() {
        try {
            // Looked up by reflection so the class still works when the loader API is absent, in
            // which case user.dir is used.
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object dir = loader.getMethod("getGameDir").invoke(instance);
            if (dir instanceof Path path) {
                return path.toAbsolutePath().normalize();
            }
        } catch (Throwable ignored) {
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }
}
