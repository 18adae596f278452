/*
 * Hit-test predicate that ignores its arguments and always returns false.
 */
package com.beltemex.heiprism.client.gui;

final class HpRemovedModes {
    private HpRemovedModes() {
    }

    static boolean never(double mouseX, double mouseY, int x, int y, int width, int height) {
        return false;
    }
}
