/*
 * Recursive-descent parser over a token list the Scanner builds up front; it keeps only an index
 * into that list, so it can back up by resetting the index. compilationUnit reads package, imports
 * and type declarations, and class bodies, statements and expressions descend through the methods
 * below, each building its tree with F positioned at the construct's first token. error logs
 * unless speculative is above zero and always throws the shared FAIL, which compilationUnit turns
 * into a null result. isLocalVariable and castType raise speculative to try a reading and back out
 * silently.
 */
package gjc.v6.parser;

import gjc.v6.code.Flags;
import gjc.v6.code.TypeTags;
import gjc.v6.parser.Scanner.Token;
import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

import java.math.BigInteger;

/**
 * Parses Java 1.4 with generics and the jp forms ("new C() at n", "synchronized collective|
 * exclusive|shared (lock) {...}") into trees. The first syntax error is reported through the log
 * and ends the parse.
 */
public class Parser implements Flags, TypeTags {
    /** thrown on a syntax error; reported before unless the parser was only trying */
    private static final RuntimeException FAIL = new RuntimeException("syntax error", null, false, false) {};
    /**
     * The index of a word is the flag bit modifiers sets, so the order must match the Flags
     * constants; the null slot matches no token.
     */
    private static final String[] modifierWords = { "public", "private", "protected", "static", "final",
	"synchronized", "volatile", "transient", "native", null, "abstract", "strictfp" };
    /**
     * Indexed by TypeTags value from BYTE to BOOLEAN; slot 0 is null so primitiveTag can return 0
     * for no primitive.
     */
    private static final String[] primitives = { null, "byte", "char", "short", "int", "long", "float",
	"double", "boolean" };
    /**
     * Indexed by operator tag minus Tree.BITOR; null slots never match, and >>= and >>>= are
     * recognised from adjacent '>' tokens instead.
     */
    private static final String[] assignops = { "|=", "^=", "&=", null, null, null, null, null, null,
	"<<=", null, null, "+=", "-=", "*=", "/=", "%=" };
    /**
     * Indexed by tag minus Tree.OR, in tag order; '>' forms are also built by binop from single
     * '>' tokens.
     */
    private static final String[] binops = { "||", "&&", "|", "^", "&", "==", "!=", "<", ">", "<=", ">=",
	"<<", ">>", ">>>", "+", "-", "*", "/", "%" };

    private final Scanner scanner;
    private final java.util.ArrayList<Token> toks;
    private final TreeMaker F;
    private final Log log;
    /**
     * Index of the current token; next never moves past the last one, so tok() keeps returning it
     * at the end.
     */
    private int i = 0;
    /** > 0 while trying a reading that may not fit */
    private int speculative = 0;

    public Parser(Scanner scanner, TreeMaker F, Log log) {
	this.scanner = scanner;
	this.toks = scanner.tokens;
	this.F = F;
	this.log = log;
    }

    /** parses a whole file; null after a syntax error */
    public static TopLevel parse(Name sourcefile, String text, Log log) {
	return new Parser(new Scanner(text), new TreeMaker(), log).compilationUnit(sourcefile);
    }

    private Token tok() {
	return toks.get(i);
    }

    private String kind() {
	return toks.get(i).kind;
    }

    private boolean is(String kind) {
	return toks.get(i).kind.equals(kind);
    }

    private boolean peekIs(int n, String kind) {
	// A look past the end of the list is false, not an error.
	return i + n < toks.size() && toks.get(i + n).kind.equals(kind);
    }

    private int pos() {
	return toks.get(i).pos;
    }

    private void next() {
	if (i < toks.size() - 1)
	    i++;
    }

    private boolean accept(String kind) {
	if (!is(kind))
	    return false;
	next();
	return true;
    }

    /** a missing token is reported on the line of the token before */
    private void expect(String kind) {
	if (!accept(kind))
	    error(toks.get(i > 0 ? i - 1 : 0).pos, "'" + kind + "' expected");
    }

    private RuntimeException error(String msg) {
	return error(pos(), msg);
    }

    /**
     * Declared to return an exception so callers can write throw error(...), but it always throws
     * FAIL itself.
     */
    private RuntimeException error(int pos, String msg) {
	if (speculative == 0)
	    log.error(pos, msg);
	throw FAIL;
    }

