/*
 * Lists running process ids, reads a process's image path and start time, and checks that a path
 * is a plain file on a local fixed drive, all through kernel32 calls bound with JNA. Every public
 * method first calls supported(), which loads the binding once and keeps it in the shared api
 * field, so none of them touches the native library off Windows or after a failed load. Each
 * handle that is opened is closed in a finally block, and any native failure becomes an
 * IOException or a false result.
 */
package de.dranetor.client.localguard;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

/** Windows process enumeration and local fixed-drive path checks through JNA. */
public final class WindowsProcessSource implements KnownInjectorScanner.Processes {
    /**
     * JNA binds each method to the kernel32 export of the same name, so names and parameter order
     * must match the native functions exactly; the W variants take UTF-16 strings and char
     * buffers.
     */
    public interface Api extends StdCallLibrary {
        WinNT.HANDLE CreateToolhelp32Snapshot(int flags, int pid);
        boolean Process32FirstW(WinNT.HANDLE snapshot, Tlhelp32.PROCESSENTRY32 entry);
        boolean Process32NextW(WinNT.HANDLE snapshot, Tlhelp32.PROCESSENTRY32 entry);
        WinNT.HANDLE OpenProcess(int rights, boolean inherit, int pid);
        boolean CloseHandle(WinNT.HANDLE handle);
        boolean QueryFullProcessImageNameW(WinNT.HANDLE process, int flags, char[] path, IntByReference size);
        boolean GetProcessTimes(WinNT.HANDLE process, WinBase.FILETIME created, WinBase.FILETIME exited, WinBase.FILETIME kernel, WinBase.FILETIME user);
        boolean GetExitCodeProcess(WinNT.HANDLE process, IntByReference code);
        int GetDriveTypeW(WString root);
        int GetFileAttributesW(WString path);
    }

    public static final int QUERY_RIGHTS = 0x1000; // least privilege, no VM read/terminate
    /**
     * Stays null when the library could not be loaded, which supported() reports as false.
     */
    private Api api;
    /**
     * Set before the load so that a failed load is not retried on later calls.
     */
    private boolean attempted;

    @Override
    public boolean supported() {
        // Non-Windows systems return here without trying the load, so attempted stays false there.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) return false;
        // LinkageError covers a missing JNA native part; either failure leaves api null for good.
        if (!attempted) { attempted = true; try { api = (Api) Native.loadLibrary("kernel32", Api.class); } catch (LinkageError | RuntimeException e) { api = null; } }
        return api != null;
    }

    @Override
    public KnownInjectorScanner.Listing list(int maximum) throws IOException {
        if (!supported()) throw new IOException("Platform unavailable");
        WinNT.HANDLE snapshot = api.CreateToolhelp32Snapshot(2, 0);
        if (invalid(snapshot)) throw new IOException("Process snapshot unavailable");
        try {
            Tlhelp32.PROCESSENTRY32 entry = new Tlhelp32.PROCESSENTRY32();
            // Windows requires dwSize to hold the structure size before Process32FirstW, or the
            // walk fails.
            entry.dwSize = new WinDef.DWORD(entry.size());
            // Clamps the caller's limit to 1..4096, so 0 gives room for one id and 10000 gives
            // 4096.
            int bounded = Math.max(1, Math.min(maximum, 4096));
            int[] values = new int[bounded];
            int count = 0;
            // A snapshot whose first entry cannot be read counts as a failure, not as an empty
            // list.
            if (!api.Process32FirstW(snapshot, entry)) throw new IOException("Process snapshot unavailable");
            do {
                int pid = entry.th32ProcessID.intValue();
                // Inside do-while, continue jumps to the Process32NextW condition, so the walk
                // still advances past ids of zero or less.
                if (pid <= 0) continue;
                // A further positive id arriving when the array is already full ends the walk
                // early and marks the listing false.
                if (count == values.length) return new KnownInjectorScanner.Listing(values, false);
                values[count++] = pid;
            } while (api.Process32NextW(snapshot, entry));
            // 18 = ERROR_NO_MORE_FILES: the walk reached the end of the snapshot
            return new KnownInjectorScanner.Listing(Arrays.copyOf(values, count),
                    Native.getLastError() == 18);
        } finally { api.CloseHandle(snapshot); }
    }

    @Override
    public KnownInjectorScanner.Image inspect(int pid) throws IOException {
        if (!supported() || pid <= 0) throw new IOException("Process unavailable");
        WinNT.HANDLE process = api.OpenProcess(QUERY_RIGHTS, false, pid);
        if (invalid(process)) throw new IOException("Process unavailable");
        try {
            // The buffer doubles as the size limit: size goes in as its capacity and comes back as
            // the number of chars written.
            char[] path = new char[32768];
            IntByReference size = new IntByReference(path.length);
            IntByReference code = new IntByReference();
            WinBase.FILETIME created = new WinBase.FILETIME();
            // 259 = STILL_ACTIVE
            if (!api.QueryFullProcessImageNameW(process, 0, path, size)
                    || !api.GetProcessTimes(process, created, new WinBase.FILETIME(), new WinBase.FILETIME(), new WinBase.FILETIME())
                    || !api.GetExitCodeProcess(process, code)
                    || code.getValue() != 259 || size.getValue() <= 0
                    || size.getValue() >= path.length) throw new IOException("Process unavailable");
            // The low half is masked so its sign bit does not spread: high 1 and low 0xffffffff
            // give 0x1_ffff_ffff, while an unmasked OR would give -1.
            long start = ((long) created.dwHighDateTime << 32) | (created.dwLowDateTime & 0xffff_ffffL);
            return new KnownInjectorScanner.Image(start, Paths.get(new String(path, 0, size.getValue())));
        } finally { api.CloseHandle(process); }
    }

    @Override
    public boolean localFixedFile(Path path) {
        // Relative paths and a null path are rejected before any native call.
        if (!supported() || path == null || !path.isAbsolute()) return false;
        String text = path.toString();
        // Only drive-letter paths such as C:\a\b pass; any further colon, as in C:\a\b:s, and
        // paths deeper than 128 names are rejected.
        if (!text.matches("[A-Za-z]:\\\\.*") || text.indexOf(':', 2) >= 0
                || path.getNameCount() > 128) return false;
        // For C:\a\b the root is C:\, which is the form GetDriveTypeW expects.
        Path root = path.getRoot();
        // 3 = DRIVE_FIXED
        if (root == null || api.GetDriveTypeW(new WString(root.toString())) != 3) return false;
        Path current = root;
        // Each prefix is checked in turn, so C:\a\b tests C:\a and then C:\a\b; one missing
        // element or reparse point anywhere on the way rejects the path.
        for (Path name : path) {
            current = current.resolve(name);
            int attributes = api.GetFileAttributesW(new WString(current.toString()));
            // -1 = INVALID_FILE_ATTRIBUTES, 0x400 = FILE_ATTRIBUTE_REPARSE_POINT
            if (attributes == -1
                    || (attributes & 0x400) != 0) return false;
        }
        return true;
    }

    /**
     * JNA represents a NULL handle as a null pointer, so that case is caught before the value is
     * read.
     */
    private static boolean invalid(WinNT.HANDLE handle) {
        if (handle == null || handle.getPointer() == null) return true;
        long value = Pointer.nativeValue(handle.getPointer());
        // On 32-bit JNA the value -1 can come back as 0xffffffff, so both forms count as invalid.
        return value == -1L || (Native.POINTER_SIZE == 4 && value == 0xffff_ffffL);
    }
}
