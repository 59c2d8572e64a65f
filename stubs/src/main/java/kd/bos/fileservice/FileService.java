// Stand-in for the host platform's file service: keeps uploads under the system temp folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice");

    /** Stores the item's stream under its path and returns that path. */
    public String upload(FileItem item) {
        Path target = ROOT.resolve(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** Reads back what upload stored under the path (the path part of a download url works too). */
    public InputStream getInputStream(String path) {
        int at = path.indexOf("path=");
        String relative = at >= 0 ? path.substring(at + 5) : path;
        try {
            return Files.newInputStream(ROOT.resolve(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