    private Name ident() {
	if (!is(Scanner.IDENT))
	    error("<identifier> expected");
	Name n = Name.fromString(tok().text);
	next();
	return n;
    }

    /** is the token at i + n a '>' right after the one before? */
    private boolean adjacent(int n, String kind) {
	// Offsets one apart mean nothing between them: '>' '>' '=' at offsets 10, 11 and 12 read as
	// >>=, while "> >" with a space stays two tokens.
	return peekIs(n, kind) && toks.get(i + n).offset == toks.get(i + n - 1).offset + 1;
    }

    private boolean isLiteral() {
	return is(Scanner.INTLIT) || is(Scanner.LONGLIT) || is(Scanner.FLOATLIT) || is(Scanner.DOUBLELIT)
	    || is(Scanner.CHARLIT) || is(Scanner.STRINGLIT);
    }

    private int primitiveTag() {
	// Returns the tag of a primitive type keyword here, or 0.
	for (int t = BYTE; t <= BOOLEAN; t++)
	    if (is(primitives[t]))
		return t;
	return 0;
    }

    public TopLevel compilationUnit(Name sourcefile) {
	// Error positions refer to this source until finally restores the previous one.
	Name prev = log.useSource(sourcefile);
	try {
	    // A scanning error is reported as is and nothing is parsed.
	    if (scanner.error != null) {
		log.error(scanner.errorPos, scanner.error);
		return null;
	    }
	    int pos = pos();
	    Tree pid = null;
	    if (accept("package")) {
		pid = qualident();
		expect(";");
	    }
	    ListBuffer<Tree> defs = new ListBuffer<Tree>();
	    while (is("import")) {
		int p = pos();
		next();
		Tree q = F.at(pos()).Ident(ident());
		while (accept("."))
		    q = F.at(pos()).Select(q, accept("*") ? Name.fromString("*") : ident());
		expect(";");
		defs.append(F.at(p).Import(q));
	    }
	    while (!is(Scanner.EOF))
		if (!accept(";"))
		    defs.append(classDecl(pos(), modifiers()));
	    TopLevel t = F.at(pos).TopLevel(pid, defs.toList());
	    t.sourcefile = sourcefile;
	    return t;
	} catch (RuntimeException e) {
	    // Only the parser's own FAIL becomes a null result; any other exception propagates.
	    if (e != FAIL)
		throw e;
	    return null;
	} finally {
	    log.useSource(prev);
	}
    }

    private Tree qualident() {
	Tree t = F.at(pos()).Ident(ident());
	while (accept("."))
	    t = F.at(pos()).Select(t, ident());
	return t;
    }

    private int modifiers() {
	int flags = 0;
	for (;;) {
	    int f = java.util.Arrays.asList(modifierWords).indexOf(kind());
	    // synchronized followed by '(' starts a statement, so modifiers stops there without
	    // consuming it.
	    if (f < 0 || is("synchronized") && peekIs(1, "("))
		return flags;
	    // Each word sets bit 1 << index; static at index 3 sets 8.
	    flags |= 1 << f;
	    next();
	}
    }

    private ClassDef classDecl(int pos, int flags) {
	boolean intf = is("interface");
	if (!accept("class") && !accept("interface"))
	    error("class or interface expected");
	Name name = ident();
	List<Tree> typarams = typeParamsOpt();
	Tree ext = null;
	List<Tree> impl = new List<Tree>();
	// An interface's extends list is stored like a class's implements list; a class may extend
	// only one type.
	if (!intf && accept("extends"))
	    ext = type();
	if (accept(intf ? "extends" : "implements"))
	    impl = typeList();
	List<Tree> body = classBody(name); // parsed before F.at(pos), as the members' trees move F's position
	return F.at(pos).ClassDef(flags | (intf ? INTERFACE : 0), name, typarams, ext, impl, body);
    }

    private List<Tree> typeList() {
	ListBuffer<Tree> ts = new ListBuffer<Tree>();
	do
	    ts.append(type());
	while (accept(","));
	return ts.toList();
    }

