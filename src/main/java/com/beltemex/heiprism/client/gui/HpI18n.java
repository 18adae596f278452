/*
 * Translates the screen's fixed Portuguese UI strings into the game's current language. Incoming
 * text first has broken accents repaired, and on some screens certain mod names are swapped or
 * replaced with neutral labels. It is then matched exactly against a table of known wordings, or
 * parsed by prefix when it carries a variable part such as a count or an error detail.
 * Translations come from per-locale properties bundles on the classpath, cached in a shared map,
 * with en_us as the fallback. The locale is read from the game's options file and rechecked at
 * most every two seconds.
 */
package com.beltemex.heiprism.client.gui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static, so every caller shares the same table, bundle cache and locale cache.
 */
final class HpI18n {
    /**
     * Maps display text to a bundle key. It is written only by the static initializer and only
     * read afterwards; a later put for the same text replaces the earlier key.
     */
    private static final Map<String, String> KEY = new HashMap<>();
    /**
     * Holds bundles keyed by locale code. A locale whose resource is missing or empty is stored
     * pointing at the en_us bundle, so it is not reloaded on every call.
     */
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();
    /**
     * Starts as en_us so the first language() call inside the two-second window still returns a
     * usable code.
     */
    private static volatile String cachedLocale = "en_us";
    /**
     * Holds the time of the last read of options.txt, in epoch milliseconds. It starts at zero, so
     * the first call always reads the file.
     */
    private static volatile long localeCheckedAt;

    private static void put(String text, String key) { KEY.put(text, key); }

