package com.normenix.service.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VirusScanTest {

    /** Records the files it is given; as a configured scanner class would scan them. */
    public static class Recorder extends AbstractVirusScan {
        static String scanned;

        public void scan(String absoluteFileName) {
            scanned = absoluteFileName;
        }
    }

    @Test
    public void defaultScanPassesAndInvalidExtensionIsRefused() throws Exception {
        new DefaultVirusScan().scan("MZ".getBytes(), "setup.exe");
        Recorder recorder = new Recorder();
        recorder.scan("text".getBytes(), "read.me.TXT");
        assertEquals(".TXT", Recorder.scanned.substring(Recorder.scanned.lastIndexOf('.')));
        try { // the copy to scan cannot be written: a name too long for the file system
            recorder.scan("text".getBytes(), "notes." + "x".repeat(300));
            fail();
        } catch (VirusScanException expected) {
        }

        AbstractVirusScan.setInvalidFileExtensions("exe, bat");
        try {
            new DefaultVirusScan().scan("MZ".getBytes(), "Setup.EXE");
            fail();
        } catch (VirusScanException expected) {
            assertEquals("Invalid file extension: exe", expected.getMessage());
        }
        new DefaultVirusScan().scan("x".getBytes(), "batch.txt");
    }
}
