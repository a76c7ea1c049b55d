// Stand-in for Minecraft's ConfirmLinkScreen (class_407): asks whether to open a link; "open" answers yes.
package net.minecraft;

import java.util.function.Consumer;

public class class_407 extends class_410 {
    public class_407(Consumer<Boolean> callback, String link, boolean linkTrusted) {
        super(callback, class_2561.method_43471(linkTrusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                class_2561.method_43470(link), class_2561.method_43471("chat.link.open"),
                class_2561.method_43471(linkTrusted ? "gui.cancel" : "gui.no"));
    }
}
