package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.gui.Gui;

/** Stand-in for the Minecraft client: its game folder, options, window and screen holder. */
public final class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    private final Window window = new Window();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Always false here; the game takes this from its force-Unicode font option.
     */
    public boolean isEnforceUnicode() {
        return false;
    }
}
