// Stand-in for the host platform's file service factory: hands out the local attachment file service.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
