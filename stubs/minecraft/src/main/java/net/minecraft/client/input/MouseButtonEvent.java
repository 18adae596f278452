package net.minecraft.client.input;

/** Stand-in for a mouse click, in scaled GUI pixels. */
public record MouseButtonEvent(double x, double y, int button) {
}
