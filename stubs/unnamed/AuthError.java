// Stand-in for the outside sign-on SDK's authorization error type, which has no Maven Central
// artifact: only what the project uses.
package unnamed;

/**
 * An authorization that ended in an error (AuthListener.onError).
 */
public class AuthError extends Throwable {
	public AuthError(String message) {
		super(message);
	}
}
