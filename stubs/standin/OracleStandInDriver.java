/*
 * Stand-in for an Oracle database, for the example and the tests only (never in the library's jar).
 * A JDBC driver for URLs "jdbc:oracle-stand-in:<H2 database part>" that hands every call on to H2
 * in Oracle mode and does just the two things H2 does not:
 * - it runs the statement inside UniversalDAO's PL/SQL block ("declare" / "argN clob;" / "begin" /
 *   "argN:='...';" / statement / "end;") with each argN put back as its string literal;
 * - it gives a clob column's text where H2's getObject gives a java.sql.Clob.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle-stand-in:";
    private static final String BLOCK_END = ";\nend;";
    private static final Pattern ASSIGN = Pattern.compile("(arg\\d+):='");

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Oracle's driver ignores the pool's statement cache properties; H2 refuses them.
        Properties h2 = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info.getProperty(key) != null) {
                h2.setProperty(key, info.getProperty(key));
            }
        }
        Connection target = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", h2);
        return wrap(Connection.class, target);
    }

    /**
     * Hands every call on to the target; SQL handed in is unblocked, statements and result sets
     * handed back are wrapped the same way, and a Clob from getObject becomes its text.
     */
    private static <T> T wrap(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || "addBatch".equals(name))) {
                args[0] = unblock((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> returned = method.getReturnType();
            if (result instanceof Clob && "getObject".equals(name)) {
                Clob clob = (Clob) result;
                return clob.getSubString(1, (int) clob.length());
            }
            if (result != null && (Statement.class.isAssignableFrom(returned) || returned == ResultSet.class)) {
                return wrap(returned, result);
            }
            return result;
        }));
    }

    /**
     * The statement of a "declare ... begin argN:='...'; statement; end;" block with each argN
     * replaced by its literal; any other SQL as it is.
     */
    static String unblock(String sql) {
        int at = sql.indexOf("\nbegin\n");
        if (!sql.startsWith("declare\n") || at < 0 || !sql.endsWith(BLOCK_END)) {
            return sql;
        }
        at += "\nbegin\n".length();
        Map<String, String> literals = new HashMap<>();
        Matcher assign = ASSIGN.matcher(sql);
        while (assign.region(at, sql.length()).lookingAt()) {
            int open = assign.end() - 1;
            int close = quoteEnd(sql, open);
            literals.put(assign.group(1), sql.substring(open, close + 1));
            at = close + ";\n".length() + 1;
        }
        String statement = sql.substring(at, sql.length() - BLOCK_END.length());
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < statement.length()) {
            char c = statement.charAt(i);
            int next;
            if (c == '\'' || c == '"') {
                next = quoteEnd(statement, i) + 1;
                out.append(statement, i, next);
            } else if (Character.isLetter(c)) {
                next = i;
                while (next < statement.length() && (Character.isLetterOrDigit(statement.charAt(next)) || statement.charAt(next) == '_')) {
                    next++;
                }
                String word = statement.substring(i, next);
                out.append(literals.getOrDefault(word, word));
            } else {
                next = i + 1;
                out.append(c);
            }
            i = next;
        }
        return out.toString();
    }

    /**
     * Index of the quote that closes the one at open; a doubled quote stands for itself.
     */
    private static int quoteEnd(String s, int open) {
        char quote = s.charAt(open);
        int i = s.indexOf(quote, open + 1);
        while (i >= 0 && i + 1 < s.length() && s.charAt(i + 1) == quote) {
            i = s.indexOf(quote, i + 2);
        }
        return i < 0 ? s.length() - 1 : i;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