    static {
 // Most wordings are registered twice: once with the accented letters written out, and once with
 // '?' in their place. Text whose accents were lost therefore resolves to the same key.
 put("? Anterior","nav.previous"); put("Abrir configura??es","shader.open_settings"); put("Abrir configura\u00e7\u00f5es","shader.open_settings"); put("Abrir pasta shaderpacks","shader.open_folder"); put("Afetados pelo jogador","value.player_affected"); put("Ajuste livremente. O Hei Prism salva tudo ao sair.","desc.display"); put("Alto","value.high");
 put("Anisotr?pico","value.anisotropic"); put("Anisotropia","setting.anisotropy"); put("Anisotr\u00f3pico","value.anisotropic"); put("\u2039 Anterior","nav.previous"); put("Apari??o de chunks","setting.chunk_fade"); put("Apari\u00e7\u00e3o de chunks","setting.chunk_fade"); put("Atualiza??o de chunks","setting.chunk_updates"); put("Atualiza\u00e7\u00e3o de chunks","setting.chunk_updates");
 put("Aumente alguns pixels para os controles voltarem automaticamente.","notice.tiny_window_help"); put("Ausente","value.absent"); put("Autom?tica","value.automatic"); put("Autom\u00e1tica","value.automatic"); put("Backend gr\u00e1fico","label.graphics_backend"); put("Baixo","value.low"); put("Balan?o da c?mera","setting.view_bob"); put("Balan\u00e7o da c\u00e2mera","setting.view_bob"); put("Batata","value.potato"); put("Brilho","setting.brightness");
 put("CONFIGURA??ES DE TELA","section.display"); put("CONFIGURA\u00c7\u00d5ES DE TELA","section.display"); put("Cada controle aparece uma ?nica vez no Hei Prism.","desc.quality"); put("Cada controle aparece uma \u00fanica vez no Hei Prism.","desc.quality"); put("Campo de Vis?o","setting.fov"); put("Campo de Vis\u00e3o","setting.fov");
 put("Compatibilidade","setting.compatibility"); put("Compatibilidade de shaders dispon?vel.","shader.compat_available"); put("Compatibilidade de shaders dispon\u00edvel.","shader.compat_available"); put("Compat\u00edvel","value.compatible"); put("Configura??es do shader","shader.settings"); put("Configura\u00e7\u00f5es do shader","shader.settings");
 put("Controles ?nicos de dist?ncia e atualiza??o de chunks.","desc.performance"); put("Controles \u00fanicos de dist\u00e2ncia e atualiza\u00e7\u00e3o de chunks.","desc.performance"); put("DESEMPENHO","section.performance"); put("DETALHES","section.details"); put("Desempenho","tab.performance"); put("Desligada","value.off"); put("Desligadas","value.off_plural"); put("Detalhada","value.fancy"); put("Detalhadas","value.fancy_plural"); put("Detalhes","tab.details"); put("Detectado","value.detected");
 put("Dist?ncia de entidades","setting.entity_distance"); put("Dist?ncia de renderiza??o","setting.render_distance"); put("Dist?ncia de simula??o","setting.simulation_distance"); put("Distor??o de tela","setting.screen_distortion"); put("Distor\u00e7\u00e3o de tela","setting.screen_distortion"); put("Dist\u00e2ncia de entidades","setting.entity_distance"); put("Dist\u00e2ncia de renderiza\u00e7\u00e3o","setting.render_distance"); put("Dist\u00e2ncia de simula\u00e7\u00e3o","setting.simulation_distance");
 put("Efeito din?mico de FOV","setting.dynamic_fov"); put("Efeito din\u00e2mico de FOV","setting.dynamic_fov"); put("Escala da GUI","setting.gui_scale"); put("Estado dos shaders atualizado.","shader.state_updated"); put("FPS m?ximo","setting.max_fps"); put("FPS m\u00e1ximo","setting.max_fps"); put("FPS m\u00e1ximo definido em {0}.","toast.fps_set"); put("Filtro de textura","setting.texture_filter"); put("Folhas recortadas","setting.cutout_leaves");
 put("GUI do Minecraft indispon?vel","notice.gui_unavailable"); put("GUI do Minecraft indispon\u00edvel","notice.gui_unavailable"); put("Ilimitado","value.unlimited"); put("Informa??es do ambiente e compatibilidade.","desc.system"); put("Informa\u00e7\u00f5es do ambiente e compatibilidade.","desc.system"); put("JANELA EXTREMAMENTE PEQUENA","notice.tiny_window"); put("Lista atualizada: {0}","shader.list_updated");
 put("M?dio","value.medium"); put("M?nimas","value.minimal"); put("M?xima","value.fabulous"); put("Mipmaps","setting.mipmaps"); put("Mistura de biomas","setting.biome_blend"); put("M\u00e1xima","value.fabulous"); put("M\u00e9dio","value.medium"); put("M\u00ednimas","value.minimal");
 put("N?o dispon?vel","value.unavailable"); put("N?o foi poss?vel abrir as op??es deste shaderpack.","shader.options_failed"); put("N?o foi poss?vel ativar o shader.","shader.enable_failed"); put("N?o foi poss?vel desativar os shaders.","shader.disable_failed"); put("N?tido","value.nearest"); put("Nenhum","value.none");
 put("Nenhum shader instalado. Coloque um shaderpack na pasta shaderpacks e tente novamente.","shader.none_installed"); put("Nenhum shaderpack v?lido encontrado.","shader.none_valid"); put("Nenhum shaderpack v\u00e1lido encontrado.","shader.none_valid"); put("Nenhuma op??o dispon?vel.","notice.no_options"); put("Nenhuma op\u00e7\u00e3o dispon\u00edvel.","notice.no_options"); put("Nuvens","setting.clouds");
 put("N\u00e3o dispon\u00edvel","value.unavailable"); put("N\u00e3o foi poss\u00edvel abrir as op\u00e7\u00f5es deste shaderpack.","shader.options_failed"); put("N\u00e3o foi poss\u00edvel aplicar o shader: {0}.","shader.apply_failed_detail"); put("N\u00e3o foi poss\u00edvel ativar o shader.","shader.enable_failed"); put("N\u00e3o foi poss\u00edvel desativar os shaders.","shader.disable_failed"); put("N\u00e3o foi poss\u00edvel desativar os shaders: {0}.","shader.disable_failed_detail"); put("N\u00edtido","value.nearest");
 put("O HP se adapta automaticamente; s? este tamanho extremo n?o comporta a fonte.","notice.tiny_window_desc"); put("O HP se adapta automaticamente; s\u00f3 este tamanho extremo n\u00e3o comporta a fonte.","notice.tiny_window_desc"); put("Oclus?o ambiente","setting.ambient_occlusion"); put("Oclus\u00e3o ambiente","setting.ambient_occlusion");
 put("Op??es gr?ficas extras do Minecraft 26.2, sem duplica??o.","desc.details"); put("Op\u00e7\u00f5es gr\u00e1ficas extras do Minecraft 26.2, sem duplica\u00e7\u00e3o.","desc.details"); put("Padr?es seguros","action.safe_defaults"); put("Padr?o","value.default"); put("Padr?o do jogo","value.game_default"); put("Padr\u00e3o","value.default"); put("Padr\u00e3o do jogo","value.game_default"); put("Padr\u00f5es seguros","action.safe_defaults");
 put("Part?culas","setting.particles"); put("Part\u00edculas","setting.particles"); put("Pasta shaderpacks aberta.","shader.folder_opened"); put("Pr?xima","nav.next"); put("Pr?xima ?","nav.next"); put("Pr?ximos primeiro","value.near_first"); put("Preset {0} selecionado. Ser\u00e1 salvo ao sair.","toast.preset_selected"); put("Pr\u00f3xima \u203a","nav.next"); put("Pr\u00f3ximos primeiro","value.near_first");
 put("QUALIDADE","section.quality"); put("Qualidade","tab.quality"); put("Qualidade gr?fica","setting.graphics_quality"); put("Qualidade gr\u00e1fica","setting.graphics_quality"); put("R?pida","value.fast"); put("R?pidas","value.fast_plural"); put("RAM da JVM","setting.jvm_ram"); put("Recarregar shaderpacks ({0})","shader.reload_count"); put("Reduzidas","value.decreased");
 put("Renderiza??o","setting.rendering"); put("Renderiza\u00e7\u00e3o","setting.rendering"); put("R\u00e1pida","value.fast"); put("R\u00e1pidas","value.fast_plural"); put("SISTEMA","section.system"); put("SOMBREADORES","section.shaders"); put("STATUS DO SISTEMA","section.status");
 put("Selecione um shaderpack","shader.select_pack"); put("Selecione um shaderpack antes de abrir as op??es.","shader.select_before_options"); put("Selecione um shaderpack antes de abrir as op\u00e7\u00f5es.","shader.select_before_options"); put("Selecione um shaderpack v?lido.","shader.select_valid"); put("Selecione um shaderpack v\u00e1lido.","shader.select_valid");
 put("Selecione um shaderpack. O Hei Prism escolhe a compatibilidade automaticamente.","shader.subtitle"); put("Sem prioridade","value.no_priority"); put("Shader ativado e aplicado.","shader.enabled_applied");
 put("Shader n?o reconhecido. O conte?do da pasta shaderpacks n?o foi identificado como um shaderpack v?lido.","shader.unrecognized_folder"); put("Shader n?o reconhecido. Selecione um shaderpack v?lido e tente novamente.","shader.unrecognized_select");
 put("Shader n\u00e3o reconhecido. O conte\u00fado da pasta shaderpacks n\u00e3o foi identificado como um shaderpack v\u00e1lido.","shader.unrecognized_folder"); put("Shader n\u00e3o reconhecido. Selecione um shaderpack v\u00e1lido e tente novamente.","shader.unrecognized_select"); put("Shader n\u00e3o reconhecido: {0}.","shader.unrecognized_generic");
 put("Shaderpack","shader.pack"); put("Shaderpacks recarregados: {0}.","shader.reloaded_count"); put("Shaders","tab.shaders"); put("Shaders ativados.","shader.enabled"); put("Shaders desativados.","shader.disabled"); put("Shaders indispon?veis.","shader.unavailable"); put("Shaders indispon\u00edveis.","shader.unavailable");
 put("Simula??o","setting.simulation"); put("Simula\u00e7\u00e3o","setting.simulation"); put("Sistema","tab.system"); put("Sombras de entidades","setting.entity_shadows"); put("Sombreadores","tab.shaders"); put("Sombreamento","label.shading"); put("Suave","value.linear");
 put("Tela","tab.display"); put("Tela cheia","setting.fullscreen"); put("Tela cheia exclusiva","setting.exclusive_fullscreen"); put("Todas","value.all"); put("Transpar?ncia melhorada","setting.improved_transparency"); put("Transpar\u00eancia melhorada","setting.improved_transparency"); put("USO DE RECURSOS","section.resources"); put("Ultra","value.ultra"); put("VSync","setting.vsync");
    }

