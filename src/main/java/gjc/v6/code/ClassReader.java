/*
 * Finds classes by dotted full name and turns them into compiler symbols. Classes entered from
 * source come from the classes map; otherwise a class-path loader loads the class with reflection,
 * and enterClass makes a symbol that complete later fills with supertypes and members. generic and
 * typeOf turn reflected types into the compiler's Type objects, caching type variables. loadClass
 * gives a placeholder symbol when a class is found nowhere, so that lookups always return
 * something.
 */
package gjc.v6.code;

import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Finds classes: those the front end entered from source first, else those of the class path,
 * read with reflection. A class that exists nowhere gets an empty placeholder symbol.
 */
public class ClassReader implements Symbol.Completer, Flags, Kinds, TypeTags {
    /** classes by full name; the front end enters its source classes here */
    public final java.util.HashMap<Name, Symbol.ClassSymbol> classes = new java.util.HashMap<Name, Symbol.ClassSymbol>();
    /**
     * One symbol per dotted package name, so each package name is entered only once.
     */
    private final java.util.HashMap<Name, Symbol.TypeSymbol> packages = new java.util.HashMap<Name, Symbol.TypeSymbol>();
    /**
     * Reflected classes by dotted name; classFor also stores null for names it could not load, so
     * they are not tried again.
     */
    private final java.util.HashMap<Name, Class<?>> loaded = new java.util.HashMap<Name, Class<?>>();
    /**
     * Loads only the given class path entries over the platform loader; Main also reads
     * jp.properties and karmi.properties through it.
     */
    public final ClassLoader loader;
    /** the symbol of array types' members (length, clone) */
    public final Symbol.ClassSymbol arrayClass;

    /**
     * Empty path entries are skipped, and an entry that does not form a URL throws
     * IllegalArgumentException naming it.
     */
    public ClassReader(String classpath) {
	java.util.ArrayList<URL> urls = new java.util.ArrayList<URL>();
	if (classpath != null)
	    for (String s : classpath.split(File.pathSeparator))
		if (s.length() > 0)
		    try {
			urls.add(new File(s).toURI().toURL());
		    } catch (java.net.MalformedURLException e) {
			throw new IllegalArgumentException(s, e);
		    }
	ClassLoader parent;
	try {
	    // getPlatformClassLoader is looked up by reflection so that this also runs where the
	    // method does not exist.
	    parent = (ClassLoader)ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
	} catch (Exception e) {
	    parent = null; // Java 8: the bootstrap loader
	}
	loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
	// Array types share this one class, whose supertype is Object and whose members are a final
	// int length and a clone returning Object.
	arrayClass = new Symbol.ClassSymbol(PUBLIC, Name.fromString("Array"), Symbol.emptyPackage);
	Symbol.ClassSymbol obj = loadClass(Name.fromString("java.lang.Object"));
	((Type.ClassType)arrayClass.type).supertype_field = obj.type;
	((Type.ClassType)arrayClass.type).interfaces_field = new List<Type>();
	arrayClass.members_field.enter(new Symbol.VarSymbol(PUBLIC | FINAL, Names.length, Type.intType, arrayClass));
	arrayClass.members_field.enter(new Symbol.MethodSymbol(PUBLIC, Name.fromString("clone"),
		new Type.MethodType(new List<Type>(), obj.type, new List<Type>()), arrayClass));
    }

    /** the package of the given full name, made on first use */
    public Symbol.TypeSymbol enterPackage(Name fullname) {
	// Parents are entered first, so "a.b.c" enters "a", then "a.b", each owning the next, and the
	// symbol made is named "c".
	if (fullname == Names.empty)
	    return Symbol.emptyPackage;
	Symbol.TypeSymbol p = packages.get(fullname);
	if (p == null) {
	    String s = fullname.toString();
	    int dot = s.lastIndexOf('.');
	    Symbol owner = dot < 0 ? Symbol.emptyPackage : enterPackage(Name.fromString(s.substring(0, dot)));
	    p = new Symbol.TypeSymbol(PCK, Name.fromString(s.substring(dot + 1)), null, owner);
	    p.type = new Type(PACKAGE, p);
	    packages.put(fullname, p);
	}
	return p;
    }

    /** the class of the given full name, or null if there is none */
    public Symbol.ClassSymbol findClass(Name fullname) {
	// A class entered from source hides a class-path class of the same name.
	Symbol.ClassSymbol c = classes.get(fullname);
	if (c != null)
	    return c;
	Class<?> k = classFor(fullname.toString());
	return k == null ? null : enterClass(k);
    }

