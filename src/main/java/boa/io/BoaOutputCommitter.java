/*
 * Extends Hadoop's file committer so that, after the usual commit or abort, the jobs row named by
 * boa.hadoop.jobid gets a status and an error text; setJobID stores the Hadoop job id in a row.
 * Each update opens its own JDBC connection from /db.properties on the classpath.
 */
package boa.io;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/** For a run with a job number, records in the jobs table how it ended. */
public class BoaOutputCommitter extends FileOutputCommitter {
	/**
	 * Read only when a job aborts; if set, its string form replaces the job state as the error
	 * text.
	 */
	public static Throwable lastSeenEx;

	public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
		super(output, context);
	}

	public static void setJobID(final String hadoopJobId, final int id) throws IOException {
		update("UPDATE jobs SET hadoop_id = ? WHERE id = ?", hadoopJobId, id);
	}

	@Override
	public void commitJob(final JobContext context) throws IOException {
		super.commitJob(context);
		end(context, "Finished", null);
	}

	@Override
	public void abortJob(final JobContext context, final JobStatus.State state) throws IOException {
		super.abortJob(context, state);
		// With no exception seen, the error is the state's name, such as FAILED.
		end(context, "Error", String.valueOf(lastSeenEx == null ? state : lastSeenEx));
	}

	private static void end(final JobContext context, final String status, final String error) throws IOException {
		final int id = context.getConfiguration().getInt("boa.hadoop.jobid", 0);

		// The default 0 means no job number was given, so nothing is written.
		if (id > 0)
			update("UPDATE jobs SET status = ?, error = ? WHERE id = ?", status, error, id);
	}

	private static void update(final String sql, final Object... values) throws IOException {
		final Properties db = new Properties();

		try (InputStream in = BoaOutputCommitter.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		// All loaded properties go to the driver as connection settings, and values bind to
		// placeholders from index 1 in order.
		try (Connection c = DriverManager.getConnection(db.getProperty("url"), db); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.executeUpdate();
		} catch (final SQLException e) {
			throw new IOException(e);
		}
	}
}
