/*
 * Finds which shader engines are present, lists and classifies the shaderpacks in the game's
 * shaderpacks folder, and reads or rewrites the files where each engine keeps its selected pack.
 * packInfos scans the folder in case-insensitive name order and inspects each directory or .zip
 * through inspectDirectory or inspectZip. It keeps only packs that contain a shader program and
 * caches the array for PACK_CACHE_MS; refreshPackList clears that cache and the Iris detection
 * flag. Pack-name queries first map the graphics backend to an engine with selectedEngine, then
 * fall back through engine state, config files and hpSelectedPack. Failures are mostly caught, and
 * their short messages go into the shared lastApplyError field.
 */
package com.beltemex.heiprism.client.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ShaderBridge {
    /**
     * Within this many milliseconds of a scan, packInfos(false) returns the stored array without
     * touching the disk.
     */
    private static final long PACK_CACHE_MS = 1500L;
    /**
     * Caps how many walked paths inspectDirectory counts, directories included, so a huge folder
     * cannot stall the scan.
     */
    private static final int MAX_SCAN_FILES = 20000;
    /**
     * Caps the entries inspectZip reads; directory entries are counted against it too.
     */
    private static final int MAX_ZIP_ENTRIES = 50000;
    /**
     * Only the first 256 KiB of a properties file are searched for Iris markers; text past that
     * point is never seen.
     */
    private static final int MAX_TEXT_BYTES = 256 * 1024;

    /**
     * Cached Iris detection: null means not yet checked, and refreshPackList resets it to null.
     */
    private static volatile Boolean irisRaw;
    private static volatile Boolean vitrailRaw;
    /**
     * Epoch milliseconds until which cachedInfos is served; zero forces the next packInfos call to
     * rescan.
     */
    private static volatile long packCacheUntil;
    /**
     * Replaced as a whole after each scan and never changed in place; callers only ever receive
     * clones.
     */
    private static volatile PackInfo[] cachedInfos = new PackInfo[0];

    /**
     * When no engine reports a real pack, currentPackName falls back to this value.
     */
    static volatile String hpSelectedPack;
    /**
     * Holds the last failure text shared with the UI, set by shadersEnabled, stageIrisPack and
     * fail, and read through lastErrorMessage.
     */
    static volatile String lastApplyError;

    private ShaderBridge() {
    }

    /**
     * Holds the result of a pack selection as returned by selectPack; every field is final and set
     * once in the constructor.
     */
    static final class SelectionResult {
        final boolean recognized;
        final String packName;
        final String engine;
        final String targetBackend;
        final boolean backendChanged;
        final boolean activated;
        final boolean restartRequired;
        final String message;

        SelectionResult(boolean recognized, String packName, String engine, String targetBackend,
                        boolean backendChanged, boolean activated, boolean restartRequired, String message) {
            this.recognized = recognized;
            this.packName = packName;
            this.engine = engine;
            this.targetBackend = targetBackend;
            this.backendChanged = backendChanged;
            this.activated = activated;
            this.restartRequired = restartRequired;
            this.message = message;
        }
    }

    /**
     * Describes one shaderpack: valid means at least one shader program file was found under
     * shaders/, and the other two flags come from the same scan.
     */
    static final class PackInfo {
        final String name;
        final boolean valid;
        final boolean irisExclusive;
        final boolean hasProperties;

        PackInfo(String name, boolean valid, boolean irisExclusive, boolean hasProperties) {
            this.name = name;
            this.valid = valid;
            this.irisExclusive = irisExclusive;
            this.hasProperties = hasProperties;
        }

        /**
         * Packs carrying any Iris marker are labelled Iris only; all others get the combined
         * label.
         */
        String formatLabel() {
            return irisExclusive ? "Iris" : "Iris / OptiFine";
        }
    }

    static boolean irisInstalledPhysical() {
        return irisInstalledRaw();
    }

    static boolean vitrailInstalledPhysical() {
        // Nunca detectar como disponível.
        return false;
    }

    /**
     * Iris counts as installed if the loader reports mod id iris or its API class can be found;
     * the answer is cached in irisRaw until refreshPackList clears it.
     */
    static boolean irisInstalledRaw() {
        Boolean cached = irisRaw;
        if (cached != null) return cached;
        boolean installed = modLoaded("iris") || classPresent("net.irisshaders.iris.api.v0.IrisApi");
        irisRaw = installed;
        return installed;
    }

    static boolean vitrailInstalledRaw() {
        // Nunca detectar como instalado.
        return false;
    }

    /**
     * Not cached, so every call queries the loader and the class loader again.
     */
    private static boolean optifineRaw() {
        return modLoaded("optifine") || modLoaded("optifabric")
            || classPresent("net.optifine.Config")
            || classPresent("me.modmuss50.optifabric.mod.Optifabric");
    }

    static boolean optifineInstalledRaw() {
        return optifineRaw();
    }

    static boolean isIrisPresent() {
        return irisInstalledRaw();
    }

    static boolean isVitrailPresent() {
        return false;
    }

    static boolean shaderControlAvailable() {
        return true;
    }

    /**
     * Maps the current backend to an engine name and lets HpRuntimeManager decide whether that
     * engine is loaded.
     */
    static boolean selectedEnginePresent() {
        return HpRuntimeManager.isEngineLoaded(selectedEngine(readBackend()));
    }

    static String lastErrorMessage() {
        String value = lastApplyError;
        // A null or blank error falls back to a fixed Portuguese message, so the UI always has
        // text to show.
        return value == null || value.isBlank() ? "Não foi possível alterar o motor de shaders selecionado." : value;
    }

    static boolean isBackendOpenGL() {
        return !isBackendVulkan();
    }

    static boolean isBackendVulkan() {
        // normalize uppercases and drops underscores and spaces, so "vulkan_beta" becomes
        // "VULKANBETA" and matches; DEFAULT and every other value count as OpenGL.
        return normalize(readBackend()).contains("VULKAN");
    }

    static String providerLabel() {
        return providerLabel(readBackend());
    }

    static String providerLabel(String backend) {
        String engine = selectedEngine(backend);
        // The "Nenhum" engine gets a fixed label; any real engine's label comes from
        // HpRuntimeManager.statusLabel.
        return "Nenhum".equals(engine)
            ? "Nenhum motor de shaders"
            : HpRuntimeManager.statusLabel(engine);
    }

    /**
     * Any throwable from the runtime check is recorded in lastApplyError and reported as disabled.
     */
    static boolean shadersEnabled() {
        try {
            return HpShaderRuntime.shadersActuallyEnabled();
        } catch (Throwable t) {
            lastApplyError = shortError(t);
            return false;
        }
    }

    static String currentPackName() {
        return currentPackName(readBackend());
    }

    /**
     * For Iris, the active pack wins over the configured one. For OptiFine, optionsshaders.txt is
     * read when OptiFine is loaded; otherwise the Iris names are used. Exceptions are swallowed so
     * the lookup falls through to hpSelectedPack and then "Nenhum".
     */
    static String currentPackName(String backend) {
        String engine = selectedEngine(backend);
        String result = null;
        try {
            if ("Iris".equals(engine)) {
                result = activeIrisPackName();
                if (!realPack(result)) result = configuredIrisPackName();
            } else if ("Vitrail".equals(engine)) {
                result = vitrailSelectedPack();
            } else if ("OptiFine".equals(engine)) {
                if (optifineRaw()) {
                    result = optifineConfiguredPack();
                    // String.valueOf turns null into "null", so this check cannot throw; a value
                    // of OFF in any case means no pack.
                    if ("OFF".equalsIgnoreCase(String.valueOf(result))) result = null;
                } else {
                    result = activeIrisPackName();
                    if (!realPack(result)) result = configuredIrisPackName();
                }
            }
        } catch (Throwable ignored) {
        }
        if (realPack(result)) return result;
        if (realPack(hpSelectedPack)) return hpSelectedPack;
        return "Nenhum";
    }

    static PackInfo[] packInfos(boolean force) {
        long now = System.currentTimeMillis();
        PackInfo[] cache = cachedInfos;
        // Returns a clone so a caller cannot alter the shared cached array.
        if (!force && now < packCacheUntil && cache != null) return cache.clone();

        List<PackInfo> out = new ArrayList<>();
        Path dir = shaderpacksDir();
        try {
            // Creating the folder first keeps Files.list from throwing on a fresh install, which
            // instead yields an empty list.
            Files.createDirectories(dir);
            try (var list = Files.list(dir)) {
                // Sorting by lowercased name gives case-insensitive order, so "alpha.zip" comes
                // before "Beta".
                list.sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> {
                        PackInfo info = inspect(path);
                        if (info.valid) out.add(info);
                    });
            }
        } catch (Throwable t) {
            // After a failure, whatever packs were collected before it are still cached below.
            log("listar shaderpacks", t);
        }
        // The result is cached even when empty, so a broken folder is not rescanned for another
        // PACK_CACHE_MS.
        cachedInfos = out.toArray(PackInfo[]::new);
        packCacheUntil = now + PACK_CACHE_MS;
        return cachedInfos.clone();
    }

    static String[] packs(boolean force) {
        return Arrays.stream(packInfos(force)).map(i -> i.name).toArray(String[]::new);
    }

    static String[] packLabels(boolean force) {
        // Each label reads as the pack name, a bullet and the format, for example "Foo.zip  •
        // Iris".
        return HpV14Names.cleanArray(Arrays.stream(packInfos(force))
            .map(i -> i.name + "  •  " + i.formatLabel())
            .toArray(String[]::new));
    }

    static int packCount() {
        return packInfos(false).length;
    }

    static String selectedFormatLabel() {
        return selectedFormatLabel(readBackend());
    }

    static String selectedFormatLabel(String backend) {
        // Returns the validation prompt when the current pack is not a real name or is not among
        // the valid packs.
        PackInfo info = findPack(currentPackName(backend));
        return info == null ? "Selecione um shaderpack válido." : info.formatLabel();
    }

    /**
     * Clears both detection caches and the pack cache, then returns the count from a forced
     * rescan.
     */
    static int refreshPackList() {
        irisRaw = null;
        vitrailRaw = null;
        packCacheUntil = 0L;
        return packInfos(true).length;
    }

    static String openFolder() {
        return HpOpenFolderFix.openShaderpacks();
    }

    static Path shaderpacksDir() {
        return gameDir().resolve("shaderpacks");
    }

    /**
     * Tries the cached list first and then a forced rescan, so a pack added moments ago is still
     * found; any absent name costs a full rescan.
     */
    private static PackInfo findPack(String name) {
        if (!realPack(name)) return null;
        for (PackInfo info : packInfos(false)) if (info.name.equals(name)) return info;
        for (PackInfo info : packInfos(true)) if (info.name.equals(name)) return info;
        return null;
    }

    /**
     * Plain files that are not .zip, and any inspection error, produce an invalid entry that
     * packInfos then drops.
     */
    private static PackInfo inspect(Path path) {
        String name = path.getFileName().toString();
        try {
            if (Files.isDirectory(path)) return inspectDirectory(path, name);
            if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) return inspectZip(path, name);
        } catch (Throwable t) {
            log("inspecionar " + name, t);
        }
        return new PackInfo(name, false, false, false);
    }

    private static PackInfo inspectDirectory(Path packRoot, String name) throws IOException {
        Path shaders = packRoot.resolve("shaders");
        // Without a top-level shaders folder, looks one level down, but only in the first two
        // subdirectories in listing order.
        if (!Files.isDirectory(shaders)) {
            try (var stream = Files.list(packRoot)) {
                var nested = stream.filter(Files::isDirectory)
                    .limit(2)
                    .filter(p -> Files.isDirectory(p.resolve("shaders")))
                    .findFirst();
                if (nested.isPresent()) shaders = nested.get().resolve("shaders");
            }
        }
        if (!Files.isDirectory(shaders)) return new PackInfo(name, false, false, false);

        // Counts every walked path, including the shaders folder and subdirectories, and the loop
        // stops once the count passes MAX_SCAN_FILES.
        AtomicInteger seen = new AtomicInteger();
        // The indexes are 0 for a program file found, 1 for a properties file found, and 2 for
        // Iris markers found.
        boolean[] flags = new boolean[3]; // program, properties, irisExclusive
        try (var walk = Files.walk(shaders, 8)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext() && seen.incrementAndGet() <= MAX_SCAN_FILES;) {
                Path file = it.next();
                if (!Files.isRegularFile(file)) continue;
                // Relative paths are turned into forward slashes and lowercase so the checks below
                // behave the same on Windows.
                String rel = shaders.relativize(file).toString().replace('\\', '/').toLowerCase(Locale.ROOT);
                if (isShaderProgram(rel)) flags[0] = true;
                // Matches any file whose name ends this way at any depth, such as
                // "world0/shaders.properties".
                if (rel.endsWith("shaders.properties")) {
                    flags[1] = true;
                    if (looksIrisExclusive(readLimited(file).toLowerCase(Locale.ROOT))) flags[2] = true;
                }
                // Substring match, so a file such as "lib/iris_compat.glsl" also marks the pack as
                // Iris-only.
                if (rel.contains("/iris") || rel.startsWith("iris/")) flags[2] = true;
            }
        }
        // The constructor takes the flags in the order valid, irisExclusive, hasProperties, which
        // differs from the array order.
        return new PackInfo(name, flags[0], flags[2], flags[1]);
    }

    private static PackInfo inspectZip(Path zip, String name) throws IOException {
        boolean program = false, props = false, irisExclusive = false;
        int seen = 0;
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            // The counter rises before the directory check, so directory entries also use up the
            // cap.
            while (entries.hasMoreElements() && seen++ < MAX_ZIP_ENTRIES) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String rel = shaderRelativePath(entry.getName());
                // Entries with no "shaders/" anywhere in their path are ignored.
                if (rel == null) continue;
                String lower = rel.toLowerCase(Locale.ROOT);
                if (isShaderProgram(lower)) program = true;
                if (lower.endsWith("shaders.properties")) {
                    props = true;
                    if (looksIrisExclusive(readLimited(file.getInputStream(entry)).toLowerCase(Locale.ROOT))) irisExclusive = true;
                }
                if (lower.contains("/iris") || lower.startsWith("iris/")) irisExclusive = true;
            }
        }
        return new PackInfo(name, program, irisExclusive, props);
    }

    /**
     * Cuts at the first "shaders/" anywhere in the name: "Pack/shaders/final.fsh" gives
     * "final.fsh", and "myshaders/x.fsh" also gives "x.fsh".
     */
    private static String shaderRelativePath(String entryName) {
        String normalized = entryName.replace('\\', '/');
        int idx = normalized.indexOf("shaders/");
        return idx < 0 ? null : normalized.substring(idx + "shaders/".length());
    }

    private static boolean isShaderProgram(String loweredRelativePath) {
        // Lowercases again, so callers passing mixed case still match the four program extensions.
        String s = loweredRelativePath.toLowerCase(Locale.ROOT);
        return s.endsWith(".vsh") || s.endsWith(".fsh") || s.endsWith(".gsh") || s.endsWith(".csh");
    }

    /**
     * Plain substring checks on lowercased text, so a marker inside a comment line also counts.
     */
    private static boolean looksIrisExclusive(String loweredProperties) {
        return loweredProperties.contains("iris.features")
            || loweredProperties.contains("iris.required")
            || loweredProperties.contains("requiredfeatures")
            || loweredProperties.contains("dhshadow")
            || loweredProperties.contains("distant_horizons");
    }

    private static String readLimited(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readLimited(in);
        }
    }

    private static String readLimited(InputStream in) throws IOException {
        // Stops at the limit or end of stream; a multibyte UTF-8 character cut at the limit
        // decodes as a replacement character.
        byte[] data = in.readNBytes(MAX_TEXT_BYTES);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Tries Iris's internal config by reflection first. If that is missing or throws, it writes
     * the shaderPack key into config/iris.properties; true means one of the two paths succeeded.
     */
    private static boolean stageIrisPack(String packName) {
        try {
            Object internal = irisInternalConfig();
            if (internal != null) {
                internal.getClass().getMethod("setShaderPackName", String.class).invoke(internal, packName);
                return true;
            }
        } catch (Throwable t) {
            lastApplyError = shortError(t);
        }
        try {
            Path path = gameDir().resolve("config/iris.properties");
            Properties props = loadProps(path);
            props.setProperty("shaderPack", packName);
            atomicStore(path, props, "Hei Prism");
            return true;
        } catch (Throwable t) {
            lastApplyError = shortError(t);
            return false;
        }
    }

    private static boolean setIrisEnabled(boolean enabled) {
        try {
            Object api = irisApiConfig();
            // fail records the message in lastApplyError and returns false.
            if (api == null) return fail("A API do Iris não está disponível.");
            api.getClass().getMethod("setShadersEnabledAndApply", boolean.class).invoke(api, enabled);
            return true;
        } catch (Throwable t) {
            return fail("Falha ao alterar o Iris: " + shortError(t));
        }
    }

    private static String activeIrisPackName() {
        return HpShaderStateFix.activeIrisPackName();
    }

    private static String configuredIrisPackName() {
        return HpShaderStateFix.configuredIrisPackName();
    }

    /**
     * Any failure in the reflective chain, including Iris being absent, yields null.
     */
    private static Object irisApiConfig() {
        try {
            Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
            return api.getClass().getMethod("getConfig").invoke(api);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object irisInternalConfig() {
        try {
            return Class.forName("net.irisshaders.iris.Iris").getMethod("getIrisConfig").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Path vitrailPackFile() {
        return gameDir().resolve("vitrail/pack.txt");
    }

    /**
     * The first line starting with pack= or name= wins, and its value is trimmed.
     */
    private static String vitrailSelectedPack() {
        try {
            Path file = vitrailPackFile();
            if (!Files.exists(file)) return null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("pack=")) return trimmed.substring(5).trim();
                if (trimmed.startsWith("name=")) return trimmed.substring(5).trim();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Replaces the first pack= or name= line with pack=, and the first enabled= line with the new
     * flag; later duplicates of either are dropped and all other lines are kept. A null pack
     * writes an empty value.
     */
    private static void writeVitrailState(String pack, boolean enabled) throws IOException {
        Path file = vitrailPackFile();
        Files.createDirectories(file.getParent());
        List<String> source = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        List<String> out = new ArrayList<>();
        boolean packWritten = false;
        boolean enabledWritten = false;
        for (String line : source) {
            String trimmed = line.trim();
            if (trimmed.startsWith("pack=") || trimmed.startsWith("name=")) {
                if (!packWritten) {
                    out.add("pack=" + (pack == null ? "" : pack));
                    packWritten = true;
                }
            } else if (trimmed.startsWith("enabled=")) {
                if (!enabledWritten) {
                    out.add("enabled=" + enabled);
                    enabledWritten = true;
                }
            } else {
                out.add(line);
            }
        }
        // A missing pack line goes on top; a missing enabled line goes right after it when
        // enabling and at the end when disabling, so "foo=1" with enabled false becomes "pack=x",
        // "foo=1", "enabled=false".
        if (!packWritten) out.add(0, "pack=" + (pack == null ? "" : pack));
        if (!enabledWritten) out.add(enabled ? 1 : out.size(), "enabled=" + enabled);
        atomicWrite(file, String.join(System.lineSeparator(), out) + System.lineSeparator());
    }

    private static Path optifineShaderOptions() {
        return gameDir().resolve("optionsshaders.txt");
    }

    /**
     * Keys are compared after trimming and ignoring case; the first matching line's value is
     * returned trimmed.
     */
    private static String optifineConfiguredPack() {
        try {
            Path file = optifineShaderOptions();
            if (!Files.exists(file)) return null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int idx = line.indexOf(':');
                if (idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase("shaderPack")) {
                    return line.substring(idx + 1).trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Only the first shaderPack line is rewritten and later ones are dropped; if there was none,
     * the key is appended at the end.
     */
    private static void writeOptifinePack(String pack) throws IOException {
        Path file = optifineShaderOptions();
        List<String> source = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
        List<String> out = new ArrayList<>();
        boolean written = false;
        for (String line : source) {
            int idx = line.indexOf(':');
            if (idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase("shaderPack")) {
                if (!written) {
                    out.add("shaderPack:" + pack);
                    written = true;
                }
            } else {
                out.add(line);
            }
        }
        if (!written) out.add("shaderPack:" + pack);
        atomicWrite(file, String.join(System.lineSeparator(), out) + System.lineSeparator());
    }

    /**
     * Any value other than the three known engine names collapses to "Nenhum".
     */
    private static String selectedEngine(String backend) {
        String value = ShaderUiV2.selectedEngine(backend);
        return "Iris".equals(value) || "OptiFine".equals(value) || "Vitrail".equals(value)
            ? value
            : "Nenhum";
    }

    /**
     * Both sides are normalized, so backendMatches("vulkan_beta", "Vulkan") is true.
     */
    private static boolean backendMatches(String backend, String needle) {
        return normalize(backend).contains(normalize(needle));
    }

    /**
     * Reads the option through OptionBridge first. If that throws, it scans options.txt for the
     * key; a missing file, missing key or read error yields "OPENGL".
     */
    private static String readBackend() {
        try {
            return OptionBridge.enumName("preferredGraphicsBackend", "DEFAULT");
        } catch (Throwable ignored) {
            try {
                Path options = gameDir().resolve("options.txt");
                if (Files.exists(options)) {
                    for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                        if (line.startsWith("preferredGraphicsBackend:")) {
                            return line.substring(line.indexOf(':') + 1).trim();
                        }
                    }
                }
            } catch (Throwable ignored2) {
            }
            return "OPENGL";
        }
    }

    /**
     * Asks the Fabric loader for the game directory by reflection and falls back to the absolute,
     * normalized working directory.
     */
    private static Path gameDir() {
        try {
            var loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            Object path = loaderClass.getMethod("getGameDir").invoke(loader);
            if (path instanceof Path p) return p;
        } catch (Throwable ignored) {
        }
        return Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    private static boolean modLoaded(String id) {
        try {
            var loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = loaderClass.getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(loaderClass.getMethod("isModLoaded", String.class).invoke(loader, id));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false skips static initializers, so probing a class cannot run its code.
            Class.forName(name, false, ShaderBridge.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null, blank and the sentinel words, compared after trimming and ignoring case, all count as
     * no pack.
     */
    private static boolean realPack(String value) {
        if (value == null || value.isBlank()) return false;
        String trimmed = value.trim();
        return !trimmed.equalsIgnoreCase("Nenhum")
            && !trimmed.equalsIgnoreCase("OFF")
            && !trimmed.equalsIgnoreCase("none")
            && !trimmed.equalsIgnoreCase("null")
            && !trimmed.equalsIgnoreCase("(off)");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.toUpperCase(Locale.ROOT).replace("_", "").replace(" ", "");
    }

    private static boolean fail(String message) {
        lastApplyError = message;
        return false;
    }

    private static String applyErrorLabel() {
        // Gives a fixed fallback text when no error has been recorded.
        return lastApplyError == null || lastApplyError.isBlank()
            ? "o motor não confirmou a ativação"
            : lastApplyError;
    }

    private static String shortError(Throwable t) {
        Throwable current = t;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        String msg = current.getMessage();
        return msg == null || msg.isBlank() ? current.getClass().getSimpleName() : msg;
    }

    /**
     * Logging failures are swallowed so reporting one error cannot throw out of a scan.
     */
    private static void log(String operation, Throwable t) {
        try {
            HpLog.warn("Shaders: " + operation, t);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing file yields empty Properties rather than an exception.
     */
    private static Properties loadProps(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void atomicStore(Path file, Properties props, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, comment);
        atomicWrite(file, out.toString(StandardCharsets.ISO_8859_1));
    }

    private static void atomicWrite(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits in the same directory so the move can be atomic, and readers never
        // see a half-written file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Where atomic moves are unsupported, a plain replacing move is used instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static SelectionResult selectPack(String packName, String backend) {
        // Pack selection is handled entirely by HpV14AutoEngine.
        return HpV14AutoEngine.selectPack(packName, backend);
    }

    static boolean setShadersEnabled(boolean enabled) {
        // Enabling and disabling shaders is handled entirely by HpShaderToggleFix.
        return HpShaderToggleFix.setEnabled(enabled);
    }
}
