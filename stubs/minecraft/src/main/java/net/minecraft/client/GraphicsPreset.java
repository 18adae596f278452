package net.minecraft.client;

/** Stand-in for Minecraft's graphics preset setting. */
public enum GraphicsPreset { FAST, FANCY, FABULOUS }
