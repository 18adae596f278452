/*
 * Holds an editable copy of the game's video options: capture() reads each one through
 * OptionBridge, clamps numbers into fixed ranges and records a Snapshot baseline. Callers change
 * the package-visible fields directly and then call markDirty or markProfileDirty, or call
 * setPreset to overwrite a bundle of fields at once. commit compares the fields against the
 * baseline and writes back only what changed, or every preset-governed option while a preset is
 * pending. It then saves once and takes a new baseline. hpPreset is a label derived from eight of
 * the fields and is not part of the Snapshot.
 */
package com.beltemex.heiprism.client.gui;

import java.util.Objects;

final class PendingSettings {
    boolean fullscreen;
    boolean vsync;
    /**
     * Set by every edit and cleared by commit; commit does nothing while this is false.
     */
    boolean dirty;
    /**
     * Set by setPreset and cleared only at the end of a successful commit; while set, commit
     * rewrites the preset-governed options even when they equal the baseline.
     */
    boolean basePresetPending;
    int fps;
    int guiScale;
    int fov;
    int mipmaps;
    int renderDistance;
    int simulationDistance;
    double gamma;
    double entityDistanceScaling;
    boolean entityShadows;
    int biomeBlendRadius;
    String chunkUpdatePriority;
    boolean ambientOcclusion;
    boolean improvedTransparency;
    double chunkSectionFadeInTime;
    boolean exclusiveFullscreen;
    boolean cutoutLeaves;
    String textureFiltering;
    int maxAnisotropyBit;
    boolean bobView;
    double fovEffectScale;
    double screenEffectScale;
    String graphicsPreset;
    String clouds;
    String particles;
    String backend;
    /**
     * Display label only: it is not in Snapshot, so a change to it alone never causes commit to
     * write anything.
     */
    String hpPreset;
    /**
     * Values as last read or written; capture() sets it and each commit replaces it, and commit
     * dereferences it, so instances must come from capture().
     */
    private Snapshot baseline;

    /**
     * Each OptionBridge read passes a fallback value, and numeric results are clamped, so a stored
     * fov of 150 becomes 110. hpPreset is computed after all fields are set because it reads them.
     * The baseline is taken last, so committing a fresh capture with no edits writes nothing.
     */
    static PendingSettings capture() {
        PendingSettings settings = new PendingSettings();
        settings.fullscreen = OptionBridge.windowFullscreen(OptionBridge.bool("fullscreen", false));
        settings.vsync = OptionBridge.bool("enableVsync", true);
        settings.fps = HpFpsCap.current(OptionBridge.intValue("framerateLimit", 120));
        settings.gamma = clamp(OptionBridge.doubleValue("gamma", 0.5), 0.0, 1.0);
        // The upper bound comes from OptionBridge.guiScaleMax() at capture time rather than from a
        // constant.
        settings.guiScale = clamp(OptionBridge.intValue("guiScale", 0), 0, OptionBridge.guiScaleMax());
        settings.fov = clamp(OptionBridge.intValue("fov", 70), 30, 110);
        settings.mipmaps = clamp(OptionBridge.intValue("mipmapLevels", 2), 0, 4);
        settings.renderDistance = clamp(OptionBridge.intValue("renderDistance", 12), 2, 32);
        settings.simulationDistance = clamp(OptionBridge.intValue("simulationDistance", 8), 5, 32);
        settings.entityDistanceScaling = clamp(OptionBridge.doubleValue("entityDistanceScaling", 1.0D), 0.5D, 5.0D);
        settings.entityShadows = OptionBridge.bool("entityShadows", true);
        settings.biomeBlendRadius = clamp(OptionBridge.intValue("biomeBlendRadius", 2), 0, 7);
        settings.chunkUpdatePriority = OptionBridge.enumName("prioritizeChunkUpdates", "NEARBY");
        settings.ambientOcclusion = OptionBridge.bool("ambientOcclusion", true);
        settings.improvedTransparency = OptionBridge.bool("improvedTransparency", false);
        settings.chunkSectionFadeInTime = clamp(OptionBridge.doubleValue("chunkSectionFadeInTime", 0.75D), 0.0D, 2.0D);
        settings.exclusiveFullscreen = OptionBridge.bool("exclusiveFullscreen", false);
        settings.cutoutLeaves = OptionBridge.bool("cutoutLeaves", true);
        settings.textureFiltering = OptionBridge.enumName("textureFiltering", "RGSS");
        settings.maxAnisotropyBit = clamp(OptionBridge.intValue("maxAnisotropyBit", 0), 0, 3);
        settings.bobView = OptionBridge.bool("bobView", true);
        settings.fovEffectScale = clamp(OptionBridge.doubleValue("fovEffectScale", 1.0D), 0.0D, 1.0D);
        settings.screenEffectScale = clamp(OptionBridge.doubleValue("screenEffectScale", 1.0D), 0.0D, 1.0D);
        settings.graphicsPreset = OptionBridge.enumName("graphicsPreset", "FANCY");
        settings.clouds = OptionBridge.enumName("cloudStatus", "FAST");
        settings.particles = OptionBridge.enumName("particles", "ALL");
        settings.backend = OptionBridge.enumName("preferredGraphicsBackend", "DEFAULT");
        settings.hpPreset = detectHpPreset(settings);
        settings.baseline = Snapshot.of(settings);
        return settings;
    }

