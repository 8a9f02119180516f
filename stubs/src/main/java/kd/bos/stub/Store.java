/* Stand-in for the platform: its database, an H2 store whose tables are built from the form metadata (Meta). */
package kd.bos.stub;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One table per form (named by its number) and one per entry ({@code <form>.<entry>}, with {@code parentid} and
 * {@code seq}). Every statement takes its values as JDBC parameters. The JDBC URL may be set with the system
 * property {@code kd.stub.jdbc}.
 */
public final class Store {

    public static final String PARENT = "parentid";

    private static Connection connection;

    private Store() {
    }

    public static synchronized Connection conn() {
        if (connection == null) {
            try {
                // By default the store is an in-memory H2 database that lives as long as the JVM
                // (DB_CLOSE_DELAY=-1) and is shared through this one connection. Unlike the
                // platform's database, nothing outlasts the run unless kd.stub.jdbc names another
                // database.
                connection = DriverManager.getConnection(System.getProperty("kd.stub.jdbc", "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1"));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            create();
        }
        return connection;
    }

    /** Drops every table and builds the store again with the preset data only. */
    public static synchronized void reset() {
        update("DROP ALL OBJECTS", List.of());
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clearLocalMemoryCaches();
        create();
    }

    private static void create() {
        for (Meta.Form form : Meta.all()) {
            update(ddl(q(form.number), "", form.fields), List.of());
            for (Map.Entry<String, Map<String, Meta.Field>> entry : form.entries.entrySet()) {
                String extra = ", " + q(PARENT) + " BIGINT NOT NULL, " + q("seq") + " INTEGER DEFAULT 0 NOT NULL";
                update(ddl(q(table(form.number, entry.getKey())), extra, entry.getValue()), List.of());
            }
        }
        for (Path file : Meta.classpathFiles("data", ".csv")) {
            loadCsv(file);
        }
    }

    private static String ddl(String table, String extra, Map<String, Meta.Field> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(q("id")).append(" BIGINT PRIMARY KEY").append(extra);
        for (Meta.Field field : fields.values()) {
            sql.append(", ").append(q(field.key)).append(' ').append(sqlType(field.type));
        }
        return sql.append(')').toString();
    }

    private static String sqlType(String type) {
        switch (type) {
            case "text": return "VARCHAR DEFAULT '' NOT NULL";
            case "decimal": return "NUMERIC(38,10) DEFAULT 0 NOT NULL";
            case "integer": return "INTEGER DEFAULT 0 NOT NULL";
            case "boolean": return "BOOLEAN DEFAULT FALSE NOT NULL";
            case "date":
            case "datetime": return "TIMESTAMP";
            default: return "BIGINT DEFAULT 0 NOT NULL";
        }
    }

    /** The value a column holds when none is given. */
    public static Object defaultValue(String type) {
        switch (type) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "boolean": return Boolean.FALSE;
            case "date":
            case "datetime": return null;
            default: return 0L;
        }
    }

    public static String table(String form, String entry) {
        return entry == null ? form : form + "." + entry;
    }

    /** Quotes an identifier. */
    public static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), fromJdbc(rs.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    /** DDL that names a class, such as CREATE AGGREGATE, which takes no parameters. */
    public static void execute(String sql) {
        try (Statement st = conn().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toJdbc(params.get(i)));
        }
        return ps;
    }

    /** A new id for a table: one more than the largest it holds. */
    public static long newId(String table) {
        // An id here is the table's largest id plus one, or 1 for an empty table, so if the top
        // row is deleted its id can be handed out again. The platform does not derive its ids from
        // a table's contents.
        Object max = query("SELECT MAX(" + q("id") + ") AS m FROM " + q(table), List.of()).get(0).values().iterator().next();
        return max == null ? 1L : ((Number) max).longValue() + 1;
    }

    public static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public static Object fromJdbc(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof BigDecimal) {
            BigDecimal v = ((BigDecimal) value).stripTrailingZeros();
            return v.scale() < 0 ? v.setScale(0) : v;
        }
        return value;
    }

    /** Loads every CSV file of a folder: {@code <form>.csv} and {@code <form>.<entry>.csv}. */
    public static void loadFolder(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".csv")).sorted().collect(Collectors.toList())) {
                loadCsv(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Header row = field keys (and {@code id}; entry files also {@code parentid}, optionally {@code seq});
     * references as ids, dates as yyyy-MM-dd, an empty cell is the column's default.
     */
    public static void loadCsv(Path file) {
        String name = file.getFileName().toString();
        String[] parts = name.substring(0, name.length() - 4).split("\\.", 2);
        Meta.Form form = Meta.form(parts[0]);
        String entry = parts.length > 1 ? parts[1] : null;
        Map<String, Meta.Field> fields = form.fieldsOf(entry);
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setTrim(true).build().parse(reader)) {
            List<String> header = parser.getHeaderNames();
            String sql = "MERGE INTO " + q(table(form.number, entry)) + " ("
                    + header.stream().map(Store::q).collect(Collectors.joining(", ")) + ") KEY (" + q("id") + ") VALUES ("
                    + header.stream().map(h -> "?").collect(Collectors.joining(", ")) + ")";
            for (CSVRecord record : parser) {
                List<Object> values = new ArrayList<>();
                for (String column : header) {
                    Meta.Field field = fields.get(column);
                    String type = field != null ? field.type : "seq".equals(column) ? "integer" : "long";
                    if (field == null && !"id".equals(column) && !(entry != null && (PARENT.equals(column) || "seq".equals(column)))) {
                        throw new IllegalArgumentException(file + ": form " + form.number + " has no field " + column);
                    }
                    values.add(parse(type, record.get(column)));
                }
                update(sql, values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A text value of a field type, as a data file or a command line gives it. */
    public static Object parse(String type, String text) {
        if (text == null || text.isEmpty()) {
            return defaultValue(type);
        }
        switch (type) {
            case "text": return text;
            case "decimal": return new BigDecimal(text);
            case "integer": return Integer.valueOf(text);
            case "boolean": return "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
            case "datetime":
                try {
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + text, e);
                }
            default: return Long.valueOf(text);
        }
    }
}