    private List<Tree> classBody(Name className) {
	expect("{");
	ListBuffer<Tree> defs = new ListBuffer<Tree>();
	while (!accept("}")) {
	    if (is(Scanner.EOF))
		error("'}' expected");
	    if (accept(";"))
		continue;
	    int pos = pos(), flags = modifiers();
	    if (is("{")) {
		Block b = block();
		// An initializer block keeps only STATIC from its modifiers.
		b.flags = flags & STATIC;
		defs.append(b);
	    } else if (is("class") || is("interface"))
		defs.append(classDecl(pos, flags));
	    else {
		List<Tree> typarams = typeParamsOpt();
		// An identifier directly followed by '(' is a constructor, named init with no result type;
		// the identifier is not compared with the class name.
		if (is(Scanner.IDENT) && peekIs(1, "(")) {
		    next();
		    defs.append(methodRest(pos, flags, typarams, null, Names.init));
		} else {
		    Tree type = is("void") ? voidType() : type();
		    Name name = ident();
		    if (is("("))
			defs.append(methodRest(pos, flags, typarams, type, name));
		    else {
			varDeclsRest(pos, flags, type, name, defs);
			expect(";");
		    }
		}
	    }
	}
	return defs.toList();
    }

    private Tree voidType() {
	int pos = pos();
	next();
	return F.at(pos).TypeIdent(VOID);
    }

    private MethodDef methodRest(int pos, int flags, List<Tree> typarams, Tree restype, Name name) {
	ListBuffer<Tree> params = new ListBuffer<Tree>();
	expect("(");
	if (!accept(")")) {
	    do {
		int p = pos(), f = modifiers();
		Tree type = type();
		Name n = ident();
		// Brackets after a parameter name make it an array: int a[] gives int[] a.
		params.append(F.at(p).VarDef(f, n, bracketsOpt(type), null));
	    } while (accept(","));
	    expect(")");
	}
	if (restype != null)
	    restype = bracketsOpt(restype);
	List<Tree> thrown = new List<Tree>();
	if (accept("throws")) {
	    ListBuffer<Tree> ts = new ListBuffer<Tree>();
	    do
		ts.append(qualident());
	    while (accept(","));
	    thrown = ts.toList();
	}
	Block body = null;
	// No body, only ';', is stored as a null body.
	if (is("{"))
	    body = block();
	else
	    expect(";");
	return F.at(pos).MethodDef(flags, name, restype, typarams, params.toList(), thrown, body);
    }

    /** the declarators after the first variable's name, each one a VarDef */
    private void varDeclsRest(int pos, int flags, Tree type, Name name, ListBuffer<Tree> defs) {
	for (;;) {
	    Tree init = accept("=") ? varInit() : null;
	    // Each declarator gets its own VarDef with its own brackets: int a, b[] gives int a and
	    // int[] b.
	    defs.append(F.at(pos).VarDef(flags, name, bracketsOpt(type), init));
	    if (!accept(","))
		return;
	    pos = pos();
	    name = ident();
	}
    }

    private Tree varInit() {
	return is("{") ? arrayInit(null) : expression();
    }

    private NewArray arrayInit(Tree elemtype) {
	int pos = pos();
	expect("{");
	ListBuffer<Tree> elems = new ListBuffer<Tree>();
	// A trailing comma is allowed: for {1, 2,} the loop sees '}' after the comma and stops.
	while (!is("}")) {
	    elems.append(varInit());
	    if (!accept(","))
		break;
	}
	expect("}");
	// elemtype is null for an initializer without new, as in int[] a = {1, 2}.
	return (NewArray)F.at(pos).NewArray(elemtype, new List<Tree>(), elems.toList());
    }

    private Tree type() {
	int pos = pos(), tag = primitiveTag();
	Tree t;
	if (tag != 0) {
	    next();
	    t = F.at(pos).TypeIdent(tag);
	} else
	    t = classType();
	return bracketsOpt(t);
    }

    private Tree classType() {
	Tree t = typeArgsOpt(F.at(pos()).Ident(ident()));
	// A '.' continues the type only when an identifier follows, leaving Foo.class and similar to
	// the caller.
	while (is(".") && peekIs(1, Scanner.IDENT)) {
	    next();
	    t = typeArgsOpt(F.at(pos()).Select(t, ident()));
	}
	return t;
    }

