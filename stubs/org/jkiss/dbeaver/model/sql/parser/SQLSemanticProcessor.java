// Stand-in for the host platform's API: parses SQL into a JSqlParser statement.
package org.jkiss.dbeaver.model.sql.parser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.sql.SQLDialect;

public class SQLSemanticProcessor {

    public static Statement parseQuery(SQLDialect dialect, String query) throws DBCException {
        try {
            return CCJSqlParserUtil.parse(query, parser -> parser.withSquareBracketQuotation(true));
        } catch (JSQLParserException e) {
            throw new DBCException(e, null);
        }
    }
}
