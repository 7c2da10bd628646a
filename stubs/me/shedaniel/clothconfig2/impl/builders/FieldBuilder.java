// Stand-in for Cloth Config's entry builders (toggle, colour field, int slider); not packed into
// the mod's jar.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

/**
 * One generic builder stands in for Cloth Config's separate toggle, colour and slider builders,
 * and keeps no tooltip.
 */
public final class FieldBuilder<T> {
    private final class_2561 fieldName;
    private final T value;
    private T defaultValue;
    private Consumer<T> saveConsumer;

    public FieldBuilder(class_2561 fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(fieldName, value, defaultValue, saveConsumer);
    }
}