    private Tree bracketsOpt(Tree t) {
	// Only '[' directly followed by ']' is a dimension; a '[' with an index expression is left to
	// the caller.
	while (is("[") && peekIs(1, "]")) {
	    int pos = pos();
	    next();
	    next();
	    t = F.at(pos).TypeArray(t);
	}
	return t;
    }

    private Tree typeArgsOpt(Tree t) {
	if (!is("<"))
	    return t;
	int pos = pos();
	next();
	ListBuffer<Tree> args = new ListBuffer<Tree>();
	do {
	    int p = pos();
	    // A wildcard is a TypeParameter named "?" with either an extends or a super bound, never
	    // both.
	    if (accept("?")) {
		Tree ext = accept("extends") ? type() : null;
		Tree sup = ext == null && accept("super") ? type() : null;
		args.append(F.at(p).TypeParameter(Name.fromString("?"), ext, sup));
	    } else
		args.append(type());
	} while (accept(","));
	expect(">");
	return F.at(pos).TypeApply(t, args.toList());
    }

    private List<Tree> typeParamsOpt() {
	ListBuffer<Tree> ps = new ListBuffer<Tree>();
	if (accept("<")) {
	    do {
		int pos = pos();
		Name name = ident();
		Tree ext = accept("extends") ? type() : null;
		// A type parameter takes at most one '&' bound, and only after an extends bound.
		Tree impl = ext != null && accept("&") ? type() : null;
		ps.append(F.at(pos).TypeParameter(name, ext, impl));
	    } while (accept(","));
	    expect(">");
	}
	return ps.toList();
    }

    // statements

    private Block block() {
	int pos = pos();
	expect("{");
	List<Tree> stats = blockStatements();
	expect("}");
	return F.at(pos).Block(0, stats);
    }

    private List<Tree> blockStatements() {
	ListBuffer<Tree> stats = new ListBuffer<Tree>();
	// Stopping at case and default ends one switch group's statements.
	while (!is("}") && !is("case") && !is("default") && !is(Scanner.EOF))
	    blockStatement(stats);
	return stats.toList();
    }

    private void blockStatement(ListBuffer<Tree> stats) {
	int pos = pos();
	// A statement opening with one of these modifiers or with class or interface is a local class
	// or a modified variable.
	if (is("final") || is("abstract") || is("strictfp") || is("class") || is("interface")) {
	    int flags = modifiers();
	    if (is("class") || is("interface"))
		stats.append(classDecl(pos, flags));
	    else
		localVariables(pos, flags, stats);
	} else if (isLocalVariable())
	    localVariables(pos, 0, stats);
	else
	    stats.append(statement());
    }

    private void localVariables(int pos, int flags, ListBuffer<Tree> stats) {
	Tree type = type();
	varDeclsRest(pos, flags, type, ident(), stats);
	expect(";");
    }

    /** does a variable declaration start here (a type followed by a name)? */
    private boolean isLocalVariable() {
	if (primitiveTag() != 0)
	    return !peekIs(1, ".") && !peekIs(1, "[") || peekIs(2, "]");
	if (!is(Scanner.IDENT))
	    return false;
	// For an identifier, reads a type silently and checks that a name follows, as in List<String>
	// x; the index is restored whatever happens.
	int save = i;
	speculative++;
	try {
	    type();
	    return is(Scanner.IDENT);
	} catch (RuntimeException e) {
	    if (e != FAIL)
		throw e;
	    return false;
	} finally {
	    i = save;
	    speculative--;
	}
    }

    private Tree parExpr() {
	expect("(");
	Tree t = expression();
	expect(")");
	return t;
    }

