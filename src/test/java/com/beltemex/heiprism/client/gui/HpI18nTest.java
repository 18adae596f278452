/*
 * Checks HpI18n.t under an en_us game language, set through options.txt in a temporary folder that
 * the FabricLoader stub reports as the game folder, and checks that HpLocale25.normalize folds
 * locale codes onto the bundles the mod carries.
 */
package com.beltemex.heiprism.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lookup rules of HpI18n and HpLocale25. */
class HpI18nTest {
    @Test
    void textsWhoseAccentsWereLostOrMisreadStillFindTheirKey(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("options.txt"), "lang:en_us\n");
        new FabricLoader(dir, Set.of());
        String text = "Distância de renderização";
        assertEquals("Render distance", HpI18n.t(text));
        // Damaged forms must still reach the same key: here accented letters are replaced by
        // question marks, and on the next line the UTF-8 bytes are read back as ISO-8859-1, which
        // turns each accented letter into two characters.
        assertEquals("Render distance", HpI18n.t("Dist?ncia de renderiza??o"));
        assertEquals("Render distance", HpI18n.t(new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
        assertEquals("Field of View", HpI18n.t("Campo de Visão"));
        // A lost degree sign is put back in the English text as well.
        assertEquals("70°", HpI18n.t("70?"));
        assertEquals("Not a known text", HpI18n.t("Not a known text"));
    }

    @Test
    void localeCodesMapToTheSupportedBundles() {
        assertEquals("pt_br", HpLocale25.normalize("pt-BR"));
        assertEquals("pt_br", HpLocale25.normalize("pt_pt"));
        assertEquals("es_mx", HpLocale25.normalize("es_AR"));
        assertEquals("es_es", HpLocale25.normalize("es_co"));
        assertEquals("zh_tw", HpLocale25.normalize("zh_hk"));
        assertEquals("zh_cn", HpLocale25.normalize("zh_sg"));
        assertEquals("no_no", HpLocale25.normalize("nb_no"));
        assertEquals("id_id", HpLocale25.normalize("in_id"));
        // A code with no bundle falls back to en_us, and so does null.
        assertEquals("en_us", HpLocale25.normalize("de"));
        assertEquals("en_us", HpLocale25.normalize(null));
    }
}
