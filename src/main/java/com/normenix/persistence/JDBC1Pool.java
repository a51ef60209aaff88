package com.normenix.persistence;

import com.normenix.security.SecureData;
import com.normenix.util.Env;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;

/**
 * <p>Maintains a pool of JDBC 1.0 database connections.</p>
 *
 */
public class JDBC1Pool implements JDBCPool {

	private String poolName;
	private String databaseName;

	private Driver driver;
	private String url;
	private Properties connectionProperties;
    private int maxConnections;
    private long checkoutTimeout;
    private long maxAge;
    private long testPeriod;

	private ArrayList availableConnections;
	private HashSet checkedOutConnections;
	private HashSet staledConnections;
	private boolean expiryDisabled = false;

	private Timer timer = null;
	private Thread refreshThread = null;
	private String initError = null;

	protected JDBC1Pool(String poolName) {

		this.poolName = poolName;
		this.databaseName = DBProperties.getDatabaseName(poolName);

		try {
			loadConfiguration();

		} catch (DBException de) {
			Log.error(de); //must be logged here, there is no thrower
			initError = "Connection pool not ready: " + de.getMessage();
			return;

		} catch (RuntimeException re) {
			Log.error(re); //must be logged here, there is no thrower
			initError = "Cannot configure the connection pool "
				+ poolName;
			return;
		}

		availableConnections = new ArrayList();
		checkedOutConnections = new HashSet();
		staledConnections = new HashSet();


		if (maxAge > 0 && testPeriod > 0) {
			timer = new Timer(true); // run as a daemon thread
			refreshThread = null;
			timer.schedule(new PoolIdleReaperTask(this),
				testPeriod, testPeriod);

			Log.info(new StringBuffer("Pool refresh timer started, test period in ms = , max age in ms = ")
				.insert(48,testPeriod).append(maxAge)
				.toString());

		} else {
			Log.info(new StringBuffer("Pool refresh timer not started, the test period in ms is  and the max age in ms is ")
				.insert(57,testPeriod).append(maxAge)
				.toString());

			//without maxAge and testPeriod checkout() checks
			//pooled connections for being closed instead
			expiryDisabled = true; //checked in checkout()
		}
    }

	/**
	 * Returns name of the pool
	 *
	 */
    public String getPoolName() {
        return poolName;
    }

	/**
	 * Returns name of the database
	 *
	 */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Gets a special Connection to the database from the pool.
     *
     * @exception    DBException  When no connection found 
     */
    public synchronized Connection checkout() throws DBException {

		if (initError != null) {
			throw new DBException(initError);
		}

		//get a connection from the cache or open a new one
		Connection conn = null;
		long time = System.currentTimeMillis();
		while (conn == null) {
			if (availableConnections.size() > 0) {
				PooledConnection pconn = (PooledConnection)
					availableConnections.remove(0);
				//if testPeriod and maxAge specified then checking lifetime
				if (maxAge > 0 && testPeriod > 0
					&& PooledConnection.checkLifetime(pconn)) {

					//clear the stale connection, restart the timer
					closeConnection(PooledConnection.connectionOf(pconn));
					refresh();
					if (timer != null) {
						timer.cancel();
						Log.warn(new StringBuffer().append(refreshThread)
							.append(" stopped, pool refresh restarted")
							.toString());
					} else {
						Log.warn("Pool refresh restarted");
					}
					timer = new Timer(true); // run as a daemon thread
					refreshThread = null;
					timer.schedule(new PoolIdleReaperTask(this),
						testPeriod, testPeriod);

					//retry checkout without this connection
					conn = checkout();

				} else {
					//if expiryDisabled then checking if the pooled Connection was closed
					if (expiryDisabled
						&& PooledConnection.checkConnectionClosed(pconn)) {

						//retry checkout without this connection
						conn = checkout();

					} else {
						conn = PooledConnection.connectionOf(pconn);
					}
				}

			} else if (maxConnections == 0
				|| checkedOutConnections.size() < maxConnections) {

				conn = openConnection();
			}

			if (conn != null) {
				checkedOutConnections.add(conn);
				break;
			}

			try {
				wait(checkoutTimeout);
			}
			catch (InterruptedException e) {
				throw new DBException("Interrupted while waiting for a connection", e);
			}

			if (checkoutTimeout > 0 && ((System.currentTimeMillis()
			- time) > checkoutTimeout)) {

				String msg = new StringBuffer()
					.append("No connection free within the checkout timeout in ms: ")
					.append(checkoutTimeout).toString();
				throw new DBException(msg);
			}
		}
		return conn;
    }

