/*
 * Intercepts the screen argument of Gui.setScreen and swaps graphics or video settings screens for
 * a HeiPrismGraphicsScreen. These include the vanilla screen and screens from Sodium, Iris,
 * Vitrail and OptiFine, all matched by class name. The screen that is open at that moment becomes
 * the parent of the replacement. require = 0 lets the game load even if the injection finds no
 * target.
 */
package com.beltemex.heiprism.client.mixin;

import com.beltemex.heiprism.client.gui.HeiPrismGraphicsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public abstract class GuiScreenRouterMixin {
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true, require = 0)
    private Screen heiPrism$routeGraphicsScreen(Screen screen) {
        // Null (closing the screen) and the replacement screen itself pass through, so the
        // replacement is never wrapped again.
        if (screen == null || screen instanceof HeiPrismGraphicsScreen) {
            return screen;
        }
        String name = screen.getClass().getName();
        if (!isGraphicsScreen(name)) {
            return screen;
        }

        Screen parent = null;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.gui != null) {
                Screen current = minecraft.gui.screen();
                // If the replacement is already open, that same instance is returned instead of
                // stacking a new one.
                if (current instanceof HeiPrismGraphicsScreen) {
                    return current;
                }
                // Keeps the screen being opened from becoming its own parent.
                if (current != screen) {
                    parent = current;
                }
            }
        } catch (Throwable ignored) {
            // Without a current screen the replacement opens with no parent.
        }
        return new HeiPrismGraphicsScreen(parent);
    }

    /**
     * Matching by class name avoids any compile-time dependency on the renderer mods. The
     * exclusions must come before the prefix checks, because "net.irisshaders.iris.gui." and
     * "net.optifine.shaders.gui." would otherwise also match the shader-pack screens.
     */
    private static boolean isGraphicsScreen(String name) {
        if (name == null) {
            return false;
        }

        // The Iris / OptiFine shader-pack screens are left alone.
        if (name.equals("net.irisshaders.iris.gui.screen.ShaderPackScreen")) {
            return false;
        }
        if (name.startsWith("net.optifine.shaders.gui.GuiShader")) {
            return false;
        }

        // The vanilla video settings screen is matched by its exact class name.
        if (name.equals("net.minecraft.client.gui.screens.options.VideoSettingsScreen")) {
            return true;
        }

        // Sodium / Iris / Vitrail / OptiFine screens other than the shader-pack screens above.
        return name.startsWith("net.caffeinemc.mods.sodium.client.gui.")
                || name.startsWith("me.jellysquid.mods.sodium.client.gui.")
                || name.startsWith("net.irisshaders.iris.gui.")
                || name.startsWith("dev.vitrail.screen.")
                || name.startsWith("net.optifine.gui.")
                || name.startsWith("net.optifine.shaders.gui.");
    }
}
