/*
 * Reads the selected engine from ShaderUiV2. A null selection, "Nenhum", or a null engine argument
 * permits anything. Otherwise only a case-insensitive name match is permitted.
 */
package com.beltemex.heiprism.client.gui;

final class HpEnginePreference {
    private HpEnginePreference() {
    }

    static String selected() {
        return ShaderUiV2.selectedEngine(null);
    }

    static boolean permits(String engine) {
        String selected = selected();
        return selected == null || "Nenhum".equalsIgnoreCase(selected) || engine == null || selected.equalsIgnoreCase(engine);
    }
}
