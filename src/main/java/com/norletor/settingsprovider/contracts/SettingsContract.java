/*
 * Holds the protocol's field flags and packs a set of them into the int sent in a field row's
 * flags column.
 */
package com.norletor.settingsprovider.contracts;

import java.util.Set;

public final class SettingsContract {

    private SettingsContract() {
    }

    public enum FieldFlag {
        Invisible,
        Disabled,
        RequiresValidation;

        /**
         * Each flag is the bit 1 << ordinal, so Invisible = 1, Disabled = 2, RequiresValidation = 4.
         */
        public static int encode(Set<FieldFlag> flags) {
            // An empty set encodes to 0.
            int bits = 0;
            for (FieldFlag flag : flags) {
                bits |= 1 << flag.ordinal();
            }
            return bits;
        }
    }
}
