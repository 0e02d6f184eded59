/*
 * Formats arguments into a string by java.lang.String.format rules.
 */
package boa.functions;

public class BoaStringIntrinsics {
	public static String format(final String format, final Object... args) {
		return String.format(format, args);
	}
}
