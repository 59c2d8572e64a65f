// Stand-in for the host platform's file-name helper: the storage path of an attachment.
package kd.bos.util;

import java.util.UUID;

public class FileNameUtils {

    /** "/tenant/account/category/<random>/fileName", empty parts left out. */
    public static String getAttachmentFileName(String tenantId, String accountId, String category, String fileName) {
        StringBuilder path = new StringBuilder();
        for (String part : new String[] {tenantId, accountId, category, UUID.randomUUID().toString().replace("-", ""), fileName}) {
            if (part != null && !part.isEmpty()) {
                path.append('/').append(part);
            }
        }
        return path.toString();
    }
}
