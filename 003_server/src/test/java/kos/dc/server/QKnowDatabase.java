package kos.dc.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Loads db/schema.sql and the test data into the MariaDB of QKNOW_DATASOURCE_JDBC_URL (default
 * localhost:3306, root without password), after dropping the databases of the schema.
 */
class QKnowDatabase {

	static void load() throws Exception {
		String url = System.getenv().getOrDefault("QKNOW_DATASOURCE_JDBC_URL", "jdbc:mariadb://localhost:3306/qknow_main");
		try (Connection c = DriverManager.getConnection(url.replaceFirst("/qknow_main", "/"),
				System.getenv().getOrDefault("QKNOW_DATASOURCE_USERNAME", "root"),
				System.getenv().getOrDefault("QKNOW_DATASOURCE_PASSWORD", ""));
				Statement s = c.createStatement()) {
			for (String db : new String[] { "qknow_main", "qknow_research", "qknow_dusdal", "qknow_1900_2012" }) {
				s.execute("drop database if exists " + db);
			}
			ScriptUtils.executeSqlScript(c, new ClassPathResource("db/schema.sql"));
			ScriptUtils.executeSqlScript(c, new ClassPathResource("qknow-test-data.sql"));
		}
	}
}
