/*
 * Applies a quality preset (Ultra, High, Medium, Low or Potato) by saving it to a config file,
 * turning it into shaderpack option values, and writing the engine's resolution and shadow scales.
 * applyPreset is the UI entry point: it saves first, checks for engine conflicts reported by
 * HpRuntimeManager, and then either only writes files for a later load or calls
 * applyToCurrentEngine. That method merges options into the pack's .txt file and triggers a
 * reflective reload. The activation hooks read the saved preset back from disk and reapply it. The
 * only shared state is lastMessage, which each path overwrites with a status string instead of
 * throwing.
 */
package com.beltemex.heiprism.client.gui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Saves a shader quality preset and applies it to the selected engine and the active pack's options.
 */
final class HpShaderPresetManager {
    /**
     * Size cap for a shaders.properties read from a zip: 2 * 1024 * 1024 = 2,097,152 bytes.
     * Entries declaring a larger size are skipped, and BoundedInputStream stops at the same count
     * when the declared size is unknown (-1) or understated.
     */
    private static final int MAX_PROPERTIES_BYTES = 2 * 1024 * 1024;
    /**
     * Cap on how many options irisHeuristicOptions emits, counted across string and boolean
     * options together; once it is reached, the remaining options keep their current values.
     */
    private static final int MAX_OPTIONS = 48;
    /**
     * Status text for the UI, read through lastMessage(). Errors are caught and written here
     * instead of propagating, and volatile makes each write visible to threads that read it later.
     */
    private static volatile String lastMessage = "";
    private HpShaderPresetManager() {}

    static void applyPreset(String presetName) {
        // An unsupported preset is rejected before anything is saved; every later failure happens
        // after the save and only changes the message.
        if (!HpShaderModeSupport.isPresetSupported(presetName)) {
            lastMessage = HpShaderModeSupport.unsupportedMessage(presetName);
            return;
        }
        // Normalised to one of the five tier names, so "médio" becomes Medium and unrecognised
        // text also becomes Medium.
        String preset = canonicalPreset(presetName);
        savePreset(preset);
        try {
            String engine = selectedEngine();
            // Vitrail cannot be driven while Iris is loaded, so the preset stays saved but nothing
            // is applied.
            if ("Vitrail".equals(engine) && HpRuntimeManager.irisLoaded()) {
                lastMessage = "Preset salvo; Iris e Vitrail não podem controlar o pipeline na mesma sessão.";
                return;
            }
            // OptiFine without native OptiFine goes down the same route as Iris, here and in
            // applyToCurrentEngine, so both conflict with a loaded Vitrail.
            if (("Iris".equals(engine) || ("OptiFine".equals(engine) && !HpRuntimeManager.nativeOptifineLoaded()))
                    && HpRuntimeManager.vitrailLoaded()) {
                lastMessage = "Preset salvo; troque o motor de shaders antes de aplicá-lo.";
                return;
            }
            // Native OptiFine together with either other engine is refused outright.
            if ("OptiFine".equals(engine) && HpRuntimeManager.nativeOptifineLoaded()
                    && (HpRuntimeManager.irisLoaded() || HpRuntimeManager.vitrailLoaded())) {
                lastMessage = "Preset salvo; há motores de shaders conflitantes carregados.";
                return;
            }
            // Engine not loaded yet: files are written so the next load picks up the preset, and
            // no reload is attempted.
            if (!HpRuntimeManager.isEngineLoaded(engine)) {
                String pack = ShaderBridge.currentPackName();
                if (realPack(pack)) {
                    prepareForRestart(pack);
                } else {
                    lastMessage = "Preset de shader " + preset + " salvo para quando o motor estiver carregado.";
                }
                return;
            }
            String pack = ShaderBridge.currentPackName();
            if (!realPack(pack)) {
                lastMessage = "Preset de shader " + preset + " salvo; nenhum shaderpack está selecionado.";
                return;
            }
            // The pack name is read again here because the branch above returned before reaching
            // this point.
            applyToCurrentEngine(pack, preset, true);
        } catch (Throwable t) {
            lastMessage = "Preset do shader salvo, mas o reload falhou: " + shortError(t);
        }
    }

