/*
 * Map output value carrying one emitted value as plain text.
 */
package boa.io;

import org.apache.hadoop.io.Text;

public class EmitValue extends Text {
	public EmitValue() {
	}

	public EmitValue(final String value) {
		super(value);
	}
}
