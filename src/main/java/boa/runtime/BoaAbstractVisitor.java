/*
 * Walks a project depth first: each changed file's syntax tree, fetched through BoaAstIntrinsics
 * so its setup must have run, then each declaration's methods and their statements. Subclasses
 * return false from preVisit to prune a branch and override postVisit to act after a method's
 * statements; by default everything is visited.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Diff;
import boa.types.Toplevel;

public abstract class BoaAbstractVisitor {
	protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Method node) throws Exception {
		return true;
	}

	protected void postVisit(final Ast.Method node) throws Exception {
	}

	protected boolean preVisit(final Ast.Statement node) throws Exception {
		return true;
	}

	public void visit(final Toplevel.Project node) throws Exception {
		for (final Diff.ChangedFile file : node.getFilesList())
			if (preVisit(file))
				for (final Ast.Declaration declaration : BoaAstIntrinsics.getast(file).getDeclarationsList())
					visit(declaration);
	}

	public void visit(final Ast.Declaration node) throws Exception {
		for (final Ast.Method method : node.getMethodsList())
			if (preVisit(method)) {
				for (final Ast.Statement statement : method.getStatementsList())
					visit(statement);
				postVisit(method);
			}
	}

	public void visit(final Ast.Statement node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Statement statement : node.getStatementsList())
				visit(statement);
			// Nested statements come first, then any anonymous declaration in the expression
			// re-enters the declaration walk.
			if (node.getExpression().hasAnonDeclaration())
				visit(node.getExpression().getAnonDeclaration());
		}
	}
}
