/*
 * Chooses which shader engine is active and stores that choice, then updates an open settings
 * screen to match. selectedEngine resolves the current engine from three sources in order: the
 * static preferredEngine field on ShaderEngineUi (read by reflection), the volatile cache, and a
 * properties file under the game directory. When the name comes from the file, it is copied back
 * into that field. choose writes a valid choice to all three places and asks HpRuntimeManager to
 * set up the engine. If a screen object is given, it then drives that screen through reflective
 * calls that look up methods and fields by name along the class hierarchy.
 */
package com.beltemex.heiprism.client.gui;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;

final class ShaderUiV2 {
    private static final Set<String> ENGINES = Set.of("Iris", "OptiFine", "Vitrail");
    /**
     * Last engine name that passed canonical(); used when the reflective field read fails or gives
     * an unknown name.
     */
    private static volatile String cached;
    private ShaderUiV2() {}

    /**
     * Returns the first valid name from the field, the cache or the file, in that order, and
     * "Nenhum" if none of them is valid.
     */
    static String selectedEngine(String current) {
        String field = readPreferredField();
        if (valid(field)) { cached = field; return field; }
        if (valid(cached)) return cached;
        String saved = load();
        if (valid(saved)) { setPreferredField(saved); cached = saved; return saved; }
        return "Nenhum";
    }

    /**
     * An invalid name returns before any state changes. Otherwise the cache, field and file are
     * all updated before the runtime and screen are touched. Exceptions from findBackend, the
     * state field lookup or toast reach the caller; failures of markDirty and rebuildWidgets are
     * ignored.
     */
    static void choose(Object screen, String engine) throws Exception {
        String chosen = canonical(engine); if (!valid(chosen)) return;
        cached = chosen; setPreferredField(chosen); save(chosen);
        HpRuntimeManager.Result result = HpRuntimeManager.ensureEngine(chosen);
        if (screen != null) {
            // Vitrail asks the screen for the "VULKAN" backend; every other engine asks for
            // "OPENGL".
            String backendName = "Vitrail".equals(chosen) ? "VULKAN" : "OPENGL";
            Object backend = invoke(screen, "findBackend", backendName);
            Object state = field(screen, "state");
            // The state's backend field is written only when findBackend returned a non-blank
            // String.
            if (state != null && backend instanceof String s && !s.isBlank()) { Field f = findField(state.getClass(), "backend"); f.setAccessible(true); f.set(state, s); try { invoke(state, "markDirty"); } catch (Throwable ignored) {} }
            try { invoke(screen, "rebuildWidgets"); } catch (Throwable ignored) {}
            toast(screen, result.message);
        }
    }

    private static String canonical(String value) { return HpV14AutoEngine.canonicalEngine(value); }
    private static boolean valid(String value) { return canonical(value) != null; }
    /**
     * Gives null on any reflective failure, and also when the stored value is not a recognised
     * engine.
     */
    private static String readPreferredField() { try { Field field = ShaderEngineUi.class.getDeclaredField("preferredEngine"); field.setAccessible(true); Object value = field.get(null); return canonical(value == null ? null : String.valueOf(value)); } catch (Throwable ignored) { return null; } }
    private static void setPreferredField(String value) { try { Field field = ShaderEngineUi.class.getDeclaredField("preferredEngine"); field.setAccessible(true); field.set(null, value); } catch (Throwable ignored) {} }
    private static Path file() { return gameDir().resolve("config/hei-prism-shaders.properties"); }
    /**
     * Writes to a ".tmp" sibling first and then moves it over the target, atomically when the file
     * system supports it and as a plain replace otherwise. All errors are swallowed, so choose
     * continues even if nothing was saved.
     */
    private static void save(String value) { try { Path file = file(); Files.createDirectories(file.getParent()); Properties p = new Properties(); p.setProperty("engine", value); Path tmp = file.resolveSibling(file.getFileName() + ".tmp"); try (OutputStream out = Files.newOutputStream(tmp)) { p.store(out, "Hei Prism shader engine"); } try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException e) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); } } catch (Throwable ignored) {} }
    /**
     * Gives null when the file is missing or unreadable, or when its "engine" value is not
     * canonical.
     */
    private static String load() { try { Path file = file(); if (!Files.exists(file)) return null; Properties p = new Properties(); try (InputStream in = Files.newInputStream(file)) { p.load(in); } return canonical(p.getProperty("engine")); } catch (Throwable ignored) { return null; } }
    /**
     * Looks up FabricLoader by name so there is no compile-time link to it; if that fails, falls
     * back to the absolute, normalized working directory.
     */
    private static Path gameDir() { try { Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader"); Object loader = loaderClass.getMethod("getInstance").invoke(null); Object dir = loaderClass.getMethod("getGameDir").invoke(loader); if (dir instanceof Path p) return p; } catch (Throwable ignored) {} return Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize(); }
    private static void toast(Object screen, String message) throws Exception { invoke(screen, "toast", message); }
    private static Object field(Object o, String name) throws Exception { Field f = findField(o.getClass(), name); f.setAccessible(true); return f.get(o); }
    /**
     * Walks up the superclass chain, so the closest declaring class wins and inherited private
     * fields can be found.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException { Class<?> c = type; while (c != null) { try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(name); }
    private static Object invoke(Object o, String name, Object... args) throws Exception { Method m = findMethod(o.getClass(), name, args); m.setAccessible(true); return m.invoke(o, args); }
    /**
     * A method matches on name and parameter count, and each non-null argument must be assignable
     * to the boxed parameter type; a null argument matches any parameter. The first match in
     * declaration order, searching from the subclass upward, is used. For example, invoke(screen,
     * "findBackend", "VULKAN") accepts findBackend(String) or findBackend(Object).
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException { Class<?> c = type; while (c != null) { for (Method m : c.getDeclaredMethods()) { if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue; Class<?>[] ps = m.getParameterTypes(); boolean ok = true; for (int i = 0; i < ps.length; i++) if (args[i] != null && !box(ps[i]).isAssignableFrom(args[i].getClass())) { ok = false; break; } if (ok) return m; } c = c.getSuperclass(); } throw new NoSuchMethodException(name); }
    /**
     * Maps primitive parameter types to their wrappers, so that a boxed argument such as an
     * Integer matches an int parameter.
     */
    private static Class<?> box(Class<?> t) { if (!t.isPrimitive()) return t; if (t == boolean.class) return Boolean.class; if (t == int.class) return Integer.class; if (t == long.class) return Long.class; if (t == double.class) return Double.class; if (t == float.class) return Float.class; if (t == short.class) return Short.class; if (t == byte.class) return Byte.class; if (t == char.class) return Character.class; return t; }
}
