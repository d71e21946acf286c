// Stand-in for Mojang Blaze3D written for the TRS mod; not the real code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms; GuiGraphics applies the top one to the positions it records. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public record Pose(Matrix4f pose) {
    }

    public void pushPose() {
        stack.push(new Pose(new Matrix4f(stack.peek().pose())));
    }

    public void popPose() {
        if (stack.size() <= 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        last().pose().rotate(rotation);
    }
}