    /** the class of the given full name; a placeholder if there is none */
    public Symbol.ClassSymbol loadClass(Name fullname) {
	// The placeholder has the simple name, its package as owner, no interfaces and Object as
	// supertype; Object's own placeholder gets no supertype, since asking for it again would
	// recurse without end.
	Symbol.ClassSymbol c = findClass(fullname);
	if (c == null) {
	    String s = fullname.toString();
	    int dot = s.lastIndexOf('.');
	    c = new Symbol.ClassSymbol(PUBLIC, Name.fromString(s.substring(dot + 1)),
		    enterPackage(Name.fromString(dot < 0 ? "" : s.substring(0, dot))));
	    Type.ClassType ct = (Type.ClassType)c.type;
	    ct.interfaces_field = new List<Type>();
	    if (!s.equals("java.lang.Object"))
		ct.supertype_field = loadClass(Name.fromString("java.lang.Object")).type;
	    // Storing the placeholder makes later lookups of the same name return this symbol and not
	    // a new one.
	    classes.put(fullname, c);
	}
	return c;
    }

    /** the loaded class of a dotted name; a nested class may be named with dots too */
    private Class<?> classFor(String name) {
	Name key = Name.fromString(name);
	if (loaded.containsKey(key))
	    return loaded.get(key);
	Class<?> k = null;
	// Each failure turns the last remaining dot into '$', so "a.B.C" is tried as "a.B.C", then
	// "a.B$C", then "a$B$C"; once no dot is left the loop ends with null. A LinkageError counts as
	// a failure too.
	for (String n = name; k == null; ) {
	    try {
		k = Class.forName(n, false, loader);
	    } catch (ClassNotFoundException | LinkageError e) {
		int dot = n.lastIndexOf('.');
		if (dot < 0)
		    break;
		n = n.substring(0, dot) + "$" + n.substring(dot + 1);
	    }
	}
	loaded.put(key, k);
	return k;
    }

    private Symbol.ClassSymbol enterClass(Class<?> k) {
	// The map key uses dots for '$', so "a.B$C" is stored as "a.B.C", the form findClass is given.
	Name fullname = Name.fromString(k.getName().replace('$', '.'));
	Symbol.ClassSymbol c = classes.get(fullname);
	if (c == null) {
	    Class<?> outer = k.getDeclaringClass();
	    // A nested class is owned by its enclosing class's symbol, entered first; a top-level
	    // class by its package, or the empty package when getPackage is null.
	    Symbol owner = outer != null ? enterClass(outer)
		: enterPackage(Name.fromString(k.getPackage() == null ? "" : k.getPackage().getName()));
	    // A nested class's simple name follows the last '$' ("a.B$C" gives "C"), a top-level one's
	    // follows the last '.'.
	    String simple = k.getName().substring(k.getName().lastIndexOf(outer != null ? '$' : '.') + 1);
	    // Only the low twelve modifier bits become the symbol's flags.
	    c = new Symbol.ClassSymbol(k.getModifiers() & 0xfff, Name.fromString(simple), owner);
	    if (outer != null)
		((Type.ClassType)c.type).outer_field = owner.type;
	    // Supertypes and members are not read here; complete reads them on this reader's behalf.
	    c.completer = this;
	    classes.put(fullname, c);
	    // complete finds the reflected class again by c.fullname in loaded.
	    loaded.put(fullname, k);
	}
	return c;
    }

    /** fills a class read by reflection with its supertypes and members */
    public void complete(Symbol.ClassSymbol c) {
	// complete only works on symbols that enterClass made, since only they have a class in loaded.
	Class<?> k = loaded.get(c.fullname);
	Type.ClassType ct = (Type.ClassType)c.type;
	ListBuffer<Type> tvs = new ListBuffer<Type>();
	for (TypeVariable<?> v : k.getTypeParameters())
	    tvs.append(generic(v));
	c.typarams = tvs.toList();
	// Object, interfaces and primitives have no superclass; interfaces get Object as supertype and
	// Object keeps none.
	if (k.getSuperclass() != null)
	    ct.supertype_field = generic(k.getGenericSuperclass());
	else if (k.isInterface())
	    ct.supertype_field = loadClass(Name.fromString("java.lang.Object")).type;
	ListBuffer<Type> is = new ListBuffer<Type>();
	for (java.lang.reflect.Type i : k.getGenericInterfaces())
	    is.append(generic(i));
	ct.interfaces_field = is.toList();
	Scope s = c.members_field;
	// Members are entered in order: nested classes, fields, methods, then constructors. A
	// LinkageError drops everything after the member that raised it.
	try {
	    for (Class<?> n : k.getDeclaredClasses())
		s.enter(enterClass(n));
	    for (Field f : k.getDeclaredFields())
		if (!f.isSynthetic()) {
		    Symbol.VarSymbol v = new Symbol.VarSymbol(f.getModifiers() & 0xfff, Name.fromString(f.getName()), typeOf(f.getType()), c);
		    v.gtype = generic(f.getGenericType());
		    s.enter(v);
		}
	    for (Method m : k.getDeclaredMethods())
		if (!m.isSynthetic() && !m.isBridge())
		    s.enter(method(m, m.getName(), m.getParameterTypes(), m.getGenericParameterTypes(),
			    m.getGenericReturnType(), m.getExceptionTypes(), c));
	    // Constructors are entered as methods named <init> with a void result.
	    for (Constructor<?> m : k.getDeclaredConstructors())
		if (!m.isSynthetic())
		    s.enter(method(m, "<init>", m.getParameterTypes(), m.getGenericParameterTypes(), void.class,
			    m.getExceptionTypes(), c));
	} catch (LinkageError e) {
	    // a member's class is missing from the class path: the members read so far stay
	}
    }

