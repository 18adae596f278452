/*
 * Unlike the real client start, which opens a game window and leaves mod loading to Fabric Loader,
 * this one runs headless, loads the mods/ jars itself, then answers text commands from standard
 * input, drawing a frame into an image only when texts or shot asks for one.
 */
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.config.ModMenuConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Stand-in for the Minecraft client start. It loads the jars in the game folder's mods/, reads
 * their fabric.mod.json, applies their setScreen mixins, runs their entrypoints, then takes one
 * command a line from standard input until "quit".
 */
public final class Main {
    private static final Gson GSON = new Gson();
    private static final Map<String, ModMenuApi> MOD_MENU = new TreeMap<>();
    private static int mouseX = -1;
    private static int mouseY = -1;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        boot(gameDir, modClassLoader(gameDir.resolve("mods")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String result = run(line);
            if (!result.isEmpty()) out.println(result);
            out.flush();
        }
    }

    /** One class loader for every jar in mods/, below the game's own. */
    private static ClassLoader modClassLoader(Path mods) throws IOException {
        List<URL> jars = new ArrayList<>();
        if (Files.isDirectory(mods)) {
            try (Stream<Path> files = Files.list(mods)) {
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) jars.add(jar.toUri().toURL());
            }
        }
        return new URLClassLoader(jars.toArray(URL[]::new), Main.class.getClassLoader());
    }

    /** Starts the client on a game folder with the mods that the given class loader sees. */
    public static void boot(Path gameDir, ClassLoader mods) throws Exception {
        gameDir = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        List<JsonObject> metadata = new ArrayList<>();
        for (URL url : Collections.list(mods.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                metadata.add(GSON.fromJson(reader, JsonObject.class));
            }
        }
        new FabricLoader(gameDir, metadata.stream().map(m -> m.get("id").getAsString()).collect(Collectors.toSet()));
        Minecraft minecraft = new Minecraft(gameDir.toFile());
        mouseX = mouseY = -1;
        for (JsonObject mod : metadata) {
            for (String config : strings(mod.get("mixins"))) applyMixins(minecraft.gui, config, mods);
        }
        for (JsonObject mod : metadata) {
            // Only client entrypoints run; Fabric Loader would run main entrypoints first and
            // would check the mods' declared dependencies, which nothing here reads.
            for (String name : entrypoints(mod, "client")) ((ClientModInitializer) create(name, mods)).onInitializeClient();
        }
        MOD_MENU.clear();
        for (JsonObject mod : metadata) {
            for (String name : entrypoints(mod, "modmenu")) MOD_MENU.put(mod.get("id").getAsString(), (ModMenuApi) create(name, mods));
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonObject all = mod.getAsJsonObject("entrypoints");
        return all == null ? List.of() : strings(all.get(kind));
    }

    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null && array.isJsonArray()) array.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static Object create(String className, ClassLoader mods) throws Exception {
        return Class.forName(className, true, mods).getDeclaredConstructor().newInstance();
    }

    /**
     * Each @ModifyVariable(method = "setScreen", at = @At("HEAD")) method of the listed mixin
     * classes is called on the screen argument at the head of Gui.setScreen, on an instance of a
     * generated concrete subclass of the mixin class.
     */
    private static void applyMixins(Gui gui, String configName, ClassLoader mods) throws Exception {
        URL resource = mods.getResource(configName);
        if (resource == null) throw new IOException("mixin config not found: " + configName);
        JsonObject config;
        try (Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, JsonObject.class);
        }
        List<String> names = new ArrayList<>(strings(config.get("mixins")));
        names.addAll(strings(config.get("client")));
        for (String name : names) {
            Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name, true, mods);
            // The real Mixin library never instantiates a mixin class but merges it into the
            // target's bytecode; here a ByteBuddy subclass is instantiated so the annotated method
            // can be invoked reflectively.
            Object instance = new ByteBuddy().subclass(mixin).make()
                    .load(mixin.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                    .getLoaded().getDeclaredConstructor().newInstance();
            for (Method method : mixin.getDeclaredMethods()) {
                ModifyVariable modify = method.getAnnotation(ModifyVariable.class);
                // Only ModifyVariable at the HEAD of setScreen is honored; its other settings,
                // every other injector kind and every other target are ignored, where Mixin would
                // apply them all.
                if (modify == null || !Arrays.asList(modify.method()).contains("setScreen") || !"HEAD".equals(modify.at().value())) continue;
                method.setAccessible(true);
                gui.setScreenHead.add(screen -> {
                    try {
                        return (Screen) method.invoke(instance, screen);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /** Carries out one command line and returns what it prints, "" when it prints nothing. */
    public static String run(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Minecraft minecraft = Minecraft.getInstance();
        Gui gui = minecraft.gui;
        Screen screen = gui.screen();
        try {
            switch (parts[0]) {
                case "video" -> gui.setScreen(new VideoSettingsScreen(screen));
                case "modmenu" -> {
                    ModMenuApi api = MOD_MENU.get("hei_prism");
                    if (api == null) return "error: hei_prism has no modmenu entrypoint";
                    gui.setScreen(api.getModConfigScreenFactory().create(screen));
                }
                case "mods" -> {
                    Set<String> ids = new TreeSet<>(FabricLoader.getInstance().modIds());
                    ids.removeAll(ModMenuConfig.HIDDEN_MODS.getValue());
                    return String.join(" ", ids);
                }
                case "screen" -> {
                    return screen == null ? "none" : screen.getClass().getName();
                }
                case "click" -> {
                    mouseX = Integer.parseInt(args[0]);
                    mouseY = Integer.parseInt(args[1]);
                    int button = args.length > 2 ? Integer.parseInt(args[2]) : 0;
                    current(screen).mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), false);
                }
                case "key" -> current(screen).keyPressed(new KeyEvent(Integer.parseInt(args[0])));
                case "type" -> rest.codePoints().forEach(c -> current(screen).charTyped(new CharacterEvent(c)));
                case "size" -> {
                    minecraft.getWindow().resize(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    if (screen != null) gui.initScreen();
                }
                case "texts" -> {
                    return frame(current(screen)).texts().stream()
                            .map(t -> t.x() + " " + t.y() + " " + t.text())
                            .collect(Collectors.joining("\n"));
                }
                case "shot" -> ImageIO.write(frame(current(screen)).image(), "png", new File(rest));
                default -> {
                    return "error: unknown command: " + line.trim();
                }
            }
        } catch (Exception e) {
            return "error: " + e;
        }
        return "";
    }

    private static Screen current(Screen screen) {
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    private static GuiGraphicsExtractor frame(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        return graphics;
    }
}
