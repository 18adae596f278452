/*
 * Draws into an in-memory AWT image instead of the game's renderer, and text() ignores its font
 * argument, using a 10 pt AWT monospaced font with its baseline 8 px below y.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's draw calls: draws into an AWT image and records every text drawn. */
public final class GuiGraphicsExtractor {
    /** One text drawn, at the position of its left edge. */
    public record DrawnText(int x, int y, String text) {
    }

    private final BufferedImage image;
    private final Graphics2D g;
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        g.setColor(new Color(color, true));
        g.drawRect(x, y, width - 1, height - 1);
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(new DrawnText(x, y, text));
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 8);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }
}
