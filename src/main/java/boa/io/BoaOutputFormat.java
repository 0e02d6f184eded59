/*
 * Writes tab-separated text lines like TextOutputFormat, but supplies a BoaOutputCommitter so the
 * end of each job is recorded in the jobs table.
 */
package boa.io;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class BoaOutputFormat extends TextOutputFormat<Text, Text> {
	@Override
	public OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
		return new BoaOutputCommitter(getOutputPath(context), context);
	}
}
