package gjc.v6.code;

import gjc.v6.util.List;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

/**
 * Symbols of packages, classes, variables and methods.
 */
public class Symbol implements Kinds, Flags {
    public int kind;
    public int flags_field;
    public Name name;
    public Type type;
    public Symbol owner;
    /** the type with type arguments and variables, where it differs from type */
    public Type gtype;

    /** the unnamed package: the owner of every top-level package and of the classes in none */
    public static final TypeSymbol emptyPackage = new TypeSymbol(PCK, Names.empty, null, null);
    static {
	emptyPackage.type = new Type(TypeTags.PACKAGE, emptyPackage);
    }

    public Symbol(int kind, int flags, Name name, Type type, Symbol owner) {
	this.kind = kind;
	this.flags_field = flags;
	this.name = name;
	this.type = type;
	this.owner = owner;
    }

    public int flags() {
	return flags_field;
    }

    public Type gtype() {
	return gtype != null ? gtype : type;
    }

    public Name fullName() {
	return name;
    }

    /** the innermost class that holds this symbol, or null */
    public ClassSymbol enclClass() {
	Symbol s = this;
	while (s != null && !(s instanceof ClassSymbol))
	    s = s.owner;
	return (ClassSymbol)s;
    }

    public String toString() {
	return fullName().toString();
    }

    public static class TypeSymbol extends Symbol {
	public TypeSymbol(int kind, Name name, Type type, Symbol owner) {
	    super(kind, 0, name, type, owner);
	}

	/** the dotted name through the enclosing packages and classes */
	public Name fullName() {
	    if (owner == null || owner == emptyPackage || (owner.kind & (PCK | TYP)) == 0)
		return name;
	    return owner.fullName().append(Name.fromString("." + name));
	}

	public Scope members() {
	    return null;
	}
    }

    public static class ClassSymbol extends TypeSymbol {
	public Name fullname;
	public Scope members_field;
	/** the type variables, in order */
	public List<Type> typarams = new List<Type>();
	/** fills members and supertypes on first use; null once done */
	public Completer completer;

	public ClassSymbol(int flags, Name name, Type type, Symbol owner) {
	    super(TYP, name, type, owner);
	    this.flags_field = flags;
	    this.fullname = fullName();
	    this.members_field = new Scope();
	}

	public ClassSymbol(int flags, Name name, Symbol owner) {
	    this(flags, name, null, owner);
	    this.type = new Type.ClassType(this);
	}

	public void complete() {
	    Completer c = completer;
	    if (c != null) {
		completer = null;
		c.complete(this);
	    }
	}

	public Scope members() {
	    complete();
	    return members_field;
	}

	/** is this class the class base or derived from it? */
	public boolean subclass(Symbol base) {
	    return type.subType(base.type);
	}
    }

    public interface Completer {
	void complete(ClassSymbol c);
    }

    public static class VarSymbol extends Symbol {
	/** the value of a constant, or null */
	public Object constValue;

	public VarSymbol(int flags, Name name, Type type, Symbol owner) {
	    super(VAR, flags, name, type, owner);
	}
    }

    public static class MethodSymbol extends Symbol {
	public MethodSymbol(int flags, Name name, Type type, Symbol owner) {
	    super(MTH, flags, name, type, owner);
	}

	/** does this method override other, both seen as members of origin? */
	public boolean overrides(Symbol other, TypeSymbol origin) {
	    if (other.kind != MTH || name == Names.init || other.name != name)
		return false;
	    if (this == other)
		return true;
	    return (other.flags() & (PRIVATE | STATIC)) == 0 && (flags() & STATIC) == 0
		&& origin.type.subType(other.owner.type)
		&& ((Type.MethodType)type).argtypes.equals(((Type.MethodType)other.type).argtypes);
	}
    }
}
