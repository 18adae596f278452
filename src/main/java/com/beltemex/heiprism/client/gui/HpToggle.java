/*
 * Switch widget that holds a boolean and flips it on a left click inside its bounds; onChange can
 * veto the change by returning false. It draws its own track, knob and hover cue.
 */
package com.beltemex.heiprism.client.gui;

import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Custom-drawn on/off switch with drop shadow, square knob and hover feedback.
 * A click only flips the state when {@code onChange} is absent or accepts it.
 */
final class HpToggle extends AbstractWidget {
    private static final int TRACK_OFF  = 0x9A18252D;
    private static final int TRACK_ON   = 0xB70C6FA8;
    private static final int TRACK_HOVER= 0xA8224251;
    private static final int BLUE       = 0xFF4BC0FF;
    private static final int WHITE      = 0xFFF6FAFD;
    private static final int BORDER     = 0x705A7180;
    private static final int SHADOW     = 0x55000000;

    private final Predicate<Boolean> onChange;
    private boolean value;

    HpToggle(int x, int y, int width, int height, String label, boolean value, Predicate<Boolean> onChange) {
        super(x, y, width, height, Component.literal(label));
        this.value = value; this.onChange = onChange;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean bl) {
        // Only the left button is handled; other buttons, and clicks outside the bounds, return
        // false so other widgets can take them.
        if (event.button() != 0) return false; double mx = event.x(), my = event.y();
        if (mx < getX() || mx >= getX() + width || my < getY() || my >= getY() + height) return false;
        // A click inside the bounds is consumed even when onChange rejects it, so the state stays
        // the same but the event does not pass on.
        boolean desired = !value; if (onChange == null || onChange.test(desired)) value = desired; return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Track height is the widget height minus 2, kept between 8 and 16, and centred
        // vertically; with height 20 the track is 16 high and starts 2 pixels down.
        int xx = getX(), yy = getY(); int trackH = Math.max(8, Math.min(16, height - 2));
        int ty = yy + (height - trackH) / 2;
        boolean hover = mouseX >= xx && mouseX < xx + width && mouseY >= yy && mouseY < yy + height;
        graphics.fill(xx + 1, ty + 2, xx + width + 1, ty + trackH + 2, SHADOW);
        // The hover tint applies only while off; the on colour stays the same under the pointer.
        int trackColor = value ? TRACK_ON : (hover ? TRACK_HOVER : TRACK_OFF);
        graphics.fill(xx, ty, xx + width, ty + trackH, trackColor);
        graphics.fill(xx, ty, xx + width, ty + 1, value ? 0xA84BC0FF : 0x4C637681);
        // The thumb is a square 6 pixels smaller than the track, at least 5, placed 3 pixels from
        // the left edge when off and 3 pixels from the right edge when on.
        int thumb = Math.max(5, trackH - 6); int py = ty + (trackH - thumb) / 2;
        int px = value ? xx + width - thumb - 3 : xx + 3;
        graphics.fill(px + 1, py + 1, px + thumb + 1, py + thumb + 1, SHADOW);
        graphics.fill(px, py, px + thumb, py + thumb, WHITE);
        if (value) graphics.fill(px, py + thumb - 2, px + thumb, py + thumb, BLUE);
        if (hover) graphics.fill(xx, ty + trackH - 1, xx + width, ty + trackH, BLUE);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {}
}
