/*
 * Holds the fixed list of script file names.
 */
package unnamed;

public class ResourceFiles {
	public static final String[] scriptFiles = new String[] { "s0.s",
			"s65.s",
			"s69.s" };
}
