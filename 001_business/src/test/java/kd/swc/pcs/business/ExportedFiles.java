/*
 * Test helpers that read back an export's result. awaitUrl polls the page cache for the upload
 * URL, name takes a URL's file name, read opens every workbook behind a URL, and cells lists the
 * formatted text of one row.
 */
package kd.swc.pcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Reads back what an export uploaded: waits for its URL and progress, opens the workbooks.
 */
public final class ExportedFiles {

    private ExportedFiles() {
    }

    /** Waits, at most tries times 20 ms, for the page cache's url and progress 100. */
    public static String awaitUrl(FormView view, int tries) throws InterruptedException {
        // Polls until a url is cached and the progress equals 100.0; with tries of 50 this waits
        // up to about one second.
        SWCPageCache cache = new SWCPageCache(view);
        for (int i = 0; i < tries && (cache.get("url", String.class) == null
            || !Double.valueOf(100.0).equals(cache.get("progress", Double.class))); i++) {
            Thread.sleep(20);
        }
        // Fails the test if the progress is still not 100 after the last try; the url is returned
        // only after this check passes.
        assertEquals(100.0, cache.get("progress", Double.class));
        return cache.get("url", String.class);
    }

    public static String name(String url) {
        // getPath drops any query string, so ".../a/b.xlsx?x=1" gives "b.xlsx".
        String path = URI.create(url).getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The workbooks behind a URL by file name: the zip's entries, or the one workbook. */
    public static TreeMap<String, XSSFWorkbook> read(String url) throws Exception {
        // The TreeMap keeps the books ordered by file name.
        TreeMap<String, XSSFWorkbook> books = new TreeMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            // Any URL not ending in ".zip" is read as a single workbook, named after the last
            // segment of its path.
            if (!url.endsWith(".zip")) {
                books.put(name(url), new XSSFWorkbook(in));
                return books;
            }
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // readAllBytes reads only to the end of the current entry, so each entry becomes
                // its own workbook.
                books.put(entry.getName(), new XSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        return books;
    }

    public static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        // The row iterator skips absent cells, so positions in the list need not match column
        // numbers.
        row.forEach(cell -> values.add(new DataFormatter().formatCellValue(cell)));
        return values;
    }
}
