/*
 * Opens a shaderpack options screen for the given backend, trying OptiFine and Iris screen classes
 * by reflection in an order set by the selected engine and format label. open refuses when no pack
 * is selected, builds the screen with the caller's screen as parent through constructWithParent,
 * and shows it via setScreen. Each failure path reports through toast on the parent and returns
 * false.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Abre a tela de opções do shaderpack pelo Iris ou pelo OptiFine.
 */
final class HpShaderSettingsRouter {
    private HpShaderSettingsRouter() {}

    /**
     * Only a null pack name gives the selection prompt; any other value, even "OFF", gives the
     * open label.
     */
    static String settingsLabel(String backend) {
        return ShaderBridge.currentPackName(backend) == null ? "Selecione um shaderpack" : "Abrir configurações";
    }

    static boolean open(Object parent, String backend) {
        try {
            String current = ShaderBridge.currentPackName(backend);
            // Blank and "OFF" also count as no pack here.
            if (current == null || current.isBlank() || "OFF".equalsIgnoreCase(current)) {
                toast(parent, "Selecione um shaderpack antes de abrir as opções.");
                return false;
            }

            String forced = ShaderBridge.selectedFormatLabel(backend);
            String engine = ShaderUiV2.selectedEngine(backend);
            // A format label containing "iris recomendado" forces Iris even when OptiFine is the
            // selected engine.
            boolean iris = forced != null && forced.toLowerCase().contains("iris recomendado");

            // With OptiFine selected and Iris not forced, OptiFine is tried first, then Iris.
            // Otherwise Iris comes first and OptiFine is the fallback, unless OptiFine is the
            // engine, which happens only when Iris was forced.
            Object screen = null;
            if (!iris && "OptiFine".equalsIgnoreCase(engine)) {
                screen = tryOptiFine(parent);
            }
            if (screen == null) {
                screen = tryIris(parent);
            }
            if (screen == null && !"OptiFine".equalsIgnoreCase(engine)) {
                screen = tryOptiFine(parent);
            }

            if (screen == null) {
                toast(parent, "Não foi possível abrir as opções deste shaderpack.");
                return false;
            }
            setScreen(screen);
            return true;
        } catch (Throwable t) {
            toast(parent, "Falha ao abrir opções do shader: " + shortError(t));
            return false;
        }
    }

    private static Object tryIris(Object parent) {
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.gui.screen.ShaderPackScreen");
            return constructWithParent(c, parent);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries the shader list screen before the shader options screen and returns the first that can
     * be built.
     */
    private static Object tryOptiFine(Object parent) {
        for (String name : new String[]{
                "net.optifine.shaders.gui.GuiShaders",
                "net.optifine.shaders.gui.GuiShaderOptions"
        }) {
            try {
                Class<?> c = Class.forName(name);
                Object s = constructWithParent(c, parent);
                if (s != null) return s;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * The first pass wants a one-argument constructor whose parameter type accepts the parent. The
     * second accepts any one-argument constructor whose parameter type name ends in "Screen",
     * where newInstance may still fail. A null parent or any exception yields null.
     */
    private static Object constructWithParent(Class<?> c, Object parent) {
        try {
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                if (p.length == 1 && parent != null && p[0].isAssignableFrom(parent.getClass())) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(parent);
                }
            }
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                if (p.length == 1 && parent != null && p[0].getName().endsWith("Screen")) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(parent);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Gets gui from a public field or else a public no-arg method of that name. A public setScreen
     * accepting the screen's type is preferred, otherwise the first declared one-argument
     * setScreen is forced accessible. Anything not found throws, which open turns into a toast.
     */
    private static void setScreen(Object screen) throws Exception {
        Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
        Object minecraft = mc.getMethod("getInstance").invoke(null);
        Object gui = null;
        try {
            gui = mc.getField("gui").get(minecraft);
        } catch (Throwable ignored) {}
        if (gui == null) {
            try {
                gui = mc.getMethod("gui").invoke(minecraft);
            } catch (Throwable ignored) {}
        }
        if (gui == null) throw new IllegalStateException("GUI do Minecraft indisponível");

        for (Method m : gui.getClass().getMethods()) {
            if (m.getName().equals("setScreen") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(screen.getClass())) {
                m.invoke(gui, screen);
                return;
            }
        }
        for (Method m : gui.getClass().getDeclaredMethods()) {
            if (m.getName().equals("setScreen") && m.getParameterCount() == 1) {
                m.setAccessible(true);
                m.invoke(gui, screen);
                return;
            }
        }
        throw new NoSuchMethodException("Gui.setScreen");
    }

    /**
     * Calls a toast(String) declared on the parent's own class; a null parent, or one without that
     * method, gets no message.
     */
    private static void toast(Object screen, String msg) {
        if (screen == null) return;
        try {
            Method m = screen.getClass().getDeclaredMethod("toast", String.class);
            m.setAccessible(true);
            m.invoke(screen, msg);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks to the deepest cause and returns its message, or its simple class name when the
     * message is null or blank.
     */
    private static String shortError(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        return m == null || m.isBlank() ? c.getClass().getSimpleName() : m;
    }
}
