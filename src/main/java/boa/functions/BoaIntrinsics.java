/*
 * Pops the top element of a stack, throwing if it is empty.
 */
package boa.functions;

import java.util.Stack;

public class BoaIntrinsics {
	public static <T> T stack_pop(final Stack<T> s) {
		return s.pop();
	}
}
