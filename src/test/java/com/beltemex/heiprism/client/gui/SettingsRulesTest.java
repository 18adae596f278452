/*
 * Runs the settings layer against a temporary game folder: PendingSettings capturing and
 * committing the options of Minecraft.getInstance(), HpFpsCap mapping its own cap to and from the
 * game's framerateLimit, HpTextWrap and TextFit fitting text to pixel widths, and HpLog writing
 * and rotating its error report. Some cases change the live options directly after capture, so the
 * assertions show which values commit takes from the state and which it leaves alone.
 */
package com.beltemex.heiprism.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltemex.heiprism.client.Client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the settings screen: commit, the FPS cap, text fitting and the error report. */
class SettingsRulesTest {
    private static final Font FONT = new Font();

    @TempDir
    Path dir;

    @Test
    void commitWritesOnlyChangedOptionsUnlessAPresetIsPending() throws Exception {
        Client client = Client.start(dir);
        Options options = Minecraft.getInstance().options;
        PendingSettings state = PendingSettings.capture();
        state.fov = 90;
        state.graphicsPreset = "FAST";
        state.markDirty();
        // This changes the live options after capture. The state never edited renderDistance, so
        // commit must not put its captured value back, and the saved file keeps 5.
        options.renderDistance().set(5);
        state.commit();
        assertEquals("90", client.options().get("fov"));
        assertEquals("FAST", client.options().get("graphicsPreset"), "a graphics quality edited with no preset pending");
        assertEquals("5", client.options().get("renderDistance"), "an option that was not changed is not written");

        state = PendingSettings.capture();
        options.renderDistance().set(7);
        options.gamma().set(0.2);
        // With a base preset pending, commit writes every preset option from the state.
        // renderDistance goes back from the live 7 to the captured 5, while the live gamma of 0.2
        // survives.
        state.basePresetPending = true;
        state.fps = 300;
        state.markDirty();
        state.commit();
        assertEquals("5", client.options().get("renderDistance"), "a pending preset writes every preset option");
        assertEquals("0.2", client.options().get("gamma"));
        // 300 is beyond what the game's limit holds, so framerateLimit gets 260, which
        // HpFpsCap.current reads as unlimited without a file. The exact 300 goes to the mod's own
        // properties file.
        assertEquals("260", client.options().get("framerateLimit"));
        assertTrue(client.read("config/hei-prism.properties").contains("fpsLimit=300"));

        // With options.txt gone, any save would recreate it. fov goes to 100 and back to 90, the
        // value captured after the first commit, so commit finds no change despite markDirty.
        Files.delete(dir.resolve("options.txt"));
        state.fov = 100;
        state.markDirty();
        state.fov = 90;
        state.commit();
        assertFalse(Files.exists(dir.resolve("options.txt")), "an edit taken back writes nothing");
    }

    @Test
    void fpsCapNormalisesAndMapsTheGameLimits() throws Exception {
        new FabricLoader(dir, Set.of());
        assertEquals(351, HpFpsCap.current(260), "without a file 260 or more is unlimited");
        assertEquals(30, HpFpsCap.current(10));
        assertEquals(144, HpFpsCap.current(144));
        HpFpsCap.set(400);
        assertTrue(Files.readString(dir.resolve("config/hei-prism.properties")).contains("fpsLimit=351"));
        assertEquals(351, HpFpsCap.current(100), "with a file the file wins");
        assertEquals(260, HpFpsCap.trackerLimit(260));
        // With 300 configured, the game's 260 maximum is handed on as 259, and limiterArgument
        // turns that 259 back into 300. Limits below it, such as 144 or 120, pass through
        // unchanged.
        HpFpsCap.set(300);
        assertEquals(259, HpFpsCap.trackerLimit(260));
        assertEquals(144, HpFpsCap.trackerLimit(144));
        assertEquals(300, HpFpsCap.limiterArgument(259));
        assertEquals(120, HpFpsCap.limiterArgument(120));
        // A configured 10 is raised to 30. The game's 260 then maps to 30, and a 259 is passed on
        // as it is.
        HpFpsCap.set(10);
        assertEquals(30, HpFpsCap.configured());
        assertEquals(30, HpFpsCap.trackerLimit(260));
        assertEquals(259, HpFpsCap.limiterArgument(259));

        Files.writeString(dir.resolve("config/hei-prism.properties"), "fpsLimit=abc\n");
        assertEquals(351, Client.start(dir).call("com.beltemex.heiprism.client.gui.HpFpsCap", "configured"), "a bad file is unlimited");
    }

    @Test
    void textsAreWrappedOrShortenedToTheirWidth() {
        // The doubled space collapses. 60 pixels hold "aaa bbb" but not "aaa bbb ccc".
        assertEquals(List.of("aaa bbb", "ccc ddd"), HpTextWrap.balanced(FONT, "aaa  bbb ccc ddd", 60));
        assertEquals(List.of("aa bb", "cc dd", "ee ff"), HpTextWrap.balanced(FONT, "aa bb cc dd ee ff", 30));
        assertEquals(List.of("abcd", "efgh", "ij"), HpTextWrap.balanced(FONT, "abcdefghij", 24));
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(100, 40);
        HpTextWrap.draw("", graphics, FONT, "abcdefghij", 0, 0, -1, 36);
        // With an empty first argument the text is shortened to one line. With the text itself it
        // is wrapped: 40 pixels hold "aaa" but not "aaa bbb", so three lines come out.
        HpTextWrap.draw("aaa bbb ccc", graphics, FONT, "aaa bbb ccc", 0, 10, -1, 40);
        assertEquals(List.of("abc...", "aaa", "bbb", "ccc"), graphics.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList());

        assertEquals("abc...", TextFit.fit(FONT, "abcdefghij", 36));
        // At 12 pixels only the two dots fit and no letter is kept. A zero width gives an empty
        // string, and a null font leaves the text as it is.
        assertEquals("..", TextFit.fit(FONT, "abcdefghij", 12));
        assertEquals("abcdefghij", TextFit.fit(FONT, "abcdefghij", 60));
        assertEquals("", TextFit.fit(FONT, "abc", 0));
        assertEquals("abc", TextFit.fit(null, "abc", 1));
    }

    @Test
    void errorReportIsAppendedAndRotatedPastOneMebibyte() throws IOException {
        new FabricLoader(dir, Set.of());
        Path report = dir.resolve("logs/hei-prism-error-report.txt");
        HpLog.warn("ler opção", new RuntimeException(new IOException("negado")));
        String text = Files.readString(report);
        assertTrue(text.contains("Context: ler opção") && text.contains("Root cause: java.io.IOException: negado"), text);
        assertEquals("IOException: negado", HpLog.compact(new RuntimeException(new IOException("negado"))));
        assertEquals("erro desconhecido", HpLog.compact(null));

        // A report of exactly 1 MiB is rotated by the next warn. It moves whole to the .previous
        // file, and a new report holds only the new entry, under 1 KiB.
        Files.writeString(report, "x".repeat(1024 * 1024));
        HpLog.warn("segunda", null);
        assertEquals(1024 * 1024, Files.size(dir.resolve("logs/hei-prism-error-report.previous.txt")));
        assertTrue(Files.readString(report).contains("Context: segunda") && Files.size(report) < 1024);
    }
}
