/*
 * Runs SQL over JDBC connections built from the Config settings, with one new connection per call.
 * The update methods close their connection before returning. executeQuery returns an open
 * ResultSet whose statement and connection stay open until the caller passes it to closeRs. A
 * non-empty data source name switches to the jdbc.<name>.* keys when that url is configured.
 */
package calberia.cms.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import calberia.cms.system.Config;

/**
 * 数据库操作：每次查询或更新取一个连接；executeQuery 返回的结果集由 closeRs 连同语句和连接一起关闭。
 */
public class TableUtil {

	/**
	 * An empty name means the default jdbc.* keys are used.
	 */
	private String dataSourceName = "";

	public TableUtil() throws MessageException, SQLException {
	}

	public TableUtil(String dataSourceName) throws MessageException, SQLException {
		this.dataSourceName = dataSourceName;
	}

	private Connection getConnection() throws SQLException {
		Properties settings = Config.getSettings();
		String prefix = "jdbc.";
		// An unknown name falls back to the default keys, e.g. "reports" with no jdbc.reports.url
		// uses jdbc.url.
		if (dataSourceName.length() > 0 && settings.getProperty("jdbc." + dataSourceName + ".url") != null) {
			prefix = "jdbc." + dataSourceName + ".";
		}
		// A missing user or password is sent as an empty string.
		return DriverManager.getConnection(settings.getProperty(prefix + "url"),
				settings.getProperty(prefix + "user", ""), settings.getProperty(prefix + "password", ""));
	}

	/**
	 * Binds params in order to placeholders 1..n through setObject, so the number of params must
	 * match the number of placeholders in the SQL.
	 */
	private PreparedStatement prepare(Connection conn, String sql, Object[] params, int keys) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, keys);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public ResultSet executeQuery(String sql, Object... params) throws MessageException, SQLException {
		Connection conn = getConnection();
		try {
			if (params.length == 0) {
				// With no params the SQL text runs as is on a plain Statement.
				return conn.createStatement().executeQuery(sql);
			}
			return prepare(conn, sql, params, Statement.NO_GENERATED_KEYS).executeQuery();
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
	}

	public void closeRs(ResultSet rs) throws MessageException, SQLException {
		if (rs == null) {
			return;
		}
		// The statement is fetched before the result set is closed, so that its connection, the
		// one executeQuery opened, can be closed as well.
		Statement st = rs.getStatement();
		rs.close();
		if (st != null) {
			Connection conn = st.getConnection();
			st.close();
			conn.close();
		}
	}

	public int executeUpdate(String sql, Object... params) throws MessageException, SQLException {
		try (Connection conn = getConnection()) {
			if (params.length == 0) {
				try (Statement st = conn.createStatement()) {
					return st.executeUpdate(sql);
				}
			}
			try (PreparedStatement ps = prepare(conn, sql, params, Statement.NO_GENERATED_KEYS)) {
				return ps.executeUpdate();
			}
		}
	}

	/**
	 * Returns the first generated key, or 0 when the driver returns no key row.
	 */
	public int executeUpdate_InsertID(String sql, Object... params) throws MessageException, SQLException {
		try (Connection conn = getConnection()) {
			Statement st;
			if (params.length == 0) {
				st = conn.createStatement();
				st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				st = prepare(conn, sql, params, Statement.RETURN_GENERATED_KEYS);
				((PreparedStatement) st).executeUpdate();
			}
			try (ResultSet keys = st.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 0;
			} finally {
				st.close();
			}
		}
	}

	public String SQLQuote(String s) {
		if (s == null) {
			return "";
		}
		// Doubles each backslash and puts a backslash before each single quote, e.g. it's becomes
		// it\'s. Null gives an empty string.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	public String convertNull(String s) {
		return s == null ? "" : s;
	}
}
