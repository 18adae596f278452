package com.beltemex.heiprism.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen issue's jobs, by the screen's own clicks and keys on the stand-in client. */
class SettingsScreenTest {
    @TempDir
    Path dir;

    private Map<String, String> before;

    /** Opens the screen on a full options.txt, kept as it was before the test's changes. */
    private Client open(String tab) throws Exception {
        Client.options(dir, "guiScale:1", "lang:en_us");
        Client client = Client.start(dir);
        Minecraft.getInstance().options.save();
        before = client.options();
        client.run("video");
        if (tab != null) client.click(tab);
        return client;
    }

    /** options.txt holds the expected changes and nothing else changed. */
    private void assertChanged(Client client, Map<String, String> expected) throws Exception {
        Map<String, String> after = new java.util.LinkedHashMap<>(before);
        after.putAll(expected);
        assertEquals(after, client.options());
    }

    @Test
    void displayTabSwitchesFullscreenNowAndSavesTheRestOnClose() throws Exception {
        Client client = open(null);
        client.toggle("Fullscreen");
        assertTrue(Minecraft.getInstance().getWindow().isFullscreen());
        assertTrue(client.shows("Tela cheia ativada."));
        client.toggle("Exclusive fullscreen");
        assertTrue(client.shows("854 × 480"));
        client.toggle("VSync");
        client.slide("Max FPS", 1);
        client.slide("Brightness", 1);
        client.slide("GUI scale", 1);
        client.slide("Field of View", 1);
        assertTrue(client.showsStart("Unlim") && client.shows("100%") && client.shows("2x") && client.shows("110°"));
        client.slide("Field of View", 0);
        assertTrue(client.shows("30°"));
        client.key(256);
        assertChanged(client, Map.of("fullscreen", "true", "exclusiveFullscreen", "true", "enableVsync", "false",
                "framerateLimit", "260", "gamma", "1.0", "guiScale", "2", "fov", "30"));
        assertTrue(client.read("config/hei-prism.properties").contains("fpsLimit=351"));
    }

    @Test
    void typedFpsCommitsOnEnterWithinRangeAndEscCancels() throws Exception {
        Client client = open(null);
        client.click("120 FPS");
        assertTrue(client.shows("120_"));
        client.key(259);
        client.run("type 5x");
        assertTrue(client.shows("125_"));
        client.key(257);
        assertTrue(client.shows("125 FPS"));
        client.click("125 FPS");
        client.key(261);
        client.key(257);
        assertTrue(client.shows("30 FPS"));
        client.click("30 FPS");
        client.run("type 9");
        client.key(256);
        assertTrue(client.shows("30 FPS"));
        assertEquals("com.beltemex.heiprism.client.gui.HeiPrismGraphicsScreen", client.screen());
        client.click("30 FPS");
        client.key(261);
        client.run("type 9999");
        client.key(257);
        assertTrue(client.shows("350 FPS"));
        client.key(256);
        assertTrue(client.read("config/hei-prism.properties").contains("fpsLimit=350"));
        assertEquals("260", client.options().get("framerateLimit"));
    }

    @Test
    void qualityTabDropdownsTogglesAndSliders() throws Exception {
        Client client = open("Quality");
        client.click("Graphics quality");
        client.click("Fabulous");
        client.click("Clouds");
        client.click("Off");
        client.click("Particles");
        client.click("Minimal");
        client.toggle("Ambient occlusion");
        client.toggle("Entity shadows");
        client.slide("Mipmaps", 0);
        client.slide("Biome blend", 1);
        assertTrue(client.shows("Fabulous") && client.shows("7 blocos"));
        client.key(256);
        assertChanged(client, Map.of("graphicsPreset", "FABULOUS", "cloudStatus", "OFF", "particles", "MINIMAL",
                "ambientOcclusion", "false", "entityShadows", "false", "mipmapLevels", "0", "biomeBlendRadius", "7"));
    }

    @Test
    void performanceTabDistancesAndChunkUpdates() throws Exception {
        Client client = open("Performance");
        client.slide("Rendering", 1);
        client.slide("Simulation", 0);
        client.slide("Entity distance", 1);
        client.click("Chunk updates");
        client.click("Nearby first");
        client.slide("Chunk fade-in", 0);
        assertTrue(client.showsStart("32 ch") && client.shows("5 chunks") && client.shows("500%") && client.shows("0 ms"));
        client.key(256);
        assertChanged(client, Map.of("renderDistance", "32", "simulationDistance", "5", "entityDistanceScaling", "5.0",
                "prioritizeChunkUpdates", "NEARBY", "chunkSectionFadeInTime", "0.0"));
    }

    @Test
    void detailsTabTogglesFilteringAndEffects() throws Exception {
        Client client = open("Details");
        client.toggle("Improved transparency");
        client.toggle("Cutout leaves");
        client.click("Texture filtering");
        client.click("Anisotropic");
        client.slide("Anisotropy", 1);
        client.toggle("View bobbing");
        client.slide("Dynamic FOV effect", 0);
        client.slide("Screen distortion", 0.5);
        assertTrue(client.shows("8x") && client.shows("0%") && client.shows("50%"));
        client.key(256);
        assertChanged(client, Map.of("improvedTransparency", "true", "cutoutLeaves", "false", "textureFiltering", "ANISOTROPIC",
                "maxAnisotropyBit", "3", "bobView", "false", "fovEffectScale", "0.0", "screenEffectScale", "0.5"));
    }

    @Test
    void systemTabAndRightPanelShowTheEnvironment() throws Exception {
        Client client = open("System");
        assertTrue(client.shows(System.getProperty("java.version")) && client.shows(System.getProperty("os.name")));
        assertTrue(client.shows("Compatible") && client.shows("JVM RAM"));
        assertTrue(client.shows("SYSTEM STATUS") && client.shows("CPU") && client.shows("GPU") && client.shows("—"));
        client.run("size 790 480");
        assertFalse(client.shows("SYSTEM STATUS"));
        assertTrue(client.shows("Compatible"));
    }

    @Test
    void closingWritesTheChangesAndReturnsToTheParent() throws Exception {
        Client client = open(null);
        Screen parent = new Screen(Component.literal("Parent")) { };
        int fov = 30;
        for (String close : new String[]{"key 256", "click 835 36", "click 809 36"}) {
            Minecraft.getInstance().gui.setScreen(parent);
            client.run("video");
            client.slide("Field of View", (++fov - 30) / 80.0);
            client.run(close);
            assertSame(parent, Minecraft.getInstance().gui.screen(), close);
            assertEquals(String.valueOf(fov), client.options().get("fov"), close);
        }
    }

    @Test
    void clickOutsideAnOpenDropdownOnlyClosesIt() throws Exception {
        Client client = open("Quality");
        client.click("Graphics quality");
        assertTrue(client.shows("Fabulous"));
        client.toggle("Entity shadows");
        assertFalse(client.shows("Fabulous"));
        client.key(256);
        assertChanged(client, Map.of());
    }

    @Test
    void tinyWindowShowsTheNoticeUntilItGrows() throws Exception {
        Client client = open(null);
        client.run("size 300 150");
        assertTrue(client.shows("WINDOW EXTREMELY SMALL"));
        assertFalse(client.shows("Fullscreen"));
        client.run("size 854 480");
        assertTrue(client.shows("Fullscreen"));
    }
}
