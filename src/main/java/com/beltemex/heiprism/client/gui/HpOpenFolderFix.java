/*
 * Opens the shaderpacks folder in the system file browser and returns a status sentence for the UI
 * instead of throwing. The folder is created first, then opened with a command chosen from
 * os.name, with the AWT Desktop API as a fallback. The folder path comes from a reflective call,
 * with a default under the working directory.
 */
package com.beltemex.heiprism.client.gui;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

final class HpOpenFolderFix {
    private HpOpenFolderFix() {
    }

    static String openShaderpacks() {
        Path folder = shaderpacksDir();
        try {
            Files.createDirectories(folder);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            boolean opened = false;
            // A launch failure here or on macOS goes straight to the outer catch; only the
            // xdg-open branch swallows its error and can reach the Desktop fallback.
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", folder.toAbsolutePath().normalize().toString()).start();
                opened = true;
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", folder.toAbsolutePath().normalize().toString()).start();
                opened = true;
            } else {
                try {
                    new ProcessBuilder("xdg-open", folder.toAbsolutePath().normalize().toString()).start();
                    opened = true;
                } catch (Throwable ignored) {
                }
            }
            if (!opened && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(folder.toFile());
                opened = true;
            }
            // opened only means a process was started or Desktop.open returned; when neither
            // happened, the message gives the created folder path instead.
            return opened ? "Pasta shaderpacks aberta." : "Pasta criada em: " + folder.toAbsolutePath().normalize();
        } catch (Throwable error) {
            return "Não foi possível abrir shaderpacks: " + shortError(error);
        }
    }

    private static Path shaderpacksDir() {
        try {
            // setAccessible lets this reach the bridge method even if it is not public; any
            // failure or non-Path result falls back to user.dir/shaderpacks.
            Method method = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge").getDeclaredMethod("shaderpacksDir");
            method.setAccessible(true);
            Object value = method.invoke(null);
            if (value instanceof Path path) {
                return path;
            }
        } catch (Throwable ignored) {
        }
        return Paths.get(System.getProperty("user.dir", ".")).resolve("shaderpacks");
    }

    private static String shortError(Throwable error) {
        Throwable cur = error;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String message = cur.getMessage();
        return cur.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
