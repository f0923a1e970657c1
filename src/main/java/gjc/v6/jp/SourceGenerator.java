/*
 * Builds generated source text by expanding macro strings against Scopes and adding the results to
 * one growing buffer. Each append expands the macro, puts the current indent at the start of every
 * line it produced and ends the block with a newline. If the expansion is empty, it undoes the
 * whole step. indent and unindent change the shared indent level between appends. A Scope is a
 * chain of string tables in which inner scopes shadow outer ones, and its eval parses the @…@
 * macro syntax. getInputStream returns what has been collected so far.
 */
package gjc.v6.jp;

import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.tree.Pretty;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeInfo;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 *  Collects generated source text by expanding macros against scopes.
 */
public class SourceGenerator
{


	static final String EMPTY = "";
	/**
	 * level counts indent spaces, and indentBuffer always holds exactly level spaces. append
	 * relies on this when it skips over inserted indents.
	 */
	private int level = 0;
	private char[] indentBuffer = new char[0];
	protected StringBuffer result = new StringBuffer();
	String sourcename;

	public SourceGenerator()
	{
		this.sourcename = "noname";
	}

	public SourceGenerator(String sourcename)
	{
		this.sourcename = sourcename;
	}

	public String getName()
	{
		return this.sourcename;
	}

	/**
	 *  returns a InputStream containing the generated Source-Code ...
	 */
	public InputStream getInputStream()
	{
		// getBytes() uses the platform default charset. The stream is a snapshot, so later appends
		// do not show up in it.
		return new ByteArrayInputStream(result.toString().getBytes());
	}

	public void forall(Scope.Iterator it, String macro)
	{
		while (it.hasNext())
			append(it.next(), macro);
	}

	public void append(Scope scope, String macro)
	{
		// Remembered so the leading indent can be removed if the macro expands to nothing.
		int lengtBefore = result.length();
		result.append(indentBuffer); // append first indent
		int start = result.length();
		scope.eval(macro, result);
		int stop = result.length();
		// After each newline the indent is inserted. i jumps past it and stop grows by the same
		// amount. For example, with level 2, "a\nb" becomes "  a\n  b". A trailing newline also
		// gets indent after it.
		for (int i = start; i < stop; i++) {
			if (result.charAt(i) == '\n') {
				result.insert(i + 1, indentBuffer);
				i += level;
				stop += level;
			}
		}

		//append newline if we have append something
		if (start < stop) {
			newLine();
		} else {
			//remove indentBuffer if nothing appended
			result.setLength(lengtBefore);
		}
	}

	public void newLine()
	{
		result.append('\n');
	}

	public String toString()
	{
		return result.toString();
	}

	/**
	 * A negative running level, for example from unindenting more than was indented, makes new
	 * char[level] throw NegativeArraySizeException.
	 */
	public void indent(int ind)
	{
		level += ind;
		indentBuffer = new char[level];
		for (int i = 0; i < level; i++) {
			indentBuffer[i] = ' ';
		}
	}

	public void unindent(int ind)
	{
		level -= ind;
		indentBuffer = new char[level];
		for (int i = 0; i < level; i++) {
			indentBuffer[i] = ' ';
		}
	}

	/**
	 *  An abstract implementation of a Scope ...
	 */
	public static class Scope extends gjc.v6.util.Hashtable
	{
		/**
		 * null only for a root scope. Inner scopes are made only through createInner.
		 */
		Scope parent;

		public Scope()
		{
			this.parent = null;
		}

		private Scope(Scope parent)
		{
			this.parent = parent;
		}

		public Scope createInner()
		{
			return new Scope(this);
		}

		private String superGet(String key)
		{
			return (String)super.get(key);
		}

		/**
		 * Searches from this scope outward, so the nearest definition wins. An undefined empty
		 * name yields "@", which makes "@@" expand to a literal "@". Any other undefined name
		 * throws InternalError.
		 */
		public String get(String var)
		{
			Scope scope = this;
			do {
				String result = scope.superGet(var);
				if (result != null)
					return result;
				else
					scope = scope.parent;
			}
			while (scope != null);

			if (var.length() == 0)
				return "@";
			else
				throw new InternalError("undefined macro '" + var + "'");
		}

		public void set(String var, int flags)
		{
			put(var, TreeInfo.flagNames(flags));
		}

		public void set(String var, Tree tree)
		{
			if (tree != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream pps = new PrintStream(out);
				Pretty pretty = new Pretty(pps);
				pretty.printStat(tree);
				put(var, out.toString());
			} else {
				put(var, "");
			}
		}
		
		public <T extends Tree> void setExprs(String var, List<T> trees)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream pps = new PrintStream(out);
			Pretty pretty = new Pretty(pps);
			pretty.printExprs(trees);
			put(var, out.toString());
		}
		
