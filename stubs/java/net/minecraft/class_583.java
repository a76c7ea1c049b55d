// Stand-in for Minecraft's EntityModel (class_583): a model over one root part, posed from a render state of type S.
package net.minecraft;

public abstract class class_583<S> {
    private final class_630 root;

    protected class_583(class_630 root) {
        this.root = root;
    }

    /** getRootPart */
    public final class_630 method_63512() {
        return root;
    }

    /** resetPose: every part back to its default transform */
    public final void method_63514() {
        root.method_32088().forEach(class_630::method_41923);
    }
}
