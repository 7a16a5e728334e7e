// Stand-in for the host platform: gives the URL of a stored attachment.
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {

    /** A URL of the stored file that the attachment file service reads back. */
    public static String getAttachmentFullUrl(String path) {
        return FileServiceFactory.getAttachmentFileService().getFile(path).toUri().toString();
    }
}
