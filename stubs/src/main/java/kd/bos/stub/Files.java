/* Stand-in support for the platform's file services: where the stand-in keeps its files, and URL <-> path. */
package kd.bos.stub;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Files {

    /**
     * The base folder of the stand-in's files: the system property {@code kd.stub.files}, by
     * default {@code target/stub-files}, as an absolute path.
     */
    public static Path base() {
        return Paths.get(System.getProperty("kd.stub.files", "target/stub-files")).toAbsolutePath().normalize();
    }

    /**
     * The file behind a URL that the stand-in handed out ({@code file:} URI); a plain path is
     * accepted as well.
     */
    public static Path path(String url) {
        if (url.startsWith("file:")) {
            return Paths.get(URI.create(url));
        }
        return Paths.get(url);
    }
}
