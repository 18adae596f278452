package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Minecraft's Options: the options the mod reads, with the game's usual defaults,
 * loaded from and saved to options.txt as name:value lines. Lines it does not know are kept.
 */
public final class Options {
    public enum CloudStatus { OFF, FAST, FANCY }
    public enum ParticleStatus { ALL, DECREASED, MINIMAL }
    public enum PrioritizeChunkUpdates { NONE, PLAYER_AFFECTED, NEARBY }
    public enum TextureFilteringMethod { NEAREST, LINEAR, RGSS, ANISOTROPIC }
    public enum PreferredGraphicsBackend { DEFAULT, OPENGL, VULKAN }

    private final Path file;
    private final Map<String, OptionInstance<?>> options = new LinkedHashMap<>();
    private final List<String> unknownLines = new ArrayList<>();

    public Options(File gameDirectory) {
        file = gameDirectory.toPath().resolve("options.txt");
        add("renderDistance", 12);
        add("simulationDistance", 12);
        add("framerateLimit", 120);
        add("enableVsync", true);
        add("fullscreen", false);
        add("gamma", 0.5);
        add("guiScale", 0);
        add("fov", 70);
        add("graphicsPreset", GraphicsPreset.FANCY);
        add("cloudStatus", CloudStatus.FANCY);
        add("particles", ParticleStatus.ALL);
        add("mipmapLevels", 4);
        add("preferredGraphicsBackend", PreferredGraphicsBackend.DEFAULT);
        add("entityDistanceScaling", 1.0);
        add("entityShadows", true);
        add("biomeBlendRadius", 2);
        add("prioritizeChunkUpdates", PrioritizeChunkUpdates.NONE);
        add("ambientOcclusion", true);
        add("improvedTransparency", false);
        add("chunkSectionFadeInTime", 0.75);
        add("exclusiveFullscreen", false);
        add("cutoutLeaves", true);
        add("textureFiltering", TextureFilteringMethod.RGSS);
        add("maxAnisotropyBit", 0);
        add("bobView", true);
        add("fovEffectScale", 1.0);
        add("screenEffectScale", 1.0);
        load();
    }

    private void add(String name, Object initial) {
        options.put(name, new OptionInstance<>(initial));
    }

    @SuppressWarnings("unchecked")
    private <T> OptionInstance<T> option(String name) {
        return (OptionInstance<T>) options.get(name);
    }

    public OptionInstance<Integer> renderDistance() { return option("renderDistance"); }
    public OptionInstance<Integer> simulationDistance() { return option("simulationDistance"); }
    public OptionInstance<Integer> framerateLimit() { return option("framerateLimit"); }
    public OptionInstance<Boolean> enableVsync() { return option("enableVsync"); }
    public OptionInstance<Boolean> fullscreen() { return option("fullscreen"); }
    public OptionInstance<Double> gamma() { return option("gamma"); }
    public OptionInstance<Integer> guiScale() { return option("guiScale"); }
    public OptionInstance<Integer> fov() { return option("fov"); }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return option("graphicsPreset"); }
    public OptionInstance<CloudStatus> cloudStatus() { return option("cloudStatus"); }
    public OptionInstance<ParticleStatus> particles() { return option("particles"); }
    public OptionInstance<Integer> mipmapLevels() { return option("mipmapLevels"); }
    public OptionInstance<PreferredGraphicsBackend> preferredGraphicsBackend() { return option("preferredGraphicsBackend"); }
    public OptionInstance<Double> entityDistanceScaling() { return option("entityDistanceScaling"); }
    public OptionInstance<Boolean> entityShadows() { return option("entityShadows"); }
    public OptionInstance<Integer> biomeBlendRadius() { return option("biomeBlendRadius"); }
    public OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates() { return option("prioritizeChunkUpdates"); }
    public OptionInstance<Boolean> ambientOcclusion() { return option("ambientOcclusion"); }
    public OptionInstance<Boolean> improvedTransparency() { return option("improvedTransparency"); }
    public OptionInstance<Double> chunkSectionFadeInTime() { return option("chunkSectionFadeInTime"); }
    public OptionInstance<Boolean> exclusiveFullscreen() { return option("exclusiveFullscreen"); }
    public OptionInstance<Boolean> cutoutLeaves() { return option("cutoutLeaves"); }
    public OptionInstance<TextureFilteringMethod> textureFiltering() { return option("textureFiltering"); }
    public OptionInstance<Integer> maxAnisotropyBit() { return option("maxAnisotropyBit"); }
    public OptionInstance<Boolean> bobView() { return option("bobView"); }
    public OptionInstance<Double> fovEffectScale() { return option("fovEffectScale"); }
    public OptionInstance<Double> screenEffectScale() { return option("screenEffectScale"); }

    /** Sets the preset option itself; the mod writes the options that follow it on its own. */
    public void applyGraphicsPreset(GraphicsPreset preset) {
        graphicsPreset().set(preset);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                OptionInstance option = colon > 0 ? options.get(line.substring(0, colon)) : null;
                if (option == null) {
                    unknownLines.add(line);
                    continue;
                }
                String text = line.substring(colon + 1).trim();
                Object current = option.get();
                try {
                    if (current instanceof Integer) option.set(Integer.parseInt(text));
                    else if (current instanceof Double) option.set(Double.parseDouble(text));
                    else if (current instanceof Boolean) option.set(Boolean.parseBoolean(text));
                    else option.set(Enum.valueOf(((Enum) current).getDeclaringClass(), text));
                } catch (IllegalArgumentException badValue) {
                    // A value the option cannot take leaves its default, as the game does.
                }
            }
        } catch (IOException e) {
            // A file that cannot be read throws here, whereas the game logs the failure and keeps
            // its defaults.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the game, no version line is written first. A version line read from the file counts
     * as unknown here and is written back after the known options.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        options.forEach((name, option) -> lines.add(name + ":" + option.get()));
        lines.addAll(unknownLines);
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws here, while the game logs it and carries on.
            throw new UncheckedIOException(e);
        }
    }
}