    /** Reapplies the saved preset to the current shaderpack after a shader has been activated. */
    static void onShaderActivated() {
        try {
            String pack = ShaderBridge.currentPackName();
            if (!realPack(pack)) return;
            // loadPreset reads the file that applyPreset wrote, so this reapplies the last saved
            // choice, or Medium when nothing was ever saved.
            applyToCurrentEngine(pack, loadPreset(), true);
        } catch (Throwable t) {
            lastMessage = "Shader ativado; preset será reaplicado no próximo reload: " + shortError(t);
        }
    }

    /** Reapplies the saved preset when a shaderpack is activated. */
    static void onPackActivated(String packName) {
        if (!realPack(packName)) return;
        try {
            // Uses the pack name passed in rather than asking ShaderBridge, unlike
            // onShaderActivated.
            applyToCurrentEngine(packName, loadPreset(), true);
        } catch (Throwable t) {
            lastMessage = "Shaderpack ativado; preset não pôde ser reaplicado: " + shortError(t);
        }
    }

    /** Writes the saved preset into the pack options and engine scales without reloading. */
    static void prepareForRestart(String packName) {
        if (!realPack(packName)) return;
        try {
            String preset = loadPreset();
            String engine = selectedEngine();
            Properties packProfile = profileProperties(resolvePack(packName), preset);
            // The fallback is empty because the Iris heuristics need a live Iris pack; only
            // options declared by the pack's own profile are written here.
            mergePackOptions(packName, packProfile, new Properties());
            // Only Vitrail and native OptiFine have scale files; for other engines, only the pack
            // options file changes.
            if ("Vitrail".equals(engine)) updateVitrailScales(preset);
            else if ("OptiFine".equals(engine) && HpRuntimeManager.nativeOptifineLoaded()) updateOptifineScales(preset);
            // The message tells apart a pack that declared a matching profile from one that did
            // not.
            lastMessage = packProfile.isEmpty() ? "Preset " + preset + " preparado para o próximo carregamento do shader."
                    : "Profile " + preset + " preparado para o próximo carregamento do shader.";
        } catch (Throwable t) {
            lastMessage = "Preset salvo; preparação do pack falhou: " + shortError(t);
        }
    }

    /**
     * Never returns null, so callers can display the value directly.
     */
    static String lastMessage() { return lastMessage == null ? "" : lastMessage; }

    /**
     * Every caller passes reload true. Options from the pack's own profile always go through
     * mergePackOptions; the engine decides what happens next.
     */
    private static void applyToCurrentEngine(String packName, String preset, boolean reload) throws Exception {
        if (!HpShaderModeSupport.isPresetSupportedForPack(packName, preset)) {
            lastMessage = HpShaderModeSupport.unsupportedMessage(preset);
            return;
        }
        String engine = selectedEngine();
        Path packRoot = resolvePack(packName);
        Properties declared = profileProperties(packRoot, preset);
        Properties fallback = new Properties();
        // Same Iris routing as in applyPreset: plain Iris, or OptiFine packs run without native
        // OptiFine.
        if ("Iris".equals(engine)
                || ("OptiFine".equals(engine) && !HpRuntimeManager.nativeOptifineLoaded())) {
            // Without Iris on the classpath there is nothing to reload.
            if (!HpRuntimeManager.irisLoaded()) {
                lastMessage = "Preset " + preset + " salvo.";
                return;
            }
            // Heuristic values are used only when the pack declares no usable profile, so they
            // never compete with declared values.
            if (declared.isEmpty()) fallback = irisHeuristicOptions(preset);
            Properties saved = mergePackOptions(packName, declared, fallback);
            // Iris receives the whole merged file, so keys saved earlier by the user are passed
            // along as well.
            if (reload) reloadIris(saved);
            lastMessage = declared.isEmpty()
                    ? "Preset " + preset + " aplicado às opções de qualidade do shader."
                    : "Preset " + preset + " aplicado pelo profile do shaderpack.";
            return;
        }
        if ("Vitrail".equals(engine)) {
            // Vitrail and native OptiFine get declared profile options but never heuristic ones.
            mergePackOptions(packName, declared, new Properties());
            updateVitrailScales(preset);
            if (reload) reloadVitrail();
            lastMessage = declared.isEmpty() ? "Preset " + preset + " aplicado às escalas de renderização e sombras do Vitrail."
                    : "Preset " + preset + " aplicado ao profile do pack e às escalas do Vitrail.";
        } else if ("OptiFine".equals(engine) && HpRuntimeManager.nativeOptifineLoaded()) {
            mergePackOptions(packName, declared, new Properties());
            updateOptifineScales(preset);
            if (reload) reloadNativeOptifine();
            lastMessage = declared.isEmpty() ? "Preset " + preset + " aplicado às escalas do OptiFine."
                    : "Preset " + preset + " aplicado ao profile do pack e às escalas do OptiFine.";
        } else {
            lastMessage = "Preset " + preset + " salvo.";
        }
    }

