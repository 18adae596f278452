/*
 * Builds shader packs, profile files and config files in a temporary game folder. It checks how
 * the mod lists packs and marks Iris-only ones, picks an engine for a pack, expands
 * shaders.properties profiles into option sets, reports mod conflicts through CompatibilityBridge,
 * and what a first start leaves on disk. The arguments given to Client.start, such as "-iris" or
 * "+optifine", set up each case's mods, as the expected messages show, and the conflict cases give
 * each start its own subfolder.
 */
package com.beltemex.heiprism.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltemex.heiprism.client.Client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the shader jobs: packs, profiles, engine choice, conflicts and first start. */
class ShaderRulesTest {
    /**
     * Class whose methods the conflict cases invoke by name through Client.call.
     */
    private static final String COMPATIBILITY = "com.beltemex.heiprism.client.gui.CompatibilityBridge";

    @TempDir
    Path dir;

    private void write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * Only entry names matter to the listing, so each entry holds a single byte.
     */
    private void zip(String name, String... entries) throws IOException {
        Files.createDirectories(dir.resolve("shaderpacks"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("shaderpacks/" + name)))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("x".getBytes());
            }
        }
    }

    @Test
    void packsNeedShaderProgramsAndIrisOnlyPacksAreRecognised() throws Exception {
        new FabricLoader(dir, Set.of());
        write("shaderpacks/Plain/shaders/final.fsh", "x");
        write("shaderpacks/PropsOnly/shaders/shaders.properties", "sunPathRotation=30\n");
        write("shaderpacks/Nested/Inner/shaders/gbuffers.vsh", "x");
        write("shaderpacks/IrisDir/shaders/iris/final.fsh", "x");
        write("shaderpacks/Distant/shaders/final.csh", "x");
        write("shaderpacks/Distant/shaders/shaders.properties", "dhShadow.enabled=true\n");
        write("shaderpacks/notes.txt", "x");
        zip("Zipped.zip", "Pack/shaders/world0/composite.fsh");
        zip("NoPrograms.zip", "shaders/shaders.properties");
        Map<String, Boolean> irisOnly = Arrays.stream(ShaderBridge.packInfos(true))
                .collect(Collectors.toMap(p -> p.name, p -> p.irisExclusive));
        // PropsOnly and NoPrograms.zip are left out because they have shaders.properties but no
        // program file, and notes.txt is left out too. Nested folders and zips still count.
        // IrisDir, with a shaders/iris folder, and Distant, with a .csh program and a dhShadow
        // setting, are the Iris-only ones.
        assertEquals(Map.of("Plain", false, "Nested", false, "IrisDir", true, "Distant", true, "Zipped.zip", false), irisOnly);
        assertEquals("Iris", HpV14AutoEngine.chooseEngine("Distant"));
        assertEquals("OptiFine", HpV14AutoEngine.chooseEngine("Zipped.zip"));
        // A pack name that is not found falls back to Iris.
        assertEquals("Iris", HpV14AutoEngine.chooseEngine("Missing"));
        // Engine names are trimmed and case-folded. An unknown engine gives null here but "Nenhum"
        // from runtimeCanonical.
        assertEquals("Iris", HpV14AutoEngine.canonicalEngine(" IRIS "));
        assertNull(HpV14AutoEngine.canonicalEngine("Vitrail"));
        assertEquals("Nenhum", HpV14AutoEngine.runtimeCanonical("Vitrail"));
    }

    @Test
    void profilesMapToTiersAndExpandToTheirOptions() throws Exception {
        new FabricLoader(dir, Set.of());
        write("shaderpacks/Pro/shaders/final.fsh", "x");
        write("shaderpacks/Pro/shaders/shaders.properties", "profile.LOW=SHADOWS=false base\n"
                + "profile.MEDIUM=profile.LOW shadowRes=1024 !bloom program.composite.enabled=false\n"
                + "profile.ULTRA=profile.ULTRA fancy=true\n");
        Path pack = dir.resolve("shaderpacks/Pro");
        // MEDIUM first pulls in LOW and then adds its own entries: a bare key reads true, a key
        // with ! reads false, and program.composite.enabled does not appear in the result.
        assertEquals(props("SHADOWS", "false", "base", "true", "shadowRes", "1024", "bloom", "false"),
                HpShaderPresetManager.profileProperties(pack, "Médio"));
        // ULTRA names itself, yet only its own fancy comes out, so the self-reference adds
        // nothing.
        assertEquals(props("fancy", "true"), HpShaderPresetManager.profileProperties(pack, "Ultra"));
        // Batata gets LOW's options, and a pack that does not exist gives an empty set.
        assertEquals(props("SHADOWS", "false", "base", "true"), HpShaderPresetManager.profileProperties(pack, "Batata"));
        assertEquals(new Properties(), HpShaderPresetManager.profileProperties(dir.resolve("shaderpacks/None"), "Alto"));

        assertTrue(HpShaderModeSupport.isPresetSupportedForPack("Pro", "Baixo"));
        assertTrue(HpShaderModeSupport.isPresetSupportedForPack("Pro", "Médio"));
        assertTrue(HpShaderModeSupport.isPresetSupportedForPack("Pro", "Ultra"));
        assertFalse(HpShaderModeSupport.isPresetSupportedForPack("Pro", "Alto"));
        // Alto has no matching profile line. Batata is refused here even though profileProperties
        // gave it LOW's options.
        assertFalse(HpShaderModeSupport.isPresetSupportedForPack("Pro", "Batata"));
        // Outside lies beside shaderpacks/ and has an Ultra profile, so "../Outside" must be
        // refused by its name alone.
        write("Outside/shaders/shaders.properties", "profile.ULTRA=fancy\n");
        assertFalse(HpShaderModeSupport.isPresetSupportedForPack("../Outside", "Ultra"), "a name leaving shaderpacks/");
    }

    private static Properties props(String... pairs) {
        Properties out = new Properties();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) out.setProperty(pairs[i], pairs[i + 1]);
        return out;
    }

    @Test
    void sodiumNeedsIrisAndOptiFineConflictsWithIrisOrVulkan() throws Exception {
        Client sodiumAlone = Client.start(dir.resolve("a"), "-iris");
        assertEquals("Sodium sem o runtime Iris compatível", sodiumAlone.call(COMPATIBILITY, "blockingSummary"));
        assertEquals("Compatível — Sodium gerenciado pelo Hei Prism/Iris", Client.start(dir.resolve("b")).call(COMPATIBILITY, "statusLabel"));
        assertEquals("OptiFabric", Client.start(dir.resolve("c"), "+optifine", "+optifabric").call(COMPATIBILITY, "blockingSummary"));

        Client optifineAlone = Client.start(dir.resolve("d"), "-iris", "-sodium", "+optifine");
        assertEquals(false, optifineAlone.call(COMPATIBILITY, "hasBlockingMods"));
        // Only the backend of the current options changes, with no new start, so hasBlockingMods
        // must read it at call time.
        Minecraft.getInstance().options.preferredGraphicsBackend().set(Options.PreferredGraphicsBackend.VULKAN);
        assertEquals(true, optifineAlone.call(COMPATIBILITY, "hasBlockingMods"));
    }

    @Test
    void firstStartKeepsKnownEnginesAndWritesNothingItNeedNot() throws Exception {
        write("config/hei-prism-shaders.properties", "engine=optifine\n");
        // This start has no Iris and no Sodium. It must keep the existing engine choice and create
        // no other file.
        Client.start(dir, "-iris", "-sodium");
        assertTrue(Files.readString(dir.resolve("config/hei-prism-shaders.properties")).contains("engine=optifine"));
        assertFalse(Files.exists(dir.resolve("options.txt")), "a backend that is not Vulkan is not saved");
        assertFalse(Files.exists(dir.resolve("config/hei-prism-first-run.properties")), "without Iris nothing was turned off");
    }
}
