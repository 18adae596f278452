/*
 * Cuts a string to fit a pixel width, using the font's measurements and adding a "..." suffix that
 * itself shrinks when the space is very small.
 */
package com.beltemex.heiprism.client.gui;

import net.minecraft.client.gui.Font;

final class TextFit {
    private TextFit() {
    }

    static String fit(Font font, String text, int width) {
        // Null text or a non-positive width gives "". A missing font, or any exception while
        // measuring, gives the text unchanged.
        if (text == null || width <= 0) {
            return "";
        }
        if (font == null) {
            return text;
        }
        try {
            if (font.width(text) <= width) {
                return text;
            }

            String suffix = "...";
            // Drops dots one at a time ("..", ".", "") until the suffix fits on its own.
            while (!suffix.isEmpty() && font.width(suffix) > width) {
                suffix = suffix.substring(0, suffix.length() - 1);
            }

            int available = Math.max(0, width - font.width(suffix));
            if (available == 0) {
                return suffix;
            }

            int lo = 0;
            int hi = text.length();
            // Binary search for the longest prefix that fits in the available width. mid rounds
            // up, so lo = mid always moves forward. For example, with 10 chars of which 5 fit: mid
            // is 5 (fits), then 8, then 6 (too wide), ending at lo 5.
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (font.width(text.substring(0, mid)) <= available) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return text.substring(0, lo) + suffix;
        } catch (Throwable ignored) {
            return text;
        }
    }
}
