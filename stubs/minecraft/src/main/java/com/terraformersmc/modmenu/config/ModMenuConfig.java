package com.terraformersmc.modmenu.config;

import java.util.Set;
import java.util.TreeSet;

/** Stand-in for Mod Menu's config: the ids of the mods its list leaves out. */
public final class ModMenuConfig {
    public static final StringSetOption HIDDEN_MODS = new StringSetOption();

    private ModMenuConfig() {
    }

    public static final class StringSetOption {
        private Set<String> value = new TreeSet<>();

        public Set<String> getValue() {
            return value;
        }

        public void setValue(Set<String> value) {
            this.value = new TreeSet<>(value);
        }
    }
}