    /**
     * Only flags the change; hpPreset is not recomputed, so after editing any field that
     * detectHpPreset checks, use markProfileDirty instead.
     */
    void markDirty() {
        this.dirty = true;
    }

    void markProfileDirty() {
        this.dirty = true;
        // Recomputing the label lets it fall back to "Personalizado" as soon as an edit breaks a
        // preset match.
        this.hpPreset = detectHpPreset(this);
    }

    /**
     * Unsupported indices return before anything changes, so the object is neither modified nor
     * marked dirty.
     */
    void setPreset(int index) {
        if (!HpShaderModeSupport.isIndexSupported(index)) {
            return;
        }
        switch (index) {
            case 0 -> {
                this.hpPreset = "Ultra";
                this.graphicsPreset = "FABULOUS";
                this.renderDistance = 32;
                this.simulationDistance = 16;
                this.mipmaps = 4;
                this.clouds = "FANCY";
                this.particles = "ALL";
                this.fps = HpFpsCap.UNLIMITED;
                this.vsync = false;
            }
            case 1 -> {
                this.hpPreset = "Alto";
                this.graphicsPreset = "FANCY";
                this.renderDistance = 20;
                this.simulationDistance = 10;
                this.mipmaps = 4;
                this.clouds = "FANCY";
                this.particles = "ALL";
                this.fps = 180;
                this.vsync = false;
            }
            case 2 -> {
                this.hpPreset = "Médio";
                this.graphicsPreset = "FANCY";
                this.renderDistance = 12;
                this.simulationDistance = 8;
                this.mipmaps = 2;
                this.clouds = "FAST";
                this.particles = "DECREASED";
                this.fps = 120;
                this.vsync = true;
            }
            case 3 -> {
                this.hpPreset = "Baixo";
                this.graphicsPreset = "FAST";
                this.renderDistance = 8;
                this.simulationDistance = 6;
                this.mipmaps = 1;
                this.clouds = "OFF";
                this.particles = "DECREASED";
                this.fps = 90;
                this.vsync = true;
            }
            // Any supported index other than 0 to 3 lands here, including negative ones.
            default -> {
                this.hpPreset = "Batata";
                this.graphicsPreset = "FAST";
                this.renderDistance = 6;
                this.simulationDistance = 5;
                this.mipmaps = 0;
                this.clouds = "OFF";
                this.particles = "MINIMAL";
                this.fps = 60;
                this.vsync = true;
            }
        }
        // Forces commit to rewrite the whole preset group even if some values already matched the
        // baseline.
        this.basePresetPending = true;
        this.dirty = true;
        HpShaderPresetManager.applyPreset(this.hpPreset);
        // Runs after the preset's fields and label are set, so it sees the new values.
        HpHighQualityOptimizer.tune(this, index);
    }

    /**
     * If index 2 is unsupported, setPreset changes nothing and only the label below is replaced.
     * The label is not one detectHpPreset returns, so markProfileDirty or a new capture replaces
     * it.
     */
    void safeDefaults() {
        this.setPreset(2);
        this.hpPreset = "Seguro";
    }

