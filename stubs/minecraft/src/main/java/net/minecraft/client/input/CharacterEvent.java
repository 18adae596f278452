package net.minecraft.client.input;

/** Stand-in for a typed character. */
public record CharacterEvent(int codepoint) {
}
