package boa.aggregators;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/** Writes each value as a line: the output's name, a tab, the value. */
public class CollectionAggregator {
	public void aggregate(final String name, final Text value, final Reducer.Context context) throws IOException, InterruptedException {
		context.write(new Text(name), value);
	}
}
