package com.beltemex.heiprism.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.config.ModMenuConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI;
import net.irisshaders.iris.gui.screen.ShaderPackScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build issue's jobs: start, the video settings route and Mod Menu. */
class StartTest {
    private static final String HP = "com.beltemex.heiprism.client.gui.HeiPrismGraphicsScreen";

    @TempDir
    Path dir;

    @Test
    void startRunsBootstrapAndFpsCapAndPrintsTheLoadedLine() throws Exception {
        Client.options(dir, "preferredGraphicsBackend:VULKAN", "lang:en_us");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/hei-prism-shaders.properties"), "engine=Vitrail\nkeep=yes\n");
        Files.writeString(dir.resolve("config/hei-prism.properties"), "fpsLimit=200\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        Client client;
        try {
            client = Client.start(dir);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[Hei Prism] v1.0.0-beta.2 carregado para Minecraft 26.2"));
        assertEquals("OPENGL", client.options().get("preferredGraphicsBackend"));
        assertEquals("en_us", client.options().get("lang"));
        String engine = client.read("config/hei-prism-shaders.properties");
        assertTrue(engine.contains("engine=Iris") && engine.contains("keep=yes"), engine);
        client.run("video");
        assertTrue(client.shows("200 FPS"));
    }

    @Test
    void videoSettingsOpenTheModScreenOverTheCurrentOneAndEscReturnsToIt() throws Exception {
        Client client = Client.start(dir);
        Gui gui = Minecraft.getInstance().gui;
        Screen title = new Screen(Component.literal("Title")) { };
        gui.setScreen(title);
        client.run("video");
        assertEquals(HP, client.screen());
        Screen graphics = gui.screen();
        client.run("video");
        assertSame(graphics, gui.screen(), "an open mod screen is kept");
        client.key(256);
        assertSame(title, gui.screen());

        gui.setScreen(new SodiumOptionsGUI());
        assertEquals(HP, client.screen());
        client.key(256);
        assertSame(title, gui.screen());

        gui.setScreen(new ShaderPackScreen(title));
        assertEquals(ShaderPackScreen.class.getName(), client.screen(), "shader pack screens are left alone");
    }

    @Test
    void modMenuOpensTheModScreenAndHidesTheEmbeddedRuntimes() throws Exception {
        ModMenuConfig.HIDDEN_MODS.setValue(Set.of("other"));
        Client client = Client.start(dir);
        assertEquals(Set.of("other", "iris", "sodium", "immediatelyfast"), ModMenuConfig.HIDDEN_MODS.getValue());
        assertEquals("hei_prism", client.run("mods"));
        client.run("modmenu");
        assertEquals(HP, client.screen());
        client.key(256);
        assertEquals("none", client.screen());
    }
}
