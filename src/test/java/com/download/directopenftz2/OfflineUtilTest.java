/*
 * Tests OfflineUtil reading .ftz2 packages, which are zip files holding a directory named after
 * the book id with its entries inside. Each test builds a package in a temporary folder with
 * writeFtz2. It then checks the stored file name taken from a URL, the book id read from the zip,
 * and JSON read from an entry, either as plain bytes or through CipherTiku.
 */
package com.download.directopenftz2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import com.download.ciphertiku.CipherTiku;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a .ftz2 package: a directory named after the book id holding one entry. */
    static File writeFtz2(File file, String bookId, String entry, byte[] content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A directory entry named bookId/ comes before the file entry, and the test expects
            // the book id back from the package.
            zip.putNextEntry(new ZipEntry(bookId + "/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(bookId + "/" + entry));
            zip.write(content);
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void readsStoreNameBookIdAndPlainJsonEntry() throws Exception {
        File ftz2 = writeFtz2(tmp.newFile("830165.ftz2"), "830165", "book.json",
                "{\"id\":830165,\"name\":\"数学\"}".getBytes("UTF-8"));

        assertEquals("830165.ftz2", OfflineUtil.getStoreFileName("http://data.example/pkg/830165.ftz2"));
        // A bare name with no slash gives null instead of itself.
        assertNull(OfflineUtil.getStoreFileName("830165.ftz2"));
        assertEquals("830165", OfflineUtil.getBookIdFromZipFile(ftz2.getPath()));

        // The entry name is given with a leading slash here and without one in the cipher test;
        // both resolve inside the book-id directory.
        JSONObject json = OfflineUtil.getJsonObjectFromZipFile(false, ftz2.getPath(), "/book.json");
        assertEquals("数学", json.getString("name"));
        assertNull(OfflineUtil.getJsonObjectFromZipFile(false, ftz2.getPath(), "missing.json"));
    }

    @Test
    public void readsAnEntryWrittenThroughTheCipher() throws Exception {
        byte[] coded = CipherTiku.crypt("{\"id\":830165,\"name\":\"数学\"}".getBytes("UTF-8"));
        File ftz2 = writeFtz2(tmp.newFile("830166.ftz2"), "830166", "book.json", coded);

        assertEquals("数学", OfflineUtil.getJsonObjectFromZipFile(true, ftz2.getPath(), "book.json").getString("name"));
        // Reading ciphered bytes with the cipher flag set to false gives null and does not throw.
        assertNull(OfflineUtil.getJsonObjectFromZipFile(false, ftz2.getPath(), "book.json")); // not readable plain
    }
}
