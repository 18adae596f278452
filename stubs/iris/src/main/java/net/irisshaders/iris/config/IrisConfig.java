package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/** Stand-in for Iris's config: the chosen pack and the shaders switch, kept in iris.properties. */
public final class IrisConfig {
    private final Path file;
    private String shaderPack;
    private boolean enableShaders = true;

    /** Reads the file when it exists; nothing is written until save. */
    public IrisConfig(Path file) {
        this.file = file;
        // Iris's own config writes a fresh file when none exists at load; here the defaults stay
        // in memory only.
        if (!Files.isRegularFile(file)) return;
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setShaderPackName(properties.getProperty("shaderPack"));
        enableShaders = Boolean.parseBoolean(properties.getProperty("enableShaders", "true"));
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPack);
    }

    public void setShaderPackName(String name) {
        shaderPack = name == null || name.isBlank() ? null : name.trim();
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        enableShaders = enabled;
    }

    public void save() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("shaderPack", shaderPack == null ? "" : shaderPack);
        properties.setProperty("enableShaders", String.valueOf(enableShaders));
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "Iris configuration (stand-in)");
        }
    }
}
