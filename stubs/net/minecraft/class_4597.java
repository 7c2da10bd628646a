// Stand-in for Minecraft's vertex consumer provider (class_4597): one recording buffer per layer,
// in the order the layers are first asked for. Not packed into the mod's jar.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_4597 {
    public final Map<class_1921, class_4588> buffers = new LinkedHashMap<>();

    public class_4588 method_73477(class_1921 layer) {
        return buffers.computeIfAbsent(layer, ignored -> new class_4588());
    }
}
