// Stand-in for Minecraft's player entity renderer (class_1007), reduced to the render state update
// that PlayerEntityRendererMixin hooks. Not packed into the mod's jar.
package net.minecraft;

public class class_1007 {
    private final double[] camera;

    public class_1007(double cameraX, double cameraY, double cameraZ) {
        this.camera = new double[]{cameraX, cameraY, cameraZ};
    }

    /** Fills the state with the entity's name and its squared distance to the camera. */
    public void method_62604(class_11890 entity, class_10055 state, float tickProgress) {
        double squaredDistance = 0.0D;
        for (int axis = 0; axis < 3; axis++) {
            double delta = entity.position[axis] - camera[axis];
            squaredDistance += delta * delta;
        }
        state.field_53332 = squaredDistance;
        state.field_53337 = class_2561.method_43470(entity.name);
    }
}
