/*
 * Parses one SQLite EXPLAIN QUERY PLAN detail line into a type, table alias, access method, index
 * name, search condition and plan node kind. The constructor does all the parsing once, and the
 * getters only return the stored results. SCAN and SEARCH lines are tried first, using the longest
 * matching name from the supplied alias set when one fits and the ACCESS pattern otherwise. Other
 * known prefixes only set the type, alias and kind. Any unrecognised line keeps its whole text as
 * the type, with kind DEFAULT.
 */
package com.renritor.db.sqlite.model.plan;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.exec.plan.DBCPlanNodeKind;

class SQLitePlanNodeDetails {
    /**
     * Group 1 is the verb, group 2 the table text and group 3 an optional method; for "SEARCH
     * TABLE t1 USING INDEX i1 (a=?)" group 2 is "t1" and group 3 is "USING INDEX i1 (a=?)".
     */
    private static final Pattern ACCESS = Pattern.compile("^(SCAN|SEARCH) (?:TABLE )?(.+?)(?: (USING .+|VIRTUAL TABLE INDEX .+))?$");
    /**
     * "COVERING INDEX" is tried before "INDEX", so "COVERING INDEX i2" yields method "COVERING
     * INDEX" and name "i2".
     */
    private static final Pattern NAMED_INDEX = Pattern.compile("^(COVERING INDEX|INDEX) (.+)$");

    private final String detail;
    private String type;
    private String alias;
    private String accessMethod;
    private String indexName;
    /**
     * Set only for a SCAN whose USING text ends in " LEFT-JOIN", and it keeps that suffix, since
     * the text alone cannot tell such a name apart from a trailing marker.
     */
    private String ambiguousIndexName;
    private String condition;
    private DBCPlanNodeKind kind = DBCPlanNodeKind.DEFAULT;

    SQLitePlanNodeDetails(String detail) {
        // With an empty alias set, access lines are recognised only through the ACCESS pattern.
        this(detail, Set.of());
    }

    SQLitePlanNodeDetails(String detail, Set<String> aliases) {
        this.detail = detail;
        // The full line is the default type; each recognised branch below overwrites it.
        this.type = detail;

        Matcher access = ACCESS.matcher(detail);
        // Text after the verb, or null for lines that are not access lines, which skips the alias
        // lookup.
        String accessSource = detail.startsWith("SCAN ") ? detail.substring(5) : detail.startsWith("SEARCH ") ? detail.substring(7) : null;
        String resolvedAlias = accessSource == null ? null : findAlias(accessSource, aliases);
        // Lines such as "SCAN CONSTANT ROW" or "SCAN 3 CONSTANT ROWS" are not table accesses
        // unless a known alias matched, so they fall through to the RESULT branch.
        if (resolvedAlias != null || access.matches() && !access.group(2).matches("(?:\\d+ )?CONSTANT ROWS?"))
        {
            this.type = detail.startsWith("SCAN ") ? "SCAN" : "SEARCH";
            this.alias = resolvedAlias != null ? resolvedAlias : access.group(2);
            this.kind = DBCPlanNodeKind.TABLE_SCAN;
            // On the alias route the method is the rest of the line; for alias "t1" and source "t1
            // USING INDEX i1" this is "USING INDEX i1".
            String method = resolvedAlias != null ? accessSource.substring(resolvedAlias.length()).trim() : access.group(3);
            // "SCAN t2 LEFT-JOIN" puts the marker into group 2, so its 10 characters are cut to
            // leave alias "t2".
            if (resolvedAlias == null && method == null && this.alias.endsWith(" LEFT-JOIN")) {
                this.alias = this.alias.substring(0, this.alias.length() - 10);
            }
            if ("SCAN".equals(this.type) && method != null && method.startsWith("USING ") && method.endsWith(" LEFT-JOIN")) {
                Matcher rawIndex = NAMED_INDEX.matcher(method.substring(6));
                if (rawIndex.matches()) {
                    this.ambiguousIndexName = rawIndex.group(2);
                }
            }
            if ("LEFT-JOIN".equals(method)) {
                method = null;
            } else if (method != null && method.endsWith(" LEFT-JOIN")) {
                String beforeMarker = method.substring(0, method.length() - 10);
                // For SEARCH, the marker is dropped only when a parenthesised condition precedes
                // it, so "USING INDEX i1 (a=?) LEFT-JOIN" becomes "USING INDEX i1 (a=?)".
                if ("SEARCH".equals(this.type) && findConditionStart(beforeMarker) >= 0) {
                    method = beforeMarker;
                }
            }
            // The alias route yields an empty string when the line ends at the alias.
            if (method != null && method.isEmpty()) {
                method = null;
            }
            if (method != null) {
                method = method.startsWith("USING ") ? method.substring(6) : method;
                int conditionStart = "SEARCH".equals(this.type) ? findConditionStart(method) : -1;
                if (conditionStart >= 0) {
                    // The condition is the text inside the outer parentheses: "INDEX i1 (a=? AND
                    // b>?)" gives condition "a=? AND b>?" and method "INDEX i1".
                    this.condition = method.substring(conditionStart + 1, method.length() - 1);
                    method = method.substring(0, conditionStart).stripTrailing();
                }
                this.accessMethod = method;

                Matcher index = NAMED_INDEX.matcher(method);
                if (index.matches()) {
                    this.accessMethod = index.group(1);
                    this.indexName = index.group(2);
                    this.kind = DBCPlanNodeKind.INDEX_SCAN;
                } else if (method.contains("INDEX") || method.contains("PRIMARY KEY")) {
                    this.kind = DBCPlanNodeKind.INDEX_SCAN;
                }
            }
        } else if (detail.startsWith("USE TEMP B-TREE FOR ")) {
            // The text after the 20-character prefix becomes the type; GROUP BY is checked before
            // DISTINCT, and anything else, such as "ORDER BY", is a SORT.
            this.type = detail.substring(20);
            this.accessMethod = "TEMP B-TREE";
            this.kind = this.type.contains("GROUP BY") ? DBCPlanNodeKind.GROUP
                : this.type.contains("DISTINCT") ? DBCPlanNodeKind.AGGREGATE
                    : DBCPlanNodeKind.SORT;
        } else if (detail.startsWith("MATERIALIZE ")) {
            this.type = "MATERIALIZE";
            // The name after the prefix is kept as the alias so the node can name its subquery.
            this.alias = detail.substring(12);
            this.kind = DBCPlanNodeKind.MATERIALIZE;
        } else if (detail.startsWith("CO-ROUTINE ")) {
            this.type = "CO-ROUTINE";
            this.alias = detail.substring(11);
        } else if (detail.startsWith("BLOOM FILTER ON ")) {
            this.type = "BLOOM FILTER";
            this.kind = DBCPlanNodeKind.FILTER;
        } else if (detail.startsWith("MERGE ")) {
            this.kind = DBCPlanNodeKind.MERGE;
        } else if (detail.startsWith("UNION") || detail.startsWith("COMPOUND QUERY")) {
            this.kind = DBCPlanNodeKind.UNION;
        } else if (detail.contains("CONSTANT ROW") || detail.equals("QUERY PLAN")) {
            this.kind = DBCPlanNodeKind.RESULT;
        }
    }