    /**
     * Entry point for widget text. owner is reflected on to tell whether the shaders tab is
     * showing, and that changes how mod names are rewritten. Null text returns null.
     */
    static String ui(Object owner, String text) {
        if (text == null) return null;
        boolean shaderTab = shaderTab(owner);
        // If the exact table gives no new text, the prefix parser gets the cleaned text. For
        // example, "Lista atualizada: 3" has no exact entry and is turned into the
        // shader.list_updated template with {0}=3.
        String repaired = fixMojibake(text); String clean = sanitizeEvidence(repaired, shaderTab); String translated = translateExact(clean); return !Objects.equals(translated, clean) ? translated : translateDynamic(clean);
    }
    /**
     * Same as ui but without owner and without name rewriting, for text that does not belong to a
     * specific screen.
     */
    static String t(String text) {
        if (text == null) return null; text = fixMojibake(text); String translated = translateExact(text); return !Objects.equals(translated, text) ? translated : translateDynamic(text);
    }
    private static String translateExact(String text) {
        // Returns the input unchanged when the text is not in the table or the key has no
        // non-blank translation. Callers detect a miss by comparing with the input.
        String key = KEY.get(text); if (key == null) return text; String out = translateKey(key); return out == null || out.isBlank() ? text : out;
    }
    private static String translateDynamic(String text) {
        // A number followed by a degree sign or '?' is normalized to end in a real degree sign, so
        // "70?" becomes "70°". Plain digits pass through untouched.
        if (text == null) return null; String lang = language(); text = fixMojibake(text); if (text.matches("\\d+[°?]")) return text.substring(0, text.length() - 1) + "°"; if (text.matches("\\d+"))return text;
        // Index 7 is the length of "Preset ". For "Preset Ultra selecionado." the word starts at 7
        // and end is 12, giving "Ultra". end>7 skips a missing name.
        if(text.startsWith("Preset ")&&text.toLowerCase(Locale.ROOT).contains(" selecionado")){int end=text.toLowerCase(Locale.ROOT).indexOf(" selecionado");if(end>7)return fmt(lang,"toast.preset_selected",text.substring(7,end).trim());}
        // Prefixes are tested on the folded text, so accent loss and case do not matter. The
        // variable part is cut from the original text so its casing survives. "FPS máximo definido
        // em 120." gives "120" after trailing periods are stripped. "Recarregar shaderpacks (5)"
        // takes what lies between the last '(' and the final ')'.
        String k=fold(text); if(k.startsWith("fps maximo definido em ")) return fmt(lang,"toast.fps_set",trimPeriod(detailAfterPhrase(text,"definido em"))); if(k.startsWith("recarregar shaderpacks (")&&text.endsWith(")")) return fmt(lang,"shader.reload_count",text.substring(text.lastIndexOf('(')+1,text.length()-1).trim()); if(k.startsWith("shaderpacks recarregados:")) return fmt(lang,"shader.reloaded_count",trimPeriod(detailAfterColon(text))); if(k.startsWith("lista atualizada:")) return fmt(lang,"shader.list_updated",detailAfterColon(text)); if(k.startsWith("shader nao reconhecido")) return fmt(lang,"shader.unrecognized_generic",detailAfterColon(text)); if(k.startsWith("falha ao aplicar o shader")||k.startsWith("nao foi possivel aplicar o shader imediatamente")||k.startsWith("nao foi possavel aplicar o shader imediatamente")) return fmt(lang,"shader.apply_failed_detail",detailAfterColon(text)); if(k.startsWith("nao foi possivel desativar os shaders")||k.startsWith("nao foi possavel desativar os shaders")) return fmt(lang,"shader.disable_failed_detail",detailAfterColon(text));
        // Text that matches no pattern is shown as given.
        return text;
    }
    /**
     * Removes every trailing period, with surrounding spaces trimmed each time, so "5. ." becomes
     * "5". Null becomes an empty string.
     */
    private static String trimPeriod(String s){if(s==null)return "";s=s.trim();while(s.endsWith("."))s=s.substring(0,s.length()-1).trim();return s;}
    /**
     * The index is found in the folded text but applied to the original. This relies on folding
     * keeping the length of composed characters, since marks are removed after decomposition. A
     * missing phrase yields an empty string.
     */
    private static String detailAfterPhrase(String s,String phrase){String k=fold(s),n=fold(phrase);int i=k.indexOf(n);return i<0?"":s.substring(Math.min(s.length(),i+phrase.length())).trim();}
    /**
     * Uses the first colon, so a detail that itself contains colons is kept whole.
     */
    private static String detailAfterColon(String s){int i=s.indexOf(':');return i<0?"":trimPeriod(s.substring(i+1));}
    /**
     * Looks up the template in the current locale, then in en_us. With no template at all, the
     * bare value is returned. Only the first placeholder {0} is filled; null values become empty.
     */
    private static String fmt(String lang,String key,String value){String t=bundle(lang).getProperty(key); if(t==null||t.isBlank())t=bundle("en_us").getProperty(key); return t==null?(value==null?"":value):t.replace("{0}",value==null?"":value);}
    private static String sanitizeEvidence(String text, boolean shaderTab) {
        // On the shaders tab, each listed mod or loader name is replaced by a fixed substitute,
        // with no further checks. The replacements run in this order on the result of the previous
        // one.
        if (text == null) return null; if (shaderTab) return text.replace("Vitrail","Vulkan").replace("ImmediatelyFast","Hei Prism").replace("Sodium","Hei Prism").replace("OptiFabric","OptiFine").replace("Fabric Loader","Hei Prism").replace("fabric-loader","Hei-Prism");
        // A label consisting only of one of these names becomes the translated shading or
        // graphics-backend label rather than a substituted name.
        if (text.equals("Iris")) return translateKey("label.shading"); if (text.equals("Vitrail")) return translateKey("label.graphics_backend");
        // Off the shaders tab, any text mentioning a listed name has each name replaced with the
        // project name or a translated label.
        if (containsAny(text, "Sodium","ImmediatelyFast","Vitrail","OptiFabric","OptiFine","Iris","Fabric Loader","fabric-loader")) {
            String out = text.replace("Sodium","Hei Prism").replace("ImmediatelyFast","Hei Prism").replace("Vitrail", translateKey("label.graphics_backend")).replace("OptiFabric","Hei Prism").replace("OptiFine","Hei Prism").replace("Iris", translateKey("label.shading")).replace("Fabric Loader","Hei Prism").replace("fabric-loader","Hei-Prism");
            // If the rewritten text mentions compatibility in any accent or case, the whole line
            // collapses to the single translated value "compatible".
            return fold(out).contains("compat") ? translateKey("value.compatible") : out;
        }
        return text;
    }
    /**
     * Plain substring test, case sensitive; an empty needles list gives false.
     */
    private static boolean containsAny(String s,String... needles){for(String n:needles)if(s.contains(n))return true;return false;}
    /**
     * Falls back from the current locale to en_us and finally to the key itself. A missing entry
     * shows as its dotted key rather than blank. Bundles are loaded on first use and cached, and a
     * missing locale resolves to en_us.
     */
    private static String translateKey(String key) { String text = bundle(language()).getProperty(key); if (text == null || text.isBlank()) text = bundle("en_us").getProperty(key); return text != null ? text : key; }
    /**
     * Walks up the class hierarchy and stops at the first class declaring a field named tab. Its
     * value counts as the shaders tab when its string form equals SHADERS, ignoring case. No such
     * field, or any reflection failure, means false.
     */
    private static boolean shaderTab(Object owner){if(owner==null)return false;try{Class<?> c=owner.getClass();while(c!=null){try{Field f=c.getDeclaredField("tab");f.setAccessible(true);Object v=f.get(owner);return v!=null&&"SHADERS".equalsIgnoreCase(String.valueOf(v));}catch(NoSuchFieldException ex){c=c.getSuperclass();}}}catch(Throwable ignored){}return false;}
    /**
     * Within two seconds of the last check the cached code is returned without touching the disk.
     * Otherwise the first "lang:" line of options.txt is read and lowercased. A missing file or
     * any read error leaves the value null before normalization.
     */
    private static String language(){long now=System.currentTimeMillis();if(now-localeCheckedAt<2_000L&&cachedLocale!=null)return cachedLocale;localeCheckedAt=now;String value=null;try{Path p=gameDir().resolve("options.txt");if(Files.isRegularFile(p))try(BufferedReader r=Files.newBufferedReader(p,StandardCharsets.UTF_8)){String line;while((line=r.readLine())!=null) if(line.startsWith("lang:")){value=line.substring(5).trim().toLowerCase(Locale.ROOT);break;}}}catch(Throwable ignored){}cachedLocale=normalizeLocale(value);return cachedLocale;}
    /**
     * Delegates to HpLocale25, which decides the code used to pick a bundle.
     */
    private static String normalizeLocale(String v){return HpLocale25.normalize(v);}
    // Loaded outside computeIfAbsent because loadBundle may itself fetch the en_us bundle.
    private static Properties bundle(String l){Properties p=BUNDLES.get(l);if(p==null){p=loadBundle(l);Properties prev=BUNDLES.putIfAbsent(l,p);if(prev!=null)p=prev;}return p;} private static Properties loadBundle(String l){Properties p=new Properties();String r="assets/hei_prism/i18n/"+l+".properties";try(InputStream in=HpI18n.class.getClassLoader().getResourceAsStream(r)){if(in!=null)p.load(new InputStreamReader(in,StandardCharsets.UTF_8));}catch(Throwable ignored){}if(p.isEmpty()&&!"en_us".equals(l))return bundle("en_us");return p;}
    /**
     * Asks the Fabric loader for the game directory by reflection, so the class loads even without
     * it. On any failure it uses the working directory, or "." when that property is absent.
     */
    private static Path gameDir(){try{Class<?> c=Class.forName("net.fabricmc.loader.api.FabricLoader");Object l=c.getMethod("getInstance").invoke(null);Object d=c.getMethod("getGameDir").invoke(l);if(d instanceof Path p)return p;}catch(Throwable ignored){}return Path.of(System.getProperty("user.dir","."));}
    /**
     * Known table text is replaced by the pt_br wording for its key, which is then matched again
     * in the table. Other text containing 'Ã' or 'Â' is re-decoded, turning the Latin-1 reading of
     * UTF-8 bytes back into UTF-8; "Ã©" becomes "é". The result is kept only if it has no
     * replacement character.
     */
    private static String fixMojibake(String s){if(s==null)return null; String key=KEY.get(s); if(key!=null){String pt=bundle("pt_br").getProperty(key);if(pt!=null&&!pt.isBlank())return pt;} if(s.indexOf('Ã')>=0||s.indexOf('Â')>=0){try{String c=new String(s.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);if(!c.contains("\uFFFD"))s=c;}catch(Throwable ignored){}} return s;}
    /**
     * Decomposes the text, removes combining marks, maps '?' to 'a' and lowercases it. "Não
     * possível" becomes "nao possivel"; null becomes an empty string so prefix checks never fail
     * on null.
     */
    private static String fold(String s){return s==null?"":Normalizer.normalize(s,Normalizer.Form.NFD).replaceAll("\\p{M}+","").replace('?','a').toLowerCase(Locale.ROOT);}
}
