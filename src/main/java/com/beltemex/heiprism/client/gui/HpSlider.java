/*
 * Slider widget whose value stays within 0..1 and is passed to onChange whenever the base class
 * applies a new value; it paints its own track, fill and knob in place of the default look.
 */
package com.beltemex.heiprism.client.gui;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * Custom-drawn slider: thin track with blue fill and a white knob with a drop
 * shadow that grows slightly on hover. No label text is drawn.
 */
final class HpSlider extends AbstractSliderButton {

    private static final int TRACK  = 0xAA22333D;
    private static final int BLUE   = 0xFF4BC0FF;
    private static final int WHITE  = 0xFFF4F8FB;
    private final DoubleConsumer onChange;

    HpSlider(int x, int y, int width, int height, String label, double value, DoubleConsumer onChange) {
        super(x, y, width, height, Component.literal(label), clamp(value));
        this.onChange = onChange;
    }

    /**
     * Left empty so the label set in the constructor is never replaced by a value readout.
     */
    @Override protected void updateMessage() {}
    @Override protected void applyValue() { if (onChange != null) onChange.accept(clamp(value)); }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int xx = getX(), yy = getY(); int mid = yy + height / 2;
        // Track thickness is a quarter of the height, kept between 2 and 4 pixels; a slider 20
        // pixels high gets a 4-pixel track.
        int trackW = Math.max(2, Math.min(4, height / 4));
        int trackY = mid - trackW / 2;
        boolean hover = mouseX >= xx && mouseX < xx + width && mouseY >= yy && mouseY < yy + height;
        // The knob centre moves across the width minus a 4-pixel inset on each side; for width 108
        // and value 0.5, handleX = x + 4 + 50 = x + 54.
        int handleX = xx + 4 + (int)Math.round(Math.max(1, width - 8) * clamp(value));
        graphics.fill(xx + 4, trackY, xx + width - 4, trackY + trackW, TRACK);
        graphics.fill(xx + 4, trackY, Math.max(xx + 4, handleX), trackY + trackW, BLUE);
        // The knob is 8 to 14 pixels tall and 8 wide, widening to 10 on hover. It is drawn as an
        // offset translucent shadow, then a white body, then a 2-pixel blue base.
        int handleSize = Math.max(8, Math.min(14, height - 3));
        int half = hover ? 5 : 4;
        int handleY = mid - handleSize / 2;
        graphics.fill(handleX - half + 1, handleY + 2,
                       handleX + half + 1, handleY + handleSize + 2, 0x38000000);
        graphics.fill(handleX - half, handleY,
                       handleX + half, handleY + handleSize, WHITE);
        graphics.fill(handleX - half, handleY + handleSize - 2,
                       handleX + half, handleY + handleSize, BLUE);
        this.handleCursor(graphics);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
}
