package net.minecraft.client.input;

/** Stand-in for a key press, by GLFW key code. */
public record KeyEvent(int key) {
}
