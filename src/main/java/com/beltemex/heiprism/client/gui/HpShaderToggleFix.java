/*
 * Turns the shaders of a bundled Iris on and off through reflection, and reports each failure as a
 * message in ShaderBridge.lastApplyError instead of throwing. Enabling first refreshes the
 * installed pack list and picks a pack. It writes and saves that name into Iris's internal config
 * and records it in ShaderBridge.hpSelectedPack. It then asks the Iris API to enable and apply,
 * and reports success only once areShadersEnabled reads back true. Pack names pass through clean
 * and matching, so comparisons ignore case and placeholder values.
 */
package com.beltemex.heiprism.client.gui;

import java.util.Optional;

/**
 * Liga e desliga os shaders do Iris integrado via reflexão.
 *
 * Ao ligar, escolhe o último shader válido (memória, configuração do Iris,
 * pack atual ou o primeiro instalado), grava-o na configuração interna e
 * confirma no Iris que os shaders ficaram ativos. Falhas ficam em
 * {@code ShaderBridge.lastApplyError}.
 */
final class HpShaderToggleFix {

    private HpShaderToggleFix() {
    }

    /** Lê na API do Iris se os shaders estão ativos. */
    static boolean isEnabled() {
        // Any failure, including Iris being absent so that the class lookup throws, reads as
        // disabled, and a non-Boolean result also reads as false.
        try {
            Object config = irisApiConfig();
            if (config == null) return false;
            Object value = config.getClass().getMethod("areShadersEnabled").invoke(config);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Aplica o intento do usuário no Iris e confirma o estado antes da UI mudar. */
    static boolean setEnabled(boolean enabled) {
        // The error is cleared first so a stale message from an earlier attempt is not shown after
        // this call, and each fail path sets a fresh one.
        ShaderBridge.lastApplyError = null;
        try {
            Object config = irisApiConfig();
            if (config == null) return fail("Iris integrado não está disponível nesta sessão.");

            // Disabling skips pack selection entirely, and success requires the API to report
            // shaders off after apply.
            if (!enabled) {
                config.getClass().getMethod("setShadersEnabledAndApply", boolean.class).invoke(config, false);
                if (Boolean.TRUE.equals(config.getClass().getMethod("areShadersEnabled").invoke(config)))
                    return fail("O Iris não confirmou a desativação dos shaders.");
                ShaderBridge.lastApplyError = null;
                return true;
            }

            // The list is refreshed before reading so that a pack added to the folder since the
            // last scan can be chosen.
            ShaderBridge.refreshPackList();
            String[] packs = ShaderBridge.packs(false);
            if (packs == null || packs.length == 0)
                return fail("Nenhum shader instalado. Coloque um shaderpack na pasta shaderpacks e tente novamente.");

            String selected = choosePack(packs);
            if (selected == null)
                return fail("Shader não reconhecido. Selecione um shaderpack válido e tente novamente.");

            Object internal = irisInternalConfig();
            if (internal == null)
                return fail("A configuração interna do Iris não está disponível nesta sessão.");
            // The name is written and saved before enabling so that apply loads the chosen pack; a
            // failing save is ignored and the enable still goes ahead.
            internal.getClass().getMethod("setShaderPackName", String.class).invoke(internal, selected);
            try { internal.getClass().getMethod("save").invoke(internal); } catch (Throwable ignored) {}
            // This is remembered before the enable below, so choosePack prefers this pack next
            // time even if that enable then fails.
            ShaderBridge.hpSelectedPack = selected;

            config.getClass().getMethod("setShadersEnabledAndApply", boolean.class).invoke(config, true);
            if (!Boolean.TRUE.equals(config.getClass().getMethod("areShadersEnabled").invoke(config)))
                return fail("O Iris não confirmou a ativação dos shaders.");
            ShaderBridge.lastApplyError = null;
            // Preset hooks run only after confirmation, and any error from them does not turn this
            // success into a failure.
            try { HpShaderPresetManager.onShaderActivated(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable e) {
            return fail("Falha ao alterar shaders: " + shortMessage(e));
        }
    }

    /** Ativa uma pack instalada e confirma a ativação no Iris. */
    static boolean enableIrisPack(String packName) {
        ShaderBridge.lastApplyError = null;
        try {
            ShaderBridge.refreshPackList();
            String[] packs = ShaderBridge.packs(false);
            String selected = clean(packName);
            if (packs == null || packs.length == 0)
                return fail("Nenhum shader instalado. Coloque um shaderpack na pasta shaderpacks e tente novamente.");
            // Matching ignores case, and the installed spelling, not the caller's, is what gets
            // stored.
            if (selected == null || !contains(packs, selected))
                return fail("Shader não reconhecido: "
                    + (selected == null ? "seleção inválida" : selected));
            selected = matching(packs, selected);

            // Unlike setEnabled, both configs are fetched up front, so nothing is written when
            // either one is missing.
            Object internal = irisInternalConfig();
            Object config = irisApiConfig();
            if (internal == null || config == null)
                return fail("Iris integrado não está disponível nesta sessão.");
            internal.getClass().getMethod("setShaderPackName", String.class).invoke(internal, selected);
            try { internal.getClass().getMethod("save").invoke(internal); } catch (Throwable ignored) {}
            ShaderBridge.hpSelectedPack = selected;

            config.getClass().getMethod("setShadersEnabledAndApply", boolean.class).invoke(config, true);
            if (!Boolean.TRUE.equals(config.getClass().getMethod("areShadersEnabled").invoke(config)))
                return fail("O Iris não confirmou a ativação do shader.");
            ShaderBridge.lastApplyError = null;
            try { HpShaderPresetManager.onShaderActivated(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable e) {
            return fail("Falha ao ativar shader: " + shortMessage(e));
        }
    }

    /** Verdadeiro se os shaders estão ativos e a pack configurada no Iris é a indicada. */
    static boolean irisConfirmed(String pack, Object update) {
        // Both names pass through clean, so the check fails when either is null, empty or a
        // placeholder; case is ignored, so "BSL" confirms "bsl".
        if (!isEnabled()) return false;
        String configured = configuredPack();
        String selected = clean(pack);
        return selected != null && configured != null && selected.equalsIgnoreCase(configured);
    }

    /**
     * Tries, in order, the name remembered in hpSelectedPack, the name in Iris's internal config,
     * then ShaderBridge.currentPackName(), and returns the first one installed, in its installed
     * spelling. Otherwise it falls back to the first listed pack. That fallback is null when clean
     * rejects packs[0], and setEnabled reports this as an unrecognized shader.
     */
    private static String choosePack(String[] packs) {
        String memory = clean(ShaderBridge.hpSelectedPack);
        if (contains(packs, memory)) return matching(packs, memory);
        String configured = configuredPack();
        if (contains(packs, configured)) return matching(packs, configured);
        String current = clean(ShaderBridge.currentPackName());
        if (contains(packs, current)) return matching(packs, current);
        return packs.length > 0 ? clean(packs[0]) : null;
    }

    private static String configuredPack() {
        try {
            Object internal = irisInternalConfig();
            if (internal == null) return null;
            Object value = internal.getClass().getMethod("getShaderPackName").invoke(internal);
            // getShaderPackName may return an Optional or a plain value, and both are reduced to a
            // string or null.
            if (value instanceof Optional<?> optional) value = optional.orElse(null);
            return clean(value == null ? null : String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when IrisApi.getInstance() yields null, but throws when the class or a method
     * is missing; callers treat both outcomes as Iris being unavailable.
     */
    private static Object irisApiConfig() throws Exception {
        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
        Object instance = api.getMethod("getInstance").invoke(null);
        return instance == null ? null : instance.getClass().getMethod("getConfig").invoke(instance);
    }

    private static Object irisInternalConfig() throws Exception {
        Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
        return iris.getMethod("getIrisConfig").invoke(null);
    }

    private static boolean contains(String[] packs, String name) {
        return matching(packs, name) != null;
    }

    private static String matching(String[] packs, String name) {
        String selected = clean(name);
        if (packs == null || selected == null) return null;
        for (String pack : packs) {
            String clean = clean(pack);
            if (clean != null && clean.equalsIgnoreCase(selected)) return clean;
        }
        return null;
    }

    /**
     * Normalizes a name for comparison. After HpV14Names.clean and trimming, an empty string and
     * the placeholders "Nenhum" and "OFF" (in any case) become null, so they never match an
     * installed pack.
     */
    private static String clean(String value) {
        if (value == null) return null;
        value = HpV14Names.clean(value);
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() || "Nenhum".equalsIgnoreCase(value) || "OFF".equalsIgnoreCase(value) ? null : value;
    }

    private static boolean fail(String message) {
        ShaderBridge.lastApplyError = message;
        return false;
    }

    /**
     * Walks to the deepest cause, stopping if a cause points to itself, so a reflective invocation
     * wrapper reports the underlying error. The result is the simple class name plus ": message"
     * when the message is non-blank, for example "IllegalStateException: no pack".
     */
    private static String shortMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor != null && cursor.getCause() != null && cursor.getCause() != cursor)
            cursor = cursor.getCause();
        if (cursor == null) return "erro desconhecido";
        String message = cursor.getMessage();
        return cursor.getClass().getSimpleName()
            + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
