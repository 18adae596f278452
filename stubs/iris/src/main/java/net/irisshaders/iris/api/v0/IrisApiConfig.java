package net.irisshaders.iris.api.v0;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

/** Stand-in for Iris's public config API: the shaders switch, saved and applied at once. */
public final class IrisApiConfig {
    /** True only while a pack is loaded, so a pack Iris refused reads as off. */
    public boolean areShadersEnabled() {
        return Iris.getCurrentPackName() != null;
    }

    public void setShadersEnabledAndApply(boolean enabled) {
        IrisConfig config = Iris.getIrisConfig();
        config.setShadersEnabled(enabled);
        try {
            config.save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Iris.apply();
    }
}