    private Tree statement() {
	int pos = pos();
	String k = kind();
	if (is("{"))
	    return block();
	// The keyword is consumed here; the default case undoes this with i--.
	next();
	switch (k) {
	case ";":
	    // An empty statement becomes an empty block.
	    return F.at(pos).Block(0, new List<Tree>());
	case "if": {
	    Tree cond = parExpr(), then = statement(), elsepart = accept("else") ? statement() : null;
	    return F.at(pos).Conditional(Tree.CONDITIONAL, cond, then, elsepart);
	}
	case "while": {
	    Tree cond = parExpr(), body = statement();
	    return F.at(pos).WhileLoop(cond, body);
	}
	case "do": {
	    Tree body = statement();
	    expect("while");
	    Tree cond = parExpr();
	    expect(";");
	    return F.at(pos).DoLoop(body, cond);
	}
	case "for": {
	    expect("(");
	    ListBuffer<Tree> init = new ListBuffer<Tree>(), step = new ListBuffer<Tree>();
	    // The for initializer is either declarations of one type or a comma list of statement
	    // expressions.
	    if (is("final") || isLocalVariable()) {
		int flags = modifiers();
		varDeclsRest(pos(), flags, type(), ident(), init);
	    } else if (!is(";"))
		expressionStatements(init);
	    expect(";");
	    Tree cond = is(";") ? null : expression();
	    expect(";");
	    if (!is(")"))
		expressionStatements(step);
	    expect(")");
	    Tree body = statement();
	    return F.at(pos).ForLoop(init.toList(), cond, step.toList(), body);
	}
	case "try": {
	    Tree body = block();
	    ListBuffer<Tree> catchers = new ListBuffer<Tree>();
	    while (is("catch")) {
		int p = pos();
		next();
		expect("(");
		int vp = pos(), flags = modifiers();
		Tree type = type();
		VarDef param = F.at(vp).VarDef(flags, ident(), type, null);
		expect(")");
		catchers.append(F.at(p).Catch(param, block()));
	    }
	    Tree finalizer = accept("finally") ? block() : null;
	    // A try needs at least one catch or a finally.
	    if (catchers.length() == 0 && finalizer == null)
		error("'catch' or 'finally' expected");
	    return F.at(pos).Try(body, catchers.toList(), finalizer);
	}
	case "switch": {
	    Tree selector = parExpr();
	    expect("{");
	    ListBuffer<Tree> cases = new ListBuffer<Tree>();
	    while (!accept("}")) {
		int p = pos();
		Tree pat = null;
		if (!accept("default")) {
		    expect("case");
		    pat = expression();
		}
		expect(":");
		cases.append(F.at(p).Case(pat, blockStatements()));
	    }
	    return F.at(pos).Switch(selector, cases.toList());
	}
	case "synchronized": {
	    int flags = 0;
	    // A word collective, exclusive or shared directly before '(' picks the lock mode, stored
	    // as the body block's flags; any other word leaves the flags 0.
	    if (is(Scanner.IDENT) && peekIs(1, "(")) {
		String word = tok().text;
		flags = word.equals("collective") ? COLLECTIVE : word.equals("exclusive") ? EXCLUSIVE
		    : word.equals("shared") ? SHARED : 0;
		if (flags != 0)
		    next();
	    }
	    Tree lock = parExpr();
	    Block body = block();
	    body.flags = flags;
	    return F.at(pos).Synchronized(lock, body);
	}
	case "return": {
	    Tree expr = is(";") ? null : expression();
	    expect(";");
	    return F.at(pos).Return(expr);
	}
	case "throw": {
	    Tree expr = expression();
	    expect(";");
	    return F.at(pos).Throw(expr);
	}
	case "break":
	case "continue": {
	    Name label = is(Scanner.IDENT) ? ident() : null;
	    expect(";");
	    return k.equals("break") ? F.at(pos).Break(label) : F.at(pos).Continue(label);
	}
	case "assert": {
	    Tree cond = expression(), msg = accept(":") ? expression() : null;
	    expect(";");
	    return F.at(pos).Assert(cond, msg);
	}
	default:
	    i--;
	    // An identifier followed by ':' is a label on the next statement.
	    if (is(Scanner.IDENT) && peekIs(1, ":")) {
		Name label = ident();
		next();
		Tree body = statement();
		return F.at(pos).Labelled(label, body);
	    }
	    Tree expr = statementExpression();
	    expect(";");
	    return F.at(pos).Exec(expr);
	}
    }

