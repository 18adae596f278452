/*
 * Unlike the game's slider, this one takes no dragging or arrow keys and tells the narrator
 * nothing.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for a slider: a left click sets the value from the x position, then applies it. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInside(event.x(), event.y())) return false;
        value = Math.max(0, Math.min(1, (event.x() - (getX() + 4)) / (double) Math.max(1, width - 8)));
        applyValue();
        updateMessage();
        return true;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
