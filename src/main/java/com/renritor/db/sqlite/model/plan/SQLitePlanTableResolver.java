/*
 * Maps the names a SQL query uses for its tables (aliases, bare names and schema-qualified names)
 * to the table each one refers to. The constructor first blanks out INDEXED BY and NOT INDEXED
 * hints using the JSqlParser tokenizer. It then parses the query through SQLSemanticProcessor and
 * walks it with TablesNamesFinder, recording CTE names, derived-source aliases and table
 * references. Names that point to a derived source or to conflicting tables map to null, and
 * getTable also hides bare names matching a CTE. A failure during parsing or walking empties the
 * map, so no aliases are offered.
 */
package com.renritor.db.sqlite.model.plan;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticProcessor;

class SQLitePlanTableResolver {
    private static final Log log = Log.getLog(SQLitePlanTableResolver.class);

    /**
     * Keys are lower-cased names; a null value marks a name that is known but has no single table,
     * and it stays listed by getAliases.
     */
    private final Map<String, TableReference> tables = new HashMap<>();
    private final Set<String> cteNames = new HashSet<>();

    SQLitePlanTableResolver(String query, SQLDialect dialect) {
        try {
            new TablesNamesFinder<Void>() {
                @Override
                public <S> Void visit(ParenthesedSelect selectBody, S context) {
                    registerDerivedSource(selectBody);
                    return super.visit(selectBody, context);
                }

                @Override
                public <S> Void visit(ParenthesedFromItem fromItem, S context) {
                    registerDerivedSource(fromItem);
                    return super.visit(fromItem, context);
                }

                @Override
                public <S> Void visit(WithItem<?> withItem, S context) {
                    cteNames.add(normalizeIdentifier(unquote(withItem.getAliasName())));
                    return super.visit(withItem, context);
                }

                @Override
                public <S> Void visit(Table table, S context) {
                    // displayName is the qualified name as JSqlParser renders it, while schema and
                    // name are unquoted.
                    TableReference reference = new TableReference(
                        table.getSchemaName() == null ? null : unquote(table.getSchemaName()),
                        unquote(table.getName()),
                        table.getFullyQualifiedName());
                    for (String alias : getTableNames(table)) {
                        registerTable(alias, reference);
                    }
                    return null;
                }
            }.getTables(SQLSemanticProcessor.parseQuery(dialect, withoutIndexHints(query)));
        } catch (DBCException | ParseException | RuntimeException e) {
            log.debug("Could not resolve SQLite plan table aliases", e);
            // Clearing discards partial results, so callers see either the full map or no tables
            // at all.
            tables.clear();
        }
    }

    // Blanks out INDEXED BY / NOT INDEXED clauses of table sources so the query can be parsed
    private static String withoutIndexHints(String query) throws ParseException {
        CCJSqlParser parser = new CCJSqlParser(query)
            .withSquareBracketQuotation(true);
        // Hint tokens are overwritten with spaces in a copy of the query, so the text keeps its
        // length and every other offset.
        char[] normalized = query.toCharArray();
        // The state is saved at each '(' and restored at its ')', so nested subqueries do not leak
        // their state outward.
        ArrayDeque<HintContext> contexts = new ArrayDeque<>();
        boolean fromList = false;
        boolean tableSource = false;
        String previous = "";
        for (Token token = parser.getNextToken(); token.kind != CCJSqlParserConstants.EOF; token = parser.getNextToken()) {
            // Lower-casing token images makes keyword checks case-insensitive; quoted identifiers
            // keep their quotes and so never match a keyword.
            String keyword = normalizeIdentifier(token.image);
            if ("(".equals(keyword)) {
                contexts.push(new HintContext(fromList, tableSource));
                // A '(' right after FROM, JOIN or a comma in a table source opens a nested table
                // list, as in "FROM (t1 INDEXED BY i JOIN t2)"; other parentheses start with hints
                // off.
                fromList = tableSource && Set.of("from", "join", ",").contains(previous);
                tableSource = fromList;
            } else if (")".equals(keyword) && !contexts.isEmpty()) {
                HintContext context = contexts.pop();
                fromList = context.fromList();
                tableSource = context.tableSource();
            } else if (!"as".equals(previous)) {
                switch (keyword) {
                    case "from", "join", "update" -> {
                        fromList = true;
                        tableSource = true;
                    }
                    case "on" -> tableSource = false;
                    case "select", "where", "having", "group", "order", "limit", "union", "except", "intersect",
                         "returning", "set", "values" -> {
                        fromList = false;
                        tableSource = false;
                    }
                    // A comma continues the table list only inside a FROM list, not in a select
                    // list.
                    case "," -> tableSource = fromList;
                }
            }

            int count = 0;
            // "INDEXED BY name" needs a real third token; "NOT INDEXED" is two tokens.
            if (tableSource && "indexed".equals(keyword)
                && "by".equals(normalizeIdentifier(parser.getToken(1).image))
                && parser.getToken(2).kind != CCJSqlParserConstants.EOF) {
                count = 3;
            } else if (tableSource && "not".equals(keyword)
                    && "indexed".equals(normalizeIdentifier(parser.getToken(1).image))) {
                count = 2;
            }
            if (count > 0) {
                Token end = parser.getToken(count - 1);
                // Token offsets are shifted down by one to index the array, covering the span from
                // the first hint token through the last.
                Arrays.fill(normalized, token.absoluteBegin - 1, end.absoluteEnd - 1, ' ');
                // The remaining hint tokens are consumed so they are not treated as keywords or
                // identifiers.
                for (int i = 1; i < count; i++) {
                    parser.getNextToken();
                }
            }
            previous = keyword;
        }
        return new String(normalized);
    }

