// Stand-in for the host platform's temporary file cache: keeps files under the system temp folder and returns a file: url to them.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {

    TempFileCache() {
    }

    /**
     * Copies the stream to a new file named fileName and returns its url, which
     * new java.net.URL(url).openStream() reads back. The files are not removed when the timeout
     * (in seconds) passes.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile", UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(fileName).getFileName().toString());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
