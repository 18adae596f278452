package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's own video settings screen: an empty screen over its parent. */
public final class VideoSettingsScreen extends Screen {
    private final Screen parent;

    public VideoSettingsScreen(Screen parent) {
        super(Component.literal("Video Settings"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
