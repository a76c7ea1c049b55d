// Stand-in for Minecraft's ResourcePackProfile / Pack (class_3288): a pack known to the pack repository.
package net.minecraft;

public class class_3288 {
    private final String id;

    public class_3288(String id) {
        this.id = id;
    }

    public String method_14463() {
        return id;
    }
}
