// Stand-in for the host platform's attachment file service: keeps uploads under the system temp folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class LocalFileService implements FileService {

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice");

    /** The local file that a stored path names. */
    public static Path resolve(String path) {
        return ROOT.resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public String upload(FileItem item) {
        Path file = resolve(item.getPath());
        try {
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(path.startsWith("file:") ? Paths.get(URI.create(path)) : resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