    /**
     * Merge order is existing file, then profile, then fallback, so later sources win key by key
     * and unrelated saved keys are kept. An unreadable options file is treated as empty and then
     * overwritten. The merged result is returned for the Iris reload.
     */
    private static Properties mergePackOptions(String packName, Properties packProfile, Properties fallback) throws IOException {
        // The options file sits next to the pack with ".txt" appended to its full name, so
        // "Foo.zip" uses "Foo.zip.txt".
        Path opts = shaderpacksDir().resolve(packName + ".txt");
        Properties existing = new Properties();
        if (Files.isRegularFile(opts)) {
            try (InputStream in = Files.newInputStream(opts)) { existing.load(in); }
            catch (Throwable ignored) {}
        }
        for (String key : packProfile.stringPropertyNames()) existing.setProperty(key, packProfile.getProperty(key));
        for (String key : fallback.stringPropertyNames()) existing.setProperty(key, fallback.getProperty(key));
        atomicStore(opts, existing, "Hei Prism shader preset");
        return existing;
    }

    /**
     * Collects every "profile.*" key (prefix matched case-insensitively, suffix kept as written)
     * from the pack's shaders.properties, picks the one closest to the preset, and flattens it
     * into option values. Any failure, a null root or no profiles gives an empty result, which
     * callers treat as "no declared profile".
     */
    static Properties profileProperties(Path packRoot, String presetName) {
        Properties overrides = new Properties();
        if (packRoot == null) return overrides;
        try {
            Properties shaders = readShadersProperties(packRoot);
            if (shaders.isEmpty()) return overrides;
            Map<String, String> profiles = new LinkedHashMap<>();
            for (String key : shaders.stringPropertyNames()) {
                if (key.regionMatches(true, 0, "profile.", 0, 8)) {
                    profiles.put(key.substring(8), shaders.getProperty(key, ""));
                }
            }
            if (profiles.isEmpty()) return overrides;
            String selected = chooseProfile(profiles.keySet(), canonicalPreset(presetName));
            if (selected == null) return overrides;
            // Expands the chosen profile, following nested profile references up to a fixed depth.
            expandProfile(selected, profiles, overrides, new HashSet<>(), 0);
        } catch (Throwable ignored) {}
        return overrides;
    }

    /**
     * Tokens are whitespace-separated and applied left to right, so later tokens override earlier
     * ones. For "profile.LOW SHADOW_RES=1024 !BLOOM", LOW is expanded first, then SHADOW_RES=1024
     * and BLOOM=false are set.
     */
    private static void expandProfile(String profileName, Map<String, String> profiles,
            Properties out, Set<String> active, int depth) {
        // Depth above 12 stops recursion even when references are not cyclic.
        if (profileName == null || depth > 12) return;
        String key = findKeyIgnoreCase(profiles.keySet(), profileName);
        // Names are never removed from the active set, so a cycle stops, and a profile reached
        // twice through different branches is also expanded only once.
        if (key == null || !active.add(key.toLowerCase(Locale.ROOT))) return;
        for (String raw : profiles.getOrDefault(key, "").trim().split("\\s+")) {
            if (raw.isBlank()) continue;
            String token = raw.trim();
            if (token.regionMatches(true, 0, "profile.", 0, 8)) {
                expandProfile(token.substring(8), profiles, out, active, depth + 1);
            } else if (token.regionMatches(true, 0, "program.", 0, 8)
                    || token.regionMatches(true, 0, "!program.", 0, 9)) {
                // Program toggles are skipped.
            } else {
                // eq > 0 drops tokens that start with "=", because '=' also fails
                // isSimpleOptionName below.
                int eq = token.indexOf('=');
                if (eq > 0) {
                    String option = token.substring(0, eq).trim();
                    String value = token.substring(eq + 1).trim();
                    if (!option.isBlank() && !value.isBlank()) out.setProperty(option, value);
                } else if (token.startsWith("!") && token.length() > 1) {
                    out.setProperty(token.substring(1), "false");
                } else if (isSimpleOptionName(token)) {
                    out.setProperty(token, "true");
                }
            }
        }
    }

