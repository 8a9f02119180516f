package kd.tmc.sar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.stub.Store;

/**
 * Test data for the stand-in store: {@link #reset} empties it (the module's preset data stays), {@link #load} adds
 * rows from CSV text, as a data file named {@code <form>.csv} or {@code <form>.<entry>.csv} would.
 */
public final class TestData {

    private TestData() {
    }

    /** Empties the store, then loads each pair of (file name, CSV text). */
    public static void reset(String... files) {
        Store.reset();
        load(files);
    }

    public static void load(String... files) {
        try {
            Path dir = Files.createTempDirectory("sar-test");
            for (int i = 0; i < files.length; i += 2) {
                Path file = dir.resolve(files[i]);
                Files.writeString(file, files[i + 1], StandardCharsets.UTF_8);
                Store.loadCsv(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
