// Stand-in for the host framework's database plugin (com.taurus), which cannot be had.
package com.taurus.core.plugin.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;

/**
 * The one SQL database at -Ddb.url (default jdbc:mariadb://127.0.0.1:3306/group1) with
 * -Ddb.user / -Ddb.password (default group / group); a new connection per call.
 */
public class DataBase {

	private static final DataBase INSTANCE = new DataBase();

	private DataBase() {
	}

	public static DataBase use() {
		return INSTANCE;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(
				System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/group1"),
				System.getProperty("db.user", "group"),
				System.getProperty("db.password", "group"));
	}

	/** Rows as objects keyed by column label; no rows give an empty array. */
	public ITArray executeQueryByTArray(String sql) throws SQLException {
		return executeQueryByTArrayLogin(sql, new String[0]);
	}

	/** Like executeQueryByTArray, with each ? bound to the next string of params. */
	public ITArray executeQueryByTArrayLogin(String sql, String[] params) throws SQLException {
		try (Connection conn = connect(); PreparedStatement st = prepare(conn, sql, params);
				ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			ITArray rows = TArray.newInstance();
			while (rs.next()) {
				ITObject row = TObject.newInstance();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					putColumn(row, md.getColumnLabel(i), md.getColumnType(i), rs, i);
				}
				rows.addTObject(row);
			}
			return rows;
		}
	}

	/** Runs an INSERT/UPDATE/DELETE, or a "{call ...}" statement; returns the update count. */
	public int executeUpdate(String sql) throws SQLException {
		return executeUpdateLogin(sql, new String[0]);
	}

	/** Like executeUpdate, with each ? bound to the next string of params. */
	public int executeUpdateLogin(String sql, String[] params) throws SQLException {
		try (Connection conn = connect(); PreparedStatement st = prepare(conn, sql, params)) {
			st.execute();
			return Math.max(st.getUpdateCount(), 0);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, String[] params) throws SQLException {
		PreparedStatement st = sql.trim().startsWith("{") ? conn.prepareCall(sql) : conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			st.setString(i + 1, params[i]);
		}
		return st;
	}

	/** Whole numbers up to INT as Integer, BIGINT as Long, DECIMAL and floats as Double, NULL left out. */
	private static void putColumn(ITObject row, String label, int type, ResultSet rs, int i) throws SQLException {
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER: {
			int v = rs.getInt(i);
			if (!rs.wasNull()) {
				row.putInt(label, v);
			}
			break;
		}
		case Types.BIGINT: {
			long v = rs.getLong(i);
			if (!rs.wasNull()) {
				row.putLong(label, v);
			}
			break;
		}
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL: {
			double v = rs.getDouble(i);
			if (!rs.wasNull()) {
				row.putDouble(label, v);
			}
			break;
		}
		default:
			row.putString(label, rs.getString(i));
		}
	}
}
