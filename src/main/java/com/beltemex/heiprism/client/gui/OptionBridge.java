package com.beltemex.heiprism.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

/**
 * Ponte para {@link net.minecraft.client.Options}. Opções cujo acessor pode não existir
 * são resolvidas por reflexão, e qualquer opção ausente vira um {@code null} inócuo em vez
 * de estourar. Cada método resolvido é <b>cacheado por chave de opção</b> (não pelo nome do
 * método) e opções ausentes nunca são re-varridas.
 */
final class OptionBridge {

    /** opKey → método {@code Options.<accessor>()} que devolve um {@code OptionInstance<?>}, cacheado assim que resolvido. */
    private static final Map<String, Method> REFLECTED_METHODS = new HashMap<>();
    /** Chaves que nenhum nome de método possível resolveu; nunca re-varridas. */
    private static final Set<String> MISSING_METHODS = new HashSet<>();

    private OptionBridge() {
    }

    private static Options options() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null before the client exists, and every caller then takes its fallback path.
        return mc == null ? null : mc.options;
    }

    private static OptionInstance<?> option(String key) {
        Options o = options();
        if (o == null) {
            return null;
        }
        // An unknown key yields null, so available reports false and the setters report false.
        // Accessors called directly are expected to always exist. Only the reflected ones may be
        // absent.
        return switch (key) {
            case "renderDistance" -> o.renderDistance();
            case "simulationDistance" -> o.simulationDistance();
            case "entityDistanceScaling" -> reflectedOption(o, key, "entityDistanceScaling", "entityDistanceScale");
            case "entityShadows" -> reflectedOption(o, key, "entityShadows");
            case "biomeBlendRadius" -> reflectedOption(o, key, "biomeBlendRadius");
            case "framerateLimit" -> o.framerateLimit();
            case "prioritizeChunkUpdates" -> reflectedOption(o, key, "prioritizeChunkUpdates", "chunkUpdatePriority");
            case "enableVsync" -> o.enableVsync();
            case "ambientOcclusion" -> reflectedOption(o, key, "ambientOcclusion", "ao");
            case "improvedTransparency" -> reflectedOption(o, key, "improvedTransparency");
            case "chunkSectionFadeInTime" -> reflectedOption(o, key, "chunkSectionFadeInTime");
            case "fullscreen" -> o.fullscreen();
            case "exclusiveFullscreen" -> reflectedOption(o, key, "exclusiveFullscreen");
            case "gamma" -> o.gamma();
            case "guiScale" -> o.guiScale();
            case "fov" -> o.fov();
            case "graphicsPreset" -> o.graphicsPreset();
            case "cutoutLeaves" -> reflectedOption(o, key, "cutoutLeaves");
            case "cloudStatus" -> o.cloudStatus();
            case "particles" -> o.particles();
            case "mipmapLevels" -> o.mipmapLevels();
            case "textureFiltering" -> reflectedOption(o, key, "textureFiltering");
            case "maxAnisotropyBit" -> reflectedOption(o, key, "maxAnisotropyBit");
            case "bobView" -> reflectedOption(o, key, "bobView", "viewBobbing");
            case "fovEffectScale" -> reflectedOption(o, key, "fovEffectScale");
            case "screenEffectScale" -> reflectedOption(o, key, "screenEffectScale");
            case "preferredGraphicsBackend" -> o.preferredGraphicsBackend();
            default -> null;
        };
    }

    /**
     * Resolve uma {@link OptionInstance} por lista de nomes de método alternativos, todos
     * registrados sob a mesma {@code key} do cache. Os nomes são tentados na ordem dada.
     * Se nenhum existir, ou se a chamada falhar, a chave vira {@code null}, sem estourar.
     */
    private static OptionInstance<?> reflectedOption(Options options, String key, String... methodNames) {
        if (options == null || methodNames == null) {
            return null;
        }
        // The cache is keyed by option key, not by class. The method resolved on the first Options
        // class seen is reused for every later instance.
        Method m = resolveMethod(options.getClass(), key, methodNames);
        if (m == null) {
            return null;
        }
        try {
            Object o = m.invoke(options);
            // A method that returns something other than an OptionInstance stays cached. The key
            // just reads as null each time.
            return o instanceof OptionInstance<?> oi ? oi : null;
        } catch (Throwable t) {
            HpLog.warn("ler opção opcional " + key, t);
            // A method that resolved but threw is moved from the cache to the missing set. Later
            // calls then get null without invoking it again.
            synchronized (REFLECTED_METHODS) {
                REFLECTED_METHODS.remove(key);
                MISSING_METHODS.add(key);
            }
            return null;
        }
    }

    /** Retorna (e cacheia) o primeiro nome de método da lista que existe em {@code cls}; marca a chave como ausente em caso de falha total. */
    private static Method resolveMethod(Class<?> cls, String key, String[] methodNames) {
        // This one lock also guards MISSING_METHODS. Both maps must change together under it, or a
        // key could sit in both.
        synchronized (REFLECTED_METHODS) {
            Method cached = REFLECTED_METHODS.get(key);
            if (cached != null) {
                return cached;
            }
            if (MISSING_METHODS.contains(key)) {
                return null;
            }
            // Names are tried in order and the first public no-argument match wins, so put the
            // preferred name first.
            for (String name : methodNames) {
                try {
                    Method m = cls.getMethod(name);
                    REFLECTED_METHODS.put(key, m);
                    return m;
                } catch (NoSuchMethodException ignored) {
                }
            }
            MISSING_METHODS.add(key);
            return null;
        }
    }

    static boolean available(String key) {
        try {
            // Resolution errors count as not available, and nothing is logged.
            return option(key) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    static Object value(String key) {
        try {
            OptionInstance<?> o = option(key);
            return o == null ? null : o.get();
        } catch (Throwable t) {
            HpLog.warn("ler " + key, t);
            return null;
        }
    }

    static boolean bool(String key, boolean fallback) {
        Object v = value(key);
        // Returns the fallback both when the option is absent and when its value is not a Boolean.
        return v instanceof Boolean b ? b : fallback;
    }

    static int intValue(String key, int fallback) {
        Object v = value(key);
        // Any numeric type is truncated to int. For example, 0.75 becomes 0.
        return v instanceof Number n ? n.intValue() : fallback;
    }

    static double doubleValue(String key, double fallback) {
        Object v = value(key);
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    /** Escrita genérica do valor bruto. */
    static boolean set(String key, Object value) {
        try {
            OptionInstance<?> o = option(key);
            if (o == null) {
                return false;
            }
            // A raw type is needed to pass an Object into OptionInstance<?>. A value of the wrong
            // type fails inside this try and comes back as false.
            @SuppressWarnings({"unchecked", "rawtypes"})
            OptionInstance raw = o;
            raw.set(value);
            return true;
        } catch (Throwable t) {
            HpLog.warn("aplicar " + key, t);
            return false;
        }
    }

    /**
     * Define um numérico convertido para o mesmo tipo boxed do valor atual da opção.
     */
    static boolean setNumber(String key, Number value) {
        // The requested number takes the boxed type of the current value. For example, with a
        // current value of 70.0 (Double) and a request of Integer 90, the option is set to 90.0.
        // If the option is absent, the current value is null, and set reports false.
        Object current = value(key);
        if (current instanceof Integer) {
            return set(key, value.intValue());
        }
        if (current instanceof Long) {
            return set(key, value.longValue());
        }
        if (current instanceof Float) {
            return set(key, value.floatValue());
        }
        if (current instanceof Double) {
            return set(key, value.doubleValue());
        }
        if (current instanceof Short) {
            return set(key, value.shortValue());
        }
        if (current instanceof Byte) {
            return set(key, value.byteValue());
        }
        return set(key, value);
    }

    /** Nome do enum atual (ex.: {@code "FAST"}), ou {@code fallback}. */
    static String enumName(String key, String fallback) {
        Object v = value(key);
        return v instanceof Enum<?> e ? e.name() : fallback;
    }

    /**
     * Nomes de constante do enum atual de uma opção, na ordem de declaração,
     * derivados da classe concreta da enum.
     * {@code new String[0]} quando a opção não é enum ou a classe não é enumerável.
     */
    static String[] enumNames(String key) {
        try {
            Object v = value(key);
            // Returns an empty array when the option is absent, when its value is null, or when it
            // is not an enum.
            if (!(v instanceof Enum<?>)) {
                return new String[0];
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends Enum> cls = ((Enum) v).getDeclaringClass();
            Object[] constants = cls.getEnumConstants();
            if (constants == null) {
                return new String[0];
            }
            String[] out = new String[constants.length];
            for (int i = 0; i < constants.length; i++) {
                out[i] = ((Enum<?>) constants[i]).name();
            }
            return out;
        } catch (Throwable t) {
            HpLog.warn("listar " + key, t);
            return new String[0];
        }
    }

    /** Define um enum pelo nome de constante. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean setEnum(String key, String enumName) {
        try {
            OptionInstance<?> o = option(key);
            if (o == null || enumName == null) {
                return false;
            }
            Object cur = o.get();
            if (!(cur instanceof Enum)) {
                return false;
            }
            Class<? extends Enum> cls = ((Enum) cur).getDeclaringClass();
            Object[] constants = cls.getEnumConstants();
            if (constants == null) {
                return false;
            }
            for (Object c : constants) {
                // Names are matched exactly and case-sensitively against the constant names. No
                // match leaves the option unchanged.
                if (((Enum<?>) c).name().equals(enumName)) {
                    ((OptionInstance) o).set(c);
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            HpLog.warn("aplicar enum " + key, t);
            return false;
        }
    }

    /**
     * Aplica o {@link GraphicsPreset} de nome {@code enumName} via
     * {@code Options.applyGraphicsPreset}.
     */
    static boolean applyGraphicsPreset(String enumName) {
        try {
            Options o = options();
            if (o == null || enumName == null) {
                return false;
            }
            // valueOf throws on an unknown name. That is caught here and returned as false.
            o.applyGraphicsPreset(GraphicsPreset.valueOf(enumName));
            return true;
        } catch (Throwable t) {
            HpLog.warn("aplicar preset gráfico " + enumName, t);
            return false;
        }
    }

    /**
     * Maior Escala de Interface aceita nesta janela, limitada entre 1 e 16;
     * {@code 5} se não houver cliente ou em caso de erro.
     */
    static int guiScaleMax() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return 5;
            }
            Window window = mc.getWindow();
            // A scale of 0 asks for the automatic scale, the largest this window fits. The result
            // is clamped to 1..16.
            int scale = window.calculateScale(0, mc.isEnforceUnicode());
            return Math.max(1, Math.min(16, scale));
        } catch (Throwable t) {
            return 5;
        }
    }

    /**
     * Tamanho atual da janela, ou {@code "Atual"} se não houver cliente ou em caso de erro.
     */
    static String resolution() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return "Atual";
            }
            Window window = mc.getWindow();
            return window.getWidth() + " \u00d7 " + window.getHeight();
        } catch (Throwable t) {
            return "Atual";
        }
    }

    /**
     * Aplica tela cheia na janela: se o estado já confere, só grava a opção; senão tenta um
     * método de toggle e depois um setter, confirma contra o estado real da janela e grava a
     * opção com o valor pedido se confirmar. Sem método disponível, regrava o estado atual.
     */
    static boolean applyFullscreenNow(boolean fullscreen) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return false;
            }
            Window window = mc.getWindow();
            if (window == null) {
                return false;
            }
            // The window's real state comes first. The stored option is used only when
            // isFullscreen cannot be read.
            boolean current = windowFullscreen(bool("fullscreen", false));
            if (current == fullscreen) {
                set("fullscreen", fullscreen);
                return true;
            }
            // Variações de grafia do método de toggle.
            for (String name : new String[]{"toggleFullScreen", "toggleFullscreen"}) {
                try {
                    Method m = window.getClass().getMethod(name);
                    m.invoke(window);
                    // The fallback is the state read before the call. If isFullscreen cannot be
                    // read, the window looks unchanged, so the method returns false and the option
                    // is not written.
                    if (windowFullscreen(current) == fullscreen) {
                        set("fullscreen", fullscreen);
                        return true;
                    }
                    // A toggle method was found, but the window did not reach the requested state.
                    // The setters are not tried as well, because a second change could flip the
                    // window back.
                    return false;
                } catch (NoSuchMethodException ignored) {
                }
            }
            // Setter direto "setFullscreen/setFullScreen(boolean)", se existir.
            for (String name : new String[]{"setFullscreen", "setFullScreen"}) {
                try {
                    Method m = window.getClass().getMethod(name, boolean.class);
                    m.invoke(window, fullscreen);
                    if (windowFullscreen(current) == fullscreen) {
                        set("fullscreen", fullscreen);
                        return true;
                    }
                    return false;
                } catch (NoSuchMethodException ignored) {
                }
            }
            set("fullscreen", current);
            return false;
        } catch (Throwable t) {
            HpLog.warn("alternar tela cheia", t);
            return false;
        }
    }

    /** Lê {@code Window.isFullscreen()} via reflexão, com fallback se ausente. */
    static boolean windowFullscreen(boolean fallback) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return fallback;
            }
            Window window = mc.getWindow();
            Method m = window.getClass().getMethod("isFullscreen");
            Object v = m.invoke(window);
            return v instanceof Boolean b ? b : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Writes to disk the values set through this class. Setting a value does not persist it on its
     * own.
     */
    static void save() {
        try {
            Options o = options();
            if (o != null) {
                o.save();
            }
        } catch (Throwable t) {
            HpLog.warn("salvar options.txt", t);
        }
    }
}
