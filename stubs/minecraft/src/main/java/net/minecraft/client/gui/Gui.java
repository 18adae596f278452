package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the client's screen holder. */
public final class Gui {
    /** Mixins applied at the head of setScreen, each given the screen argument in turn. */
    public final List<UnaryOperator<Screen>> setScreenHead = new ArrayList<>();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        for (UnaryOperator<Screen> head : setScreenHead) screen = head.apply(screen);
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) initScreen();
    }

    /** Lays the current screen out again at the window size divided by the GUI scale. */
    public void initScreen() {
        Window window = minecraft.getWindow();
        int scale = window.calculateScale(minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
        screen.init(window.getWidth() / scale, window.getHeight() / scale);
    }
}