    private record HintContext(boolean fromList, boolean tableSource) {
    }

    /**
     * A subquery alias maps to null: it is a known name for plan lines, but it has no table behind
     * it.
     */
    private void registerDerivedSource(FromItem fromItem) {
        if (fromItem.getAlias() != null) {
            String alias = normalizeIdentifier(unquote(fromItem.getAlias().getName()));
            tables.put(alias, null);
        }
    }

    /**
     * An aliased table is known only by its alias; "main.t1" without an alias is known as both
     * "t1" and "main.t1".
     */
    private static Set<String> getTableNames(Table table) {
        if (table.getAlias() != null) {
            return Set.of(normalizeIdentifier(unquote(table.getAlias().getName())));
        }
        String name = normalizeIdentifier(unquote(table.getName()));
        return table.getSchemaName() == null ? Set.of(name)
            : Set.of(name, normalizeIdentifier(unquote(table.getSchemaName())) + "." + name);
    }

    /**
     * The first reference wins, and a different later one turns the key to null for good; with
     * "FROM a.t JOIN b.t", "t" becomes null while "a.t" and "b.t" stay resolved.
     */
    private void registerTable(String alias, TableReference reference) {
        String key = normalizeIdentifier(alias);
        if (tables.containsKey(key) && !reference.equals(tables.get(key))) {
            tables.put(key, null);
        } else if (!tables.containsKey(key)) {
            tables.put(key, reference);
        }
    }

    TableReference getTable(String alias) {
        TableReference reference = alias == null ? null : tables.get(normalizeIdentifier(alias));
        // A schema-less reference whose name equals a CTE refers to the CTE, so null is returned,
        // just as for unknown, null, derived or conflicting names.
        return reference != null && reference.schema() == null && cteNames.contains(normalizeIdentifier(reference.name())) ? null : reference;
    }

    Set<String> getAliases() {
        return tables.keySet();
    }

    /**
     * Only ASCII A–Z is lower-cased, so the length never changes and the result does not depend on
     * the locale.
     */
    static String normalizeIdentifier(String identifier) {
        char[] characters = identifier.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] >= 'A' && characters[i] <= 'Z') {
                characters[i] += 32;
            }
        }
        return new String(characters);
    }

    static String unquote(String identifier) {
        if (identifier.length() >= 2) {
            char quote = identifier.charAt(0);
            char endQuote = quote == '[' ? ']' : quote;
            if ((quote == '"' || quote == '`' || quote == '[' || quote == '\'')
                && identifier.charAt(identifier.length() - 1) == endQuote) {
                String end = Character.toString(endQuote);
                // Removes matching outer quotes of the four supported styles and collapses doubled
                // closing quotes, so "a""b" becomes a"b and [x]]y] becomes x]y.
                return identifier.substring(1, identifier.length() - 1).replace(end + end, end);
            }
        }
        return identifier;
    }

    /**
     * Record equality compares all three fields, which registerTable relies on to detect
     * conflicts.
     */
    record TableReference(String schema, String name, String displayName) {
    }
}
