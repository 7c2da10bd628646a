// Stand-in for Minecraft's vertex consumer (class_4588): keeps each vertex, its position moved by
// the matrix, instead of uploading it. Not packed into the mod's jar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_4588 {
    public final List<Vertex> vertices = new ArrayList<>();

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        vertices.add(new Vertex(matrix.transformPosition(new Vector3f(x, y, z))));
        return this;
    }

    public class_4588 method_39415(int color) {
        last().color = color;
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    public class_4588 method_60803(int light) {
        last().light = light;
        return this;
    }

    private Vertex last() {
        return vertices.get(vertices.size() - 1);
    }

    public static final class Vertex {
        public final Vector3f position;
        public int color;
        public float u;
        public float v;
        public int light;

        Vertex(Vector3f position) {
            this.position = position;
        }
    }
}
