/*
 * Builds the Java source of a stub and a skeleton class for a remote class from its remote
 * interfaces and their methods. remoteInterfaces collects the interfaces and methods orders their
 * methods, and generate numbers them from zero in that order, so a stub's invoke and the
 * skeleton's switch case agree on each number. Both sources are produced from templates filled
 * through a SourceGenerator scope, with an inner scope per method holding its parameters, packing
 * code, call and result handling.
 */
package gjc.v6.jp;

import gjc.v6.code.Scope;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;

/**
 * Generates KaRMI stubs and skeletons for a remote class X. The stub X_KStub extends the
 * configured RemoteStub and implements X's remote interfaces: each method packs its basic
 * parameters into a byte array and its object parameters into an array, and invokes through the
 * stub's RemoteRef by the method's number. The skeleton X_KSkel unpacks them and calls X.
 */
public class KaRMIcGenerator {
    /** byte sizes of byte, char, short, int, long, float, double, boolean */
    public static final int[] SIZEOF = { 1, 2, 2, 4, 8, 4, 8, 1 };
    /** index into SIZEOF by type tag */
    public static final int[] IDX = { -1, 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Indexed by type tag, parallel with accessors, to box a basic result.
     */
    private static final String[] wrappers = { null, "Byte", "Character", "Short", "Integer", "Long", "Float",
	"Double", "Boolean" };
    /**
     * Indexed by type tag; the entry completes ByteBuffer's put or get method name for that tag.
     */
    private static final String[] accessors = { null, "", "Char", "Short", "Int", "Long", "Float", "Double", "" };

    final JPSymtab syms;
    final RemoteNames rnames;
    /** the configured Remote */
    final Type remote;

    public KaRMIcGenerator(JPSymtab syms, RemoteNames rnames) {
	this.syms = syms;
	this.rnames = rnames;
	this.remote = syms.reader.loadClass(rnames.nameRemote).type;
    }

    /** the interfaces of c and its superclasses that extend Remote, Remote itself left out */
    public List<Type> remoteInterfaces(Symbol.ClassSymbol c) {
	// A LinkedHashSet keeps the first-seen order and drops an interface met again on a superclass.
	java.util.LinkedHashSet<Type> found = new java.util.LinkedHashSet<Type>();
	// Only the direct interfaces of c and of each superclass are checked, until supertype() gives
	// null.
	for (Type t = c.type; t != null; t = t.supertype())
	    for (Type i : t.interfaces())
		if (i.erasure().subType(remote) && i.tsym != remote.tsym)
		    found.add(i.erasure());
	ListBuffer<Type> l = new ListBuffer<Type>();
	for (Type t : found)
	    l.append(t);
	return l.toList();
    }

    /** the methods of the remote interfaces, in the order that numbers them */
    List<Symbol.MethodSymbol> methods(List<Type> interfaces) {
	// Keyed by name and erased argument types, so the numbering follows the sorted keys and a
	// method declared in several interfaces is listed once.
	java.util.TreeMap<String, Symbol.MethodSymbol> ms = new java.util.TreeMap<String, Symbol.MethodSymbol>();
	for (Type i : interfaces)
	    collect(i, ms);
	ListBuffer<Symbol.MethodSymbol> l = new ListBuffer<Symbol.MethodSymbol>();
	for (Symbol.MethodSymbol m : ms.values())
	    l.append(m);
	return l.toList();
    }

    private void collect(Type i, java.util.Map<String, Symbol.MethodSymbol> ms) {
	// A class's own non-static methods are taken before those of its superinterfaces, so the first
	// key found keeps its symbol.
	for (Scope.Entry e = ((Symbol.ClassSymbol)i.tsym).members().elems; e != null; e = e.sibling)
	    if (e.sym.kind == Symbol.MTH && (e.sym.flags() & Symbol.STATIC) == 0 && !ms.containsKey(key(e.sym)))
		ms.put(key(e.sym), (Symbol.MethodSymbol)e.sym);
	for (Type j : i.interfaces())
	    collect(j, ms);
    }

    private static String key(Symbol m) {
	return m.name + "(" + ((Type.MethodType)m.type).argtypes + ")";
    }

    /** the sources of X_KStub and X_KSkel */
    public String[] generate(Symbol.ClassSymbol c) {
	List<Type> interfaces = remoteInterfaces(c);
	SourceGenerator stub = new SourceGenerator(), skel = new SourceGenerator();
	SourceGenerator.Scope s = new SourceGenerator.Scope();
	// A package declaration is emitted only for a class whose owner is a named package.
	s.setConst("package", c.owner.kind == Symbol.PCK && c.owner.name.length() > 0 ? "package " + c.owner.fullName() + ";\n" : "");
	s.set("name", c.name);
	s.set("class", c.type);
	s.set("stubbase", rnames.nameRemoteStub);
	s.set("ref", rnames.nameRemoteRef);
	s.set("skeleton", rnames.nameRemoteSkeleton);
	StringBuilder is = new StringBuilder();
	for (Type i : interfaces)
	    is.append(is.length() > 0 ? ", " : "").append(i);
	s.setConst("interfaces", is.toString());
	stub.append(s, "@package@public class @name@_KStub extends @stubbase@ implements @interfaces@ {");
	skel.append(s, "@package@public class @name@_KSkel implements @skeleton@ {");
	stub.indent(4);
	skel.indent(4);
	stub.append(s, "public @name@_KStub(@ref@ ref) {\n    super(ref);\n}");
	skel.append(s, "public Object dispatch(java.rmi.Remote _target, int _method, byte[] _basic, Object[] _objects)"
		    + " throws Exception {\n    @class@ _impl = (@class@)_target;\n"
		    + "    java.nio.ByteBuffer _buffer = java.nio.ByteBuffer.wrap(_basic);\n    switch (_method) {");
	int number = 0;
	for (Symbol.MethodSymbol m : methods(interfaces)) {
	    MethodInfo mi = new MethodInfo(syms, m);
	    MethodInfo.SortedParams sorted = new MethodInfo.SortedParams(mi);
	    SourceGenerator.Scope ms = s.createInner();
	    mi.set(ms);
	    ms.setConst("number", "" + number++);
	    ms.setConst("size", "" + sorted.basicSize);
	    StringBuilder pack = new StringBuilder(), args = new StringBuilder(), objects = new StringBuilder();
	    int offset = 0, object = 0;
	    // Basic parameters are packed one after another in parameter order: one whose tag indexes
	    // Int and size 4 at offset 0 puts the next at offset 4; a boolean is stored as byte 1 or 0
	    // and read back by comparing with 0.
	    for (List<MethodInfo.ParamInfo> l = mi.params; l.nonEmpty(); l = l.tail) {
		Type t = l.head.type;
		args.append(l != mi.params ? ", " : "");
		if (t.tag <= Type.BOOLEAN) {
		    String value = t.tag == Type.BOOLEAN ? "(byte)(" + l.head.name + " ? 1 : 0)" : l.head.name.toString();
		    pack.append("_buffer.put").append(accessors[t.tag]).append("(").append(offset).append(", ").append(value).append(");\n");
		    String get = "_buffer.get" + accessors[t.tag] + "(" + offset + ")";
		    args.append(t.tag == Type.BOOLEAN ? get + " != 0" : get);
		    offset += SIZEOF[IDX[t.tag]];
		} else {
		    // Object parameters fill the objects array in order, and the skeleton casts each slot
		    // back to the parameter type.
		    objects.append(object > 0 ? ", " : "").append(l.head.name);
		    args.append("(").append(t).append(")_objects[").append(object++).append("]");
		}
	    }
	    ms.setConst("pack", pack.toString().replace("\n", "\n    "));
	    ms.setConst("objects", objects.toString());
	    ms.set("call", "_impl.@fun@(" + args + ")");
	    Type res = mi.type;
	    // A basic result is cast to its wrapper, so the stub hands back the boxed value that
	    // invoke returns.
	    ms.setConst("result", res == Type.voidType ? "" : res.tag <= Type.BOOLEAN
			? "return (" + wrappers[res.tag] + ")_result;" : "return (" + res + ")_result;");
	    StringBuilder rethrow = new StringBuilder();
	    // Each listed exception, RuntimeException first, gets an instanceof test so a
	    // ServerException's cause is rethrown as that type; any other cause lets the
	    // ServerException itself be thrown.
	    for (String e : ("RuntimeException, " + ms.get("thrownstub")).split(", "))
		rethrow.append("        if (_cause instanceof ").append(e).append(")\n            throw (").append(e).append(")_cause;\n");
	    ms.setConst("rethrow", rethrow.toString());
	    stub.append(ms, "public @type@ @fun@(@params@)@ throws (thrownstub)@ {\n"
			+ "    byte[] _basic = new byte[@size@];\n    java.nio.ByteBuffer _buffer = java.nio.ByteBuffer.wrap(_basic);\n"
			+ "    @pack@Object[] _objects = { @objects@ };\n    Object _result;\n    try {\n"
			+ "        _result = ref.invoke(this, @number@, _basic, _objects);\n"
			+ "    } catch (java.rmi.ServerException _e) {\n        Throwable _cause = _e.getCause();\n@rethrow@"
			+ "        throw _e;\n    }\n    @result@\n}");
	    // A void method's case returns null after the call; others return the call's value.
	    skel.append(ms, res == Type.voidType ? "    case @number@:\n        @call@;\n        return null;"
			: "    case @number@:\n        return @call@;");
	}
	stub.unindent(4);
	stub.append(s, "}");
	// A method number with no case ends in an UnmarshalException naming that number.
	skel.append(s, "    }\n    throw new java.rmi.UnmarshalException(\"no method \" + _method);\n}");
	skel.unindent(4);
	skel.append(s, "}");
	return new String[] { stub.toString(), skel.toString() };
    }
}
