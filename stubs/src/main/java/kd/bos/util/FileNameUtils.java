// Stand-in for the host platform: the storage path of an attachment.
package kd.bos.util;

import java.util.UUID;

public class FileNameUtils {

    /** tenant/account/folder/unique/fileName, so two uploads of one name do not clash. */
    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        String unique = UUID.randomUUID().toString().replace("-", "");
        return "/" + tenantId + "/" + accountId + "/" + folder + "/" + unique + "/" + fileName;
    }
}
