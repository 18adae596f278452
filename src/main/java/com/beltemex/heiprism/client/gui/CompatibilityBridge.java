/*
 * Decides whether detected rendering mods count as conflicts. Each detector caches its first
 * answer in a nullable Boolean, so later calls skip the loader and class lookups. Detection ORs a
 * Fabric mod-id check with lookups of known class names. The rules then combine these results with
 * ShaderBridge's Iris and Vulkan queries, which are not cached here. statusLabel and
 * blockingSummary turn the outcome into user-facing text.
 */
package com.beltemex.heiprism.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Centraliza a regra de compatibilidade. O Sodium é permitido somente
 * enquanto Iris estiver instalado; sem o Iris, Sodium é tratado como conflito.
 *
 * OptiFine e OptiFabric são conflito quando o Iris está instalado ou o
 * backend é Vulkan.
 */
final class CompatibilityBridge {
    /**
     * Null means not yet checked. After the first check the answer stays fixed for the session.
     */
    private static Boolean sodium;
    private static Boolean optifine;
    private static Boolean optifabric;

    private CompatibilityBridge() {
    }

    static boolean isSodiumPresent() {
        if (sodium == null) {
            sodium = modLoaded("sodium")
                    || classPresent("net.caffeinemc.mods.sodium.client.SodiumClientMod")
                    || classPresent("me.jellysquid.mods.sodium.client.SodiumClientMod");
        }
        return sodium;
    }

    static boolean isOptiFinePresentPhysical() {
        if (optifine == null) {
            optifine = modLoaded("optifine")
                    || classPresent("net.optifine.Config")
                    || classPresent("optifine.OptiFineTransformationService");
        }
        return optifine;
    }

    static boolean isOptiFabricPresent() {
        if (optifabric == null) {
            optifabric = modLoaded("optifabric")
                    || classPresent("me.modmuss50.optifabric.mod.Optifabric");
        }
        return optifabric;
    }

    static boolean sodiumIsAllowedDependency() {
        return isSodiumPresent() && ShaderBridge.irisInstalledRaw();
    }

    static boolean sodiumStandaloneConflict() {
        return isSodiumPresent() && !sodiumIsAllowedDependency();
    }

    static boolean optiFineBinaryConflict() {
        // A conflict needs OptiFine or OptiFabric to be found, plus either Iris or a Vulkan
        // backend. For example, OptiFine alone on a non-Vulkan backend without Iris is not a
        // conflict.
        return (isOptiFinePresentPhysical() || isOptiFabricPresent())
                && (ShaderBridge.irisInstalledRaw() || ShaderBridge.isBackendVulkan());
    }

    static boolean hasBlockingMods() {
        return sodiumStandaloneConflict() || optiFineBinaryConflict();
    }

    static String blockingSummary() {
        List<String> found = new ArrayList<>();
        if (sodiumStandaloneConflict()) found.add("Sodium sem o runtime Iris compatível");
        // When both OptiFabric and OptiFine are present, only "OptiFabric" is listed.
        if (optiFineBinaryConflict()) found.add(isOptiFabricPresent() ? "OptiFabric" : "OptiFine");
        // Returns "Nenhum" when nothing conflicts, and joins two labels with " + ".
        return found.isEmpty() ? "Nenhum" : String.join(" + ", found);
    }

    static String statusLabel() {
        if (hasBlockingMods()) return "Conflito: " + blockingSummary();
        if (sodiumIsAllowedDependency()) return "Compatível — Sodium gerenciado pelo Hei Prism/Iris";
        return "Compatível";
    }

    /**
     * Uses reflection so that an absent Fabric loader yields false instead of a linkage error.
     */
    private static boolean modLoaded(String id) {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object result = loader.getMethod("isModLoaded", String.class).invoke(instance, id);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false for initialize checks that the class exists without running its static
            // initializer.
            Class.forName(name, false, CompatibilityBridge.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike the physical check, this also requires the engine preference to permit OptiFine.
     */
    static boolean isOptiFinePresent() {
        return HpEnginePreference.permits("OptiFine") && isOptiFinePresentPhysical();
    }
}
