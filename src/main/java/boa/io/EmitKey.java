/*
 * Map output key holding the text index::name, for example 0::DEAD.
 */
package boa.io;

import org.apache.hadoop.io.Text;

public class EmitKey extends Text {
	public EmitKey() {
	}

	public EmitKey(final String name, final int index) {
		super(index + "::" + name);
	}
}
