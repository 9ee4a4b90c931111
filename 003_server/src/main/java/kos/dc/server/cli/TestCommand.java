/*
 * Defines the "test" subcommand that CliApplicationRunner registers under the cli profile. It
 * requires a --name option, prints a greeting and the row count of the dc_answer table to stderr,
 * and returns exit code 0.
 */
package kos.dc.server.cli;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Ein Test-Kommandozeilen-Argument zu Demonstrationszwecken.
 */
@Component
@Profile("cli")
@Command(name = "test",
	description = {"TestCommand for demonstration purposes.", "See kos.dc.server.cls.TestCommand"
	})
public class TestCommand implements Callable<Integer> {

	@Autowired
	JdbcTemplate jdbcTemplate;
	
	@Option(names = "--name", required = true, description = "Testoption")
	String name;

	@Override
	public Integer call() throws Exception {

		System.err.println("hi " + name);
		// count(*) yields a single row and column, which queryForObject maps to one Integer. A
		// database error propagates out of call.
		System.err.println("Anzahl Antworten: " + jdbcTemplate.queryForObject("select count(*) from dc_answer", Integer.class));

		return 0;
	}

}
