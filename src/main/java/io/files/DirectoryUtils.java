package io.files;

import gf.l_2;

import java.io.File;

public final class DirectoryUtils {
    public static final void createParentDirs(String str) {
        l_2.f(str, "<this>");
        File file = new File(str);
        // A bare name such as "a.txt" has no parent directory, giving null here.
        File parentFile = file.getParentFile();
        l_2.c(parentFile);
        if (!parentFile.exists()) {
            File parentFile2 = file.getParentFile();
            l_2.c(parentFile2);
            parentFile2.mkdirs();
        }
    }
}