	/**
	 * Does the magic for checkin() / push()
	 *
	 * @param front true if the connection is to be added
	 * to the front of the available cache
	 * @param conn Connection to be returned to the cache available connections
	 *
	 */
	private void release(boolean front, Connection conn) {

		if (initError != null || conn == null) {
			return;
		}

		//A connection must have been checked out for it to get checked back in
		boolean result = checkedOutConnections.remove(conn);
		if (!result) {
			return;
		}

		//'staled connection' flag is received from the active layer
		//if the connection has been interrupted (e.g. session timeout)
		if (staledConnections.remove(conn)) {
			if (Log.doDebug()) {
				Log.debug(new StringBuffer().append("Dropping a staled connection: ")
					.append(conn).toString());
			}
			refresh();
			return;
		}

		// Connection has been returned check to see if it is still good
		PooledConnection pconn = new PooledConnection(this, conn, null);
		if (PooledConnection.checkConnectionClosed(pconn)) {
			return;
		}

		if (front) {
			if (availableConnections.size() > 0) {
				// place it just before the oldest connection in the pool
				PooledConnection oldest = (PooledConnection)
					availableConnections.get(0);
				PooledConnection.setLastAccessOf(pconn,
					PooledConnection.lastAccessOf(oldest) - 3);
			}
			// Add it to the front of the pool
			availableConnections.add(0, pconn);
		}
		else {
			// Add the connection to the end of the pool
			availableConnections.add(pconn);
		}
		notifyAll();
	}

    /**
     * Returns a checked out connection to the pool.
     *
     * @param conn The connection to be checked-in
     */
    public synchronized void checkin(Connection conn) {
		release(false, conn);
	}

    /**
     * Returns a checked out connection to the front of the
     * available connections.
     *
     * @param conn Connection to be returned
     *
     */
    public synchronized void push(Connection conn) {
		release(true, conn);
	}

    /**
     * Marks a checked out connection as "staled" if a session that
     * receives the connection is interrupted externally. Such a
     * connection is not put back into the available cache on checkin.
     *
     * @param conn Connection to be marked staled
     */
    public synchronized void setStaled(Connection conn) {
		if (initError != null || conn == null) {
			return;
		}
		staledConnections.add(conn);
	}

	/**
	 * Returns number of available connections
	 *
	 */
    public int getPooledConnectionsAvailable() {
		return availableConnections.size();
	}

	/**
	 * Returns number of used connections
	 *
	 */
    public int getPooledConnectionsUnavailable() {
		return checkedOutConnections.size();
	}

	/**
	 * Returns number of used connections marked staled
	 * and waiting confirmation to be dropped
	 */
	public int getPooledConnectionsStaled() {
		return staledConnections.size();
	}

	/**
	 * Removes closed and idle connections from the head of the available cache
	 *
	 */
    public synchronized void refresh() {
		int count = 0;
		while (availableConnections.size() > 0) {
			boolean removed = false;
			PooledConnection pconn = (PooledConnection)
				availableConnections.get(0);

			if (PooledConnection.checkConnectionClosed(pconn)) {
				availableConnections.remove(0);
				removed = true;
			}
			else if (PooledConnection.checkIdle(pconn)) {
				closeConnection(PooledConnection.connectionOf(pconn));
				availableConnections.remove(0);
				removed = true;
			}
			else if (PooledConnection.withinTestPeriod(pconn)) {
				// Not idle, so just bail and try later
				break;
			}
			else { // Not idle, commit pending work
				try {
					if (!PooledConnection.connectionOf(pconn).getAutoCommit()) {
						PooledConnection.connectionOf(pconn).commit();
					}
					break;
				}
				catch (SQLException e) {
					// Assume this is an invalid, closed
					// connection and remove it
					availableConnections.remove(0);
					removed = true;
				}
			}
			if (removed) {
				count++;
			}
		} //while loop

		if (Log.doDebug()) {
			Log.debug(new StringBuffer().append("Connections removed by the pool refresh: ").append(count)
				.toString());
		}
    }

