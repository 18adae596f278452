/*
 * Supplies Mod Menu with a config screen factory. On both class load and construction, it also
 * adds three mod ids to Mod Menu's hidden-mods option through reflection, keeping the ids already
 * in that set. All reflection failures are swallowed, so if the field or methods are absent the
 * option is left unchanged.
 */
package com.beltemex.heiprism.client;

import com.beltemex.heiprism.client.gui.HeiPrismGraphicsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.HashSet;
import java.util.Set;

public final class ModMenuIntegration implements ModMenuApi {
    static {
        hideEmbeddedRuntimes();
    }

    public ModMenuIntegration() { hideEmbeddedRuntimes(); }

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return HeiPrismGraphicsScreen::new;
    }

    private static void hideEmbeddedRuntimes() {
        try {
            Class<?> config = Class.forName("com.terraformersmc.modmenu.config.ModMenuConfig");
            Object option = config.getField("HIDDEN_MODS").get(null);
            Object raw = option.getClass().getMethod("getValue").invoke(option);
            // The values are copied into a new HashSet, so the set handed to setValue is mutable.
            // A null or non-Set value starts from an empty set.
            Set<String> hidden = new HashSet<>();
            if (raw instanceof Set<?> values) {
                for (Object value : values) if (value != null) hidden.add(String.valueOf(value));
            }
            hidden.add("iris");
            hidden.add("sodium");
            hidden.add("immediatelyfast");
            option.getClass().getMethod("setValue", Set.class).invoke(option, hidden);
        } catch (Throwable ignored) {
        }
    }
}
