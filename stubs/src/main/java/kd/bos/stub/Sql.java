/* Stand-in for the platform: turns the platform's select lists and expressions into parameterised H2 SQL. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public final class Sql {

    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "is", "null", "not",
            "and", "or", "in", "like", "between", "true", "false", "distinct");

    private Sql() {
    }

    /** Splits a select or order-by list on the commas that lie outside parentheses and quotes. */
    public static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder item = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                add(items, item);
                continue;
            }
            item.append(c);
        }
        add(items, item);
        return items;
    }

    private static void add(List<String> items, StringBuilder item) {
        String text = item.toString().trim();
        if (!text.isEmpty()) {
            items.add(text);
        }
        item.setLength(0);
    }

    /** {expression, name}: the name of "expr as alias" is its alias, of anything else its own text. */
    public static String[] item(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        int as = lower.lastIndexOf(" as ");
        if (as > 0 && text.substring(as + 4).trim().matches("[\\w.]+")) {
            return new String[]{text.substring(0, as).trim(), text.substring(as + 4).trim()};
        }
        return new String[]{text, text};
    }

    /**
     * Translates an expression: each identifier (a name or a dotted path) through {@code ident}, string and number
     * literals into parameters; keywords, operators and function calls stay as they are.
     */
    public static String expr(String text, Function<String, String> ident, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') {
                StringBuilder literal = new StringBuilder();
                int j = i + 1;
                while (j < text.length()) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                            literal.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    literal.append(text.charAt(j++));
                }
                params.add(literal.toString());
                out.append("CAST(? AS VARCHAR)");
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                params.add(new BigDecimal(text.substring(i, j)));
                out.append("CAST(? AS NUMERIC(38,10))");
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                    j++;
                }
                String word = text.substring(i, j);
                int k = j;
                while (k < text.length() && text.charAt(k) == ' ') {
                    k++;
                }
                boolean call = k < text.length() && text.charAt(k) == '(';
                out.append(KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) || call ? word : ident.apply(word));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
