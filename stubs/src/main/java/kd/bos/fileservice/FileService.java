// Stand-in for the host platform's file service contract.
package kd.bos.fileservice;

public interface FileService {

    /** Stores the item's content under its path and returns the stored path. */
    String upload(FileItem item);

    /** Reads back what upload stored under the path; its download url works too. */
    java.io.InputStream getInputStream(String path);
}
