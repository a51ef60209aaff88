/*
 * Loads and stores holidays as rows of three integers in the holiday table. load passes columns 1
 * to 3 of each "holiday_load" row to the Holiday bean. save deletes the whole table and inserts
 * each day's year, month and day with one prepared statement, then commits once after the loop; on
 * a SQLException, rollback is called. In both methods a non-zero inherited mode stops the loop
 * after the first row.
 */
package com.normenix.persistence;

import com.normenix.bean.Holiday;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class HolidayEntity extends DatabaseEntity {

	public static void load(Holiday holiday) throws DBException {
		int currentMode;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String sql = null;
		try { 
			connection = checkout();
			sql = SQLFileParser.make("holiday_load").getSqlString();
			statement = connection.createStatement();

			resultSet = statement.executeQuery(sql);
			// Reads rows until the result is exhausted, or stops after the first row when mode is
			// not 0.
			do {
				if (!resultSet.next())
					break;
				holiday.addHoliday(resultSet.getInt(1), resultSet.getInt(2), resultSet.getInt(3));
				currentMode = mode;
				if (currentMode != 0)
					break;
			} while (true);
			resultSet.close();
			resultSet = null;

			commitQuery(connection);
			Log.debug(sql);
		} catch (SQLException e) { 
			checkDB(connection, e);
			error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "holidays"));
		} finally {
			close(resultSet);
			close(statement);
			checkin(connection);
		}
	}

	public static void save(Holiday holiday) throws DBException {
		int currentMode;
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		String sql = null;
		try { 
			connection = checkout();
			statement = connection.createStatement();
			// Deleting every row first makes the stored days match exactly the bean's days once
			// the inserts finish.
			sql = "DELETE FROM holiday";
			statement.executeUpdate(sql);
			close(statement);
			// The raw string keeps three placeholders, bound for each day as year, month and day.
			sql = SQLFileParser.make("holiday_insert").getRawString();
			preparedStatement = connection.prepareStatement(sql);

			Iterator it = holiday.getAllHolidays().iterator();
			do {
				if (!it.hasNext())
					break;
				Holiday.Day day = (Holiday.Day)it.next();
				preparedStatement.setInt(1, day.getYear());
				preparedStatement.setInt(2, day.getMonth());
				preparedStatement.setInt(3, day.getDay());
				preparedStatement.executeUpdate();
				// When mode is not 0, save returns after the first insert without reaching commit
				// or the debug log. The finally block still closes both statements and passes the
				// connection to push.
				currentMode = mode;
				if (currentMode != 0)
					return;
			} while (true);
			commit(connection);
			Log.debug(sql);
		} catch (SQLException e) { 
			checkDB(connection, e);
			rollback(
				e, connection, sql,
				StringUtil.replace(MessageCode.get("db.save.error"), "holidays"));
		} finally {
			close(statement);
			close(preparedStatement);
			push(connection);
		}
	}

	// Decodes an obfuscated string literal.
	private static String decodeString(String encodedString) {
		char [] encodedChars = encodedString.toCharArray();
		int n = encodedChars.length;
		boolean codeCorruptedFlag = true;
		if (n  <= 1)
			codeCorruptedFlag = false;	
		for (int i=0;codeCorruptedFlag?i<n:true;){ 
			encodedChars[i] = (char) (encodedChars[i] ^ (char) (i % 5 == 0?125:i % 5 == 1?10:i % 5 == 2?44:i % 5 == 3?4:115));
			codeCorruptedFlag = true;
			i++;
		}
		return new String(encodedChars);
	}
}
