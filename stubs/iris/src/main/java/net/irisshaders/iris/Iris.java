package net.irisshaders.iris;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.config.IrisConfig;

/**
 * Stand-in for the Iris shader runtime. Its state is config/iris.properties in the game folder;
 * applying loads the chosen pack's shader programs from shaderpacks/, a folder holding shaders/
 * or a .zip. A pack that cannot be loaded leaves shaders off. Nothing is rendered.
 */
public final class Iris {
    private static final Properties QUEUED = new Properties();
    private static IrisConfig config;
    private static boolean started;
    private static String currentPack;
    private static Map<String, String> programs = Map.of();

    private Iris() {
    }

    public static IrisConfig getIrisConfig() {
        if (config == null) config = new IrisConfig(gameDir().resolve("config/iris.properties"));
        return config;
    }

    /** The pack whose programs are loaded, or null while shaders are off. */
    public static String getCurrentPackName() {
        if (!started) apply();
        return currentPack;
    }

    public static void queueShaderPackOptionsFromProperties(Properties options) {
        QUEUED.putAll(options);
    }

    /** Merges the queued options into shaderpacks/&lt;pack&gt;.txt and loads the pack again. */
    public static void reload() throws IOException {
        Optional<String> pack = getIrisConfig().getShaderPackName();
        if (pack.isPresent() && !QUEUED.isEmpty()) {
            Path file = shaderpacks().resolve(pack.get() + ".txt");
            Properties merged = new Properties();
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    merged.load(in);
                }
            }
            merged.putAll(QUEUED);
            try (OutputStream out = Files.newOutputStream(file)) {
                merged.store(out, null);
            }
        }
        QUEUED.clear();
        apply();
    }

    /** Loads the configured pack when shaders are on; used by the API's apply and by reload. */
    public static void apply() {
        started = true;
        currentPack = null;
        programs = Map.of();
        IrisConfig iris = getIrisConfig();
        String name = iris.getShaderPackName().orElse(null);
        if (!iris.areShadersEnabled() || name == null) return;
        try {
            programs = loadPrograms(shaderpacks().resolve(name));
            currentPack = name;
        } catch (IOException e) {
            System.err.println("[Iris] shader pack " + name + " not loaded: " + e.getMessage());
        }
    }

    /** The number of shader programs of the loaded pack. */
    public static int loadedProgramCount() {
        return programs.size();
    }

    private static Map<String, String> loadPrograms(Path pack) throws IOException {
        Map<String, String> found = new TreeMap<>();
        if (Files.isDirectory(pack.resolve("shaders"))) {
            try (Stream<Path> files = Files.walk(pack.resolve("shaders"))) {
                for (Path file : files.filter(f -> isProgram(f.toString())).toList()) {
                    found.put(pack.relativize(file).toString().replace('\\', '/'), Files.readString(file, StandardCharsets.UTF_8));
                }
            }
        } else if (Files.isRegularFile(pack) && pack.toString().toLowerCase().endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    if (entry.isDirectory() || !entry.getName().contains("shaders/") || !isProgram(entry.getName())) continue;
                    try (InputStream in = zip.getInputStream(entry)) {
                        found.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            throw new IOException("no such pack");
        }
        if (found.isEmpty()) throw new IOException("no shader programs");
        return found;
    }

    private static boolean isProgram(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".vsh") || lower.endsWith(".fsh") || lower.endsWith(".gsh") || lower.endsWith(".csh");
    }

    private static Path shaderpacks() {
        return gameDir().resolve("shaderpacks");
    }

    private static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }
}
