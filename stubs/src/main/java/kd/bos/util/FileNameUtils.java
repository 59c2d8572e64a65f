// Stand-in for the host platform's file-name utility: builds the stored path of an attachment.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        return tenantId + "/" + accountId + "/" + folder + "/" + System.nanoTime() + "/" + fileName;
    }
}