    /**
     * With nothing dirty it returns at once. If the fields were edited and then changed back with
     * no preset pending, the snapshot equals the baseline, so only the dirty flag is cleared and
     * nothing is written or saved.
     */
    void commit() {
        if (!this.dirty) {
            return;
        }
        Snapshot current = Snapshot.of(this);
        if (!this.basePresetPending && current.equals(this.baseline)) {
            this.dirty = false;
            return;
        }
        Snapshot old = this.baseline;
        // Kept in a local so every check below uses the same value.
        boolean basePreset = this.basePresetPending;
        // Falls back to writing the raw enum when the bridge cannot apply the preset as a whole. A
        // value edited with no preset pending is written as the raw enum too.
        if (basePreset ? !OptionBridge.applyGraphicsPreset(this.graphicsPreset)
                : !Objects.equals(this.graphicsPreset, old.graphicsPreset)) {
            OptionBridge.setEnum("graphicsPreset", this.graphicsPreset);
        }
        // Options that setPreset assigns are written whenever a preset is pending, changed or not.
        if (basePreset || this.vsync != old.vsync) {
            OptionBridge.set("enableVsync", this.vsync);
        }
        if (basePreset || this.fps != old.fps) {
            HpFpsCap.set(this.fps);
            // HpFpsCap receives the full value, but the option is capped: an fps of 300 writes 300
            // to HpFpsCap and 260 to framerateLimit.
            OptionBridge.setNumber("framerateLimit", this.fps >= 260 ? 260 : this.fps);
        }
        // Gamma and fov are not touched by setPreset, so they are written only on an actual
        // change. Double.compare is used rather than !=, so NaN counts as equal to NaN.
        if (Double.compare(this.gamma, old.gamma) != 0) {
            OptionBridge.setNumber("gamma", this.gamma);
        }
        if (this.fov != old.fov) {
            OptionBridge.setNumber("fov", this.fov);
        }
        if (basePreset || this.mipmaps != old.mipmaps) {
            OptionBridge.setNumber("mipmapLevels", this.mipmaps);
        }
        if (basePreset || this.renderDistance != old.renderDistance) {
            OptionBridge.setNumber("renderDistance", this.renderDistance);
        }
        if (basePreset || this.simulationDistance != old.simulationDistance) {
            OptionBridge.setNumber("simulationDistance", this.simulationDistance);
        }
        if (basePreset || !Objects.equals(this.clouds, old.clouds)) {
            OptionBridge.setEnum("cloudStatus", this.clouds);
        }
        if (basePreset || !Objects.equals(this.particles, old.particles)) {
            OptionBridge.setEnum("particles", this.particles);
        }
        // Options below are written only when the bridge reports them available; a pending preset
        // still forces a rewrite of these.
        if (OptionBridge.available("entityDistanceScaling")
                && (basePreset || Double.compare(this.entityDistanceScaling, old.entityDistanceScaling) != 0)) {
            OptionBridge.setNumber("entityDistanceScaling", this.entityDistanceScaling);
        }
        if (OptionBridge.available("entityShadows") && (basePreset || this.entityShadows != old.entityShadows)) {
            OptionBridge.set("entityShadows", this.entityShadows);
        }
        if (OptionBridge.available("biomeBlendRadius")
                && (basePreset || this.biomeBlendRadius != old.biomeBlendRadius)) {
            OptionBridge.setNumber("biomeBlendRadius", this.biomeBlendRadius);
        }
        if (OptionBridge.available("prioritizeChunkUpdates")
                && (basePreset || !Objects.equals(this.chunkUpdatePriority, old.chunkUpdatePriority))) {
            OptionBridge.setEnum("prioritizeChunkUpdates", this.chunkUpdatePriority);
        }
        if (OptionBridge.available("ambientOcclusion")
                && (basePreset || this.ambientOcclusion != old.ambientOcclusion)) {
            OptionBridge.set("ambientOcclusion", this.ambientOcclusion);
        }
        if (OptionBridge.available("improvedTransparency")
                && (basePreset || this.improvedTransparency != old.improvedTransparency)) {
            OptionBridge.set("improvedTransparency", this.improvedTransparency);
        }
        if (OptionBridge.available("chunkSectionFadeInTime")
                && (basePreset || Double.compare(this.chunkSectionFadeInTime, old.chunkSectionFadeInTime) != 0)) {
            OptionBridge.setNumber("chunkSectionFadeInTime", this.chunkSectionFadeInTime);
        }
        if (OptionBridge.available("cutoutLeaves") && (basePreset || this.cutoutLeaves != old.cutoutLeaves)) {
            OptionBridge.set("cutoutLeaves", this.cutoutLeaves);
        }
        if (OptionBridge.available("textureFiltering")
                && (basePreset || !Objects.equals(this.textureFiltering, old.textureFiltering))) {
            OptionBridge.setEnum("textureFiltering", this.textureFiltering);
        }
        if (OptionBridge.available("maxAnisotropyBit")
                && (basePreset || this.maxAnisotropyBit != old.maxAnisotropyBit)) {
            OptionBridge.setNumber("maxAnisotropyBit", this.maxAnisotropyBit);
        }
        // Display and camera options from here on are written only on a real change, even with a
        // preset pending.
        if (OptionBridge.available("exclusiveFullscreen") && this.exclusiveFullscreen != old.exclusiveFullscreen) {
            OptionBridge.set("exclusiveFullscreen", this.exclusiveFullscreen);
        }
        if (OptionBridge.available("bobView") && this.bobView != old.bobView) {
            OptionBridge.set("bobView", this.bobView);
        }
        if (OptionBridge.available("fovEffectScale") && Double.compare(this.fovEffectScale, old.fovEffectScale) != 0) {
            OptionBridge.setNumber("fovEffectScale", this.fovEffectScale);
        }
        if (OptionBridge.available("screenEffectScale")
                && Double.compare(this.screenEffectScale, old.screenEffectScale) != 0) {
            OptionBridge.setNumber("screenEffectScale", this.screenEffectScale);
        }
        // Backend, fullscreen and GUI scale are written on change without an availability check.
        if (!Objects.equals(this.backend, old.backend)) {
            OptionBridge.setEnum("preferredGraphicsBackend", this.backend);
        }
        if (this.fullscreen != old.fullscreen) {
            OptionBridge.set("fullscreen", this.fullscreen);
        }
        if (this.guiScale != old.guiScale) {
            OptionBridge.setNumber("guiScale", this.guiScale);
        }
        // Save runs once after all writes. The flags are reset only after it, so if a write
        // throws, the next commit still sees the preset as pending.
        OptionBridge.save();
        this.baseline = Snapshot.of(this);
        this.dirty = false;
        this.basePresetPending = false;
    }

