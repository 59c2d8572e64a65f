// Stand-in for the host platform's url service: the full download url of a stored attachment path.
package kd.bos.url;

public class UrlService {

    public static final String ATTACHMENT_URL_PREFIX = "http://localhost/attachment/download.do?path=";

    public static String getAttachmentFullUrl(String path) {
        return ATTACHMENT_URL_PREFIX + path;
    }
}
