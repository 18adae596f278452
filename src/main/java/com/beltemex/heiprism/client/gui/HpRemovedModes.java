package com.beltemex.heiprism.client.gui;

final class HpRemovedModes {
    private HpRemovedModes() {
    }

    /**
     * Always returns false and ignores all arguments.
     */
    static boolean never(double mouseX, double mouseY, int deltaX, int deltaY, int barW, int barX) {
        return false;
    }
}
