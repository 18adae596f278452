/*
 * Reads the active and configured Iris pack names by reflection, unwrapping Optional results and
 * turning placeholder names into null.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Corrige leitura de getCurrentPackName(), que pode vir como Optional<String>.
 */
final class HpShaderStateFix {
    private HpShaderStateFix() {}

    /**
     * Returns null when Iris is absent, when the call fails, or when the value is a placeholder.
     */
    static String activeIrisPackName() {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Method m = iris.getMethod("getCurrentPackName");
            return cleanValue(m.invoke(null));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the pack name from the Iris config. When that is missing, unreadable or a
     * placeholder, it falls back to ShaderBridge.hpSelectedPack after the same cleaning.
     */
    static String configuredIrisPackName() {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            if (config != null) {
                Method m = config.getClass().getMethod("getShaderPackName");
                String found = cleanValue(m.invoke(config));
                if (real(found)) return found;
            }
        } catch (Throwable ignored) {}
        String saved = cleanValue(ShaderBridge.hpSelectedPack);
        return real(saved) ? saved : null;
    }

    static String cleanValue(Object value) {
        Object current = value;
        // Unwraps up to six nested Optionals, and an empty one becomes null. Deeper wrappers reach
        // String.valueOf as text, which is why real also rejects "Optional.empty".
        for (int i = 0; i < 6 && current instanceof Optional<?> op; i++) {
            current = op.orElse(null);
        }
        if (current == null) return null;
        String s = HpV14Names.clean(String.valueOf(current));
        if (s == null) return null;
        s = s.trim();
        return real(s) ? s : null;
    }

    /**
     * Placeholders are matched whole but case-insensitively.
     */
    private static boolean real(String s) {
        return s != null && !s.isBlank()
                && !s.equalsIgnoreCase("Nenhum")
                && !s.equalsIgnoreCase("OFF")
                && !s.equalsIgnoreCase("Optional.empty");
    }
}
