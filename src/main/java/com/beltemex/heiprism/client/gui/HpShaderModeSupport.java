/*
 * Decides which of five quality modes, indexed 0 (Ultra) to 4 (Batata), the active shaderpack
 * offers, and uses that to filter dropdowns, rewrite toasts, reset presets and summarize support.
 * Nearly every check goes through supportedModes. That method reflectively asks ShaderBridge for
 * the current pack name, stamps the pack file, and re-reads it only when the name or the stamp
 * changes. readModes opens shaders/shaders.properties from a folder or zip pack under the
 * shaderpacks directory. It marks a mode for each profile.* key whose name profileQuality
 * recognizes, while preset strings and labels map to indexes through indexOfPreset after norm
 * strips case and accents.
 */
package com.beltemex.heiprism.client.gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class HpShaderModeSupport {
    /**
     * Position i is the mode index used by every boolean[5] array here, so labels and indexes must
     * stay aligned.
     */
    private static final String[] MODE_LABELS = {"Ultra", "Alto", "Médio", "Baixo", "Batata"};
    /**
     * Cache key for supportedModes: the pack name ("" for none) plus the packStamp value, read and
     * written without locking.
     */
    private static volatile String cachePack = "";
    private static volatile long cacheStamp = 0L;
    /**
     * Only clones enter or leave this array, so callers cannot alter the cached modes.
     */
    private static volatile boolean[] cacheModes = new boolean[5];

    private HpShaderModeSupport() {}

    /**
     * Out-of-range indexes such as -1 or 5 return false before the array is touched.
     */
    static boolean isIndexSupported(int index) {
        return index >= 0 && index < 5 && supportedModes()[index];
    }

    /**
     * Unrecognized presets return false, the same as unsupported ones.
     */
    static boolean isPresetSupported(String preset) {
        int index = indexOfPreset(preset);
        return index >= 0 && isIndexSupported(index);
    }

    /**
     * Reads the named pack directly, bypassing both the cache and the current pack.
     */
    static boolean isPresetSupportedForPack(String packName, String preset) {
        int index = indexOfPreset(preset);
        return index >= 0 && readModes(packName)[index];
    }

    /**
     * Null or blank labels fall back to the generic "Este modo" subject.
     */
    static String unsupportedMessage(String label) {
        String clean = label == null || label.isBlank() ? "Este modo" : label;
        return clean + " não está disponível neste shaderpack.";
    }

    /**
     * Keeps only entries whose mode the current pack supports, preserving order and value/label
     * pairing. When the arrays are null or differ in length they come back unfiltered, with null
     * replaced by an empty array, so callers always get two non-null arrays.
     */
    static String[][] filterDropdown(String[] values, String[] labels) {
        if (values == null || labels == null || values.length != labels.length) {
            return new String[][]{values == null ? new String[0] : values, labels == null ? new String[0] : labels};
        }

        boolean[] supported = supportedModes();
        ArrayList<String> outValues = new ArrayList<String>();
        ArrayList<String> outLabels = new ArrayList<String>();

        for (int i = 0; i < values.length; i++) {
            // Example: value "3" gives 3, value "x" with label "Médio" gives 2 via the label, and
            // entries that map to -1 are dropped.
            int index = indexFromValueOrLabel(values[i], labels[i]);
            if (index >= 0 && index < supported.length && supported[index]) {
                outValues.add(values[i]);
                outLabels.add(labels[i]);
            }
        }

        return new String[][]{
                outValues.toArray(new String[0]),
                outLabels.toArray(new String[0])
        };
    }

    /**
     * Only selection toasts are rewritten: after norm the message must start with "modo " and
     * contain " selecionado". The first label found in it whose mode is unsupported replaces the
     * whole message; otherwise the original text is returned.
     */
    static String rewriteToast(String msg) {
        if (msg == null) return "";
        String n = norm(msg);
        if (!n.startsWith("modo ") || !n.contains(" selecionado")) return msg;

        for (int i = 0; i < MODE_LABELS.length; i++) {
            if (n.contains(norm(MODE_LABELS[i])) && !isIndexSupported(i)) {
                return MODE_LABELS[i] + " indisponível: este shaderpack não oferece esse perfil.";
            }
        }
        return msg;
    }

    /**
     * Looks up hpPreset declared on the state's own class, so inherited fields are not found. A
     * preset naming a known mode that the current pack lacks becomes "Personalizado"; unknown
     * presets, missing fields and reflection failures leave the state unchanged.
     */
    static void normalizeStatePreset(Object state) {
        if (state == null) return;
        try {
            Field f = state.getClass().getDeclaredField("hpPreset");
            f.setAccessible(true);
            Object value = f.get(state);
            String preset = value == null ? "" : String.valueOf(value);
            if (indexOfPreset(preset) >= 0 && !isPresetSupported(preset)) {
                f.set(state, "Personalizado");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Joins supported labels in index order, e.g. "Alto / Médio"; with none it returns the fixed
     * fallback text.
     */
    static String supportSummary() {
        boolean[] s = supportedModes();
        ArrayList<String> ok = new ArrayList<String>();
        for (int i = 0; i < s.length; i++) if (s[i]) ok.add(MODE_LABELS[i]);
        return ok.isEmpty() ? "Sem perfis compatíveis" : String.join(" / ", ok);
    }

    /**
     * When the bridge gives no name, the pack is "" and the stamp is 0, matching the initial
     * cache, so the all-false modes come back without file access. On a miss it stores a clone and
     * returns the freshly read array.
     */
    private static boolean[] supportedModes() {
        String pack = currentPackName();
        long stamp = packStamp(pack);
        if (Objects.equals(pack, cachePack) && stamp == cacheStamp) {
            return cacheModes.clone();
        }

        boolean[] fresh = readModes(pack);
        cachePack = pack == null ? "" : pack;
        cacheStamp = stamp;
        cacheModes = fresh.clone();
        return fresh;
    }

    /**
     * An exception while opening or loading the properties leaves every mode false.
     */
    private static boolean[] readModes(String packName) {
        boolean[] out = new boolean[5];
        if (!realPack(packName)) return out;
        Path packPath = shaderpacksDir().resolve(packName).normalize();
        // Names that resolve outside the shaderpacks directory, e.g. "../x", are rejected with all
        // modes false.
        if (!packPath.startsWith(shaderpacksDir().normalize())) return out;

        try {
            Properties props = new Properties();
            if (Files.isDirectory(packPath)) {
                Path file = packPath.resolve("shaders").resolve("shaders.properties");
                if (!Files.isRegularFile(file)) return out;
                try (InputStream in = Files.newInputStream(file)) {
                    loadLimited(props, in);
                }
            } else if (Files.isRegularFile(packPath)) {
                try (ZipFile zip = new ZipFile(packPath.toFile())) {
                    ZipEntry e = zip.getEntry("shaders/shaders.properties");
                    if (e == null) return out;
                    try (InputStream in = zip.getInputStream(e)) {
                        loadLimited(props, in);
                    }
                }
            } else {
                return out;
            }

            for (String key : props.stringPropertyNames()) {
                // Case-insensitive match on the 8 characters of "profile.", so "PROFILE.LOW"
                // counts; the rest of the key is the profile name.
                if (!key.regionMatches(true, 0, "profile.", 0, 8)) continue;
                int index = profileQuality(key.substring(8));
                if (index >= 0) out[index] = true;
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Reads at most one byte past the 2,097,152-byte limit, enough to detect an oversized file
     * without reading all of it. ISO-8859-1 is the encoding Properties.load(InputStream) assumes.
     */
    private static void loadLimited(Properties props, InputStream in) throws IOException {
        byte[] data = in.readNBytes(2_097_153);
        if (data.length > 2_097_152) {
            throw new IOException("shaders.properties muito grande");
        }
        try (Reader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.ISO_8859_1)) {
            props.load(reader);
        }
    }

    /**
     * Underscores and hyphens become spaces, then categories are tried from lowest quality up.
     * Order matters because "very low" and "ultra low" both contain "low": "profile.ULTRA_LOW"
     * maps to 3, not 0. Unmatched names give -1.
     */
    private static int profileQuality(String profileName) {
        String n = norm(profileName).replace("_", " ").replace("-", " ");
        if (has(n, "potato", "batata", "very low", "verylow", "lowest", "minimal", "lite", "toaster")) return 4;
        if (has(n, "low", "baixo", "performance", "fast")) return 3;
        if (has(n, "medium", "medio", "balanced", "normal", "default")) return 2;
        if (has(n, "high", "alto", "quality")) return 1;
        if (has(n, "ultra", "extreme", "cinematic", "maximum", "max", "insane")) return 0;
        return -1;
    }

    /**
     * True when any part occurs anywhere in n as a substring.
     */
    private static boolean has(String n, String... parts) {
        for (String p : parts) if (n.equals(p) || n.contains(p)) return true;
        return false;
    }

    /**
     * A numeric value in 0..4 wins; otherwise the label is tried before the value, and parse
     * failures, including null, are ignored.
     */
    private static int indexFromValueOrLabel(String value, String label) {
        try {
            int v = Integer.parseInt(value);
            if (v >= 0 && v < 5) return v;
        } catch (Throwable ignored) {
        }
        int byLabel = indexOfPreset(label);
        if (byLabel >= 0) return byLabel;
        return indexOfPreset(value);
    }

    /**
     * Checks run from index 0 up, so "ultra high" maps to 0. "baixo" and "low" match only whole
     * strings, so "low (fast)" gives -1.
     */
    private static int indexOfPreset(String preset) {
        String n = norm(preset);
        if (n.isEmpty()) return -1;
        if (n.equals("0") || n.contains("ultra") || n.contains("extreme") || n.contains("cinematic")) return 0;
        if (n.equals("1") || n.equals("alto") || n.contains("high")) return 1;
        if (n.equals("2") || n.equals("medio") || n.contains("medium") || n.contains("balanced")) return 2;
        if (n.equals("3") || n.equals("baixo") || n.equals("low")) return 3;
        if (n.equals("4") || n.contains("batata") || n.contains("potato") || n.contains("minimal")) return 4;
        return -1;
    }

    /**
     * Calls the no-argument ShaderBridge.currentPackName by reflection; a failure or null yields
     * "", which realPack treats as no pack.
     */
    private static String currentPackName() {
        try {
            Class<?> bridge = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge");
            Method m = bridge.getDeclaredMethod("currentPackName");
            m.setAccessible(true);
            Object out = m.invoke(null);
            return out == null ? "" : String.valueOf(out);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Falls back to shaderpacks under the working directory when the bridge call fails or returns
     * something that is not a Path.
     */
    private static Path shaderpacksDir() {
        try {
            Class<?> bridge = Class.forName("com.beltemex.heiprism.client.gui.ShaderBridge");
            Method m = bridge.getDeclaredMethod("shaderpacksDir");
            m.setAccessible(true);
            Object out = m.invoke(null);
            if (out instanceof Path p) return p;
        } catch (Throwable ignored) {
        }
        return Paths.get(System.getProperty("user.dir", ".")).resolve("shaderpacks");
    }

    /**
     * Changes when the modification time or the size changes, of a folder pack's
     * shaders/shaders.properties or of a zip pack. It is 0 for no real pack and 1 when the file
     * cannot be read.
     */
    private static long packStamp(String packName) {
        if (!realPack(packName)) return 0L;
        try {
            Path p = shaderpacksDir().resolve(packName);
            if (Files.isDirectory(p)) p = p.resolve("shaders").resolve("shaders.properties");
            long time = Files.getLastModifiedTime(p).toMillis();
            long size = Files.size(p);
            // XOR folds both values into one comparison key for supportedModes.
            return time ^ size;
        } catch (Throwable ignored) {
            return 1L;
        }
    }

    /**
     * "off", "none", "desativado" and names containing "escolha o motor" count as placeholders,
     * compared after norm so case and accents don't matter.
     */
    private static boolean realPack(String s) {
        if (s == null || s.isBlank()) return false;
        String n = norm(s);
        return !n.equals("off") && !n.equals("none") && !n.equals("desativado") && !n.contains("escolha o motor");
    }

    /**
     * NFD splits accented letters into a base plus combining marks, which \p{M} removes, so
     * "Médio" becomes "medio".
     */
    private static String norm(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }
}
