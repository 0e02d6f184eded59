/*
 * Looks up the stored syntax tree of a changed file in one map file per task, read through a
 * shared static reader; setup must run before any getast call, and cleanup closes the reader. The
 * tree folder is boa.ast.dir, else the input folder plus /ast.
 */
package boa.functions;

import boa.types.Ast;
import boa.types.Diff;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.mapreduce.Mapper;

public class BoaAstIntrinsics {
	private static MapFile.Reader map;

	public static void setup(final Mapper.Context context) throws IOException {
		final Configuration conf = context.getConfiguration();

		map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
	}

	public static Ast.ASTRoot getast(final Diff.ChangedFile file) throws IOException {
		final BytesWritable value = new BytesWritable();

		// A key absent from the map gives an empty root, so such a file adds no declarations.
		if (map.get(new LongWritable(file.getKey()), value) == null)
			return Ast.ASTRoot.getDefaultInstance();
		return Ast.ASTRoot.parseFrom(value.copyBytes());
	}

	public static void cleanup(final Mapper.Context context) throws IOException {
		map.close();
	}
}
