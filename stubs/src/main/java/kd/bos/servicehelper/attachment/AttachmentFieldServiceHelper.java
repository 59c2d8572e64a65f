// Stand-in for the host platform's attachment-field service: records the temporary-attachment saves asked of it.
package kd.bos.servicehelper.attachment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttachmentFieldServiceHelper {

    public static final List<String> SAVED = new CopyOnWriteArrayList<>();

    public static void saveTempAttachments(String param) {
        SAVED.add(param);
    }
}
