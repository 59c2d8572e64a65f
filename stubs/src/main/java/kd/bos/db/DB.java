// Stand-in for the host platform's raw-SQL service: runs the given SQL on an in-memory H2 database made from schema.sql.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.store.EntityStore;

/**
 * Unlike the platform, where the route picks the configured database, this stub sends every call
 * to one in-memory H2 database in SQL Server mode, built once from schema.sql.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:hsas;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static volatile boolean initialized;

    private static synchronized Connection connection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            initialized = true;
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
                 Statement statement = connection.createStatement()) {
                if (in != null) {
                    String script = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                            .filter(line -> !line.trim().startsWith("--")).collect(Collectors.joining("\n"));
                    for (String sql : script.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)) {
                    param = new java.sql.Timestamp(((java.util.Date) param).getTime());
                }
                statement.setObject(i + 1, param);
            }
        }
    }

    /**
     * The route is ignored here, and each call opens its own auto-committing connection, so a
     * TXHandle rollback does not undo SQL as a platform transaction would.
     */
    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, String route, String sql, Object... params) {
        return query(route, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i));
            }
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<Object> values = new ArrayList<>(names.size());
                for (int i = 1; i <= names.size(); i++) {
                    values.add(resultSet.getObject(i));
                }
                rows.add(new Row(names, values));
            }
            return new DataSet(rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return queryDataSet(algoKey, route.getRouteKey(), sql, params);
    }

    public static int update(String route, String sql, Object[] params) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static boolean execute(String route, String sql, Object... params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        return execute(route.getRouteKey(), sql, params);
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return executeBatch(route.getRouteKey(), sql, paramsList);
    }

    /**
     * The table name is ignored in this stub; ids come from the EntityStore counter.
     */
    public static long genLongId(String tableName) {
        return EntityStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }
}
