package kos.dc.server.auth;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Prüft die Tokens der Anfragen. Solange keine Tokens konfiguriert sind (dc.auth.tokens), ist
 * die Prüfung nicht aktiv.
 */
@Component
public class Authorization {

	private static final ThreadLocal<String> currentToken = new ThreadLocal<>();

	@Value("${dc.auth.tokens:}")
	List<String> tokens;

	public boolean isActive() {
		return !tokens.isEmpty();
	}

	public boolean check(String token) {
		return token != null && tokens.contains(token);
	}

	/**
	 * Das Token der Anfrage, die der aktuelle Thread bearbeitet
	 */
	public static String getCurrentToken() {
		return currentToken.get();
	}

	public static void setCurrentToken(String token) {
		currentToken.set(token);
	}
}
