// Stand-in for Minecraft 1.8.9's net.minecraft.util.ReportedException: an error that carries its crash report.
package net.minecraft.util;

import net.minecraft.crash.CrashReport;

public class ReportedException extends RuntimeException {
    private final CrashReport theReportedExceptionCrashReport;

    /**
     * Unlike Minecraft's, this exception does not take its message or cause from the report.
     */
    public ReportedException(CrashReport report) {
        this.theReportedExceptionCrashReport = report;
    }

    public CrashReport func_71575_a() { return theReportedExceptionCrashReport; }
}