    private Symbol.MethodSymbol method(Member m, String name, Class<?>[] params, java.lang.reflect.Type[] gparams,
				       java.lang.reflect.Type restype, Class<?>[] thrown, Symbol.ClassSymbol c) {
	ListBuffer<Type> args = new ListBuffer<Type>(), gargs = new ListBuffer<Type>();
	for (Class<?> p : params)
	    args.append(typeOf(p));
	// When the generic parameter list is not the same length as the erased one, the erased classes
	// are used for both, so the two lists line up.
	for (java.lang.reflect.Type p : gparams.length == params.length ? gparams : params)
	    gargs.append(generic(p));
	ListBuffer<Symbol.ClassSymbol> ts = new ListBuffer<Symbol.ClassSymbol>();
	for (Class<?> t : thrown)
	    ts.append(enterClass(t));
	int flags = m.getModifiers() & (0xfff & ~Modifier.TRANSIENT); // the varargs bit is not transient
	// The erased method type uses the erased result, and gtype keeps the generic one; both share
	// the thrown classes.
	Type gres = generic(restype);
	Symbol.MethodSymbol sym = new Symbol.MethodSymbol(flags, Name.fromString(name),
		new Type.MethodType(args.toList(), gres.erasure(), ts.toList()), c);
	sym.gtype = new Type.MethodType(gargs.toList(), gres, ts.toList());
	return sym;
    }

    /**
     * One TypeVar for each reflected type variable, so every use of a variable gives the same
     * object.
     */
    private final java.util.HashMap<TypeVariable<?>, Type.TypeVar> typeVars = new java.util.HashMap<TypeVariable<?>, Type.TypeVar>();

    /** the type of a reflected generic type */
    private Type generic(java.lang.reflect.Type t) {
	// A wildcard becomes its first upper bound, so "? extends Number" reads as Number and "? super
	// X" as Object.
	if (t instanceof Class)
	    return typeOf((Class<?>)t);
	if (t instanceof ParameterizedType) {
	    ListBuffer<Type> args = new ListBuffer<Type>();
	    for (java.lang.reflect.Type a : ((ParameterizedType)t).getActualTypeArguments())
		args.append(generic(a));
	    return new Type.ClassType(enterClass((Class<?>)((ParameterizedType)t).getRawType()), args.toList());
	}
	if (t instanceof GenericArrayType)
	    return new Type.ArrayType(generic(((GenericArrayType)t).getGenericComponentType()), arrayClass);
	if (t instanceof WildcardType)
	    return generic(((WildcardType)t).getUpperBounds()[0]);
	TypeVariable<?> v = (TypeVariable<?>)t;
	Type.TypeVar tv = typeVars.get(v);
	if (tv == null) {
	    // The variable is cached before its bound is computed, so for T extends Comparable<T> the
	    // inner T finds the cached variable instead of recursing, and the bound becomes the
	    // erasure Comparable.
	    tv = new Type.TypeVar(new Symbol.TypeSymbol(TYP, Name.fromString(v.getName()), null, null), null);
	    tv.tsym.type = tv;
	    typeVars.put(v, tv);
	    tv.bound = generic(v.getBounds()[0]).erasure();
	}
	return tv;
    }

    /** the type of a reflected class */
    public Type typeOf(Class<?> k) {
	// Arrays nest by component, so int[][] becomes an array type of an array type of int, all
	// sharing arrayClass.
	if (k.isArray())
	    return new Type.ArrayType(typeOf(k.getComponentType()), arrayClass);
	if (k.isPrimitive()) {
	    // Primitives, void included, are matched by their names ("int", "void") against the
	    // compiler's built-in types.
	    Type[] prims = { Type.byteType, Type.charType, Type.shortType, Type.intType, Type.longType,
			     Type.floatType, Type.doubleType, Type.booleanType, Type.voidType };
	    for (Type t : prims)
		if (t.tsym.name.toString().equals(k.getName()))
		    return t;
	}
	// Every other class is entered, or its existing symbol is reused, through enterClass.
	return enterClass(k).type;
    }
}
