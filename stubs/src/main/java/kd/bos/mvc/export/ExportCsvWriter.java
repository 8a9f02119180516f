/* Stand-in for the platform's CSV export writer: writes a header row and data rows with commons-csv. */
package kd.bos.mvc.export;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import kd.bos.entity.MainEntityType;

public class ExportCsvWriter {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File csvFile;
    private final CSVPrinter printer;

    /**
     * Creates {@code <saveDir>/<fileName>} and writes the header row. A null charset means UTF-8, a
     * null saveDir a new folder {@code <base>/export/<uuid>/}. Cells are formatted by the class of
     * their value, so the entity type is not needed for that.
     */
    public ExportCsvWriter(String[] headNames, Charset charset, MainEntityType type, String fileName, File saveDir) {
        Path dir = saveDir != null ? saveDir.toPath()
                : kd.bos.stub.Files.base().resolve("export").resolve(UUID.randomUUID().toString());
        Path file = dir.resolve(fileName);
        try {
            this.printer = open(file, charset != null ? charset : StandardCharsets.UTF_8, headNames);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create CSV file " + file, e);
        }
        this.csvFile = file.toFile();
    }

    public void lists2csv(List<List<Object>> rows) throws IOException {
        for (List<Object> row : rows) {
            List<String> cells = new ArrayList<>(row.size());
            for (Object value : row) {
                cells.add(toCell(value));
            }
            printer.printRecord(cells);
        }
    }

    public void flush() throws IOException {
        printer.flush();
    }

    public void close() throws IOException {
        printer.close();
    }

    public File getCsvFile() {
        return csvFile;
    }

    private static CSVPrinter open(Path file, Charset charset, String[] headNames) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Writer writer = Files.newBufferedWriter(file, charset);
        try {
            return new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(headNames).build());
        } catch (IOException e) {
            writer.close();
            throw e;
        }
    }

    private static String toCell(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(((Date) value).getTime()), ZoneId.systemDefault());
            return dateTime.toLocalTime().equals(LocalTime.MIDNIGHT)
                    ? dateTime.format(DATE) : dateTime.format(DATE_TIME);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
