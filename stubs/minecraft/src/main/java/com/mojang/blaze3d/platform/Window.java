package com.mojang.blaze3d.platform;

/** Stand-in for the game window: a size and a fullscreen flag, with nothing on screen. */
public final class Window {
    private int width = 854;
    private int height = 480;
    private boolean fullscreen;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullScreen() {
        fullscreen = !fullscreen;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The largest scale up to guiScale (0: as large as fits) that keeps 320 x 240 scaled pixels. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while ((guiScale <= 0 || scale < guiScale) && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }
}
