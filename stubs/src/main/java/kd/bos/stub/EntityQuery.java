/* Stand-in for the platform's ORM: a query on one form, its paths through references and entries turned into joins. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Paths: {@code a} a field; {@code a.b} field b of the form that reference a points to, or field b of entry a;
 * {@code a.id} and {@code a_id} the id that reference a holds. Selecting entry fields gives one row per entry row;
 * a filter on an entry that the select list does not join keeps the rows that have a matching entry row.
 */
public final class EntityQuery {

    private static final class Ctx {
        final String alias;
        final Meta.Form form;
        final String entry;

        Ctx(String alias, Meta.Form form, String entry) {
            this.alias = alias;
            this.form = form;
            this.entry = entry;
        }
    }

    /** Thrown inside a filter for a path through an entry that the query has not joined. */
    private static final class EntryNotJoined extends RuntimeException {
        final Ctx ctx;
        final String entry;
        final String rest;

        EntryNotJoined(Ctx ctx, String entry, String rest) {
            super(null, null, false, false);
            this.ctx = ctx;
            this.entry = entry;
            this.rest = rest;
        }
    }

    private final Ctx root;
    private final int[] aliases;
    private final Map<String, Ctx> joined = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    public final List<Object> params = new ArrayList<>();
    public final List<String> names = new ArrayList<>();

    public EntityQuery(String form) {
        this(new Ctx("t0", Meta.form(form), null), new int[]{0});
    }

    private EntityQuery(Ctx root, int[] aliases) {
        this.root = root;
        this.aliases = aliases;
    }

    /** SELECT of the select list, on the rows the filters keep, in the order given ("a, b desc"). */
    public String select(String selectFields, QFilter[] filters, String orderBy) {
        List<String> items = new ArrayList<>();
        for (String text : Sql.split(selectFields)) {
            String[] item = Sql.item(text);
            items.add(Sql.expr(item[0], p -> column(p, true), params) + " AS " + Store.q(item[1]));
            names.add(item[1]);
        }
        String where = where(filters);
        String order = "";
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            order = " ORDER BY " + Sql.split(orderBy).stream().map(o -> {
                String[] parts = o.trim().split("\\s+");
                return column(parts[0], true) + (parts.length > 1 ? " " + parts[1].toUpperCase(Locale.ROOT) : "");
            }).collect(Collectors.joining(", "));
        }
        return "SELECT " + String.join(", ", items) + from() + where + order;
    }

    /** The FROM clause with the joins made so far. */
    public String from() {
        return " FROM " + Store.q(Store.table(root.form.number, root.entry)) + " " + root.alias + joins;
    }

    /** " WHERE ..." for the non-null filters, or "". */
    public String where(QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(this::leaf));
                }
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private String leaf(QFilter filter) {
        try {
            return condition(column(filter.getProperty(), false), filter.getCP(), filter.getValue());
        } catch (EntryNotJoined e) {
            Ctx entry = new Ctx("x" + (++aliases[0]), e.ctx.form, e.entry);
            EntityQuery sub = new EntityQuery(entry, aliases);
            String cond = sub.condition(sub.column(e.rest, true), filter.getCP(), filter.getValue());
            params.addAll(sub.params);
            return "EXISTS (SELECT 1" + sub.from() + " WHERE " + entry.alias + "." + Store.q(Store.PARENT) + " = "
                    + e.ctx.alias + "." + Store.q("id") + " AND " + cond + ")";
        }
    }

    private String condition(String column, String cp, Object value) {
        String op = cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
                return value == null ? column + " IS NULL" : param(column + " = ?", value);
            case "!=":
            case "<>":
                return value == null ? column + " IS NOT NULL" : param(column + " <> ?", value);
            case "<":
            case "<=":
            case ">":
            case ">=":
                return param(column + " " + op + " ?", value);
            case "like":
                return param(column + " LIKE ?", value);
            case "in":
            case "not in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                params.addAll(values);
                return column + ("in".equals(op) ? " IN (" : " NOT IN (") + values.stream().map(v -> "?").collect(Collectors.joining(", ")) + ")";
            // Any operator other than those above, such as "not like", throws here, although the
            // platform accepts it.
            default:
                throw new IllegalArgumentException("unknown filter operator: " + cp);
        }
    }

    private String param(String sql, Object value) {
        params.add(value);
        return sql;
    }

    /** The SQL column of a path; entries are joined only when {@code joinEntries} (select lists and orders). */
    public String column(String path, boolean joinEntries) {
        String[] segs = path.trim().split("\\.");
        Ctx ctx = root;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            if (ctx.entry == null && ctx.form.entries.containsKey(seg) && !last) {
                String key = ctx.alias + "." + seg;
                if (!joinEntries && !joined.containsKey(key)) {
                    throw new EntryNotJoined(ctx, seg, String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length)));
                }
                Ctx from = ctx;
                ctx = joined.computeIfAbsent(key, k -> join(from.form, seg, Store.q(Store.PARENT), from.alias + "." + Store.q("id")));
                continue;
            }
            if (last && ("id".equals(seg) || ctx.entry != null && "seq".equals(seg))) {
                return ctx.alias + "." + Store.q(seg);
            }
            Map<String, Meta.Field> fields = ctx.form.fieldsOf(ctx.entry);
            Meta.Field field = fields.get(seg);
            if (field == null && last && seg.endsWith("_id")) {
                Meta.Field ref = fields.get(seg.substring(0, seg.length() - 3));
                if (ref != null && ref.isRef()) {
                    field = ref;
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("form " + ctx.form.number + (ctx.entry == null ? "" : "." + ctx.entry)
                        + " has no field " + seg + " (in " + path + ")");
            }
            String column = ctx.alias + "." + Store.q(field.key);
            if (last || i == segs.length - 2 && "id".equals(segs[i + 1])) {
                return column;
            }
            if (!field.isRef()) {
                throw new IllegalArgumentException(path + ": " + seg + " of form " + ctx.form.number + " is not a reference");
            }
            Meta.Form target = Meta.form(field.type);
            ctx = joined.computeIfAbsent(column, k -> join(target, null, Store.q("id"), column));
        }
        throw new IllegalArgumentException("empty path: " + path);
    }

    private Ctx join(Meta.Form form, String entry, String key, String on) {
        Ctx ctx = new Ctx("t" + (++aliases[0]), form, entry);
        joins.append(" LEFT JOIN ").append(Store.q(Store.table(form.number, entry))).append(' ').append(ctx.alias)
                .append(" ON ").append(ctx.alias).append('.').append(key).append(" = ").append(on);
        return ctx;
    }
}
