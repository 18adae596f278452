/*
 * Applies a shaderpack chosen in the UI to the selected engine and returns a
 * ShaderBridge.SelectionResult describing the outcome. selectPack finds the pack by exact name,
 * resolves the engine and rejects sessions with conflicting runtimes loaded. It stages the pack
 * for restart when the engine is not loaded, and otherwise enables it at once through
 * HpShaderToggleFix and then notifies HpShaderPresetManager. Bridge methods are called by
 * reflection, and thrown errors become a message stored in ShaderBridge.lastApplyError.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Method;

final class HpShaderController {
    private HpShaderController() {
    }

    static ShaderBridge.SelectionResult selectPack(String requestedName, String backend) {
        // Cleared first so an error from an earlier selection is not reported for this one.
        ShaderBridge.lastApplyError = null;
        ShaderBridge.PackInfo pack = findPack(requestedName);
        if (pack == null || !pack.valid) {
            return result(false, requestedName, "Nenhum", backend, false, false, false,
                    "Este arquivo não foi reconhecido como shaderpack válido.");
        }
        // Recorded before the engine check, so the pack stays selected even when the result below
        // only asks for an engine.
        ShaderBridge.hpSelectedPack = pack.name;
        String engine = ShaderUiV2.selectedEngine(backend);
        // Anything other than the three engine names, including null, is treated as no engine.
        if (engine == null || (!engine.equals("Iris") && !engine.equals("OptiFine") && !engine.equals("Vitrail"))) {
            engine = "Nenhum";
        }
        // Only "Vitrail" reports VULKAN; every other engine reports OPENGL.
        String api = "Vitrail".equals(engine) ? "VULKAN" : "OPENGL";
        String advisory = (pack.irisExclusive && !"Iris".equals(engine))
                ? " Este pack usa recursos avançados do Iris; o HP manterá o motor escolhido."
                : "";
        if ("Nenhum".equals(engine)) {
            return result(true, pack.name, engine, backend, false, false, false,
                    "Escolha Iris, OptiFine ou Vitrail antes de ativar este shaderpack.");
        }
        try {
            // The three conflict checks run before any state is written, and each returns
            // session=true and restart=true; for example, choosing "Iris" while Vitrail is loaded
            // stops at the second check.
            if ("Vitrail".equals(engine) && HpRuntimeManager.irisLoaded()) {
                return result(true, pack.name, engine, api, true, false, true,
                        "Iris está carregado nesta sessão. Para usar Vitrail, troque o motor e reinicie apenas uma vez; depois os shaderpacks do Vitrail abrem sem reinício.");
            }
            if (("Iris".equals(engine) || ("OptiFine".equals(engine) && !HpRuntimeManager.nativeOptifineLoaded())) && HpRuntimeManager.vitrailLoaded()) {
                return result(true, pack.name, engine, api, true, false, true,
                        "Vitrail está carregado nesta sessão. Para usar " + engine + ", troque o motor e reinicie apenas uma vez; depois os shaderpacks abrem sem reinício.");
            }
            if ("OptiFine".equals(engine) && HpRuntimeManager.nativeOptifineLoaded()
                    && (HpRuntimeManager.irisLoaded() || HpRuntimeManager.vitrailLoaded())) {
                return result(true, pack.name, engine, api, true, false, true,
                        "OptiFine nativo está em conflito com outro motor de shaders carregado. Mantenha apenas um motor ativo por sessão.");
            }

            // When the engine is not loaded, the pack is staged and presets are prepared for the
            // next start. The result has hotSwap=false, restart taken from ensureEngine, and its
            // message.
            if (!HpRuntimeManager.isEngineLoaded(engine)) {
                stageForEngine(engine, pack.name);
                HpShaderPresetManager.prepareForRestart(pack.name);
                HpRuntimeManager.Result runtime = HpRuntimeManager.ensureEngine(engine);
                boolean prepared = runtime.prepared();
                return result(true, pack.name, engine, api, true, false, prepared, runtime.message + advisory);
            }

            boolean applied;
            if ("Iris".equals(engine)) {
                applied = HpShaderToggleFix.enableIrisPack(pack.name);
            } else if ("Vitrail".equals(engine)) {
                invokeBridge("writeVitrailState", new Class<?>[]{String.class, boolean.class}, pack.name, true);
                applied = HpShaderToggleFix.setEnabled(true);
            } else {
                // OptiFine-format packs go to native OptiFine when it is present; otherwise they
                // use the Iris path, which isEngineLoaded accepted because Iris and Sodium are
                // loaded.
                if (HpRuntimeManager.nativeOptifineLoaded()) {
                    invokeBridge("writeOptifinePack", new Class<?>[]{String.class}, pack.name);
                    applied = HpShaderToggleFix.setEnabled(true);
                } else {
                    applied = HpShaderToggleFix.enableIrisPack(pack.name);
                }
            }

            if (applied) {
                HpShaderPresetManager.onPackActivated(pack.name);
                String presetMessage = HpShaderPresetManager.lastMessage();
                String suffix = presetMessage == null || presetMessage.isBlank() ? "" : " " + presetMessage;
                String base = "OptiFine".equals(engine) && !HpRuntimeManager.nativeOptifineLoaded()
                        ? "Shaderpack OptiFine-format aplicado pelo runtime de compatibilidade do HP."
                        : "Shaderpack aplicado imediatamente com " + engine + ".";
                return result(true, pack.name, engine, api, false, true, false, base + suffix + advisory);
            }
            // The toggle reported failure; the bridge supplies the message.
            return result(true, pack.name, engine, api, false, false, false, ShaderBridge.lastErrorMessage() + advisory);
        } catch (Throwable error) {
            // shortError unwraps the InvocationTargetException thrown by invokeBridge, so the
            // message is the bridge's own error.
            ShaderBridge.lastApplyError = "Falha ao aplicar o shaderpack com " + engine + ": " + shortError(error);
            return result(true, pack.name, engine, api, false, false, false, ShaderBridge.lastApplyError + advisory);
        }
    }

    private static void stageForEngine(String engine, String packName) throws Exception {
        // Vitrail is staged through writeVitrailState with enabled=true; every other engine,
        // OptiFine included, goes through stageIrisPack.
        if ("Vitrail".equals(engine)) {
            invokeBridge("writeVitrailState", new Class<?>[]{String.class, boolean.class}, packName, true);
        } else {
            invokeBridge("stageIrisPack", new Class<?>[]{String.class}, packName);
        }
    }

    private static ShaderBridge.PackInfo findPack(String requestedName) {
        if (requestedName == null) {
            return null;
        }
        // The first exact, case-sensitive name match wins, and the list for false is searched
        // before the list for true; null or no match yields null, which selectPack reports as
        // invalid.
        for (ShaderBridge.PackInfo pack : ShaderBridge.packInfos(false)) {
            if (pack.name.equals(requestedName)) {
                return pack;
            }
        }
        for (ShaderBridge.PackInfo pack : ShaderBridge.packInfos(true)) {
            if (pack.name.equals(requestedName)) {
                return pack;
            }
        }
        return null;
    }

    private static Object invokeBridge(String name, Class<?>[] types, Object... args) throws Exception {
        // Parameter types must match exactly, such as primitive boolean.class; setAccessible
        // allows non-public bridge methods, and the null target works because they are static.
        Method method = ShaderBridge.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static ShaderBridge.SelectionResult result(boolean valid, String displayName, String engine, String api, boolean session, boolean hotSwap, boolean restart, String message) {
        return new ShaderBridge.SelectionResult(valid, displayName, engine, api, session, hotSwap, restart, message);
    }

    private static String shortError(Throwable error) {
        Throwable cur = error;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String message = cur.getMessage();
        // Unlike HpLog.compact, this returns only the message, or the class name when the message
        // is empty.
        return message == null || message.isBlank() ? cur.getClass().getSimpleName() : message;
    }
}
