// Stand-in for Cloth Config's list entry: a label, the value being edited and its default.
// Not packed into the mod's jar.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.class_2561;

public final class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    private final T defaultValue;
    private final Consumer<T> saveConsumer;
    private T value;

    public AbstractConfigListEntry(class_2561 fieldName, T value, T defaultValue, Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
    }

    public class_2561 getFieldName() {
        return fieldName;
    }

    public T getValue() {
        return value;
    }

    /** The player's part: a new value typed or picked in the entry. */
    public void setValue(T value) {
        this.value = value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** Hands the value to the save consumer, if there is one. */
    public void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(value);
        }
    }
}
