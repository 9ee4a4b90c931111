/*
 * Boots Spring with component scanning over both the server and netapi packages, and registers the
 * authorization interceptor for web requests. Under the cli profile, main ends the JVM with the
 * exit code that SpringApplication.exit derives from the context, so a command run does not leave
 * the server running.
 */
package kos.dc.server;

import kos.dc.server.auth.AuthorizationInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Profiles;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Startet den DataCollector mit der NetAPI. Im Profil "cli" endet der Prozess nach dem Kommando
 * mit dessen Exit-Code.
 */
@SpringBootApplication(scanBasePackages = { "kos.dc.server", "kos.dc.netapi" })
public class DataCollectorApplication implements WebMvcConfigurer {

	@Autowired
	AuthorizationInterceptor authorizationInterceptor;

	public static void main(String[] args) {
		ConfigurableApplicationContext ctx = SpringApplication.run(DataCollectorApplication.class, args);
		if (ctx.getEnvironment().acceptsProfiles(Profiles.of("cli"))) {
			// SpringApplication.exit closes the context and returns the code from its
			// ExitCodeGenerator beans, or 0 if there are none.
			System.exit(SpringApplication.exit(ctx));
		}
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// No path patterns are given, so the interceptor runs for every handled request.
		registry.addInterceptor(authorizationInterceptor);
	}
}