		public <T extends Tree> void setStats(String var, List<T> trees)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream pps = new PrintStream(out);
			Pretty pretty = new Pretty(pps);
			pretty.printStats(trees);
			put(var, out.toString());
		}

		public void set(String var, Name name)
		{
			put(var, name.toString());
		}

		public void set(String var, List<Name> names)
		{
			set(var, RemoteNames.toName(names));
		}

		public void set(String var, Symbol symbol)
		{
			put(var, symbol == null ? "" : symbol.name.toString());
		}

		public void set(String var, Type type)
		{
			put(var, type.toString());
		}

		public void setConst(String var, String text)
		{
			put(var, text);
		}

		/**
		 * Unlike setConst, the text is expanded against this scope when it is stored. Any "@" in
		 * it is read as macro syntax, and undefined names throw at that point.
		 */
		public void set(String var, String text)
		{
			put(var, eval(text));
		}

		public void reset(String key)
		{
			remove(key);
		}

		/**
		 * Checks only this scope and not its parents, unlike get.
		 */
		public boolean hasVar(String key)
		{
			return superGet(key) != null;
		}

		private static final int PLAIN = 0, MACRO = 1;

		/**
		 * Expands the macro once per scope and puts delim only between results. For example, three
		 * scopes giving a, b and c with delim ", " yield "a, b, c". No scopes yields empty.
		 */
		public static String concat(Iterator it, String macro, String delim, String empty)
		{
			StringBuffer result = new StringBuffer();
			if (it.hasNext()) {
				for (; ; ) {
					result.append(it.next().eval(macro));
					if (!it.hasNext())
						break;
					result.append(delim);
				}
			} else
				result.append(empty);
			return result.toString();
		}

		public String eval(String macro)
		{
			StringBuffer buffer = new StringBuffer();
			eval(macro, buffer);
			return buffer.toString();
		}

		/**
		 *  Expands macros of the form @[pre(]name[)post]@; pre and post text
		 *  is only emitted if the value of name is not empty, and @@ yields @.
		 */
		void eval(String macro, StringBuffer result)
		{
			char[] source = macro.toCharArray();
			int length = source.length;
			int idx = 0;
			int startIdx = 0;
			int preIdx = 0;
			int postIdx = 0;
			int stopIdx = 0;
			boolean hasPre = false;
			boolean hasPost = false;
			int state = PLAIN;

			for (; idx < length; idx++) {
				switch (state) {
					case PLAIN:
						switch (source[idx]) {
							case '@':
								startIdx = idx;
								hasPre = false;
								hasPost = false;
								state = MACRO;
								break;
						}
						break;
					case MACRO:
						switch (source[idx]) {
							case '(':
								if (hasPre)
									throw new InternalError("illegal macro format '" + macro + "'");
								preIdx = idx;
								hasPre = true;
								break;
							case ')':
								if (hasPost)
									throw new InternalError("illegal macro format '" + macro + "'");
								postIdx = idx;
								hasPost = true;
								break;
							case '@':
								// Copies the literal text between the end of the previous macro
								// (stopIdx) and this macro's opening '@'.
								result.append(source, stopIdx, startIdx - stopIdx);
								stopIdx = idx + 1;
								// Without '(' the name starts right after '@'. Without ')' it runs
								// up to the closing '@'. For example, "f(x@, (rest)@)" has pre ",
								// ", name "rest" and no post.
								int nameStart = hasPre ? preIdx + 1 : startIdx + 1;
								int nameStop = hasPost ? postIdx : stopIdx - 1;
								String name = new String(source, nameStart, nameStop - nameStart);
								String s = get(name);
								// An empty value suppresses pre and post. In the example above,
								// rest="y" gives "f(x, y)" and rest="" gives "f(x)".
								if (s.length() > 0) {
									if (hasPre)
										result.append(source, startIdx + 1, preIdx - (startIdx + 1));
									result.append(s);
									if (hasPost)
										result.append(source, postIdx + 1, (stopIdx - 1) - (postIdx + 1));
								}
								state = PLAIN;
								break;
						}
						break;
				}
			}

			if (state == MACRO)
				throw new InternalError("missing end of macro '" + macro + "'");
			// Copies the literal tail after the last macro. A macro still open at the end has
			// already thrown above.
			result.append(source, stopIdx, idx - stopIdx);
		}

		public Object remove(Object key)
		{
			return super.remove((String)key);
		}

		/**
		 * Keys and values are cast to String, so any other type throws ClassCastException.
		 * get(Object) likewise goes through the parent-chained lookup.
		 */
		public Object put(Object key, Object value)
		{
			return super.put((String)key, (String)value);
		}

		public Object get(Object key)
		{
			return get((String)key);
		}

		/**
		 *  An interface for scope iterators ...
		 */
		public static interface Iterator
		{
			/**
			 *  Are there further scopes?
			 */
			public boolean hasNext();

			/**
			 *  The next scope - if {@link #hasNext hasNext} returns true.
			 */
			public Scope next();
		}
	}
}