    private Tree statementExpression() {
	int pos = pos();
	Tree t = expression();
	// Only assignments, increments and decrements, tags strictly between MOD and ASSERT, calls and
	// instance creations may stand as statements.
	if (t.tag == Tree.ASSIGN || t.tag >= Tree.PREINC && t.tag <= Tree.POSTDEC || t.tag > Tree.MOD
	    && t.tag < Tree.ASSERT || t.tag == Tree.APPLY || t.tag == Tree.NEWCLASS)
	    return t;
	// Rewinds to the expression's first token so the error points at where it starts.
	i = indexOf(pos);
	throw error("not a statement");
    }

    private int indexOf(int pos) {
	// Searches back from the current token for one at pos, stopping at index 0 when none matches.
	int j = i;
	while (j > 0 && toks.get(j).pos != pos)
	    j--;
	return j;
    }

    private void expressionStatements(ListBuffer<Tree> stats) {
	do {
	    int pos = pos();
	    stats.append(F.at(pos).Exec(statementExpression()));
	} while (accept(","));
    }

    // expressions

    public Tree expression() {
	int pos = pos();
	Tree t = conditional();
	if (accept("="))
	    return F.at(pos).Assign(t, expression());
	// A found word maps to BITOR plus its index, so += is BITOR + 12; no match gives -1 + BITOR,
	// below BITOR.
	int op = java.util.Arrays.asList(assignops).indexOf(kind()) + Tree.BITOR, n = 1;
	if (is(">") && adjacent(1, ">"))
	    op = adjacent(2, "=") ? Tree.SR : adjacent(2, ">") && adjacent(3, "=") ? Tree.USR : 0;
	if (op < Tree.BITOR)
	    return t;
	if (op == Tree.SR || op == Tree.USR)
	    n = op == Tree.SR ? 3 : 4;
	for (; n > 0; n--)
	    next();
	// Adding ASGOFFSET turns the binary operator's tag into the compound assignment's tag.
	return F.at(pos).Assignop(op + Tree.ASGOFFSET, t, expression());
    }

    private Tree conditional() {
	int pos = pos();
	// Minimum precedence 4 starts at the lowest binary operators; the middle part is a full
	// expression and the last a conditional, so a ? b : c ? d : e nests to the right.
	Tree t = binary(4);
	if (!accept("?"))
	    return t;
	Tree then = expression();
	expect(":");
	return F.at(pos).Conditional(Tree.CONDEXPR, t, then, conditional());
    }

    /** the binary operator here, as {tag, tokens}, or null */
    private int[] binop() {
	if (is("instanceof"))
	    return new int[] { Tree.TYPETEST, 1 };
	if (is(">")) {
	    // Three adjacent '>' give USR, two SR, one GT; '>' then '=' is GE over two tokens, while
	    // >>= and >>>= return null so binary stops and expression reads the assignment.
	    int n = adjacent(1, ">") ? adjacent(2, ">") ? 3 : 2 : 1;
	    if (adjacent(n, "="))
		return n == 1 ? new int[] { Tree.GE, 2 } : null;
	    return new int[] { n == 1 ? Tree.GT : n == 2 ? Tree.SR : Tree.USR, n };
	}
	int k = java.util.Arrays.asList(binops).indexOf(kind());
	return k < 0 ? null : new int[] { Tree.OR + k, 1 };
    }

    private Tree binary(int minPrec) {
	Tree t = unary();
	for (;;) {
	    int[] op = binop();
	    // Precedence climbing: operators below minPrec end the loop, and the right operand is read
	    // at prec + 1, so a - b - c groups as (a - b) - c; instanceof has precedence 10.
	    int prec = op == null ? -1 : op[0] == Tree.TYPETEST ? 10 : gjc.v6.tree.Pretty.precedence(op[0]);
	    if (prec < minPrec)
		return t;
	    int pos = pos();
	    for (int n = op[1]; n > 0; n--)
		next();
	    if (op[0] == Tree.TYPETEST)
		t = F.at(pos).TypeTest(t, type());
	    else
		t = F.at(pos).Operation(op[0], List.make(t, binary(prec + 1)));
	}
    }

