package net.minecraft.client;

/** Stand-in for Minecraft's OptionInstance: one option value that Options loads and saves. */
public final class OptionInstance<T> {
    private T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
