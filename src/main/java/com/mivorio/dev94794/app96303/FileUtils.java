/*
 * Static file helpers. They read a file or stream into memory with an optional size cap, resolve a
 * relative name against a base path's directory, and test for file URLs, existing files and
 * mounted external storage. IOExceptions are rethrown unchecked through sneakyThrow rather than
 * declared.
 */
package com.mivorio.dev94794.app96303;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Returns null for a null path; otherwise it reads the file through readBytes with the same
     * cap and closes it in finally, even when reading fails.
     */
    static ByteArrayInputStream openFileStream(String path, int maxSize) {
        ByteArrayInputStream bytes;
        try {
            bytes = null;
            if (path != null) {
                FileInputStream in = new FileInputStream(path);
                try { bytes = new ByteArrayInputStream(readBytes(in, maxSize)); } finally { in.close(); } } } catch (IOException e) {
            throw sneakyThrow(e); }
        return bytes; }

    public static String resolvePath(String path, String basePath) {
        String dir = "";
        if (path != null) {
            // A path beginning with file: (any case) is returned unchanged.
            if (isFileUrl(path)) return path;
            // Uses basePath's directory: basePath /a/b.pls with path c.mp3 gives /a/c.mp3. A null
            // basePath, or one whose last separator is at index 0 or absent, yields an empty
            // string.
            int lastIndex = basePath != null ? basePath.lastIndexOf(File.separator) : 0;
            if (lastIndex > 0) dir = basePath.substring(0, lastIndex) + File.separator;
            if (dir != null && dir.length() > 0) path = dir + path;
            else path = "";
        } else {
            path = ""; }
        return path; }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    public static boolean isFileUrl(String path) {
        // The length check keeps substring(0, 5) from throwing.
        return path != null && path.length() > 4 && "file:".equalsIgnoreCase(path.substring(0, 5)); }

    static byte[] readBytes(InputStream source, int maxSize) {
        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            // The cap is tested only after each 8192-byte chunk, so the result can exceed maxSize
            // by up to 8191 bytes; a maxSize of zero or less reads to the end.
            do {
                int count = source.read(chunk);
                if (count == -1) break;
                dest.write(chunk, 0, count);
            } while (maxSize <= 0 || dest.size() < maxSize);
        } catch (IOException e) {
            throw sneakyThrow(e); }
        return dest.toByteArray(); }

    public static boolean fileExists(String path) {
        boolean exists = false;
        if (path != null && path.length() > 0) {
            path = path.replaceFirst("file://", "/");
            if (new File(path).exists()) exists = true;
        }
        return exists; }

    public static String withTrailingSeparator(String filePath) {
        // Null yields just the separator; a path already ending in it is returned as is.
        if (filePath != null) { if (filePath.lastIndexOf(File.separatorChar) != filePath.length() - 1) filePath += File.separator; }
        else filePath = File.separator;
        return filePath; }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown; }
}
