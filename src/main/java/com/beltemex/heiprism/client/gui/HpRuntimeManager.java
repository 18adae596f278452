/*
 * Reports which shader engine runtimes are present in the running session and keeps a small
 * properties file of runtime state. Engine names first pass through
 * HpV14AutoEngine.runtimeCanonical. They are then checked against mod ids, queried from the Fabric
 * loader by reflection, or against marker classes. ensureEngine turns that check into a Result and
 * records the failure text in a shared volatile field, while readManaged and writeManaged load and
 * atomically replace runtime.properties under config/hei-prism in the game directory.
 */
package com.beltemex.heiprism.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

final class HpRuntimeManager {
    private static final String SODIUM_FILE = "sodium-fabric-0.9.1+mc26.2.jar";
    private static final String IRIS_FILE = "iris-fabric-1.11.2+mc26.2.jar";
    private static final String VITRAIL_FILE = "vitrail-0.9.0-beta+mc26.2.jar";
    private static final String FABRIC_API_FILE = "fabric-api-0.157.0+26.2.jar";
    /**
     * Written by ensureEngine and read through lastFailure(); volatile so other threads see the
     * latest assignment without locking.
     */
    private static volatile String lastFailure = "";

    /**
     * ensureEngine yields only LOADED or FAILED; PREPARED_RESTART is tested through
     * Result.prepared().
     */
    enum State { LOADED, PREPARED_RESTART, FAILED }

    /**
     * Immutable outcome of ensureEngine: the state, the canonical engine name and a user-facing
     * message.
     */
    static final class Result {
        final State state;
        final String engine;
        final String message;

        Result(State state, String engine, String message) {
            this.state = state;
            this.engine = engine;
            this.message = message;
        }
        boolean loaded() { return state == State.LOADED; }
        boolean prepared() { return state == State.PREPARED_RESTART; }
    }

    private HpRuntimeManager() {
    }

    /**
     * "Nenhum" fails at once, and a loaded engine succeeds and clears lastFailure. Otherwise the
     * failure text is chosen per engine, and for "Iris" it tells Iris-present-without-Sodium apart
     * from Iris being absent. Nothing is installed or staged here.
     */
    static Result ensureEngine(String requestedEngine) {
        String engine = canonical(requestedEngine);
        if ("Nenhum".equals(engine)) {
            lastFailure = "Escolha Iris, OptiFine ou Vitrail.";
            return new Result(State.FAILED, engine, lastFailure);
        }
        if (isEngineLoaded(engine)) {
            lastFailure = "";
            return new Result(State.LOADED, engine, engine + " já está carregado nesta sessão. O shader pode ser ativado ou trocado sem reiniciar o jogo.");
        }
        if ("Iris".equals(engine)) {
            lastFailure = irisLoaded() && !sodiumLoaded()
                    ? "Iris foi carregado, mas o runtime Sodium exigido por ele não está disponível nesta sessão."
                    : "O runtime Iris não foi carregado pelo Fabric nesta sessão.";
        } else if ("Vitrail".equals(engine)) {
            lastFailure = "O runtime Vitrail/Vulkan não foi carregado pelo Fabric nesta sessão.";
        } else if ("OptiFine".equals(engine)) {
            lastFailure = "Nenhum runtime OptiFine compatível está carregado nesta sessão.";
        } else {
            lastFailure = engine + " não está carregado nesta sessão.";
        }
        return new Result(State.FAILED, engine, lastFailure);
    }

    static boolean isEngineLoaded(String rawEngine) {
        String engine = canonical(rawEngine);
        // Iris and Vitrail each count as loaded only together with Sodium.
        if ("Iris".equals(engine)) {
            return irisLoaded() && sodiumLoaded();
        }
        if ("Vitrail".equals(engine)) {
            return vitrailLoaded() && sodiumLoaded();
        }
        if ("OptiFine".equals(engine)) {
            // "OptiFine" is satisfied either natively or by the Iris plus Sodium pair, a case
            // optifineUsesManagedIris reports on its own.
            return nativeOptifineLoaded() || (irisLoaded() && sodiumLoaded());
        }
        return false;
    }