	/**
	 * Closes all open DB connections in the cache
	 *
	 */
	public synchronized void clearPool() {

        if (null == availableConnections || availableConnections.isEmpty()) {
            return;
        }

		int to_close = availableConnections.size();
		Iterator it = availableConnections.iterator();
	    while (it.hasNext()) {
			PooledConnection pconn = (PooledConnection)it.next();
			it.remove();
			closeConnection(PooledConnection.connectionOf(pconn));
		}
		Log.info(new StringBuffer().append("Connections closed: ").append(to_close)
		.toString());
		return;
	}

	/**
	 * Closes shared objects and prepares pool instance for garbage collection
	 *
	 */
	public void shutdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;

			if (refreshThread != null) {
				Log.info(new StringBuffer().append(refreshThread)
					.append(" stopped")
					.toString());
				refreshThread = null;
			}
		}

		//wait up to 10 s for checked out connections to be returned
		try {
			int loop = 0;
			while (checkedOutConnections != null) {
				if (checkedOutConnections.size() != 0) {
					if (loop ++ < 10) {
						Thread.sleep(1000L); //1 s
						continue;
					}
				}
				break;
			}

		} catch (Exception e) {}

		//finally close open connections and deregister drivers
		clearPool();
		deregisterDrivers();
	}

	/**
	 * Unlocks drivers for garbage collection
	 * and deregisters all drivers known to the DriverManager
	 * 
	 */
	private void deregisterDrivers() {
		Enumeration drivers = DriverManager.getDrivers();
		while (drivers != null && drivers.hasMoreElements()) {
			Driver drv = (Driver) drivers.nextElement();
			try {
				DriverManager.deregisterDriver(drv);
			} catch (SQLException ex) {}
		}
	}

	/**
	 * Refreshes the pool from the timer thread.
	 * The first thread to run it is remembered as the refresh thread.
	 */
    private void refreshAsOwner() {

		if (refreshThread == null) {
			//if null first timer thread to run it will be the holder
			refreshThread = Thread.currentThread();
			Log.info(new StringBuffer().append(refreshThread)
			.append(" refreshes the pool").toString());

		} else if (Log.doDebug()) {
			Log.debug(new StringBuffer().append("Pool refresh, holder: ")
			.append(refreshThread).toString());
		}
		try {
			refresh();

		} catch (Throwable th) {
			try {
				Log.error(th);
			} catch (Throwable tt) {
				th.printStackTrace();
			}
		}
    }

	//------------------------ helper methods ------------------------------

	/**
	* <p>Closes nicely a connection</p>
	*
	* Commits pending work first. It never throws an Exception.
	* 
	* @param conn 
	*/
	private void closeConnection(Connection conn) {
		try {
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			conn.close();

		} catch (SQLException ex) {
			if (Log.doDebug()) {
				Log.debug(new StringBuffer().append("Cannot close a connection of the pool ")
				.append(getPoolName()).toString(), ex);
			}
		}
	}

	/**
	 * Lazy opening of a Connection.
	 * @exception DBException
	 */
	private Connection openConnection() throws DBException {

		Connection conn = null;
		long time = System.currentTimeMillis();
		try {
			conn = ConnectionManager.getConnection(driver, url, connectionProperties);
			if (conn == null) {
				String msg = new StringBuffer()
					.append("No connection to ")
					.append(url).append(" from driver ")
					.append(driver.getClass().getName()).append(" after ms: ")
					.append(System.currentTimeMillis()-time)
					.toString();
				throw new DBException(msg);
			}
			//display a warning if it takes very long to connect
			long elapsed = System.currentTimeMillis() - time;
			if (elapsed >= checkoutTimeout) {
				Log.warn(new StringBuffer().append("Slow connection, ms: ")
				.append(elapsed).toString());
			}
			// Always set the autocommit to false
			conn.setAutoCommit(false);

		} catch (SQLException e) {

			int count = checkedOutConnections.size();
			if (count == 0) {
				String msg = new StringBuffer("Cannot connect to ")
					.append(url).append(" as user ")
					.append(connectionProperties.getProperty("user"))
					.append(": check the URL, the user and the password")
					.append(" and that the database server is running")
					.append("; ms: ")
					.append(System.currentTimeMillis()-time)
					.toString();
				throw new DBException(msg, e);
			}
			Log.warn(new StringBuffer().append(e.toString())
			.append("; connections checked out: ")
			.append(count).append(", ms: ")
			.append(System.currentTimeMillis()-time)
			.toString());
		}
		return conn;
	}

	/**
	 * Loads parameters from the configuration properties and
	 * registers the driver.
	 *
	 * @throws DBException
	 */
	private void loadConfiguration() throws DBException {

		int mode = DatabaseEntity.mode;

		//parameters
		String driverClassName, username = null, password = null;
		String max = null, timeout = null, logTimeout = null,
		maxAgeTime = null, testPeriodTime = null;

		Properties props = DBProperties.getProperties();

		//prefix [pool name].[database]
		String prefix = new StringBuffer()
		.append(getPoolName()).append('.')
		.append(getDatabaseName()).toString();

		//get connection parameters
		StringBuffer key = new StringBuffer(prefix)
			.append(".driver");
		driverClassName = props.getProperty(key.toString());

		key = new StringBuffer(prefix)
			.append(".url");
		url = props.getProperty(key.toString());
		//append database specific options to the url depending on the charset
		url = adjustUrl(url, getDatabaseName());

		key = new StringBuffer(prefix)
			.append(".user");
		username = props.getProperty(key.toString());

		key = new StringBuffer(prefix)
			.append(".password");
		password = props.getProperty(key.toString());

		key = new StringBuffer(prefix)
			.append(".max.connections");
		max = props.getProperty(key.toString());

		key = new StringBuffer(prefix)
			.append(".checkout.timeout");
		timeout = props.getProperty(key.toString());

		// database driver login timeout
		// we start with 10 second default
		key = new StringBuffer(prefix)
			.append(".login.timeout");
		logTimeout = props.getProperty(key.toString());

        key = new StringBuffer(prefix)
			.append(".max.age");
		maxAgeTime = props.getProperty(key.toString());

        key = new StringBuffer(prefix)
			.append(".test.period");
		testPeriodTime = props.getProperty(key.toString());

        try {
			maxConnections = Integer.parseInt(max);

        } catch (NumberFormatException e) {
			maxConnections = 0;
        }

        try {
			checkoutTimeout = Long.parseLong(timeout);

		} catch (NumberFormatException e) {}

		//with small timeout define a timeout of 15 sec
		//throw warning if it takes more than that to connect
		if (mode == 0
			&& checkoutTimeout <= 100)
			checkoutTimeout = 15000; //by default 15 s

		try {
			if (mode == 0) {
				maxAge = Long.parseLong(maxAgeTime);
			}
			testPeriod = Long.parseLong(testPeriodTime);

        } catch (NumberFormatException e) { //also if null
			maxAge = 0;
			testPeriod = 0;
        }

		String error = null;


		if (mode == 0) {
			if (driverClassName == null) {
				error = new StringBuffer("Missing setting ")
					.append(prefix)
					.append(".driver")
					.toString();
				Log.error(error);
				throw new DBException(error);
			}
			// Load the driver class, get an instance and register it
			try {
				driver = (Driver) Class.forName(driverClassName).newInstance();
			}
			catch (Exception e) {
				error = new StringBuffer("Cannot load the driver of ")
					.append(prefix)
					.append(": ")
					.append(driverClassName)
					.append(" (is the driver on the classpath?)")
					.toString();
				Log.error(error, e);
				throw new DBException("Cannot load the database driver");
			}
		}

		int timer = 0;

		try {
			timer = Integer.parseInt(logTimeout);

        } catch (NumberFormatException e) {
			// value is optional and can be null
			timer = 0; //disabled
        }
        if (mode == 0
			&& timer > 60 // if more than a minute
        ) timer = timer/1000; // then the user meant milliseconds

		if (mode == 0) {
			if (timer <= 0) {
				timer = 10; // use default 10 seconds
			}
		}
		DriverManager.setLoginTimeout(timer);

		connectionProperties = new Properties();
		if (mode == 0) {
			if (username != null) {
				connectionProperties.setProperty("user", username);

				if (mode == 0) {
					if (password != null) {
						SecureData spass = new SecureData(password);
						if (spass.isEncrypted()) {
							password = spass.getDecrypted("normenix");
							if (mode == 0) {
								if (spass.getError() != null) {
									error = new StringBuffer()
										.append("Cannot decrypt the database password").toString();
									Log.error(error, spass.getError());
								}
							}
						} else {
							//a plain password: let SecureData update the stored property
							spass.updateProperty("database.properties", prefix + ".password");
						}
						connectionProperties.setProperty("password", password);
					}
				}
			}
		}
		String msg = username;
		if (mode == 0) {
			msg = new StringBuffer("Pool ")
				.append(prefix).append(": driver ")
				.append(driverClassName).append(", URL ")
				.append(url).append(", user ")
				.append(username).append(" (configured)")
				.toString();
		}
		Log.info(msg);
    }

	/**
	 * Appends database specific options to the connection URL
	 * depending on the configured character set.
	 * 
	 * @param url
	 * @param databaseName
	 * @return url with additional options
	 */
	private String adjustUrl(String url, String databaseName) {

		String charset = Env.getCharset();
		if (charset != null && charset.equals("UTF-8")) {

		String pr = url.toLowerCase();
		if (databaseName.equals("mssql")) {

			StringBuffer list = null;
			if (pr.indexOf("sendstringparametersasunicode") == -1) {
				list = new StringBuffer(";sendStringParametersAsUnicode=true");
			}
			if (pr.indexOf("charset") == -1) {
				if (list == null) list = new StringBuffer();
				list.append(";charset=UTF-8");
			}
			if (list != null) {
				url = new StringBuffer(url)
				.append(list.toString()).toString();
			}

		} else if (databaseName.equals("access")) {

			if (pr.indexOf("charset") == -1) {
				url = new StringBuffer(url)
					.append(";charSet=UTF-8")
					.toString();
			}

		} else if (databaseName.equals("mysql")) {

			if (pr.indexOf("characterencoding") == -1) {
				if (pr.indexOf('?') == -1)
				url = new StringBuffer(url)
					.append("?useUnicode=true&characterEncoding=UTF-8").toString();
				else url = new StringBuffer(url)
				.append("&useUnicode=true&characterEncoding=UTF-8").toString();
			}
		}
		}

		return url;
	}

	/**
	 * Test method.
	 */
	public static void main(String[] args) throws Exception {
		JDBCPool jp = new JDBC1Pool("db");
		Connection con = null;
		con = jp.checkout();
		System.out.println("Connection: " + con);
		con.commit();
		jp.checkin(con);
		Thread.sleep(20000);
		jp.refresh();
		System.out.println("Connection after refresh: " + jp.checkout());
	}

	static void refreshFromTimer(JDBC1Pool pool) {
		pool.refreshAsOwner();
	}

	static long getMaxAge(JDBC1Pool pool) {
		return pool.maxAge;
	}

	static long getTestPeriod(JDBC1Pool pool) {
		return pool.testPeriod;
	}

	/**
	 * Decodes a string constant by xor-ing each character
	 * with a repeating five value key.
	 */
	private static String decodeString(String input) {

		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}
}
