// Stand-in for Cloth Config's ConfigEntryBuilder; not packed into the mod's jar.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;
import net.minecraft.class_2561;

public final class ConfigEntryBuilder {
    ConfigEntryBuilder() {
    }

    public FieldBuilder<Boolean> startBooleanToggle(class_2561 fieldName, boolean value) {
        return new FieldBuilder<>(fieldName, value);
    }

    /** An RGB colour field. */
    public FieldBuilder<Integer> startColorField(class_2561 fieldName, int value) {
        return new FieldBuilder<>(fieldName, value);
    }

    /** The slider shows minimum..maximum; the entry holds whatever value it is given. */
    public FieldBuilder<Integer> startIntSlider(class_2561 fieldName, int value, int minimum, int maximum) {
        return new FieldBuilder<>(fieldName, value);
    }
}
