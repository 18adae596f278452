package net.minecraft.client.gui.narration;

/** Stand-in for the narrator's output; nothing is narrated here. */
public interface NarrationElementOutput {
}
