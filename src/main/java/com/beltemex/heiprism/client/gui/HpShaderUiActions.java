/*
 * Runs a shader on/off request from a screen through ShaderBridge and shows one toast with the
 * outcome, preferring ShaderBridge's recorded error and falling back to a generic message.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Method;

/** UI-side shader commands.  It centralizes texts and avoids divergent toasts. */
final class HpShaderUiActions {
    private HpShaderUiActions() {}

    static boolean applyToggle(Object screen, Boolean enabled) {
        // A null request counts as off.
        boolean wanted = Boolean.TRUE.equals(enabled);
        boolean ok = ShaderBridge.setShadersEnabled(wanted);
        String msg;
        if (ok) {
            msg = wanted ? "Shader ativado e aplicado." : "Shaders desativados.";
        } else {
            msg = ShaderBridge.lastErrorMessage();
            if (msg == null || msg.isBlank()) {
                msg = wanted ? "Não foi possível ativar o shader." : "Não foi possível desativar os shaders.";
            }
        }
        toast(screen, msg);
        return ok;
    }

    private static void toast(Object screen, String msg) {
        if (screen == null || msg == null || msg.isBlank()) return;
        try {
            // The screen's type is unknown here, so toast(String) is looked up on its class and
            // then each superclass, private methods included; if none is found, or the call
            // throws, no message is shown.
            Class<?> owner = screen.getClass(); Method m = null; Class<?> c = owner;
            while (c != null && m == null) {
                try { m = c.getDeclaredMethod("toast", String.class); } catch (NoSuchMethodException ignored) {}
                c = c.getSuperclass();
            }
            if (m != null) { m.setAccessible(true); m.invoke(screen, msg); }
        } catch (Throwable ignored) {}
    }
}
