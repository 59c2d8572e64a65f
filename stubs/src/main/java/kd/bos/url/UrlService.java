// Stand-in for the host platform's url service: the download url of a stored attachment is a file: url that URL.openStream reads back.
package kd.bos.url;

import kd.bos.fileservice.LocalFileService;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return LocalFileService.resolve(path).toUri().toString();
    }
}
