/*
 * Under the cli profile, runs the program as a picocli command line named dcsh instead of serving
 * requests. Spring Boot calls run with the program arguments after setApplicationContext has
 * supplied the context. run builds a CommandLine with this bean as the root command. It adds
 * picocli's help command and every other Spring bean annotated with @Command as a subcommand, then
 * executes it. The resulting code is kept in exitCode, which Spring Boot reads back through
 * getExitCode.
 */
package kos.dc.server.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.IFactory;

/**
 * CliApplicationRunner: sammelt alle Spring-Beans mit {@link Command}-Annotation
 * als Unterkommandos und führt die Kommandozeile aus.
 */
@Component
@Profile("cli")
@Command(name = "dcsh")
public class CliApplicationRunner implements Callable<Integer>, ApplicationContextAware, CommandLineRunner,
		ExitCodeGenerator {

	private Logger logger = LogManager.getLogger();
	private ApplicationContext ctx;
	/**
	 * Injizierte picocli-Factory
	 */
	private final IFactory factory;
	private int exitCode;

	public CliApplicationRunner(IFactory factory) {
        this.factory = factory;
    }

	@Override
	public void run(String... args) throws Exception {

		List<String> theArgs = new ArrayList<String>(Arrays.asList(args));
		// Drops any argument containing "--spring.profiles.active", such as
		// "--spring.profiles.active=cli", so that Spring's own option is not handed to picocli as
		// a command argument.
		theArgs.removeIf(arg -> arg.indexOf("--spring.profiles.active") >= 0);

		// Keeps @Command beans whose class carries the annotation as AnnotationUtils resolves it.
		// It leaves out this runner, because it is already the root command.
		List<Object> commands = ctx.getBeansWithAnnotation(Command.class).values().stream()
				.filter(b -> {
					Command c = AnnotationUtils.findAnnotation(b.getClass(), Command.class);
					return c != null;
				})
				.filter(b -> ! b.getClass().equals(CliApplicationRunner.class))
				.collect(Collectors.toList());
		

		// The injected factory is the one picocli uses to create the objects it needs, such as
		// HelpCommand.
		CommandLine cmd = new CommandLine(this, factory);
		cmd.addSubcommand(HelpCommand.class);
		commands.forEach(c -> cmd.addSubcommand(c));

		// Wenn keine Parameter eingegeben wurden -> Hilfe anzeigen
		if (theArgs.size() == 0) {
			// With no arguments left, which also happens when only the profile option was given,
			// usage is printed to stderr and the exit code becomes -1.
			cmd.usage(System.err);
			this.exitCode = -1;
		} else {
			// execute parses the arguments, runs the chosen subcommand's call and returns its exit
			// code.
			this.exitCode = cmd.execute(theArgs.toArray(new String[0]));
		}
	}

	@Override
	public int getExitCode() {
		// Stays 0 until run has assigned it.
		return exitCode;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.ctx = ctx;
	}

	/**
	 * Runs only when dcsh is invoked without a subcommand.
	 */
	@Override
	public Integer call() throws Exception {
		// Top Level und nur für Hilfe gedacht
		return 0;
	}
}
