package net.caffeinemc.mods.sodium.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen in Sodium's settings package, which the mod routes to its own. */
public final class SodiumOptionsGUI extends Screen {
    public SodiumOptionsGUI() {
        super(Component.literal("Sodium Options"));
    }
}
