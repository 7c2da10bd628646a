// Stand-in for Cloth Config's settings screen: its title, parent and tabs, saved and closed as
// Cloth Config does. Not packed into the mod's jar.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(class_2561 title, class_437 parent, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public class_437 getParent() {
        return parent;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    /** The Save button: every entry's save consumer, then the saving runnable. */
    public void saveAll() {
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.save();
            }
        }
        savingRunnable.run();
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
