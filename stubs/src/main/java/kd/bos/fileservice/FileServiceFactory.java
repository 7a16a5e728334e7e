// Stand-in for the host platform: gives the file services.
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService(
            Paths.get(System.getProperty("java.io.tmpdir"), "pcs-attachments"));

    /** The attachment service: a folder under the system temp folder. */
    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
