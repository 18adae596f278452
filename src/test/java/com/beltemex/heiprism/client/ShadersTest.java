package com.beltemex.heiprism.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shaders issue's jobs, on the stand-in client with the Iris and Sodium stand-ins. */
class ShadersTest {
    @TempDir
    Path dir;

    static void pack(Path game, String name, String properties) throws IOException {
        Path shaders = game.resolve("shaderpacks/" + name + "/shaders");
        Files.createDirectories(shaders);
        Files.writeString(shaders.resolve("final.fsh"), "void main() {}\n");
        if (properties != null) Files.writeString(shaders.resolve("shaders.properties"), properties);
    }

    static void zipPack(Path game, String name, String properties) throws IOException {
        Files.createDirectories(game.resolve("shaderpacks"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(game.resolve("shaderpacks/" + name)))) {
            zip.putNextEntry(new ZipEntry("shaders/composite.vsh"));
            zip.write("void main() {}\n".getBytes());
            zip.putNextEntry(new ZipEntry("shaders/shaders.properties"));
            zip.write(properties.getBytes());
        }
    }

    static void irisConfig(Path game, String pack, boolean enabled) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/iris.properties"), "shaderPack=" + pack + "\nenableShaders=" + enabled + "\n");
    }

    private Client openShaders(Path game, String... modChanges) throws Exception {
        Client.options(game, "guiScale:1", "lang:en_us");
        Client client = Client.start(game, modChanges);
        client.run("video");
        client.click("Shaders");
        return client;
    }

    @Test
    void shaderToggleTurnsIrisOnWithTheConfiguredPackAndOffAgain() throws Exception {
        Client empty = openShaders(dir.resolve("empty"));
        empty.clickLast("Shaders");
        assertTrue(empty.showsStart("No shader installed."));

        Path game = dir.resolve("game");
        pack(game, "Alpha", null);
        pack(game, "Beta", null);
        irisConfig(game, "Beta", false);
        Client client = openShaders(game);
        client.clickLast("Shaders");
        assertTrue(client.shows("Shaders enabled."));
        assertEquals("Beta", client.call("net.irisshaders.iris.Iris", "getCurrentPackName"));
        assertTrue(client.read("config/iris.properties").contains("enableShaders=true"));
        client.clickLast("Shaders");
        assertTrue(client.shows("Shaders disabled."));
        assertNull(client.call("net.irisshaders.iris.Iris", "getCurrentPackName"));
        assertTrue(client.read("config/iris.properties").contains("enableShaders=false"));
    }

    @Test
    void shaderpackRowListsValidPacksInPagesAndAppliesTheChosenOne() throws Exception {
        for (int i = 1; i <= 9; i++) pack(dir, "P0" + i, null);
        Files.createDirectories(dir.resolve("shaderpacks/NoPack/shaders"));
        zipPack(dir, "Zed.zip", "iris.features.required=compute\n");
        Client client = openShaders(dir);
        client.click("None");
        assertTrue(client.shows("P08 • Iris / OptiFine") && client.shows("Next ›"));
        assertFalse(client.shows("P09 • Iris / OptiFine") || client.showsStart("NoPack"));
        client.click("Next ›");
        assertTrue(client.shows("P09 • Iris / OptiFine") && client.shows("‹ Previous"));
        client.click("Zed.zip • Iris");
        assertTrue(client.showsStart("Shaderpack aplicado imediatamente com Iris."));
        assertEquals("Zed.zip", client.call("net.irisshaders.iris.Iris", "getCurrentPackName"));
        assertTrue(client.read("config/hei-prism-shaders.properties").contains("engine=Iris"));

        client.click("Zed.zip");
        client.click("P01 • Iris / OptiFine");
        assertTrue(client.showsStart("Shaderpack OptiFine-format aplicado"));
        assertTrue(client.read("config/hei-prism-shaders.properties").contains("engine=OptiFine"));
        assertEquals("P01", client.call("net.irisshaders.iris.Iris", "getCurrentPackName"));
        assertNull(client.options().get("preferredGraphicsBackend"));
        client.key(256);
        assertEquals("OPENGL", client.options().get("preferredGraphicsBackend"));
    }

    @Test
    void shaderSettingsRowOpensIrisScreenAndEscComesBack() throws Exception {
        pack(dir, "Pack", null);
        irisConfig(dir, "Pack", true);
        Client client = openShaders(dir);
        client.click("Open settings");
        assertEquals("net.irisshaders.iris.gui.screen.ShaderPackScreen", client.screen());
        assertTrue(client.shows("Selected: Pack"));
        client.key(256);
        assertEquals("com.beltemex.heiprism.client.gui.HeiPrismGraphicsScreen", client.screen());
        client.click("Quality");
        client.toggle("Ambient occlusion");
        client.key(256);
        assertEquals("false", client.options().get("ambientOcclusion"));
    }

    @Test
    void reloadRowCountsThePacksAndFolderRowCreatesTheFolder() throws Exception {
        pack(dir, "Pack", null);
        Client client = openShaders(dir);
        assertTrue(client.shows("Reload shaderpacks (1)"));
        pack(dir, "Later", null);
        client.click("Reload shaderpacks (1)");
        assertTrue(client.shows("Shaderpacks reloaded: 2."));
        assertTrue(client.shows("Reload shaderpacks (2)"));
        client.click("Open shaderpacks folder");
        assertTrue(client.showsStart("Pasta criada em: "));
        assertTrue(Files.isDirectory(dir.resolve("shaderpacks")));
    }

    @Test
    void presetChipsApplyThePackProfilesAndSafeDefaultsSetMedium() throws Exception {
        pack(dir, "Pro", "profile.LOW=!SHADOWS shadowRes=512\n"
                + "profile.MEDIUM=profile.LOW shadowRes=1024\n"
                + "profile.HIGH=SHADOWS shadowRes=2048 program.world0/deferred.enabled=true\n");
        irisConfig(dir, "Pro", true);
        Client client = openShaders(dir);
        client.click("Potato");
        assertFalse(Files.exists(dir.resolve("shaderpacks/Pro.txt")));
        assertFalse(Files.exists(dir.resolve("config/hei-prism/shader-preset.properties")));
        client.click("High");
        String options = client.read("shaderpacks/Pro.txt");
        assertTrue(options.contains("SHADOWS=true") && options.contains("shadowRes=2048") && !options.contains("program."), options);
        assertTrue(client.read("config/hei-prism/shader-preset.properties").contains("preset=High"));
        assertNull(client.options().get("renderDistance"));
        client.key(256);
        assertEquals("20", client.options().get("renderDistance"));
        assertEquals("180", client.options().get("framerateLimit"));
        assertEquals("9", client.options().get("simulationDistance"));

        Client again = openShaders(dir);
        again.click("Performance");
        again.click("Safe defaults");
        again.key(256);
        assertEquals("12", again.options().get("renderDistance"));
        assertEquals("2", again.options().get("mipmapLevels"));
        assertEquals("DECREASED", again.options().get("particles"));
        options = again.read("shaderpacks/Pro.txt");
        assertTrue(options.contains("SHADOWS=false") && options.contains("shadowRes=1024"), options);
    }

    @Test
    void firstStartTurnsShadersOffOnceAndKeepsAnExistingIrisConfig() throws Exception {
        Path fresh = dir.resolve("fresh");
        Client.start(fresh);
        Path iris = fresh.resolve("config/iris.properties");
        assertTrue(Files.readString(iris).contains("enableShaders=false"));
        String marker = Files.readString(fresh.resolve("config/hei-prism-first-run.properties"));
        assertTrue(marker.contains("shaderDefaultInitialized=true") && marker.contains("defaultShaders=off"));
        Files.writeString(iris, "shaderPack=\nenableShaders=true\n");
        Client.start(fresh);
        assertEquals("shaderPack=\nenableShaders=true\n", Files.readString(iris));
        assertEquals(marker, Files.readString(fresh.resolve("config/hei-prism-first-run.properties")));

        Path kept = dir.resolve("kept");
        irisConfig(kept, "Pack", true);
        Client.start(kept);
        assertEquals("shaderPack=Pack\nenableShaders=true\n", Files.readString(kept.resolve("config/iris.properties")));
        assertTrue(Files.readString(kept.resolve("config/hei-prism-first-run.properties")).contains("defaultShaders=preserved-existing-iris-config"));
    }

    @Test
    void conflictingModsShowTheIncompatibilityTextWithNoControls() throws Exception {
        Client sodiumAlone = openShaders(dir.resolve("sodium"), "-iris");
        assertTrue(sodiumAlone.shows("MOD INCOMPATÍVEL DETECTADO"));
        assertFalse(sodiumAlone.shows("Shaderpack") || sodiumAlone.shows("Fullscreen"));
        assertTrue(sodiumAlone.shows("Absent"));
        sodiumAlone.click(835, 36);
        assertEquals("none", sodiumAlone.screen());

        Client optifine = openShaders(dir.resolve("optifine"), "+optifine");
        assertTrue(optifine.shows("MOD INCOMPATÍVEL DETECTADO"));
        assertEquals("OptiFine", optifine.call("com.beltemex.heiprism.client.gui.CompatibilityBridge", "blockingSummary"));

        Client fine = openShaders(dir.resolve("fine"));
        fine.click("System");
        assertTrue(fine.shows("Compatible") && fine.shows("Detected"));
    }
}