    // Returns the position of the opening parenthesis of a trailing " (...)" condition, or -1
    private static int findConditionStart(String method) {
        if (!method.endsWith(")")) {
            return -1;
        }
        // Scanning backwards while counting ')' skips nested groups, so "INDEX i (a IN (1,2))"
        // returns the outermost '('.
        int depth = 0;
        for (int i = method.length() - 1; i >= 0; i--) {
            char character = method.charAt(i);
            if (character == ')') {
                depth++;
            } else if (character == '(' && --depth == 0) {
                // A space must precede the '(' so that text like "f(x)" is not split as a
                // condition.
                return i > 0 && method.charAt(i - 1) == ' ' ? i : -1;
            }
        }
        return -1;
    }

    /**
     * Returns the longest alias that prefixes the source, ignoring ASCII case, where the rest is
     * empty, " LEFT-JOIN", " USING ..." or " VIRTUAL TABLE INDEX ...". It returns that prefix as
     * written in the source, or null if no alias fits. With aliases {"t", "t1"} and source "t1
     * USING INDEX i", "t" fails because "1 USING..." follows it, and "t1" wins. Cutting by the
     * candidate's length is sound because normalizeIdentifier keeps lengths unchanged.
     */
    private static String findAlias(String source, Set<String> aliases) {
        String normalizedSource = SQLitePlanTableResolver.normalizeIdentifier(source);
        String result = null;
        for (String candidate : aliases) {
            if ((result == null || candidate.length() > result.length())
                && normalizedSource.startsWith(SQLitePlanTableResolver.normalizeIdentifier(candidate))) {
                String suffix = source.substring(candidate.length());
                if (suffix.isEmpty()
                    || suffix.equals(" LEFT-JOIN")
                    || suffix.startsWith(" USING ")
                    || suffix.startsWith(" VIRTUAL TABLE INDEX ")) {
                    result = source.substring(0, candidate.length());
                }
            }
        }
        return result;
    }

    String getDetail() {
        return detail;
    }

    String getType() {
        return type;
    }

    String getAlias() {
        return alias;
    }

    String getAccessMethod() {
        return accessMethod;
    }

    String getIndexName() {
        return indexName;
    }

    String getAmbiguousIndexName() {
        return ambiguousIndexName;
    }

    String getCondition() {
        return condition;
    }

    DBCPlanNodeKind getKind() {
        return kind;
    }
}
