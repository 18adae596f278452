package com.beltemex.heiprism.client.gui;

/**
 * Resolves the shader engine from the selected pack and switches to it
 * before the pack is applied. Iris-exclusive packs use Iris, the rest OptiFine;
 * unknown packs fall back to Iris.
 */
final class HpV14AutoEngine {
    private HpV14AutoEngine() {}

    static ShaderBridge.SelectionResult selectPack(String packName, String backend) {
        String engine = chooseEngine(packName);
        // If switching to the resolved engine throws, Iris is tried; both failures are ignored and
        // the pack is still selected.
        try { ShaderUiV2.choose(null, engine); } catch (Throwable ignored) {
            try { ShaderUiV2.choose(null, "Iris"); } catch (Throwable ignored2) {}
        }
        return HpShaderController.selectPack(packName, backend);
    }

    static String chooseEngine(String packName) {
        try {
            // Names must match exactly, case included.
            if (packName != null) for (ShaderBridge.PackInfo info : ShaderBridge.packInfos(false))
                if (info != null && packName.equals(info.name)) return info.irisExclusive ? "Iris" : "OptiFine";
        } catch (Throwable ignored) {}
        return "Iris";
    }

    static String runtimeCanonical(String value) {
        // Anything unrecognised maps to "Nenhum".
        String engine = canonicalEngine(value); return engine == null ? "Nenhum" : engine;
    }

    static String canonicalEngine(String value) {
        // Only "iris" and "optifine" are recognised, ignoring case and surrounding spaces.
        if (value == null) return null; value = value.trim();
        if (value.equalsIgnoreCase("iris")) return "Iris";
        if (value.equalsIgnoreCase("optifine")) return "OptiFine";
        return null;
    }
}
