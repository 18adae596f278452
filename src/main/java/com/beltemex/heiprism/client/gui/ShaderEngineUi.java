package com.beltemex.heiprism.client.gui;

/**
 * Both methods do nothing, and handle never consumes an event.
 */
final class ShaderEngineUi {
    /** The engine chosen in this session; ShaderUiV2 reads and writes it by reflection. */
    static volatile String preferredEngine;

    private ShaderEngineUi() {
    }

    static void draw(Object screen, Object graphics, int left, int y, int w, int h, String label, String value) {
    }

    static boolean handle(Object screen, Object event) {
        return false;
    }
}
