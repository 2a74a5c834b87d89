// Stand-in for Minecraft 1.8.9's net.minecraft.crash.CrashReport: a crash description with its cause, written to a file.
package net.minecraft.crash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReport {
    private final String description;
    private final Throwable cause;

    public CrashReport(String description, Throwable cause) {
        this.description = description;
        this.cause = cause;
    }

    public static CrashReport func_85055_a(Throwable cause, String description) {
        // Always builds a new report, unlike the game's, which returns the one a ReportedException
        // already carries.
        return new CrashReport(description, cause);
    }

    private String completeReport() {
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        return "---- Crash Report ----\n\nTime: " + new SimpleDateFormat().format(new Date())
                + "\nDescription: " + description + "\n\n" + trace;
    }

    public boolean func_147149_a(File file) {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(completeReport());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
