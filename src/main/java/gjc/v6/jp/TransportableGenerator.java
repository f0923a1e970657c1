/*
 * Produces, as Java source text, the marshalling, unmarshalling-constructor, deep-cloning and
 * reference-walking members of a class, and splices them into its definition. members walks the
 * instance fields once, appending one line per field to each body, and chains to the superclass's
 * versions when that class is transportable. generate first records final fields that have
 * initializers, then parses the text as a class body, appends the parsed members and adds
 * Transportable and, when required, Patchable to the implemented interfaces. Both sets live as
 * long as this generator, across calls.
 */
package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Scope;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.parser.Parser;
import gjc.v6.tree.Tree;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

/**
 * Generates the members that make a class a uka.transport.Transportable: marshal, the
 * unmarshalling constructor, deep cloning and, where Tools asks for it, descendReferences; all
 * built from the class's instance fields.
 */
public class TransportableGenerator implements Flags {
    final Tools tools;
    /** the classes of this compilation that get the members, so their subclasses chain to them */
    public final java.util.Set<Symbol> generated = new java.util.HashSet<Symbol>();
    /** the final fields of this compilation that their initializer sets, left to it as constants are */
    final java.util.Set<Symbol> initialized = new java.util.HashSet<Symbol>();

    public TransportableGenerator(Tools tools) {
	this.tools = tools;
    }

    /** the instance fields of c in declaration order */
    private List<Symbol.VarSymbol> fields(Symbol.ClassSymbol c) {
	// Each non-static field on the scope's sibling chain is prepended, so the list is in reverse
	// chain order.
	List<Symbol.VarSymbol> fs = new List<Symbol.VarSymbol>();
	for (Scope.Entry e = c.members().elems; e != null; e = e.sibling)
	    if (e.sym.kind == Symbol.VAR && !tools.isStatic(e.sym))
		fs = fs.prepend((Symbol.VarSymbol)e.sym);
	return fs;
    }

    private boolean transportable(Symbol.ClassSymbol c) {
	return generated.contains(c) || tools.isTransportable(c);
    }

