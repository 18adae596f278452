/*
 * Reloads the Vitrail shader chain by reflection and checks that it ended in the requested on or
 * off state, recording failures in ShaderBridge.lastApplyError. Both public reload methods first
 * ask ShaderBridge whether the backend is Vulkan and do nothing otherwise. reloadVitrail calls
 * PackChain.reload with the game directory, reads drawingPack, and then clears or sets the stored
 * error before any rethrow. The Iris methods delegate to HpShaderToggleFix.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Ponte runtime leve para recarregar o shader sem importar Vitrail/Iris em compile-time.
 */
public final class HpShaderRuntime {
    private HpShaderRuntime() {}

    /**
     * enabled sets the expected result: true requires an active chain after reload, false requires
     * none. A failing isBackendVulkan lookup, including a missing bridge, counts as not Vulkan.
     */
    public static void reloadVitrailToggleOrThrow(boolean enabled, String preferredPack) {
        if (!bridgeBoolQuiet("isBackendVulkan")) return;
        reloadVitrail(preferredPack, enabled);
    }

    /**
     * Behaves as a toggle to enabled, so it throws when no chain is drawing after reload.
     */
    public static void reloadVitrailIfActiveOrThrow(String preferredPack) {
        if (!bridgeBoolQuiet("isBackendVulkan")) return;
        reloadVitrail(preferredPack, true);
    }

    /**
     * reload must run before drawingPack is read, because the check verifies the post-reload
     * state. On failure the deepest cause goes into lastApplyError and is rethrown as-is if it is
     * a RuntimeException, otherwise wrapped in IllegalStateException, so callers only see
     * unchecked exceptions.
     */
    private static void reloadVitrail(String preferredPack, boolean requireActive) {
        try {
            Class<?> chain = Class.forName("dev.vitrail.render.PackChain");
            chain.getMethod("reload", Path.class).invoke(null, gameDir());
            boolean drawing = Boolean.TRUE.equals(chain.getMethod("drawingPack").invoke(null));
            if (requireActive && !drawing) {
                // Prefers PackChain.lastError as the message when that method exists and returns a
                // value.
                throw new IllegalStateException(optionalString(chain, "lastError") != null ? optionalString(chain, "lastError") : "Vitrail não publicou uma cadeia ativa");
            }
            if (!requireActive && drawing) {
                throw new IllegalStateException("Vitrail manteve a cadeia ativa depois de desligar");
            }
            setError(null);
        } catch (Throwable t) {
            Throwable root = root(t);
            setError(shortMessage(root));
            if (root instanceof RuntimeException re) throw re;
            throw new IllegalStateException(root);
        }
    }

    private static boolean irisConfirmed(String pack, Object config) throws Exception {
        boolean enabled = (Boolean) config.getClass().getMethod("areShadersEnabled").invoke(config);
        String configured = bridgeString("activeIrisPackName");
        return enabled && pack.equalsIgnoreCase(String.valueOf(configured));
    }


    /**
     * Only Boolean.TRUE counts; null or any other result gives false.
     */
    private static boolean bridgeBool(String methodName) throws Exception {
        Class<?> bridge = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge");
        Method m = find(bridge, methodName, 0);
        m.setAccessible(true);
        return Boolean.TRUE.equals(m.invoke(null));
    }

    /**
     * Swallows every throwable, so a missing bridge or method reads as false.
     */
    private static boolean bridgeBoolQuiet(String methodName) {
        try { return bridgeBool(methodName); } catch (Throwable t) { return false; }
    }

    private static String bridgeString(String methodName) throws Exception {
        Class<?> bridge = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge");
        Method m = find(bridge, methodName, 0);
        m.setAccessible(true);
        Object out = m.invoke(null);
        return out == null ? null : String.valueOf(out);
    }

    private static String bridgeStringQuiet(String methodName) {
        try { return bridgeString(methodName); } catch (Throwable t) { return null; }
    }

    /**
     * Writes a static field; failures are ignored, so a missing field silently drops the value.
     */
    private static void setBridgeField(String field, Object value) {
        try {
            Class<?> bridge = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge");
            Field f = bridge.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Matches by name and parameter count only, returning the first declared match; inherited
     * methods are not searched.
     */
    private static Method find(Class<?> c, String name, int args) throws NoSuchMethodException {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args) return m;
        }
        throw new NoSuchMethodException(name);
    }

    private static void invokeNoArgIfPresent(Class<?> c, Object target, String methodName) {
        try {
            Method m = c.getMethod(methodName);
            m.invoke(target);
        } catch (Throwable ignored) {}
    }

    /**
     * Public static no-arg lookup; an absent method, a failure or a null result all give null.
     */
    private static String optionalString(Class<?> c, String methodName) {
        try {
            Object value = c.getMethod(methodName).invoke(null);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Passing null clears the stored error.
     */
    private static void setError(String message) { setBridgeField("lastApplyError", message); }
    private static boolean fail(String message) { setError(message); return false; }

    /**
     * Uses FabricLoader.getGameDir when it is available, else the absolute normalized working
     * directory.
     */
    private static Path gameDir() {
        try {
            Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabric.getMethod("getInstance").invoke(null);
            Object dir = fabric.getMethod("getGameDir").invoke(loader);
            if (dir instanceof Path p) return p;
        } catch (Throwable ignored) {}
        return Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    /**
     * Stops at a self-referencing cause so the walk cannot loop forever.
     */
    private static Throwable root(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c;
    }

    /**
     * Uses the simple class name when the message is null or blank.
     */
    private static String shortMessage(Throwable t) {
        String m = t.getMessage();
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }

    private static boolean realPack(String pack) {
        if (pack == null || pack.isBlank()) return false;
        String clean = pack.trim();
        return !clean.equalsIgnoreCase("OFF")
                && !clean.equalsIgnoreCase("Nenhum")
                && !clean.equalsIgnoreCase("none")
                && !clean.equalsIgnoreCase("null");
    }


    /** Ativa o pack informado no Iris. */
    public static boolean enableIrisPack(String pack) {
        return HpShaderToggleFix.enableIrisPack(pack);
    }

    /** Confirma se o shader realmente ficou ativo. */
    public static boolean shadersActuallyEnabled() {
        return HpShaderToggleFix.isEnabled();
    }

}
