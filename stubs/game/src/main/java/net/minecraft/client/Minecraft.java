// Stand-in for the Minecraft client singleton: the instance, its current screen, one tick and the
// tasks other threads hand to the render thread, which alone may set a screen.
// Built into the sample's vanilla jar.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft implements Executor {
    private static Minecraft instance;
    private final Thread renderThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Screen screen;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("screen set from " + Thread.currentThread().getName() + ", not the render thread");
        }
        this.screen = screen;
        System.out.println("[Game] screen: " + screen.describe());
    }

    public void runTick() {
        System.out.println("[Game] tick");
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed in so far, on the render thread, as each frame of the game loop does. */
    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