    private static String primitive(Type t) {
	// Capitalizes the type's printed name to choose the stream method, e.g. int gives writeInt and
	// readInt.
	String n = t.toString();
	return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    private static String indent(StringBuilder body) {
	// Indents every line by four; trim removes the indent left after the last newline, and an
	// empty body gives "" so the template's braces close directly.
	return body.length() == 0 ? "" : "    " + body.toString().replace("\n", "\n    ").trim() + "\n";
    }

    /** the members for class c, as source text */
    public String members(Symbol.ClassSymbol c) {
	Symbol.ClassSymbol sup = tools.getSuperClass(c);
	// A transportable superclass is chained to: marshal calls it first, the unmarshalling
	// constructor passes stream and id up, and deepCloneReferences calls it first.
	boolean chain = transportable(sup);
	SourceGenerator g = new SourceGenerator();
	SourceGenerator.Scope s = new SourceGenerator.Scope();
	s.set("name", c.name);
	s.set("type", c.type);
	StringBuilder marshal = new StringBuilder(chain ? "super.marshal(_stream);\n" : "");
	// Without chaining, the object calls super() and registers itself under _id before any field
	// is read.
	StringBuilder unmarshal = new StringBuilder(chain ? "super(_stream, _id);\n" : "super();\n_stream.register(this, _id);\n");
	StringBuilder clone = new StringBuilder(chain ? "super.deepCloneReferences(_helper);\n" : "");
	// descendReferences calls super only when the superclass is patchable, or was generated here
	// and gets Patchable injected.
	boolean superDescends = tools.isPatchable(sup) || generated.contains(sup) && tools.requiresPatchableInjection(sup);
	StringBuilder descend = new StringBuilder(superDescends ? "super.descendReferences(_consumer);\n" : "");
	for (Symbol.VarSymbol v : fields(c)) {
	    String f = "this." + v.name;
	    boolean isFinal = tools.isFinal(v), primitive = v.type.isPrimitive();
	    // Transient fields are never written or read; on cloning a non-final one is reset to
	    // false, 0 or null.
	    if (tools.isTransient(v)) {
		if (!isFinal)
		    clone.append(f).append(" = ").append(primitive ? v.type.tag == Type.BOOLEAN ? "false" : "0" : "null").append(";\n");
		continue;
	    }
	    // Constants and final fields set by their initializer are skipped entirely, since the
	    // initializer already sets them.
	    if (tools.isConstant(v) || initialized.contains(v))
		continue;
	    // An int count gives writeInt(this.count) and this.count = _stream.readInt(); a Foo field
	    // gives writeObject and a cast (Foo)_stream.readObject(), or the Anonymous methods when
	    // anonymous marshaling applies or the type is immutable.
	    boolean anonymous = !primitive && (tools.useAnonymousMarshaling(v) || tools.isImmutable(v.type));
	    String how = primitive ? primitive(v.type) : anonymous ? "Anonymous" : "Object";
	    marshal.append("_stream.write").append(how).append("(").append(f).append(");\n");
	    unmarshal.append(f).append(" = ").append(primitive ? "" : "(" + v.type + ")").append("_stream.read")
		    .append(how).append("();\n");
	    if (!primitive) {
		descend.append("_consumer.consume(").append(f).append(");\n");
		// Only non-final fields of mutable reference types are deep cloned; immutable values stay
		// shared with the copy.
		if (!isFinal && !tools.isImmutable(v.type))
		    clone.append(f).append(" = (").append(v.type).append(")_helper.doDeepClone(").append(f).append(");\n");
	    }
	}
	// restoreAfterUnmarshal runs last, after every field is read or cloned.
	if (tools.hasRestoreMethod(c)) {
	    unmarshal.append("this.restoreAfterUnmarshal();\n");
	    clone.append("this.restoreAfterUnmarshal();\n");
	}
	s.setConst("marshal", indent(marshal));
	s.setConst("unmarshal", indent(unmarshal));
	s.setConst("clone", indent(clone));
	s.setConst("descend", indent(descend));
	g.append(s, "public void marshal(uka.transport.MarshalStream _stream) throws java.io.IOException {\n@marshal@}");
	g.append(s, "public @name@(uka.transport.UnmarshalStream _stream, int _id)"
		 + " throws java.io.IOException, java.lang.ClassNotFoundException {\n@unmarshal@}");
	if (tools.requiresDeepCloneableSupport(c)) {
	    // deepClone makes a shallow clone, registers the pair with the helper, and then lets the
	    // copy clone its own references.
	    g.append(s, "public Object deepClone(uka.transport.DeepClone _helper) throws CloneNotSupportedException {\n"
		     + "    Object _copy = clone();\n    _helper.add(this, _copy);\n"
		     + "    ((@type@)_copy).deepCloneReferences(_helper);\n    return _copy;\n}");
	    g.append(s, "protected void deepCloneReferences(uka.transport.DeepClone _helper) throws CloneNotSupportedException {\n@clone@}");
	}
	if (tools.requiresPatchableInjection(c))
	    g.append(s, "public void descendReferences(uka.patch.ReferenceConsumer _consumer) {\n@descend@}");
	return g.toString();
    }

    /** adds the members, and the interfaces they implement, to a class of this compilation */
    public void generate(Tree.ClassDef cd, Log log) {
	// A first pass notes whether a constructor is declared and records each final field with an
	// initializer, so members skips it.
	boolean hasConstructor = false;
	for (Tree d : cd.defs) {
	    hasConstructor |= d.tag == Tree.METHODDEF && tools.isConstructor((Tree.MethodDef)d);
	    if (d.tag == Tree.VARDEF && ((Tree.VarDef)d).init != null && tools.isFinal(((Tree.VarDef)d).sym))
		initialized.add(((Tree.VarDef)d).sym);
	}
	String members = members(cd.sym);
	if (!hasConstructor) // keeps the default constructor, which the one added would hide
	    members = gjc.v6.tree.TreeInfo.flagNames(cd.flags & (PUBLIC | PROTECTED | PRIVATE)) + " " + cd.name + "() {\n}\n" + members;
	// Wrapping the text in a class of the same name lets it be parsed as a class body; the made-up
	// source name labels any syntax error.
	Tree.TopLevel t = Parser.parse(Name.fromString(cd.name + " (transport members)"),
				       "class " + cd.name + " {\n" + members + "}\n", log);
	ListBuffer<Tree> defs = new ListBuffer<Tree>().appendList(cd.defs);
	// The parsed members follow the existing ones.
	cd.defs = defs.appendList(((Tree.ClassDef)t.defs.head).defs).toList();
	// Transportable is put first in the implements list, and Patchable before it when required.
	List<Tree> implementing = cd.implementing.prepend(tools.getRef(Name.fromString("uka.transport.Transportable").toList()));
	if (tools.requiresPatchableInjection(cd.sym))
	    implementing = implementing.prepend(tools.getRef(Name.fromString("uka.patch.Patchable").toList()));
	cd.implementing = implementing;
    }
}
