package net.irisshaders.iris.gui.screen;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Iris's shader pack screen: shows the selected pack; Esc returns to the parent. */
public final class ShaderPackScreen extends Screen {
    private final Screen parent;

    public ShaderPackScreen(Screen parent) {
        super(Component.literal("Shader Packs"));
        this.parent = parent;
    }

    /**
     * Only text is drawn here: the title, the selected pack and the load state. Iris's real screen
     * lists the packs to choose from.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, getTitle().getString(), width / 2, 8, 0xFFFFFFFF);
        graphics.text(font, "Selected: " + Iris.getIrisConfig().getShaderPackName().orElse("(none)"), 10, 30, 0xFFFFFFFF);
        String loaded = Iris.getCurrentPackName();
        graphics.text(font, loaded == null ? "Shaders: off" : "Shaders: on, " + Iris.loadedProgramCount() + " programs", 10, 44, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
