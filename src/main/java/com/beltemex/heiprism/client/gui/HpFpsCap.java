/*
 * Holds a frame-rate cap that is loaded once from a properties file in the game directory's config
 * folder, kept in a volatile field, and rewritten on each set call. Values are clamped to 30..350,
 * and anything from 351 up becomes the UNLIMITED marker. The other methods translate between this
 * cap and values supplied by callers, using 259 and 260 as the boundary between the capped and
 * uncapped ranges.
 */
package com.beltemex.heiprism.client.gui;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public final class HpFpsCap {
	/**
	 * Sentinel value one above the highest real cap of 350.
	 */
	static final int UNLIMITED = 351;
	private static volatile int cap = UNLIMITED;
	private static volatile boolean loaded;

	private HpFpsCap() {
	}

	public static synchronized void load() {
		// The flag is set before reading, so a missing or unreadable file is never retried. A
		// parse failure resets the cap to UNLIMITED.
		if (loaded) return;
		loaded = true;
		Path path = configPath();
		if (!Files.isRegularFile(path)) return;
		try {
			Properties properties = new Properties();
			try (InputStream stream = Files.newInputStream(path)) {
				properties.load(stream);
			}
			cap = normalize(Integer.parseInt(properties.getProperty("fpsLimit", String.valueOf(UNLIMITED)).trim()));
		} catch (Throwable throwable) {
			HpLog.warn("carregar limite de FPS HP", throwable);
			cap = UNLIMITED;
		}
	}

	public static int current(int fallbackWhenNoExplicitConfig) {
		load();
		// With no file, the caller's value is used, and 260 or more counts as unlimited. Examples:
		// 120 gives 120, 10 gives 30, and 300 gives 351.
		if (!Files.isRegularFile(configPath())) return normalize(fallbackWhenNoExplicitConfig >= 260 ? UNLIMITED : fallbackWhenNoExplicitConfig);
		return cap;
	}

	public static synchronized void set(int value) {
		load();
		cap = normalize(value);
		Path path = configPath();
		try {
			Files.createDirectories(path.getParent());
			Properties properties = new Properties();
			properties.setProperty("fpsLimit", String.valueOf(cap));
			// Writes to a ".part" sibling and then moves it over the target, falling back to a
			// non-atomic replace when ATOMIC_MOVE is unsupported. The finally block removes the
			// temporary file if the move failed.
			Path temporary = path.resolveSibling(path.getFileName() + ".part");
			try (OutputStream stream = Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				properties.store(stream, "Hei Prism client settings");
			}
			try {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				try {
					Files.deleteIfExists(temporary);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable throwable) {
			HpLog.warn("salvar limite de FPS HP", throwable);
		}
	}

	public static int configured() {
		load();
		return cap;
	}

	public static int trackerLimit(int vanillaCap) {
		load();
		// An unlimited cap passes the caller's value through, and a cap of 30..259 takes the lower
		// of the two. A cap of 260..350 returns 259 when the caller's value is 260 or more; for
		// example, cap 300 with 260 gives 259.
		if (cap >= UNLIMITED) return vanillaCap;
		if (cap <= 259) return Math.min(vanillaCap, cap);
		return vanillaCap >= 260 ? 259 : vanillaCap;
	}

	public static int limiterArgument(int requested) {
		load();
		// A request of 259 becomes the configured cap when that cap is in 260..350; for example,
		// cap 300 turns 259 into 300. All other requests pass through unchanged.
		return cap >= 260 && cap <= 350 && requested == 259 ? cap : requested;
	}

	private static int normalize(int value) {
		if (value >= UNLIMITED) return UNLIMITED;
		return Math.max(30, Math.min(350, value));
	}

	/**
	 * Tries the Fabric game directory, then the client's gameDirectory field, then user.dir, then
	 * ".minecraft" under user.home. The path is recomputed on every call.
	 */
	private static Path configPath() {
		Path gameDir = fabricGameDir();
		if (gameDir == null) gameDir = minecraftGameDir();
		if (gameDir == null) {
			String userDir = System.getProperty("user.dir", "").trim();
			if (!userDir.isEmpty()) gameDir = Path.of(userDir);
		}
		if (gameDir == null) gameDir = Path.of(System.getProperty("user.home", "."), ".minecraft");
		return gameDir.resolve("config").resolve("hei-prism.properties");
	}

	private static Path fabricGameDir() {
		try {
			Class<?> loaderType = Class.forName("net.fabricmc.loader.api.FabricLoader");
			Object loader = loaderType.getMethod("getInstance").invoke(null);
			Object result = loaderType.getMethod("getGameDir").invoke(loader);
			return result instanceof Path path ? path : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static Path minecraftGameDir() {
		try {
			Class<?> minecraftType = Class.forName("net.minecraft.client.Minecraft");
			Object minecraft = minecraftType.getMethod("getInstance").invoke(null);
			if (minecraft == null) return null;
			Object result = minecraftType.getField("gameDirectory").get(minecraft);
			return result instanceof File file ? file.toPath() : null;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
