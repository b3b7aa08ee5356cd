/*
 * Checks that createParentDirs builds every missing folder above a file path inside a temp
 * directory, and accepts a bare file name without failing.
 */
package io.files;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DirectoryUtilsTest {
  @Test
  public void createParentDirsMakesTheFoldersAboveTheFile() throws Exception {
    File dir = Files.createTempDirectory("dirs").toFile();
    DirectoryUtils.createParentDirs(dir + "/a/b/file.txt");
    assertTrue(new File(dir, "a/b").isDirectory());
    DirectoryUtils.createParentDirs("file.txt"); // a bare name: nothing to create
  }
}
