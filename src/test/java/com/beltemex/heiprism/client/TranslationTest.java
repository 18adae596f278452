package com.beltemex.heiprism.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The translation issue's jobs: the screen's texts in the language of options.txt. */
class TranslationTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({
            "lang:en_us, Display|Quality|Performance|Shaders|Details|System, Field of View",
            "lang:pt_br, Tela|Qualidade|Desempenho|Sombreadores|Detalhes|Sistema, Campo de Visão",
            "lang:de_de, Display|Quality|Performance|Shaders|Details|System, Field of View"})
    void knownTextsFollowTheLanguageAndNoBareKeyShows(String lang, String tabs, String fov) throws Exception {
        Client.options(dir, lang, "guiScale:1");
        Client client = Client.start(dir);
        client.run("video");
        assertTrue(client.shows(fov));
        for (String tab : tabs.split("\\|")) {
            client.click(tab);
            for (Client.Text text : client.texts()) {
                assertFalse(text.text().matches("[a-z_]+\\.[a-z_.]+"), "bare key " + text);
            }
        }
    }

    @Test
    void withoutOptionsTheTextsAreEnglish() throws Exception {
        Client client = Client.start(dir);
        client.run("video");
        assertTrue(client.shows("DISPLAY SETTINGS") && client.shows("Fullscreen"));
    }

    @ParameterizedTest
    @CsvSource({
            "lang:en_us, High, Preset Alto selected. It will be saved on exit., Max FPS set to 144., Reload shaderpacks (1), Shaderpacks reloaded: 1.",
            "lang:pt_br, Alto, Preset Alto selecionado. Será salvo ao sair., FPS máximo definido em 144., Recarregar shaderpacks (1), Shaderpacks recarregados: 1."})
    void runTimeTextsComeOutInTheChosenLanguage(String lang, String chip, String preset, String fps, String count, String reloaded) throws Exception {
        Path pack = dir.resolve("shaderpacks/Pack/shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("final.fsh"), "void main() {}\n");
        Files.writeString(pack.resolve("shaders.properties"), "profile.HIGH=SHADOWS\n");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/iris.properties"), "shaderPack=Pack\nenableShaders=true\n");
        Client.options(dir, lang, "guiScale:1");
        Client client = Client.start(dir);
        client.run("video");
        client.click(chip);
        assertTrue(client.shows(preset), () -> client.texts().toString());
        client.click("180 FPS");
        client.key(261);
        client.run("type 144");
        client.key(257);
        assertTrue(client.shows(fps), () -> client.texts().toString());
        client.click(lang.endsWith("pt_br") ? "Sombreadores" : "Shaders");
        client.click(count);
        assertTrue(client.shows(reloaded));
    }
}
