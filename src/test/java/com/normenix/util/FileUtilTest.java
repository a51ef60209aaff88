/*
 * Copies a folder lib, holding a nested jdbc folder with one file, to a sibling lib2 whose name
 * begins with lib, and checks the copied file has the same contents.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void aFolderIsCopiedToASiblingWhoseNameBeginsWithItsOwn() throws Exception {
        File dir = Files.createTempDirectory("cp").toFile();
        File lib = new File(dir, "lib");
        new File(lib, "jdbc").mkdirs();
        Files.write(new File(lib, "jdbc/driver.jar").toPath(), "jar".getBytes());
        FileUtil.cp(lib.getPath(), dir.getPath() + "/lib2");
        assertEquals("jar", new String(Files.readAllBytes(new File(dir, "lib2/jdbc/driver.jar").toPath())));
    }
}