    private Tree unary() {
	int pos = pos();
	int op = is("++") ? Tree.PREINC : is("--") ? Tree.PREDEC : is("+") ? Tree.POS : is("-") ? Tree.NEG
	    : is("!") ? Tree.NOT : is("~") ? Tree.COMPL : 0;
	if (op != 0) {
	    next();
	    // '-' directly before an integer literal becomes part of the literal, so -2147483648 is
	    // accepted although 2147483648 alone is not.
	    if (op == Tree.NEG && (is(Scanner.INTLIT) || is(Scanner.LONGLIT)))
		return selectors(literal(true));
	    return F.at(pos).Operation(op, List.make(unary()));
	}
	if (is("(")) {
	    // A '(' that does not start a cast is parsed below as a parenthesised expression.
	    Tree cast = castType();
	    if (cast != null)
		return F.at(pos).TypeCast(cast, unary());
	}
	Tree t = selectors(primary());
	// Any number of postfix ++ or -- wrap the operand, the first innermost.
	while (is("++") || is("--")) {
	    t = F.at(pos()).Operation(is("++") ? Tree.POSTINC : Tree.POSTDEC, List.make(t));
	    next();
	}
	return t;
    }

    /** the type of a cast that starts here, past its ')'; else null and nothing read */
    private Tree castType() {
	int save = i;
	next();
	speculative++;
	try {
	    boolean primitive = primitiveTag() != 0;
	    Tree type = type();
	    expect(")");
	    String k = kind();
	    // The cast is taken only if the next token can start an operand, or always for a primitive
	    // type: (String) x is a cast, while (a) + b is not and reads as (a) plus b.
	    if (primitive || k.equals(Scanner.IDENT) || isLiteral() || k.equals("(")
		|| k.equals("this") || k.equals("super") || k.equals("new") || k.equals("!") || k.equals("~")
		|| k.equals("true") || k.equals("false") || k.equals("null"))
		return type;
	} catch (RuntimeException e) {
	    if (e != FAIL)
		throw e;
	} finally {
	    // speculative is lowered before i is reset; after a cast i stays past the ')'.
	    speculative--;
	}
	i = save;
	return null;
    }

    private Tree primary() {
	int pos = pos();
	String k = kind();
	if (isLiteral())
	    return literal(false);
	if (is(Scanner.IDENT)) {
	    Tree t = F.at(pos).Ident(ident());
	    // A bare name followed by '(' is a call; qualified calls like a.b(c) are built by
	    // selectors.
	    return is("(") ? F.at(pos).Apply(t, arguments()) : t;
	}
	// A primitive type or void as an expression can only be a class literal such as int[].class.
	if (primitiveTag() != 0 || is("void")) {
	    Tree t = bracketsOpt(is("void") ? voidType() : type());
	    expect(".");
	    expect("class");
	    return F.at(pos).Select(t, Names._class);
	}
	next();
	switch (k) {
	case "true":
	case "false":
	case "null":
	    return F.at(pos).Ident(Name.fromString(k));
	case "(": {
	    Tree t = expression();
	    expect(")");
	    return t;
	}
	case "this":
	case "super": {
	    Tree t = F.at(pos).Ident(k.equals("this") ? Names._this : Names._super);
	    return is("(") ? F.at(pos).Apply(t, arguments()) : t;
	}
	case "new":
	    return creator(pos, null);
	default:
	    // Steps back so the error points at the offending token.
	    i--;
	    throw error("illegal start of expression");
	}
    }

    private Tree selectors(Tree t) {
	for (;;) {
	    int pos = pos();
	    if (accept(".")) {
		if (accept("class"))
		    t = F.at(pos).Select(t, Names._class);
		else if (accept("this"))
		    t = F.at(pos).Select(t, Names._this);
		else if (accept("new")) {
		    t = creator(pos, t);
		    // A creation with an at clause ends the chain, so no further .x or [i] is applied to
		    // it.
		    if (t.tag == Tree.NEWCLASS && ((NewClass)t).at != null)
			return t;
		} else {
		    t = F.at(pos).Select(t, accept("super") ? Names._super : ident());
		    if (is("("))
			t = F.at(pos).Apply(t, arguments());
		}
	    } else if (is("[") && peekIs(1, "]")) {
		t = bracketsOpt(t);
		expect(".");
		expect("class");
		t = F.at(pos).Select(t, Names._class);
	    } else if (accept("[")) {
		Tree index = expression();
		expect("]");
		t = F.at(pos).Indexed(t, index);
	    } else
		return t;
	}
    }

