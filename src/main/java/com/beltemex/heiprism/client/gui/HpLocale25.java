/*
 * Maps a raw locale tag to one of the 25 codes in SUPPORTED, for choosing a translation. The input
 * is lower-cased and hyphens become underscores. An exact match is returned as is, then language
 * prefixes pick a default region. Anything else, including null or blank input, yields "en_us".
 */
package com.beltemex.heiprism.client.gui;

import java.util.Locale;
import java.util.Set;

final class HpLocale25 {
    /**
     * Exact-match targets; every value normalize can return is one of these.
     */
    private static final Set<String> SUPPORTED = Set.of("en_us", "pt_br", "es_es", "es_mx", "de_de", "fr_fr", "it_it", "ru_ru", "pl_pl", "nl_nl", "tr_tr", "cs_cz", "uk_ua", "sv_se", "no_no", "da_dk", "fi_fi", "hu_hu", "ro_ro", "id_id", "vi_vn", "ja_jp", "ko_kr", "zh_cn", "zh_tw");

    private HpLocale25() {
    }

    static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "en_us";
        }
        // Locale.ROOT keeps lower-casing independent of the default locale, so "ID-ID" becomes
        // "id_id" even under a Turkish default.
        String value = raw.toLowerCase(Locale.ROOT).replace('-', '_');
        if (SUPPORTED.contains(value)) {
            return value;
        }
        // Each prefix check includes the underscore, so a bare language such as "de" matches none
        // of them and falls through to "en_us".
        if (value.startsWith("en_")) {
            return "en_us";
        }
        if (value.startsWith("pt_")) {
            return "pt_br";
        }
        // Must precede the generic "es_" check: "es-AR" becomes "es_ar" and lands on "es_mx",
        // while "es_co" reaches "es_es".
        if (value.startsWith("es_mx") || value.startsWith("es_ar") || value.startsWith("es_cl") || value.startsWith("es_ec") || value.startsWith("es_uy") || value.startsWith("es_ve")) {
            return "es_mx";
        }
        if (value.startsWith("es_")) {
            return "es_es";
        }
        if (value.startsWith("de_")) {
            return "de_de";
        }
        if (value.startsWith("fr_")) {
            return "fr_fr";
        }
        if (value.startsWith("it_")) {
            return "it_it";
        }
        if (value.startsWith("ru_")) {
            return "ru_ru";
        }
        if (value.startsWith("pl_")) {
            return "pl_pl";
        }
        if (value.startsWith("nl_")) {
            return "nl_nl";
        }
        if (value.startsWith("tr_")) {
            return "tr_tr";
        }
        if (value.startsWith("cs_")) {
            return "cs_cz";
        }
        if (value.startsWith("uk_")) {
            return "uk_ua";
        }
        if (value.startsWith("sv_")) {
            return "sv_se";
        }
        // Bokmål and Nynorsk tags such as "nb_no" share the "no_no" translation.
        if (value.startsWith("no_") || value.startsWith("nb_") || value.startsWith("nn_")) {
            return "no_no";
        }
        if (value.startsWith("da_")) {
            return "da_dk";
        }
        if (value.startsWith("fi_")) {
            return "fi_fi";
        }
        if (value.startsWith("hu_")) {
            return "hu_hu";
        }
        if (value.startsWith("ro_")) {
            return "ro_ro";
        }
        // "in_" is the legacy ISO code for Indonesian that Java locales have long reported.
        if (value.startsWith("id_") || value.startsWith("in_")) {
            return "id_id";
        }
        if (value.startsWith("vi_")) {
            return "vi_vn";
        }
        if (value.startsWith("ja_")) {
            return "ja_jp";
        }
        if (value.startsWith("ko_")) {
            return "ko_kr";
        }
        // Checked before the catch-all "zh_" branch; exact equality means "zh_hk" matches but a
        // longer tag such as "zh_hk_x" does not.
        if (value.equals("zh_hk") || value.equals("zh_mo") || value.startsWith("zh_tw")) {
            return "zh_tw";
        }
        if (value.startsWith("zh_")) {
            return "zh_cn";
        }
        return "en_us";
    }
}
