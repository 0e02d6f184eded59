/*
 * Keeps Reducer's default reduce, so each key and value passes through unchanged.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.hadoop.mapreduce.Reducer;

public class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
}
