package obdatix.cn.optiforge;

import java.awt.Desktop;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executor;

/**
 * Best-effort in-game heads-up, shown once on the vanilla title (main menu) screen when OptiFine is
 * missing.
 *
 * <p>Detection goes through the running game's own methods, and the UI is built <em>reflectively</em>
 * (a proxied callback interface), so this class never references a Minecraft class directly.
 *
 * <p>A confirm dialog is tried first, whose second button opens the folder to drop OptiFine in; a
 * system toast is the fallback.
 */
public final class Notice {
    private static volatile boolean started;
    private static volatile boolean shown;
    private static volatile boolean displayed;

    private Notice() {
    }

    /** Start the background watcher that shows a single heads-up on the title screen. */
    public static void startWatch() {
        // Only the first call goes on; later calls return at once.
        if (started) return;
        started = true;
        if (Boolean.getBoolean("optiforge.noticeDebug"))
            System.out.println("[OptiForge] notice watcher starting (missingOptifine=" + System.getProperty("optiforge.missingOptifine") + ")");
        // Only "true" (any case) starts the thread. Otherwise started stays true and later calls
        // do nothing.
        if (!"true".equalsIgnoreCase(System.getProperty("optiforge.missingOptifine"))) return;
        Thread thread = new Thread(Notice::watch, "OptiForge notice");
        thread.setDaemon(true);
        thread.start();
    }

    private static void watch() {
        // Polls every 100 ms for at most 3600 ticks (3600 × 100 ms ≈ 6 minutes) and stops early
        // once shown is set. The thread is a daemon, so this loop never keeps the JVM alive.
        for (int attempt = 0; attempt < 3600 && !shown; attempt++) { // ~6 minutes
            // On interrupt, the flag is restored and the watcher exits without showing anything.
            try { Thread.sleep(100L); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
            Object game = minecraft();
            boolean trace = Boolean.getBoolean("optiforge.noticeDebug") && attempt % 50 == 0;
            if (trace) System.out.println("[OptiForge] notice tick " + attempt + " mc=" + (game != null));
            if (game == null) continue;
            Object screen = currentScreen(game);
            if (trace) System.out.println("[OptiForge] notice tick " + attempt + " screen=" + (screen == null ? "null" : screen.getClass().getName()));
            // Matching on the class-name suffix avoids loading any screen class; any screen whose
            // name ends in TitleScreen qualifies.
            if (screen != null && screen.getClass().getName().endsWith("TitleScreen")) {
                // Set before show() so no later tick can show a second notice, even if display
                // fails. displayed records whether display actually worked. The screen is built
                // and set on the game's own thread when the game runs tasks handed to it.
                shown = true;
                if (game instanceof Executor) ((Executor) game).execute(() -> show(game));
                else show(game);
            }
        }
    }

    private static void show(final Object game) {
        String text = "OptiForge: 未找到 OptiFine。请把 OptiFine 的 jar 放到 "
                + gameDirectory().resolve("optiforge")
                + " 里，然后重新启动游戏（不要放 mods/）。下载：https://optifine.net/downloads";
        System.out.println("[OptiForge] " + text);
        // The toast is tried only when no confirm dialog could be built.
        displayed = showConfirm(game, text) || showToast(game, text);
        if (!displayed) System.out.println("[OptiForge] could not display the in-game notice; see the line above");
    }

    /** Whether the notice was handed to the game for display. */
    public static boolean displayed() { return displayed; }

    /**
     * Replace the current screen with a ConfirmScreen showing the message. The callback is a proxy of the
     * constructor's first (interface) parameter; confirming opens the optiforge folder.
     */
    private static boolean showConfirm(final Object game, String text) {
        try {
            Class<?> screen = Class.forName("net.minecraft.client.gui.screens.ConfirmScreen");
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            final Object title = literal(component, "OptiForge 需要 OptiFine");
            final Object message = literal(component, text);
            final Object close = literal(component, "关闭 / Close");
            final Object openFolder = literal(component, "打开 optiforge 文件夹");
            for (Constructor<?> ctor : screen.getConstructors()) {
                Class<?>[] p = ctor.getParameterTypes();
                // Needs at least three parameters with the callback interface first. Every later
                // parameter must accept a Component, since each receives one.
                if (p.length < 3 || !p[0].isInterface()) continue;
                boolean fits = true;
                for (int i = 1; i < p.length; i++) if (!p[i].isAssignableFrom(component)) fits = false;
                if (!fits) continue;
                // The proxy lives in the screen's class loader so the callback interface resolves
                // there. Only accept(true) opens the folder; any other call does nothing and
                // returns null.
                Object onAction = Proxy.newProxyInstance(screen.getClassLoader(), new Class<?>[] { p[0] },
                        (proxy, method, args) -> {
                            if ("accept".equals(method.getName()) && args != null && args.length == 1
                                    && Boolean.TRUE.equals(args[0])) openFolder();
                            return null;
                        });
                Object[] args = new Object[p.length];
                args[0] = onAction;
                args[1] = title;
                args[2] = message;
                // With three parameters only the title and message are passed. A fourth gets the
                // close label, a fifth the open-folder label, and any further ones stay null.
                if (p.length > 3) args[3] = close;
                if (p.length > 4) args[4] = openFolder;
                // The first fitting constructor wins. Success is reported once setScreen has
                // handed the dialog to the game.
                Object dialog = ctor.newInstance(args);
                return setScreen(game, dialog);
            }
        } catch (Throwable ignored) {
            // widget not available here
        }
        return false;
    }

    /** Open the OptiForge install folder in the OS file manager (best-effort). */
    private static void openFolder() {
        try {
            Path folder = gameDirectory().resolve("optiforge");
            // Nothing happens when Desktop is unsupported. Desktop.open throws if the folder does
            // not exist, and that is swallowed here.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(folder.toFile());
        } catch (Throwable ignored) {
            // headless or no file manager — nothing to do
        }
    }

    /** The game directory from the optiforge.gameDir property, or the working directory. */
    private static Path gameDirectory() {
        try {
            String dir = System.getProperty("optiforge.gameDir");
            // An unset or blank property falls back to ".", the working directory.
            if (dir != null && !dir.trim().isEmpty()) return Paths.get(dir);
        } catch (Throwable ignored) {
            // fall through
        }
        return Paths.get(".");
    }

    private static boolean showToast(Object game, String text) {
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            Object manager = toasts(game);
            if (manager == null) return false;

            Class<?> toast = Class.forName("net.minecraft.client.gui.components.toasts.Toast");
            Class<?> systemToast = Class.forName("net.minecraft.client.gui.components.toasts.SystemToast");
            // The first constant of the first non-empty nested enum serves as the toast id; null
            // if there is none.
            Object id = firstEnumConstant(systemToast);
            Object title = literal(component, "OptiForge: 未找到 OptiFine");
            Object subtitle = literal(component, text);

            Object instance = null;
            for (Method method : systemToast.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                Class<?>[] p = method.getParameterTypes();
                // Two factory shapes are accepted: (game, id, title, subtitle) and (game, id,
                // title). The first static method matching either is invoked; the three-argument
                // form shows the title only.
                if (p.length == 4 && p[2].isAssignableFrom(component) && p[3].isAssignableFrom(component)) {
                    instance = method.invoke(null, game, id, title, subtitle);
                    break;
                }
                if (p.length == 3 && p[1].isEnum() && p[2].isAssignableFrom(component)) {
                    instance = method.invoke(null, game, id, title);
                    break;
                }
            }
            if (instance == null) return false;

            // The first one-argument method accepting a Toast is taken as the add call; one taking
            // any Object, such as equals, is not.
            for (Method method : manager.getClass().getMethods()) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(toast)
                        && method.getParameterTypes()[0] != Object.class) {
                    method.invoke(manager, instance);
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // best effort
        }
        return false;
    }

