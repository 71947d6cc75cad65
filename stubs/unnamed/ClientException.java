// Stand-in for the outside sign-on SDK's client-side failure type, which has no Maven Central
// artifact: only what the project uses.
package unnamed;

/**
 * A failure on the client side of an authorization (AuthListener.onWeiboException).
 */
public class ClientException extends Exception {
	public ClientException(String message) {
		super(message);
	}
}
