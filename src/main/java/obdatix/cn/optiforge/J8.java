/*
 * Static helpers for trimming and blank checks, building unmodifiable lists, sets and entries,
 * reading whole or fixed-length streams, writing UTF-8 files and looking up the platform class
 * loader by reflection; none of them keep state.
 */
package obdatix.cn.optiforge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 仅使用 Java 8 API 的小工具集，替代 Java 9+ 的标准库调用
 * （{@code List.of}、{@code Set.of}、{@code String.isBlank}、
 * {@code InputStream.readAllBytes}/{@code readNBytes} 等），
 * 使调用方在 Java 8 运行时上不会抛出 {@link NoSuchMethodError}。
 */
final class J8 {

    private J8() {}

    // --- 字符串 / 集合 / Map （不可变工厂 + isBlank） ---

    static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Unlike isBlank, this also trims: null gives an empty string, and "  a " gives "a".
     */
    static String orEmpty(String s) { return s == null ? "" : s.trim(); }

    @SafeVarargs
    static <T> List<T> listOf(T... e) {
        // The varargs array is copied into a fresh ArrayList before wrapping, so later writes to
        // the caller's array do not show through; null elements are accepted.
        return Collections.unmodifiableList(new ArrayList<T>(Arrays.asList(e)));
    }

    @SafeVarargs
    static <T> Set<T> setOf(T... e) {
        // Duplicates collapse into their first position, so setOf("a","b","a") iterates a, then b.
        return Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(e)));
    }

    static <K, V> Map.Entry<K, V> entry(K k, V v) {
        return new AbstractMap.SimpleImmutableEntry<K, V>(k, v);
    }

    static <T> List<T> copyOf(Iterable<? extends T> it) {
        List<T> out = new ArrayList<T>();
        for (T t : it) out.add(t);
        return Collections.unmodifiableList(out);
    }

    static <T> Set<T> setCopyOf(Iterable<? extends T> it) {
        Set<T> out = new LinkedHashSet<T>();
        for (T t : it) out.add(t);
        return Collections.unmodifiableSet(out);
    }

    static String repeat(String s, int n) {
        // An n of 0 returns an empty string; a negative n gives a negative capacity, which the
        // StringBuilder constructor rejects.
        StringBuilder sb = new StringBuilder(s.length() * n);
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    // --- I/O / NIO ---

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) >= 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            // At end of stream the bytes read so far are returned, so n = 10 with 4 bytes left
            // yields a 4-byte array, and callers must check the length.
            if (r < 0) { byte[] t = new byte[off]; System.arraycopy(b, 0, t, 0, off); return t; }
            off += r;
        }
        return b;
    }

    static String readString(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static void writeString(Path p, String s) throws IOException {
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    static void appendString(Path p, String s) throws IOException {
        // CREATE with APPEND adds to an existing file or creates a missing one, whereas
        // writeString's default options truncate first.
        Files.write(p, s.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // --- class loaders ---

    /**
     * ClassLoader.getPlatformClassLoader 是 Java 9+ 的方法；在 Java 8 上这里返回
     * {@code null} （会退化为 bootstrap loader）。反射调用，使得该类本身可以在 Java 8
     * 上被加载而不触发 NoSuchMethodError。
     */
    static ClassLoader platformOrBootstrap() {
        try {
            return (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

}
