/*
 * Runs a Hadoop MapReduce job that walks every project's syntax trees and lists methods in which a
 * return, throw, continue or unlabeled break is reached outside any if, label, loop, switch or
 * try. `run` parses the arguments, configures and submits the job, and can poll it until it
 * finishes. Each map call decodes one project and passes it to `Job0`. `Job0`'s visitor shares the
 * current file, the current method, a liveness flag and a stack of saved flags, and writes each
 * flagged method under "DEAD". The single reducer gathers those values with a collection
 * aggregator.
 */
package boa;

import boa.aggregators.CollectionAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaIntrinsics;
import boa.functions.BoaStringIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.types.Ast;
import boa.types.Diff;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.util.Stack;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Unreachable extends BoaRunner {
	static {
		// Adds the -s/--splitsize option to the option set shared with the base runner, so that
		// `parseArgs` accepts it.
		Options options = getOptions();

		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");
		options.addOption(OptionBuilder.create("s"));
	}

	/**
	 * Builds on the base job and sets only the name, jar, mapper and reducer; no combiner is
	 * registered here.
	 */
	public Job job(final Path[] inputs, final Path output, final boolean isRobust) throws IOException {
		final Job job = super.job(inputs, output, isRobust);

		job.setJobName("Unreachable: " + output);
		job.setJarByClass(UnreachableBoaMapper.class);
		job.setMapperClass(UnreachableBoaMapper.class);
		job.setReducerClass(UnreachableBoaReducer.class);

		return job;
	}

	public static void main(final String[] args) throws Exception {
		System.exit(ToolRunner.run(new Unreachable(), args));
	}

	public int run(final String[] args) throws Exception {
		final CommandLine cl = parseArgs(args, getUsage());

		final String[] otherArgs = cl.getArgs();

		if (otherArgs.length != 2) {
			System.err.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
		}

		final boolean robust = cl.hasOption("robust");

		final int jobId = cl.hasOption("job") ? Integer.parseInt(cl.getOptionValue("job")) : 0;
		// Only the projects sequence file is read; for example, input "/data" gives
		// "/data/projects.seq".
		final Path[] inputs = new Path[] { new Path(otherArgs[0] + "/projects.seq") };

		final Job job = job(inputs, new Path(otherArgs[1]), robust);

		final Configuration conf = job.getConfiguration();
		conf.set("boa.input.dir", otherArgs[0]);

		if (cl.hasOption("ast"))
			conf.set("boa.ast.dir", cl.getOptionValue("ast"));
		if (cl.hasOption("comments"))
			conf.set("boa.comments.dir", cl.getOptionValue("comments"));

		// Without the option, the split size is 10 * 1024 * 1024 = 10485760 bytes.
		if (cl.hasOption("splitsize"))
			conf.setInt("mapred.max.split.size", Integer.parseInt(cl.getOptionValue("splitsize")));
		else
			conf.setInt("mapred.max.split.size", 10 * 1024 * 1024); // 10MB

		if (cl.hasOption("profile")) {
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			// Hadoop fills in %s with the profile output file for each profiled task.
			conf.set("mapred.task.profile.params",  "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}

		job.setInputFormatClass(SequenceFileInputFormat.class);
		// One reduce task puts every DEAD entry into a single output.
		job.setNumReduceTasks(1);

		if (jobId > 0)
			conf.setInt("boa.hadoop.jobid", jobId);

		job.submit();

		// Runs after `submit` because the Hadoop job ID exists only once the job is submitted.
		if (jobId > 0)
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobId);

		System.err.println("Job ID: " + job.getJobID().toString());

		// With "block", progress is polled every 500 ms and a phase is printed only when its value
		// changed; without it, the method returns 0 as soon as the job is submitted.
		if (cl.hasOption("block")) {
			double lastSetup = -1;
			double lastMap = -1;
			double lastReduce = -1;

			while (!job.isComplete()) {
 				final double currSetup = job.setupProgress();
				final double currMap = job.mapProgress();
				final double currReduce = job.reduceProgress();

				if (currSetup != lastSetup) {
					lastSetup = currSetup;
					System.err.println("SETUP : " + (currSetup * 100) + "%");
				}

				if (currMap != lastMap) {
					lastMap = currMap;
					System.err.println("MAP   : " + (currMap * 100) + "%");
				}

				if (currReduce != lastReduce) {
					lastReduce = currReduce;
					System.err.println("REDUCE: " + (currReduce * 100) + "%");
				}
				try {
					Thread.sleep(500);
				} catch (final Exception e) {
				}
			}

			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));

			return job.isSuccessful() ? 0 : 1;
		}

		return 0;
	}

	public String getUsage() {
		return "<inputDir> <outputDir>";
	}

	interface BoaJob {
		public void map(final Toplevel.Project project, final Mapper.Context _context) throws Exception;
	}
	
	static class UnreachableBoaMapper extends BoaMapper {
		/**
		 * The fields keep their values across visitor callbacks during one `map` call; `___s`
		 * saves the enclosing liveness while a method or nested statement is visited.
		 */
		private static class Job0 implements BoaJob {
			String ___cur_file;
			String ___cur_method;
			Stack<Boolean> ___s;
			boolean ___alive;
	
			public void map(Toplevel.Project project, final Mapper.Context context) throws Exception {
		// Reset for each project, so a stack or flag left over from an exception in an earlier
		// project does not carry forward.
		___s = new Stack<Boolean>();
		___alive = true;
			BoaAbstractVisitor visitor = new BoaAbstractVisitor() {
			protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
// The whole changed-file message is rendered as JSON, and that text becomes the first part of each
// output line.
___cur_file = JsonFormat.printToString(node);
				return true;
			}
			protected boolean preVisit(final Ast.Method node) throws Exception {
___cur_method = node.getName();
// Saves the enclosing method's flag so that nested methods do not disturb it; `postVisit` restores
// it.
___s.push(___alive);
___alive = true;
				return true;
			}
			protected void postVisit(final Ast.Method node) throws Exception {
			// `___alive` is only ever cleared within the method, so one terminating statement at
			// method level is enough to report the method.
			if (!___alive)
				context.write(new EmitKey("DEAD", 0), new EmitValue(BoaStringIntrinsics.format("%s - %s", ___cur_file, ___cur_method)));
___alive = BoaIntrinsics.stack_pop(___s);
			}
			protected boolean preVisit(final Ast.Statement node) throws Exception {
				switch (node.getKind()) {
					// With no expression, the break falls through into the RETURN case and clears
					// `___alive`.
					case BREAK:
						// a labeled break does not end the reachable region here
						if (node.hasExpression()) { break; }
					case RETURN:
					case THROW:
					case CONTINUE:
						___alive = false;
						break;
					case IF:
					case LABEL:
						// Returning false skips the children, so terminators inside an if or a
						// label never change `___alive`.
						return false;
					case FOR:
					case DO:
					case WHILE:
					case SWITCH:
					case TRY:
						// Each child is visited with the flag saved and then restored; for
						// example, in `while (x) { return; }` the return clears the flag, and the
						// pop sets it back to true.
						for (int i = 0; i < node.getStatementsCount(); i++)
							if (node.getStatements(i) != null) {
___s.push(___alive);
visit(node.getStatements(i));
___alive = BoaIntrinsics.stack_pop(___s);
							}
						return false;
					default:
						break;
				}
				// Other statements, blocks for example, let the visitor descend, so their
				// terminators count.
				return true;
			}};
			visitor.visit(project);
			}
	
		}

		/**
		 * One instance serves every map call in this task.
		 */
		private static BoaJob _job_0 = new Job0();

		/* (non-Javadoc)
		 * @see org.apache.hadoop.mapreduce.Mapper#map(KEYIN, VALUEIN, org.apache.hadoop.mapreduce.Mapper.Context)
		 */
		@Override
		protected void map(final Text key, final BytesWritable value, final Context context) throws IOException {
			try {
				// `getLength` limits the parse to the valid bytes, because the `BytesWritable`
				// buffer can be longer than its contents.
				Toplevel.Project project = Toplevel.Project.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));

				runJob("Job0", _job_0, project, context);
			} catch (final Throwable e) {
				// The exception is kept in the committer's static field and then rethrown with the
				// failing key in its message.
				BoaOutputCommitter.lastSeenEx = e;
				throw new IOException("map failure for key '" + key.toString() + "'", e);
			}
		}

		private void runJob(String name, BoaJob job, Toplevel.Project project, Mapper.Context context) throws Throwable {
			try {
				job.map(project, context);
			} catch (Throwable e) {
				LOG.error(name+": "+e.getClass().getName()+" caught", e);
				throw e;
			}
			// Progress is reported only when the job finishes without throwing.
			context.progress();
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.apache.hadoop.mapreduce.Mapper#setup(org.apache.hadoop.mapreduce.Mapper.Context)
		 */
		@Override
		protected void setup(final org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			// Intrinsic state is set up before the base mapper's own setup, and in `cleanup` it is
			// torn down before the base mapper's cleanup.
			BoaAstIntrinsics.setup(context);
			super.setup(context);
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see org.apache.hadoop.mapreduce.Mapper#cleanup(org.apache.hadoop.mapreduce.Mapper.Context)
		 */
		@Override
		protected void cleanup(final org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			BoaAstIntrinsics.cleanup(context);
			super.cleanup(context);
		}
	}

	static class UnreachableBoaCombiner extends BoaCombiner {
		public UnreachableBoaCombiner() {
		}
	}

	static class UnreachableBoaReducer extends BoaReducer {
		public UnreachableBoaReducer() {
			// The key matches the "DEAD" emit key with index 0, so every reported method is
			// collected here.
			aggregators.put("0::DEAD", new CollectionAggregator());
		}
	}

	public Mapper getMapper() {
		return new UnreachableBoaMapper();
	}

	public BoaCombiner getCombiner() {
		return new UnreachableBoaCombiner();
	}

	public BoaReducer getReducer() {
		return new UnreachableBoaReducer();
	}
}