    static boolean isPrepared(String rawEngine) {
        // Gives the same answer as isEngineLoaded for every input.
        return isEngineLoaded(rawEngine);
    }

    static boolean nativeOptifineLoaded() {
        // Any one of the two mod ids or two marker classes is enough.
        return modLoaded("optifine")
                || modLoaded("optifabric")
                || classPresent("net.optifine.Config")
                || classPresent("optifine.OptiFineClassTransformer");
    }

    static boolean optifineUsesManagedIris() {
        return !nativeOptifineLoaded() && irisLoaded() && sodiumLoaded();
    }

    static String statusLabel(String engine) {
        String canonical = canonical(engine);
        if ("Nenhum".equals(canonical)) {
            return "Nenhum motor selecionado";
        }
        return isEngineLoaded(canonical) ? canonical + " — CARREGADO" : canonical + " — NÃO CARREGADO";
    }

    static String lastFailure() {
        // Null-guarded so callers always get a string.
        return lastFailure == null ? "" : lastFailure;
    }

    static String profile(String engine) {
        String canonical = canonical(engine);
        if ("Iris".equals(canonical)) {
            return "iris";
        }
        if ("Vitrail".equals(canonical)) {
            return "vitrail";
        }
        if ("OptiFine".equals(canonical)) {
            return "optifine";
        }
        return "none";
    }

    static Properties readManaged() {
        Properties props = new Properties();
        Path file = stateFile();
        if (!Files.isRegularFile(file)) {
            return props;
        }
        // A read error is swallowed and the same Properties object is still returned, so callers
        // must treat missing keys as unknown.
        try (InputStream input = Files.newInputStream(file)) {
            props.load(input);
        } catch (IOException ignored) {
        }
        return props;
    }

    static void writeManaged(Properties props) throws IOException {
        Path file = stateFile();
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Written to a sibling .tmp file first, so a crash mid-write leaves the previous
        // runtime.properties intact.
        Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            props.store(output, "Hei Prism runtime state (no external runtime JAR staging)");
        }
        try {
            // ATOMIC_MOVE means readers see either the old or the new file; filesystems that
            // refuse it get a plain replacing move.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Path gameDir() {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object dir = loader.getMethod("getGameDir").invoke(instance);
            if (dir instanceof Path path) {
                // Unlike HpLog's variant, a loader-supplied path is returned without
                // toAbsolutePath or normalize.
                return path;
            }
        } catch (Throwable ignored) {
        }
        return Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    static Path cacheDir() {
        return gameDir().resolve("config/hei-prism/runtime-cache");
    }

    static Path stateFile() {
        return gameDir().resolve("config/hei-prism/runtime.properties");
    }

    static Path modsDir() {
        return gameDir().resolve("mods");
    }

    static boolean sodiumLoaded() {
        // Either the mod id or the main class counts, so the runtime is still found if it is
        // loaded under another id.
        return modLoaded("sodium") || classPresent("net.caffeinemc.mods.sodium.client.SodiumClientMod");
    }

    static boolean irisLoaded() {
        return modLoaded("iris") || classPresent("net.irisshaders.iris.api.v0.IrisApi");
    }

    static boolean vitrailLoaded() {
        return modLoaded("vitrail") || classPresent("dev.vitrail.render.PackChain") || classPresent("dev.vitrail.Vitrail");
    }

    static boolean fabricApiLoaded() {
        return modLoaded("fabric-api") || modLoaded("fabric_api");
    }

    /**
     * Any reflective failure, including the loader class being absent, counts as not loaded.
     */
    private static boolean modLoaded(String id) {
        try {
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object out = loader.getMethod("isModLoaded", String.class).invoke(instance, id);
            return Boolean.TRUE.equals(out);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean classPresent(String className) {
        try {
            // initialize=false only checks that the class can be found, without running its static
            // initialisers.
            Class.forName(className, false, HpRuntimeManager.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String canonical(String engine) {
        return HpV14AutoEngine.runtimeCanonical(engine);
    }

    static String sodiumFile() {
        return SODIUM_FILE;
    }

    static String irisFile() {
        return IRIS_FILE;
    }

    static String vitrailFile() {
        return VITRAIL_FILE;
    }

    static String fabricApiFile() {
        return FABRIC_API_FILE;
    }
}