    // ----- reflective helpers (no direct Minecraft references) ---------------------------------------

    private static Object minecraft() {
        try {
            Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
            // Any static no-arg method returning Minecraft counts as the instance getter. A null
            // result or an exception means "not ready yet", and the next tick retries.
            for (Method method : minecraft.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                        && method.getReturnType() == minecraft) {
                    Object instance = method.invoke(null);
                    if (instance != null) return instance;
                }
            }
        } catch (Throwable ignored) {
            // game still bootstrapping
        }
        return null;
    }

    private static Object currentScreen(Object game) {
        Class<?> screen = null;
        // If Screen cannot be loaded, isScreenType falls back to matching on names.
        try { screen = Class.forName("net.minecraft.client.gui.screens.Screen"); } catch (Throwable ignored) { }
        // Methods first, then fields — walking the whole class hierarchy.
        try {
            for (Method method : game.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && isScreenType(method.getReturnType(), screen)) {
                    Object value = method.invoke(game);
                    if (value != null) return value;
                }
            }
        } catch (Throwable ignored) { }
        // Public methods come first. Then declared fields of every class up to Object are read via
        // setAccessible, taking the first non-null screen.
        for (Class<?> type = game.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (isScreenType(field.getType(), screen)) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(game);
                        if (value != null) return value;
                    } catch (Throwable ignored) { }
                }
            }
        }
        return null;
    }

    private static boolean isScreenType(Class<?> type, Class<?> screen) {
        // In the name fallback, any type name containing "screens." counts.
        return screen != null ? screen.isAssignableFrom(type) : type.getName().endsWith("screens.Screen") || type.getName().contains("screens.");
    }

    /** Whether a setter of the game took the screen. */
    private static boolean setScreen(Object game, Object screen) {
        for (Method method : game.getClass().getMethods()) {
            // The first one-argument method whose parameter accepts the screen, and is not one
            // taking any Object such as equals, is used; if it throws, the next candidate is tried.
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(screen)
                    && method.getParameterTypes()[0] != Object.class) {
                try {
                    method.invoke(game, screen);
                    return true;
                } catch (Throwable ignored) { }
            }
        }
        return false;
    }

    private static Object toasts(Object game) {
        // Fixed method names are tried first, then any no-arg method whose return type name
        // contains "Toast".
        for (String name : new String[] { "getToasts", "m_91296_", "getToastManager" }) {
            try {
                Object result = game.getClass().getMethod(name).invoke(game);
                if (result != null) return result;
            } catch (Throwable ignored) { }
        }
        // Last resort: a no-arg method on the game returning a Toast-ish manager.
        for (Method method : game.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType().getName().contains("Toast")) {
                try {
                    Object result = method.invoke(game);
                    if (result != null) return result;
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    private static Object literal(Class<?> component, String text) throws Exception {
        for (Method method : component.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            if (method.getParameterTypes()[0] != String.class) continue;
            Class<?> ret = method.getReturnType();
            // Either direction of assignability is accepted, so a factory returning a Component
            // supertype or subtype both fit.
            if (ret.isAssignableFrom(component) || component.isAssignableFrom(ret)) {
                return method.invoke(null, text);
            }
        }
        // Callers catch this and report failure, which lets show() move on to its fallback.
        throw new IllegalStateException("no Component(String) factory found");
    }

    private static Object firstEnumConstant(Class<?> systemToast) {
        for (Class<?> nested : systemToast.getDeclaredClasses()) {
            if (nested.isEnum()) {
                Object[] constants = nested.getEnumConstants();
                if (constants != null && constants.length > 0) return constants[0];
            }
        }
        return null;
    }
}
