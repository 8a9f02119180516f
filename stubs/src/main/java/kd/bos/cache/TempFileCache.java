/* Stand-in for the platform's temporary file cache: stores a stream as a file under the stand-in's base folder. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.stub.Files;

public class TempFileCache {

    TempFileCache() {
    }

    /**
     * Copies the stream (left open) to {@code <base>/tempfile/<uuid>/<fileName>} and returns the
     * file's {@code file:} URL. The stand-in does not delete temporary files, so the timeout is
     * not enforced.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        Path dir = Files.base().resolve("tempfile").resolve(UUID.randomUUID().toString());
        Path file = dir.resolve(fileName);
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.copy(in, file);
        } catch (IOException e) {
            throw new KDException("Cannot store temporary file " + fileName, e);
        }
        return file.toUri().toString();
    }
}