    private List<Tree> arguments() {
	ListBuffer<Tree> args = new ListBuffer<Tree>();
	expect("(");
	if (!accept(")")) {
	    do
		args.append(expression());
	    while (accept(","));
	    expect(")");
	}
	return args.toList();
    }

    private Tree creator(int pos, Tree encl) {
	int tag = primitiveTag();
	Tree type;
	if (tag != 0) {
	    type = F.at(pos()).TypeIdent(tag);
	    next();
	} else
	    type = classType();
	if (is("[")) {
	    // new int[]{...} reads an array initializer with element type int.
	    if (peekIs(1, "]"))
		return arrayInit(((TypeArray)bracketsOpt(type)).elemtype);
	    ListBuffer<Tree> dims = new ListBuffer<Tree>();
	    // Sized dimensions come first, then empty pairs: new int[n][] has one dimension expression
	    // and type int[].
	    while (is("[") && !peekIs(1, "]")) {
		next();
		dims.append(expression());
		expect("]");
	    }
	    return F.at(pos).NewArray(bracketsOpt(type), dims.toList(), null);
	}
	// A primitive type after new must be an array creation.
	if (tag != 0)
	    error("'[' expected");
	List<Tree> args = arguments();
	ClassDef body = null;
	if (is("{")) {
	    int p = pos();
	    // A body after the arguments is an anonymous class with an empty name.
	    body = F.at(p).ClassDef(0, Names.empty, new List<Tree>(), null, new List<Tree>(), classBody(Names.empty));
	}
	NewClass t = F.at(pos).NewClass(encl, type, args, body);
	// at is recognised only as an identifier right after the creation; its operand is a unary
	// expression, so new C() at nodes[i] takes nodes[i] as the node.
	if (is(Scanner.IDENT) && tok().text.equals("at")) {
	    next();
	    t.at = unary();
	}
	return t;
    }

    private Tree literal(boolean negative) {
	Token t = tok();
	int pos = pos();
	next();
	String s = t.text;
	switch (t.kind) {
	case Scanner.INTLIT:
	case Scanner.LONGLIT: {
	    boolean isLong = t.kind.equals(Scanner.LONGLIT);
	    // A long literal loses its L suffix; 0x1F is read in base 16 and 017 in base 8, while 0
	    // alone stays decimal.
	    String digits = isLong ? s.substring(0, s.length() - 1) : s;
	    int radix = 10;
	    if (digits.startsWith("0x") || digits.startsWith("0X")) {
		radix = 16;
		digits = digits.substring(2);
	    } else if (digits.length() > 1 && digits.startsWith("0"))
		radix = 8;
	    BigInteger v = new BigInteger(digits, radix);
	    int bits = isLong ? 64 : 32;
	    // Decimal values may reach the signed maximum, or one more after '-'; hex and octal may
	    // use all 32 or 64 bits, so 0xFFFFFFFF is accepted and becomes -1 through intValue.
	    if (radix == 10 ? v.compareTo(BigInteger.ONE.shiftLeft(bits - 1).subtract(negative ? BigInteger.ZERO : BigInteger.ONE)) > 0
		: v.bitLength() > bits) {
		// Steps back so the error points at the literal.
		i--;
		error("integer number too large: " + s);
	    }
	    if (negative)
		v = v.negate();
	    return F.at(pos).Literal(isLong ? LONG : INT, isLong ? (Object)v.longValue() : (Object)v.intValue());
	}
	case Scanner.FLOATLIT:
	    return F.at(pos).Literal(FLOAT, Float.valueOf(s));
	case Scanner.DOUBLELIT:
	    return F.at(pos).Literal(DOUBLE, Double.valueOf(s));
	case Scanner.CHARLIT:
	    return F.at(pos).Literal(CHAR, Scanner.unquote(s).charAt(0));
	default:
	    // String literals are stored with the CLASS tag and their unquoted text.
	    return F.at(pos).Literal(CLASS, Scanner.unquote(s));
	}
    }
}
