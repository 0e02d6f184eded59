/*
 * Holds the command-line options shared by every runner and builds the common part of a Hadoop
 * job: the robust flag, input and output paths, map output types and the output format.
 */
package boa.runtime;

import boa.io.BoaOutputFormat;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

public abstract class BoaRunner extends Configured implements Tool {
	/**
	 * One static set shared by all runners; every option is long-only, written as --name.
	 */
	private static final Options options = new Options();

	static {
		options.addOption(null, "robust", false, "skip a project whose map fails");
		options.addOption(null, "job", true, "record the run in row <arg> of jobs");
		// The fallback matches the one BoaAstIntrinsics.setup uses when boa.ast.dir is unset.
		options.addOption(null, "ast", true, "the syntax trees, else <inputDir>/ast");
		options.addOption(null, "comments", true, "the comments folder");
		options.addOption(null, "profile", false, "profile the first map task");
		options.addOption(null, "block", false, "wait for the job, printing progress");
	}

	public static Options getOptions() {
		return options;
	}

	protected CommandLine parseArgs(final String[] args, final String usage) {
		try {
			return new DefaultParser().parse(options, args);
		} catch (final ParseException e) {
			// A bad argument prints the parser's message, then the usage, and printHelp ends the
			// process with status 1.
			System.err.println(e.getMessage());
			printHelp(usage);
			return null;
		}
	}

	protected void printHelp(final String usage) {
		new HelpFormatter().printHelp(getClass().getName() + " [options] " + usage, options);
		System.exit(1);
	}

	public Job job(final Path[] inputs, final Path output, final boolean isRobust) throws IOException {
		final Job job = Job.getInstance(getConf());

		// BoaMapper reads this flag to decide whether a failing record is skipped.
		job.getConfiguration().setBoolean("boa.runtime.robust", isRobust);
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);
		// Without these, Hadoop would expect the job's final output classes from the mappers.
		job.setMapOutputKeyClass(EmitKey.class);
		job.setMapOutputValueClass(EmitValue.class);
		// BoaOutputFormat makes commit and abort update the jobs table.
		job.setOutputFormatClass(BoaOutputFormat.class);

		return job;
	}
}
