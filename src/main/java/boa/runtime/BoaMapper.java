/*
 * Runs the mapper loop itself so that an IOException from one record can be tolerated; the flag
 * boa.runtime.robust, false by default and set by BoaRunner.job, decides.
 */
package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** In robust mode a project whose map fails is logged and skipped. */
public abstract class BoaMapper extends Mapper<Text, BytesWritable, EmitKey, EmitValue> {
	protected static final Logger LOG = LoggerFactory.getLogger(BoaMapper.class);

	@Override
	public void run(final Context context) throws IOException, InterruptedException {
		final boolean robust = context.getConfiguration().getBoolean("boa.runtime.robust", false);

		setup(context);
		while (context.nextKeyValue())
			try {
				map(context.getCurrentKey(), context.getCurrentValue(), context);
			} catch (final IOException e) {
				// Without robust mode the exception ends the task and cleanup is not called; other
				// exception types are never caught here.
				if (!robust)
					throw e;
				LOG.warn("skipped", e);
			}
		cleanup(context);
	}
}
