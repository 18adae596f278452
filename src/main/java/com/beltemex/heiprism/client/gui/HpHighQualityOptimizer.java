/*
 * Lowers costly options by writing the builder's fields through reflection. Three fields are
 * always set. Then per-profile caps lower simulation distance, biome blend radius and entity
 * distance scaling. Clouds and entity shadows are also turned off when ShaderBridge reports
 * shaders enabled. All writes share one try, so a missing or mistyped field silently skips every
 * write after it.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Caps expensive options of an options builder for the given productivity profile (0..2). */
final class HpHighQualityOptimizer {
	private HpHighQualityOptimizer() {
	}

	static void tune(Object builder, int productivityProfile) {
		if (builder == null || productivityProfile < 0 || productivityProfile > 2) return;
		try {
			setString(builder, "chunkUpdatePriority", "NEARBY");
			setDouble(builder, "chunkSectionFadeInTime", 0.0D);
			setBoolean(builder, "improvedTransparency", false);
			switch (productivityProfile) {
				case 0: capInt(builder, "simulationDistance", 12); capInt(builder, "biomeBlendRadius", 4); capDouble(builder, "entityDistanceScaling", 0.95D); break;
				case 1: capInt(builder, "simulationDistance", 9); capInt(builder, "biomeBlendRadius", 3); capDouble(builder, "entityDistanceScaling", 0.90D); break;
				// Profile 2 leaves simulationDistance unchanged.
				default: capInt(builder, "biomeBlendRadius", 2); capDouble(builder, "entityDistanceScaling", 0.85D); break;
			}
			if (shadersEnabled()) {
				setString(builder, "clouds", "OFF");
				setBoolean(builder, "entityShadows", false);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Reflection lookup; any failure is treated as shaders being off.
	 */
	private static boolean shadersEnabled() {
		try {
			Method m = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge").getDeclaredMethod("shadersEnabled");
			m.setAccessible(true);
			return Boolean.TRUE.equals(m.invoke(null));
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
	 */
	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setString(Object o, String name, String value) throws Exception {
		field(o, name).set(o, value);
	}

	private static void setBoolean(Object o, String name, boolean value) throws Exception {
		field(o, name).setBoolean(o, value);
	}

	private static void setDouble(Object o, String name, double value) throws Exception {
		field(o, name).setDouble(o, value);
	}

	/**
	 * Only lowers a value. A field already at or below max stays as it is; for example,
	 * biomeBlendRadius 3 with max 4 remains 3.
	 */
	private static void capInt(Object o, String name, int max) throws Exception {
		Field f = field(o, name);
		if (f.getInt(o) > max) f.setInt(o, max);
	}

	private static void capDouble(Object o, String name, double max) throws Exception {
		Field f = field(o, name);
		if (f.getDouble(o) > max) f.setDouble(o, max);
	}
}
