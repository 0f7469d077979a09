// Stand-in for the Minecraft client's crash report, with its members named in SRG form as
// Forge's client jar names them. Built into the sample's vanilla jar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private static final List<String> f_127498_ = new ArrayList<>();
    private final String f_127499_;
    private final Throwable f_127500_;

    static {
        f_127498_.add("---- Minecraft Crash Report ----");
    }

    public CrashReport(String title, Throwable cause) {
        this.f_127499_ = title;
        this.f_127500_ = cause;
    }

    public static CrashReport m_127521_(Throwable cause, String title) {
        return new CrashReport(title, cause);
    }

    public String m_127526_() {
        return String.join("\n", f_127498_) + "\n" + f_127499_ + ": " + f_127500_;
    }
}
