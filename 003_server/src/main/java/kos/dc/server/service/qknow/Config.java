package kos.dc.server.service.qknow;

import javax.sql.DataSource;

import kos.dc.server.process.AnswerProcessorService;

import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Profile("qknow")
@Configuration("qknow")
public class Config {

	@Bean
	@ConfigurationProperties(prefix = "qknow.datasource")
	public DataSource dataSource() {
		return DataSourceBuilder.create().build();
	}

	/**
	 * Alle Zugriffe laufen über datasource-proxy. Ist der AnswerProcessorService aktiv, hört er
	 * die Anfragen mit und schreibt die Änderungen der Processoren ins Audit; die generierten
	 * Schlüssel kann er dazu lesen und zurückspulen.
	 */
	@Bean
	@Primary
	public DataSource auditedDataSource(@Qualifier("dataSource") DataSource dataSource,
			ObjectProvider<AnswerProcessorService> answerProcessorService) {
		ProxyDataSourceBuilder builder = ProxyDataSourceBuilder.create(dataSource)
				.autoRetrieveGeneratedKeysWithRepeatableReadProxy(false);
		answerProcessorService.ifAvailable(s -> builder.listener(s).methodListener(s));
		return builder.build();
	}
}
