package io.files;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DirectoryUtils {
    public static final void createParentDirs(String path) {
        Intrinsics.checkNotNullParameter(path, "<this>");
        File file = new File(path);
        // A bare name such as "a.txt" has no parent directory, giving null here: nothing to create.
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
    }
}