    /**
     * Allows letters, digits, '_', '.' and '-', so a token such as "A+B" is ignored.
     */
    private static boolean isSimpleOptionName(String value) {
        if (value == null || value.isBlank()) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.' && ch != '-') return false;
        }
        return true;
    }

    /**
     * Picks the profile whose quality level (0–4) is nearest to the preset's level. On equal
     * distance, a name that contains one of the preset's words wins. Otherwise the first name seen
     * keeps its place, because replacement needs a strictly larger bonus. For Potato, "MINIMAL"
     * and "LITE" both rate 0, but only "LITE" is a Potato word, so it wins.
     */
    private static String chooseProfile(Collection<String> names, String preset) {
        int wanted = presetLevel(preset);
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestSynonym = -1;
        for (String name : names) {
            int quality = profileQuality(name);
            if (quality < 0) continue;
            int distance = Math.abs(quality - wanted);
            int synonymBonus = containsPresetSynonym(name, preset) ? 10 : 0;
            if (distance < bestDistance || (distance == bestDistance && synonymBonus > bestSynonym)) {
                best = name; bestDistance = distance; bestSynonym = synonymBonus;
            }
        }
        // When no name is recognisable, a lone profile is still used (for example, only "CUSTOM"),
        // but with two or more there is no basis for a choice.
        if (best != null) return best;
        List<String> values = new ArrayList<>(names);
        if (values.isEmpty()) return null;
        if (values.size() == 1) return values.get(0);
        return null;
    }

    /**
     * preset arrives already canonical, so the default branch serves Potato.
     */
    private static boolean containsPresetSynonym(String profileName, String preset) {
        String key = norm(profileName);
        return switch (preset) {
            case "Ultra" -> containsAny(key, "ultra", "extreme", "cinematic", "maximum", "max", "highest", "veryhigh");
            case "High" -> containsAny(key, "high", "quality", "fancy");
            case "Medium" -> containsAny(key, "medium", "balanced", "normal", "default");
            case "Low" -> containsAny(key, "low", "fast", "performance");
            default -> containsAny(key, "potato", "lowest", "minimum", "lite", "toaster", "verylow");
        };
    }

    /**
     * The order of checks decides the tier: lowest words come first, so "MEDIUM_HIGH" rates 2.
     * Ultra words are tested before "high", so "VERYHIGH" rates 4. -1 means not recognised.
     */
    private static int profileQuality(String profileName) {
        String key = norm(profileName);
        if (containsAny(key, "potato", "lowest", "minimum", "min", "lite", "toaster", "verylow", "very_low")) return 0;
        if (containsAny(key, "low", "fast", "performance")) return 1;
        if (containsAny(key, "medium", "balanced", "normal", "default")) return 2;
        if (containsAny(key, "ultra", "extreme", "cinematic", "maximum", "highest", "veryhigh", "very_high")) return 4;
        if (containsAny(key, "high", "quality", "fancy")) return 3;
        return -1;
    }

    /**
     * Walks the current Iris pack by reflection: Optional pack, then options, then option set,
     * then the string and boolean maps, and then each holder's getOption. Any missing class or
     * method ends the walk, and whatever was collected before the failure is returned.
     */
    private static Properties irisHeuristicOptions(String preset) {
        Properties out = new Properties();
        try {
            Object current = Class.forName("net.irisshaders.iris.Iris").getMethod("getCurrentPack").invoke(null);
            if (!(current instanceof Optional<?> optional) || optional.isEmpty()) return out;
            Object pack = optional.get();
            Object optionsHolder = pack.getClass().getMethod("getShaderPackOptions").invoke(pack);
            Object optionSet = optionsHolder.getClass().getMethod("getOptionSet").invoke(optionsHolder);
            Map<?, ?> stringOptions = (Map<?, ?>) optionSet.getClass().getMethod("getStringOptions").invoke(optionSet);
            Map<?, ?> booleanOptions = (Map<?, ?>) optionSet.getClass().getMethod("getBooleanOptions").invoke(optionSet);
            int wantedLevel = presetLevel(preset);
            int count = 0;
            for (Map.Entry<?, ?> entry : stringOptions.entrySet()) {
                if (count >= MAX_OPTIONS) break;
                String name = String.valueOf(entry.getKey());
                Object holder = entry.getValue();
                Object option = holder.getClass().getMethod("getOption").invoke(holder);
                String comment = optionalText(option, "getComment");
                // Relevance is tested on the option name joined with its comment, so a generic
                // name with a descriptive comment still counts.
                if (!qualityRelevant(name + " " + comment)) continue;
                Object allowedRaw = option.getClass().getMethod("getAllowedValues").invoke(option);
                List<String> allowed = new ArrayList<>();
                // Allowed values are turned into strings; a non-iterable result leaves the list
                // empty, so chooseAllowedValue returns null and the option is skipped.
                if (allowedRaw instanceof Iterable<?> values) for (Object value : values) allowed.add(String.valueOf(value));
                String selected = chooseAllowedValue(allowed, wantedLevel);
                if (selected != null) { out.setProperty(name, selected); count++; }
            }
            for (Map.Entry<?, ?> entry : booleanOptions.entrySet()) {
                if (count >= MAX_OPTIONS) break;
                String name = String.valueOf(entry.getKey());
                Object holder = entry.getValue();
                Object option = holder.getClass().getMethod("getOption").invoke(holder);
                String comment = optionalText(option, "getComment");
                if (!expensiveBoolean(name + " " + comment)) continue;
                boolean defaultValue = Boolean.TRUE.equals(option.getClass().getMethod("getDefaultValue").invoke(option));
                // Low tiers force expensive toggles off and Ultra forces them on. Medium leaves
                // them alone. High only turns on options whose default is on, which restores them
                // after a lower preset disabled them.
                Boolean selected = switch (wantedLevel) {
                    case 0, 1 -> Boolean.FALSE;
                    case 2 -> null;
                    case 3 -> defaultValue ? Boolean.TRUE : null;
                    case 4 -> Boolean.TRUE;
                    default -> null;
                };
                if (selected != null) { out.setProperty(name, String.valueOf(selected)); count++; }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Words are preferred over numbers. With ["OFF","LOW","MEDIUM","HIGH"] and level 4, the
     * ratings are 0,0,2,3, so HIGH wins. Values that carry no quality word are ignored once any
     * value carries one.
     */
    private static String chooseAllowedValue(List<String> allowed, int wantedLevel) {
        if (allowed == null || allowed.isEmpty()) return null;
        String best = null; int bestDistance = Integer.MAX_VALUE; boolean semantic = false;
        for (String value : allowed) {
            int level = valueQuality(value);
            if (level >= 0) {
                semantic = true;
                int distance = Math.abs(level - wantedLevel);
                if (distance < bestDistance) { best = value; bestDistance = distance; }
            }
        }
        if (semantic) return best;
        List<Double> numeric = new ArrayList<>();
        boolean allNumeric = true;
        for (String item : allowed) {
            // "x" is stripped so multipliers such as "0.5x" parse; a single non-numeric value
            // abandons the numeric strategy.
            try { numeric.add(Double.parseDouble(item.replace("x", "").replace("X", "").trim())); }
            catch (Throwable ignored) { allNumeric = false; break; }
        }
        if (allNumeric && numeric.size() >= 2) {
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < allowed.size(); i++) indices.add(i);
            indices.sort(Comparator.comparingDouble(numeric::get));
            // Level is scaled over the sorted positions. With ["512","1024","2048","4096"] and
            // level 2, round(0.5 × 3) = 2 picks "2048". Fewer than two numbers gives null.
            int position = Math.round((wantedLevel / 4.0f) * (indices.size() - 1));
            return allowed.get(indices.get(Math.max(0, Math.min(indices.size() - 1, position))));
        }
        return null;
    }

    private static int valueQuality(String value) {
        String key = norm(value);
        // Unlike profileQuality, "low" rates 0 here, the same as "off".
        if (containsAny(key, "off", "disabled", "potato", "lowest", "minimum", "verylow", "low")) return 0;
        if (containsAny(key, "fast", "performance")) return 1;
        if (containsAny(key, "medium", "balanced", "normal", "default")) return 2;
        // Ultra words are tested before "high", as in profileQuality, so "highest" and "veryhigh"
        // rank as 4.
        if (containsAny(key, "ultra", "extreme", "cinematic", "maximum", "highest", "veryhigh")) return 4;
        if (containsAny(key, "high", "quality", "fancy")) return 3;
        return -1;
    }

    private static boolean qualityRelevant(String value) {
        String key = norm(value);
        // Matching is on normalised substrings, so "Shadow Map Resolution" becomes
        // "shadowmapresolution" and matches both "shadow" and "resolution".
        return containsAny(key, "quality", "preset", "profile", "shadow", "resolution", "sample", "reflection", "ssr",
                "volum", "cloud", "water", "lighting", "ambient", "occlusion", "bloom", "parallax", "pom", "dof",
                "motionblur", "taa", "pbr", "render");
    }

    private static boolean expensiveBoolean(String value) {
        String key = norm(value);
        return containsAny(key, "reflection", "ssr", "volum", "cloud", "shadow", "bloom", "parallax", "pom", "dof",
                "motionblur", "ambientocclusion", "ao", "pbr", "taa", "contactshadow");
    }

    private static void reloadIris(Properties options) throws Exception {
        Properties clean = new Properties();
        // Keys with the "__hei_prism_" prefix are left out of what Iris receives.
        for (String key : options.stringPropertyNames()) if (!key.startsWith("__hei_prism_")) clean.setProperty(key, options.getProperty(key));
        Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
        // Options are queued first and reload is invoked second.
        iris.getMethod("queueShaderPackOptionsFromProperties", Properties.class).invoke(null, clean);
        iris.getMethod("reload").invoke(null);
    }

    /**
     * Writes render scale, shadow map scale and shadow distance to vitrail/pack.txt with '='. The
     * default branch covers Potato.
     */
    private static void updateVitrailScales(String preset) throws IOException {
        Path pack = HpRuntimeManager.gameDir().resolve("vitrail/pack.txt");
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        switch (preset) {
            case "Ultra" -> {
                values.put("renderscale", "1.0");
                values.put("shadowmapscale", "1.0");
                values.put("shadowdistance", "256");
            }
            case "High" -> {
                values.put("renderscale", "1.0");
                values.put("shadowmapscale", "0.75");
                values.put("shadowdistance", "192");
            }
            case "Medium" -> {
                values.put("renderscale", "0.85");
                values.put("shadowmapscale", "0.60");
                values.put("shadowdistance", "128");
            }
            case "Low" -> {
                values.put("renderscale", "0.70");
                values.put("shadowmapscale", "0.45");
                values.put("shadowdistance", "80");
            }
            default -> {
                values.put("renderscale", "0.50");
                values.put("shadowmapscale", "0.30");
                values.put("shadowdistance", "48");
            }
        }
        updateKeyValueFile(pack, values, '=');
    }

    private static void reloadVitrail() throws Exception {
        // A missing class propagates to the caller's catch; only a missing reload method is
        // tolerated.
        Class<?> chain = Class.forName("dev.vitrail.render.PackChain");
        try {
            chain.getMethod("reload", Path.class).invoke(null, HpRuntimeManager.gameDir());
        } catch (NoSuchMethodException ignored) {
            // The reload hook is optional.
        }
    }
    /**
     * Same render and shadow multipliers as Vitrail, without distance, written as "key:value" to
     * optionsshaders.txt.
     */
    private static void updateOptifineScales(String preset) throws IOException {
        Path options = HpRuntimeManager.gameDir().resolve("optionsshaders.txt");
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        switch (preset) {
            case "Ultra" -> { values.put("renderResMul", "1.0"); values.put("shadowResMul", "1.0"); }
            case "High" -> { values.put("renderResMul", "1.0"); values.put("shadowResMul", "0.75"); }
            case "Medium" -> { values.put("renderResMul", "0.85"); values.put("shadowResMul", "0.60"); }
            case "Low" -> { values.put("renderResMul", "0.70"); values.put("shadowResMul", "0.45"); }
            default -> { values.put("renderResMul", "0.50"); values.put("shadowResMul", "0.30"); }
        }
        updateKeyValueFile(options, values, ':');
    }

    /**
     * Every failure is swallowed here, so the caller still reports the preset as applied.
     */
    private static void reloadNativeOptifine() {
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
            invokeNoArgIfPresent(shaders, "uninit");
            invokeNoArgIfPresent(shaders, "loadShaderPack");
        } catch (Throwable ignored) {}
    }

    /**
     * Used for calls that may be missing: a missing method or any failure is ignored.
     */
    private static void invokeNoArgIfPresent(Class<?> cls, String method) {
        try { cls.getMethod(method).invoke(null); } catch (Throwable ignored) {}
    }

    /**
     * A directory pack is read without a size cap; a zip pack uses the cap. Readers are UTF-8, so
     * non-ASCII text is decoded as UTF-8 rather than as Latin-1.
     */
    private static Properties readShadersProperties(Path packRoot) throws IOException {
        Properties out = new Properties();
        if (Files.isDirectory(packRoot)) {
            Path direct = findPropertiesInDirectory(packRoot);
            if (direct == null) return out;
            try (Reader reader = Files.newBufferedReader(direct, StandardCharsets.UTF_8)) { out.load(reader); }
            return out;
        }
        // Regular files that are not .zip yield no properties.
        if (!Files.isRegularFile(packRoot) || !packRoot.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) return out;
        try (ZipFile zip = new ZipFile(packRoot.toFile())) {
            ZipEntry selected = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/');
                if (!entry.isDirectory() && (name.equals("shaders/shaders.properties") || name.endsWith("/shaders/shaders.properties"))) {
                    // With several matches, the shortest path wins, so
                    // "P/shaders/shaders.properties" beats "P/old/shaders/shaders.properties".
                    if (selected == null || name.length() < selected.getName().length()) selected = entry;
                }
            }
            if (selected == null || selected.getSize() > MAX_PROPERTIES_BYTES) return out;
            try (InputStream in = zip.getInputStream(selected);
                 Reader reader = new InputStreamReader(new BoundedInputStream(in, MAX_PROPERTIES_BYTES), StandardCharsets.UTF_8)) {
                out.load(reader);
            }
        }
        return out;
    }

    /**
     * Checks the root, then one level of subfolders; among subfolders, the first match in
     * directory-stream order is used.
     */
    private static Path findPropertiesInDirectory(Path packRoot) throws IOException {
        Path direct = packRoot.resolve("shaders/shaders.properties");
        if (Files.isRegularFile(direct)) return direct;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(packRoot)) {
            for (Path child : stream) {
                if (Files.isDirectory(child)) {
                    Path nested = child.resolve("shaders/shaders.properties");
                    if (Files.isRegularFile(nested)) return nested;
                }
            }
        }
        return null;
    }
    /**
     * Null for placeholder names or a missing path; profileProperties turns null into an empty
     * result.
     */
    private static Path resolvePack(String packName) {
        if (!realPack(packName)) return null;
        Path p = shaderpacksDir().resolve(packName);
        return Files.exists(p) ? p : null;
    }

    private static Path shaderpacksDir() { return HpRuntimeManager.gameDir().resolve("shaderpacks"); }

    /**
     * Lines are trimmed only to find keys; unmatched lines, comments included, are copied
     * verbatim. The first line whose key matches an update (ignoring case) is rewritten with the
     * update's spelling, so "RenderScale = 0.9" becomes "renderscale=1.0". Later duplicates are
     * dropped, and keys not found are appended in map order.
     */
    private static void updateKeyValueFile(Path path, LinkedHashMap<String, String> updates, char separator) throws IOException {
        Files.createDirectories(path.getParent());
        List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<>();
        Set<String> replaced = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            int idx = trimmed.indexOf(separator);
            if (idx > 0) {
                String key = trimmed.substring(0, idx).trim();
                String canonical = findKeyIgnoreCase(updates.keySet(), key);
                if (canonical != null) {
                    if (replaced.add(canonical.toLowerCase(Locale.ROOT))) out.add(canonical + separator + updates.get(canonical));
                    continue;
                }
            }
            out.add(line);
        }
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            if (replaced.add(entry.getKey().toLowerCase(Locale.ROOT))) out.add(entry.getKey() + separator + entry.getValue());
        }
        // The file always ends with the platform line separator.
        atomicWrite(path, String.join(System.lineSeparator(), out) + System.lineSeparator());
    }

    private static void atomicStore(Path path, Properties properties, String comment) throws IOException {
        Files.createDirectories(path.getParent());
        // The sibling temp file is "<name>.tmp"; Properties.store writes ISO-8859-1 with escapes,
        // after a comment and timestamp header.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            properties.store(out, comment);
        }
        moveAtomic(tmp, path);
    }

    private static void atomicWrite(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        moveAtomic(tmp, path);
    }

    private static void moveAtomic(Path from, Path to) throws IOException {
        try {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A null engine becomes "Nenhum", which equals none of the engine names compared in this
     * class.
     */
    private static String selectedEngine() { String e = ShaderUiV2.selectedEngine(""); return e == null ? "Nenhum" : e; }
    /**
     * The order of checks decides ties: "Médio-Alto" normalises to "medioalto", and because "alto"
     * is tested before "medio", it maps to High.
     */
    private static String canonicalPreset(String value) {
        String key = norm(value);
        if (containsAny(key, "ultra")) return "Ultra";
        if (containsAny(key, "alto", "high")) return "High";
        if (containsAny(key, "medio", "medium", "balanced", "seguro", "safe")) return "Medium";
        if (containsAny(key, "baixo", "low")) return "Low";
        if (containsAny(key, "batata", "potato")) return "Potato";
        return loadPresetFallback();
    }
    /**
     * Canonicalises first, so unknown input counts as Medium (2); only Potato reaches 0.
     */
    private static int presetLevel(String preset) { return switch (canonicalPreset(preset)) { case "Ultra" -> 4; case "High" -> 3; case "Medium" -> 2; case "Low" -> 1; default -> 0; }; }
    private static Path presetFile() { return HpRuntimeManager.gameDir().resolve("config/hei-prism/shader-preset.properties"); }
    /**
     * Failures are ignored, so later loads may still return the previously saved preset.
     */
    private static void savePreset(String preset) { try { Properties p = new Properties(); p.setProperty("preset", canonicalPreset(preset)); atomicStore(presetFile(), p, "Hei Prism shader preset"); } catch (Throwable ignored) {} }
    /**
     * A missing file or read failure gives Medium, and a stored value is canonicalised.
     */
    private static String loadPreset() { try { Properties p = new Properties(); Path f = presetFile(); if (Files.exists(f)) { try (InputStream in = Files.newInputStream(f)) { p.load(in); } } return canonicalPreset(p.getProperty("preset", "Medium")); } catch (Throwable ignored) { return "Medium"; } }
    private static String loadPresetFallback() { return "Medium"; }
    /**
     * A present Optional is unwrapped; null or a failed call gives "".
     */
    private static String optionalText(Object target, String method) {
        try { Object value = target.getClass().getMethod(method).invoke(target); if (value instanceof Optional<?> o && o.isPresent()) return String.valueOf(o.get()); return value == null ? "" : String.valueOf(value); } catch (Throwable ignored) { return ""; }
    }
    /**
     * Linear scan; returns the first key, in iteration order, that equals wanted ignoring case.
     */
    private static String findKeyIgnoreCase(Collection<String> keys, String wanted) { for (String key : keys) if (key.equalsIgnoreCase(wanted)) return key; return null; }
    /**
     * Treats blank text and the listed placeholder words, compared trimmed and ignoring case, as
     * no pack selected.
     */
    private static boolean realPack(String name) { return name != null && !name.isBlank() && !name.trim().equalsIgnoreCase("Nenhum") && !name.trim().equalsIgnoreCase("OFF") && !name.trim().equalsIgnoreCase("none") && !name.trim().equalsIgnoreCase("null") && !name.trim().equalsIgnoreCase("(off)"); }
    /**
     * Needles are normalised too, so "very_high" effectively matches "veryhigh"; the haystack must
     * already be normalised.
     */
    private static boolean containsAny(String haystack, String... needles) { for (String needle : needles) if (haystack.contains(norm(needle))) return true; return false; }
    /**
     * NFD decomposition plus removal of combining marks strips accents, and then non-alphanumerics
     * are removed: "Médio-Alto" becomes "medioalto".
     */
    private static String norm(String value) { if (value == null) return ""; return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ""); }
    /**
     * Walks to the root cause, stopping at a self-referencing cause; when the message is blank,
     * the simple class name is used instead.
     */
    private static String shortError(Throwable t) { Throwable c = t; while (c.getCause() != null && c.getCause() != c) c = c.getCause(); String msg = c.getMessage(); return msg == null || msg.isBlank() ? c.getClass().getSimpleName() : msg; }

    /**
     * Counts down the bytes still allowed and reports end of stream at the cap without signalling,
     * so an oversized entry is read only up to the cap.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private long remaining;
        BoundedInputStream(InputStream in, long max) { super(in); remaining = max; }
        @Override public int read() throws IOException { if (remaining <= 0) return -1; int b = super.read(); if (b >= 0) remaining--; return b; }
        /**
         * The requested length is clamped to remaining, so a single bulk read never goes past the
         * cap.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException { if (remaining <= 0) return -1; int n = super.read(b, off, (int) Math.min(len, remaining)); if (n > 0) remaining -= n; return n; }
    }
}
