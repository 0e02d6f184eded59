/*
 * Writes a few syntax trees and projects to a temporary folder, runs the Unreachable tool on them
 * through ToolRunner and checks its exit status and sorted output. The expected list holds methods
 * ending in a plain return or break, directly or inside a block, plus one inside an anonymous
 * declaration; a labelled break or a return in an if or loop is not expected. The second test
 * needs a database with a jobs table reachable through /db.properties.
 */
package boa;

import static boa.types.Ast.Statement.StatementKind.*;
import static org.junit.Assert.*;

import boa.types.Ast;
import boa.types.Diff;
import boa.types.Toplevel;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnreachableTest {
	/**
	 * Prefix of each expected line for A.java: output name DEAD, a tab, the file as JSON, then the
	 * method name.
	 */
	private static final String A = "DEAD\t{\"name\": \"A.java\",\"key\": 1} - ";
	/**
	 * In sorted order: A.java's lines precede B.java's, and breaks precedes returns, which
	 * precedes returnsInBlock.
	 */
	private static final List<String> DEAD = Arrays.asList(A + "breaks", A + "returns", A + "returnsInBlock", "DEAD\t{\"name\": \"B.java\",\"key\": 2} - inner");

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsMethodsThatEndDead() throws Exception {
		assertEquals(DEAD, run(0, false, ""));
	}

	@Test
	public void recordsHowTheJobEnded() throws Exception {
		final Properties db = new Properties();

		db.load(getClass().getResourceAsStream("/db.properties"));
		try (Connection c = DriverManager.getConnection(db.getProperty("url"), db)) {
			// REPLACE resets rows 1 and 2 so earlier runs leave no status behind.
			final PreparedStatement insert = c.prepareStatement("REPLACE INTO jobs (id) VALUES (?), (?)");
			final PreparedStatement select = c.prepareStatement("SELECT CONCAT_WS(' ', hadoop_id, status, error) FROM jobs WHERE id IN (?, ?) ORDER BY id");

			// Binds placeholder i to id i in both statements, giving ids 1 and 2.
			for (int i = 1; i <= 2; i++) {
				insert.setInt(i, i);
				select.setInt(i, i);
			}
			insert.execute();
			// Job 1 runs clean; job 2 meets the broken record without robust mode and must exit
			// with 1; a robust run on such input must still give the full list.
			run(0, false, " --job 1");
			run(1, true, " --job 2");
			assertEquals(DEAD, run(0, true, " --robust"));

			final ResultSet rows = select.executeQuery();
			rows.next();
			// CONCAT_WS skips the null error, so a finished row reads only the local job id and
			// Finished.
			assertTrue(rows.getString(1).matches("job_local\\d+_\\d+ Finished"));
			rows.next();
			assertTrue(rows.getString(1).matches("job_local\\d+_\\d+ Error .+InvalidProtocolBufferException: .*"));
		}
	}

	private List<String> run(final int status, final boolean broken, final String options) throws Exception {
		final File dir = tmp.newFolder();

		write(dir.getPath(), broken);
		// Options start with a space so splitting makes them separate arguments.
		assertEquals(status, ToolRunner.run(new Unreachable(), (dir + " " + dir + "/out --block" + options).split(" ")));
		// Lines are sorted so emit order does not matter; a failed run returns null.
		return status != 0 ? null : Files.lines(new File(dir, "out/part-r-00000").toPath()).sorted().collect(Collectors.toList());
	}

	// also wrote stubs/
	static void write(final String dir, final boolean broken) throws Exception {
		final Configuration conf = new Configuration();

		// MapFile keys must be appended in ascending order, so tree 1 goes in before tree 2.
		try (MapFile.Writer ast = new MapFile.Writer(conf, new Path(dir, "ast"), MapFile.Writer.keyClass(LongWritable.class), MapFile.Writer.valueClass(BytesWritable.class));
				SequenceFile.Writer projects = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(dir, "projects.seq")), SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			ast.append(new LongWritable(1), tree(method("returns", statement(RETURN)),
				method("breaks", statement(BREAK)), method("breaksToLabel", statement(BREAK, Ast.Expression.newBuilder().setVariable("outer"))), method("returnsInIf", statement(IF, statement(RETURN))),
				method("returnsInLoop", statement(WHILE, statement(RETURN))), method("returnsInBlock", statement(BLOCK, statement(RETURN)))));
			ast.append(new LongWritable(2), tree(method("outer", statement(EXPRESSION, Ast.Expression.newBuilder().setAnonDeclaration(Ast.Declaration.newBuilder().addMethods(method("inner", statement(RETURN))))))));
			projects.append(new Text("1"), project("A.java"));
			// The broken record sits between the two projects, so a robust run must skip it and
			// still reach project 2.
			if (broken)
				projects.append(new Text("broken"), new BytesWritable("broken".getBytes()));
			// C.java has no syntax tree
			projects.append(new Text("2"), project("B.java", "C.java"));
		}
	}

	private static BytesWritable tree(final Ast.Method... methods) {
		return new BytesWritable(Ast.ASTRoot.newBuilder().addDeclarations(Ast.Declaration.newBuilder().addAllMethods(Arrays.asList(methods))).build().toByteArray());
	}

	private static BytesWritable project(final String... files) {
		final Toplevel.Project.Builder project = Toplevel.Project.newBuilder();

		for (final String file : files)
			project.addFiles(Diff.ChangedFile.newBuilder().setName(file).setKey(file.charAt(0) - 'A' + 1));
		return new BytesWritable(project.build().toByteArray());
	}

	private static Ast.Method method(final String name, final Ast.Statement... statements) {
		return Ast.Method.newBuilder().setName(name).addAllStatements(Arrays.asList(statements)).build();
	}

	private static Ast.Statement statement(final Ast.Statement.StatementKind kind, final Ast.Statement... statements) {
		return Ast.Statement.newBuilder().setKind(kind).addAllStatements(Arrays.asList(statements)).build();
	}

	private static Ast.Statement statement(final Ast.Statement.StatementKind kind, final Ast.Expression.Builder expression) {
		return Ast.Statement.newBuilder().setKind(kind).setExpression(expression).build();
	}
}
