// Stand-in for Minecraft's ClientWorld / ClientLevel (class_638): the world the client shows.
package net.minecraft;

public class class_638 extends class_1937 {
}
