// Stand-in for Minecraft's FishingBobberEntityRenderer / FishingHookRenderer (class_906): where the fishing line leaves the rod holder's hand.
package net.minecraft;

public class class_906 extends class_897<class_1536, Object> {
    /** getArmHoldingRod / getHoldingArm: the main arm when the main hand holds the rod, else the other arm. */
    public static class_1306 method_65567(class_1657 player) {
        class_1306 main = player.method_6068();
        if (player.method_6047().method_7909() instanceof class_1787) {
            return main;
        }
        return main == class_1306.field_6183 ? class_1306.field_6182 : class_1306.field_6183;
    }

    /**
     * getHandPos: beside and in front of the eyes, on the rod's side, turned with the player's yaw (handAngle unused here).
     * Private in the game; the launcher shows it.
     */
    public class_243 method_59755(class_1657 player, float handAngle, float tickDelta) {
        double side = method_65567(player) == class_1306.field_6183 ? 1.0 : -1.0;
        double yaw = Math.toRadians(player.method_36454());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double across = side * 0.35;
        double ahead = 0.8;
        return player.method_5836(tickDelta).method_1031(-cos * across - sin * ahead, -0.45, -sin * across + cos * ahead);
    }
}
