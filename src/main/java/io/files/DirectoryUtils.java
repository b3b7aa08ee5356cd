package io.files;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DirectoryUtils {
    public static final void createParentDirs(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        File file = new File(str);
        // A bare name such as "a.txt" has no parent directory, giving null here: nothing to create.
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            File parentFile2 = file.getParentFile();
            Intrinsics.checkNotNull(parentFile2);
            parentFile2.mkdirs();
        }
    }
}
