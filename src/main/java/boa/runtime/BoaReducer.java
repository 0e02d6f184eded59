/*
 * Sends each value of a key to the aggregator registered under the full key text.
 */
package boa.runtime;

import boa.aggregators.CollectionAggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, Text> {
	protected final Map<String, CollectionAggregator> aggregators = new HashMap<>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		final String name = key.toString();

		for (final EmitValue value : values)
			aggregators.get(name).aggregate(name.split("::")[1], value, context);
	}
}
