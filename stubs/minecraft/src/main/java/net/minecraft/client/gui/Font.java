package net.minecraft.client.gui;

/** Stand-in for the game font: every character is 6 px wide and lines are 9 px high. */
public final class Font {
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }
}
