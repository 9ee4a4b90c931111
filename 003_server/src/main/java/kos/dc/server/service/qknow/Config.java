package kos.dc.server.service.qknow;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("qknow")
@Configuration("qknow")
public class Config {

	@Bean
	@ConfigurationProperties(prefix = "qknow.datasource")
	public DataSource dataSource() {
		return DataSourceBuilder.create().build();
	}
}