    /**
     * The five tables are checked in order and the first full match wins. They mirror setPreset's
     * values, so a preset just applied is detected again unless a later step changed one of these
     * eight fields. Médio with renderDistance 13 yields "Personalizado".
     */
    private static String detectHpPreset(PendingSettings settings) {
        if (matches(settings, "FABULOUS", 32, 16, 4, "FANCY", "ALL", HpFpsCap.UNLIMITED, false)) {
            return "Ultra";
        }
        if (matches(settings, "FANCY", 20, 10, 4, "FANCY", "ALL", 180, false)) {
            return "Alto";
        }
        if (matches(settings, "FANCY", 12, 8, 2, "FAST", "DECREASED", 120, true)) {
            return "Médio";
        }
        if (matches(settings, "FAST", 8, 6, 1, "OFF", "DECREASED", 90, true)) {
            return "Baixo";
        }
        if (matches(settings, "FAST", 6, 5, 0, "OFF", "MINIMAL", 60, true)) {
            return "Batata";
        }
        return "Personalizado";
    }

    /**
     * Literals sit on the left of equals, so a null string field simply fails the match instead of
     * throwing.
     */
    private static boolean matches(PendingSettings s, String graphics, int view, int sim, int mip, String cloud, String particle, int cap, boolean sync) {
        return graphics.equals(s.graphicsPreset)
                && view == s.renderDistance
                && sim == s.simulationDistance
                && mip == s.mipmaps
                && cloud.equals(s.clouds)
                && particle.equals(s.particles)
                && cap == s.fps
                && sync == s.vsync;
    }

    /**
     * With value 40, min 2 and max 32, Math.min gives 32 and Math.max keeps 32. If min exceeds
     * max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A NaN input passes through unchanged, because Math.min and Math.max both return NaN.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Record equality compares every component, with doubles compared the way Double.compare does.
     * It excludes dirty, basePresetPending, hpPreset and baseline, so commit's change test covers
     * only option values.
     */
    private record Snapshot(boolean fullscreen, boolean vsync, int fps, int guiScale, int fov, int mipmaps,
            int renderDistance, int simulationDistance, double gamma, double entityDistanceScaling,
            boolean entityShadows, int biomeBlendRadius, String chunkUpdatePriority, boolean ambientOcclusion,
            boolean improvedTransparency, double chunkSectionFadeInTime, boolean exclusiveFullscreen,
            boolean cutoutLeaves, String textureFiltering, int maxAnisotropyBit, boolean bobView, double fovEffectScale,
            double screenEffectScale, String graphicsPreset, String clouds, String particles, String backend) {

        /**
         * A new option field must be added both here and to the record, or commit's equality test
         * will miss edits to it.
         */
        static Snapshot of(PendingSettings s) {
            return new Snapshot(s.fullscreen, s.vsync, s.fps, s.guiScale, s.fov, s.mipmaps, s.renderDistance,
                    s.simulationDistance, s.gamma, s.entityDistanceScaling, s.entityShadows, s.biomeBlendRadius,
                    s.chunkUpdatePriority, s.ambientOcclusion, s.improvedTransparency, s.chunkSectionFadeInTime,
                    s.exclusiveFullscreen, s.cutoutLeaves, s.textureFiltering, s.maxAnisotropyBit, s.bobView,
                    s.fovEffectScale, s.screenEffectScale, s.graphicsPreset, s.clouds, s.particles, s.backend);
        }
    }
}
