/*
 * Checks Zip's make, add and close sequence and its unzip, which extracts into the folder holding
 * the archive. Entries are stored by file name alone, so files from src and from src/sub both come
 * out directly in out. On unzip, nested entry paths get their folders made, and entries whose path
 * would land outside the target folder are not written.
 */
package com.dalrovel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsFilesThatUnzipExtractsBesideIt() throws Exception {
        File a = write(new File(tmp.getRoot(), "src/a.txt"), "alpha");
        File b = write(new File(tmp.getRoot(), "src/sub/b.log"), "beta");
        // The archive is made inside out, so unzip writes its files beside it there.
        String zipName = tmp.newFolder("out") + "/r.zip";
        Zip zip = new Zip();
        zip.makeZip(zipName);
        zip.addZipFile(a.getPath());
        zip.addZipFile(b.getPath());
        zip.closeZip();
        new Zip().unzip(zipName);
        assertEquals("alpha", read(new File(tmp.getRoot(), "out/a.txt")));
        // b.log from src/sub comes out as out/b.log: its subfolder is not kept in the entry.
        assertEquals("beta", read(new File(tmp.getRoot(), "out/b.log")));
    }

    @Test
    public void unzipMakesSubfoldersAndSkipsEntriesOutside() throws Exception {
        File dir = tmp.newFolder("x");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "in.zip")))) {
            // Each entry holds its own name as content, so one read checks both where it landed
            // and what it holds.
            for (String name : new String[] {"d/e/c.txt", "../evil.txt", "../x2/evil.txt", "last.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes());
            }
        }
        new Zip().unzip(dir + "/in.zip");
        assertEquals("d/e/c.txt", read(new File(dir, "d/e/c.txt")));
        assertEquals("last.txt", read(new File(dir, "last.txt")));
        // ../evil.txt would land in the temporary root, one level above x.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "x2").exists()); // a sibling whose name starts with the folder's
    }

    /**
     * Makes the parent folders first so nested paths can be written, then returns the file.
     */
    static File write(File _f, String _kText) throws Exception {
        _f.getParentFile().mkdirs();
        Files.write(_f.toPath(), _kText.getBytes());
        return _f;
    }

    static String read(File _f) throws Exception {
        return new String(Files.readAllBytes(_f.toPath()));
    }
}
