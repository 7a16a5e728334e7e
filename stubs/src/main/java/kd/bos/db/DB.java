// Stand-in for the host platform: raw SQL on an embedded H2 database, one per route.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Each route is the in-memory database {@code jdbc:h2:mem:<route>;DB_CLOSE_DELAY=-1}, kept for the
 * life of the JVM. On first use the route's tables are created from {@code db/<route>.sql} on the
 * class path, when there is one (route {@code fa}: the finance tables).
 */
public class DB {

    private static final Set<String> PREPARED = new HashSet<>();

    private DB() {
    }

    /** The JDBC URL of a route's database. */
    public static String getUrl(DBRoute route) {
        return "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1";
    }

    /** A connection to the route's database, its tables created first (tests fill them through it). */
    public static Connection getConnection(DBRoute route) throws SQLException {
        Connection connection = DriverManager.getConnection(getUrl(route));
        prepare(route, connection);
        return connection;
    }

    /** Runs the query as it is, with the parameters bound in order (null: none); the rows are read in full. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection(route);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnLabel(i));
                }
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(values);
                }
                return new DataSet(columns, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    private static synchronized void prepare(DBRoute route, Connection connection) throws SQLException {
        if (PREPARED.contains(route.getRouteKey())) {
            return;
        }
        String script;
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route.getRouteKey() + ".sql")) {
            script = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("db/" + route.getRouteKey() + ".sql", e);
        }
        try (Statement statement = connection.createStatement()) {
            for (String part : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!part.trim().isEmpty()) {
                    statement.execute(part.trim());
                }
            }
        }
        PREPARED.add(route.getRouteKey());
    }
}
