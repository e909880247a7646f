/*
 * Accepts regular files whose name ends in .json, case-sensitively, so directories and .JSON names
 * are rejected.
 */
package app.bridge;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

public final class JsonFileFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File f) {
        return f.isFile() && StringsKt.endsWith(f.getName(), ".json", false);
    }
}
