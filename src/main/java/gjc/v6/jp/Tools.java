package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Kinds;
import gjc.v6.code.Scope;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeInfo;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

public class Tools implements Flags, Kinds, TypeTags
{
    // syms
    final JPSymtab syms;

    // tree factory
    final TreeMaker f;

    // names
    final RemoteNames rnames;

    // replicated names
    final ReplicatedNames replicatedNames;

    // transportable code generator
    public final TransportableGenerator transportableGenerator;

    /**
     * @param options the compiler options
     * @param syms the symbol table
     * @param f the tree fatory
     * @param rnames the names
     */
    public Tools(Hashtable<String,String> options,
                    JPSymtab syms,
                    TreeMaker f,
                    RemoteNames rnames)
    {
        this.syms = syms;
        this.f = f;
        this.rnames = rnames;
        this.replicatedNames = new ReplicatedNames(options);
	if (rnames.local_only || rnames.karmi_with_transport || rnames.jp_with_transport)
	    transportableGenerator = new TransportableGenerator(this);
	else
	    transportableGenerator = null;
    }

    public Tools(Hashtable<String,String> options,
                    JPSymtab syms,
                    TreeMaker f,
                    RemoteNames rnames,
                    ReplicatedNames replicatedNames)
    {
        this.syms = syms;
        this.f = f;
        this.rnames = rnames;
        this.replicatedNames = replicatedNames;
	if (rnames.local_only || rnames.karmi_with_transport || rnames.jp_with_transport)
	    transportableGenerator = new TransportableGenerator(this);
	else
	    transportableGenerator = null;
    }

    public Tree.Literal createNumberLiteral(Type expectedType, int intValue)
    {
        Number number;
        switch (expectedType.tag)
        {
            case BYTE :
            case CHAR :
            case SHORT :
            case INT : number = new Integer(intValue);
                     break;
            case LONG : number = new Long(intValue);
                     break;
            case FLOAT : number = new Float(intValue);
                     break;
            case DOUBLE : number = new Double(intValue);
                     break;
            default: throw new InternalError("illegal type tag (" + expectedType.tag + ")");
        }
        return f.Literal(expectedType.tag, number);
    }

    public Tree.Ident createBooleanLiteral(boolean value)
    {
        if (value)
            return f.Ident(Names._true);
        else
            return f.Ident(Names._false);
    }

    /**
     * converts the class_def so that it becomes a top level element
     * @param classDef the class definition to be converted
     * @param toplevel the top level the definition was taken from
     */
    public Tree.TopLevel makeTopLevel(Tree classDef, Tree.TopLevel toplevel)
    {
        List<Tree> defs = new List<Tree>(classDef);
	Tree.TopLevel result =
	    f.TopLevel(toplevel.packge == Symbol.emptyPackage ? null : getRef(toplevel.packge),
		       prependImports(toplevel, defs));
	result.sourcefile = toplevel.sourcefile;
	return result;
    }

    /**
     * converts the class_def so that it becomes a top level element
     * @param classDef the class definition to be converted
     * @param toplevel the top level the definition was taken from
     * @param sourcefile the source file name of the new top level
     */
    public Tree.TopLevel makeTopLevel(Tree classDef, Tree.TopLevel toplevel, Name sourcefile)
    {
        List<Tree> defs = new List<Tree>(classDef);
	Tree.TopLevel result =
	    f.TopLevel(toplevel.packge == Symbol.emptyPackage ? null : getRef(toplevel.packge),
		       prependImports(toplevel, defs));
	result.sourcefile = sourcefile;
	return result;
    }

    /** prepends the imports of top to the defs, using a visitor */
    public List<Tree> prependImports(Tree.TopLevel top, List<Tree> defs)
    {
        ListBuffer<Tree> buffer = new ListBuffer<Tree>();
        ListBuffer<Tree> result = top.visit(new TransImport(f), buffer);
        result.appendList(defs);
	return result.toList();
    }

    /**
     * getSuperClass.
     * @return the super class of the referenced class
     */
    public Symbol.ClassSymbol getSuperClass(Symbol.ClassSymbol symbol)
    {
        return (Symbol.ClassSymbol)symbol.type.supertype().tsym;
    }

    /**
     * is the type tag within the primitive numeric range (tags BYTE to DOUBLE)?
     */
    public boolean needsIncMethod(Type type)
    {
        return (type.tag >= BYTE) && (type.tag <= DOUBLE);
    }

    public boolean hasRestoreMethod(Symbol.ClassSymbol clazz)
    {
	for (Scope.Entry e = clazz.members().lookup(rnames.nameRestoreMethod);
	     e.sym != null;
	     e = e.next())
	    if (e.sym.type.tag == METHOD) {
		Type.MethodType mtype = (Type.MethodType)e.sym.type;
		if (mtype.argtypes.isEmpty() && isPrivate(e.sym))
		    return true;
	    }
	return false;
    }

    public boolean needsRestore(Symbol.ClassSymbol symbol)
    {
      while (!hasRestoreMethod(symbol)) {
        if (symbol.type == syms.objectType)
          return false;
        symbol = getSuperClass(symbol);
      }
      return true;
    }

    /** Does (the object, class or interface represented by) clazz contain a method (symbol) overriding method?
     * @param method a method symbol
     * @param clazz class or interface symbol
     */
    public boolean overridesMethodInClass(Symbol.MethodSymbol method, Symbol.TypeSymbol clazz)
    {
        for (Scope.Entry e = clazz.members().lookup(method.name); e.sym != null; e = e.next())
            if (method.overrides(e.sym, clazz))
		return true;
	return false;
    }

    /** searches clazz for a method with:
     *  1. the given name 'name' and
     *  2. the given argument types 'argtypes'
     * @param clazz the class to search
     * @param name the name of the method to search for
     * @param argtypes array of argument types of the method to search for
     * @return the corresponding method symbol
     */
      public Symbol.MethodSymbol findMethod(Symbol.TypeSymbol clazz, Name name, List<Type> argtypes)
    {
        for (Scope.Entry e = clazz.members().lookup(name); e.sym != null; e = e.next())
	{
            if ((e.sym.type.tag == METHOD) &&
                Type.subTypes(argtypes, ((Type.MethodType)e.sym.type).argtypes))
                return (Symbol.MethodSymbol)e.sym;
	}
	throw new InternalError("unable to find method '" + name + "' of class '" + clazz.fullName() + "'");
    }

    /**
     * creates a qualified reference from a list of names
     * @param names the names of the reference to construct
     * @return the reference tree
     */
    public Tree getRef(List<Name> names)
    {
        Tree result = f.Ident(names.head);
        for (names = names.tail; names.nonEmpty(); names = names.tail)
            result = f.Select(result, names.head);
	return result;
    }

    /**
     * does there exist a reference to symbol?
     * @param symbol the symbol for which the reference should be found
     * @return true if and only if there exists a reference to symbol
     */
    public boolean hasRef(Symbol symbol)
    {
        if ((symbol.owner == null) || (symbol.owner == Symbol.emptyPackage))
            return true;
        if (symbol.name == Names.empty)
            return false;
        return hasRef(symbol.owner);
    }

    /**
     * creates a reference to symbol
     * @param symbol the symbol for which a reference should be created
     * @return the reference tree
     */
    public Tree getRef(Symbol symbol)
    {
        if ((symbol.owner == null) || (symbol.owner == Symbol.emptyPackage))
            return f.Ident(symbol.name);
        else
            return f.Select(getRef(symbol.owner), symbol.name);
    }

    /**
     * creates a reference to a type
     * @param type the type for which a reference should be created
     * @return the reference tree
     */
    public Tree getTypeRef(Type type)
    {
        Tree result;
	if (type.tag == ARRAY)
	    return f.Indexed(getTypeRef(type.elemtype()), null);
        else if ((type.tag == CLASS) || (type.tag == PACKAGE)) {
	  if (type.tsym.owner == Symbol.emptyPackage)
            result = f.Ident(type.tsym.name);
	  else
            result = f.Select(getTypeRef(type.tsym.owner.type), type.tsym.name);
	  return result;
        } else {
            throw new InternalError("unexpected type tag (" + type.tag + ")");
	}
    }

    public boolean hasInitializer(Tree.VarDef var) {
	return var.init != null;
    }


    /**
     * checks whether flags contain the 'final' flag
     * @param flags the flags to search
     * @return true if and only if flags contains the flag 'final'
     */
    public boolean isFinal(int flags) {
        return (flags & FINAL) !=0;
    }

    /**
     * checks whether tree contains the 'final' flag
     * @param tree the tree to search for the flag
     * @return true if and only if flags contains the flag 'final'
     */
    public boolean isFinal(Tree tree) {
        return (TreeInfo.flags(tree) & FINAL) !=0;
    }

    /**
     * checks whether symbol contains the 'final' flag
     * @param symbol the symbol to search for the flag
     * @return true if and only if symbol contains the flag 'final'
     */
    public boolean isFinal(Symbol symbol) {
        return (symbol.flags() & FINAL) !=0;
    }

    /**
     * checks whether symbol is a variable with a constant initializer
     * @param symbol the symbol to search for the initializer
     * @return true if and only if symbol is a variable with a constant initializer 
     */
    public boolean isConstant(Symbol symbol)
    {
      return
        isVariable(symbol) &&
	isFinal(symbol) &&
	(((Symbol.VarSymbol)symbol).constValue != null);
    }

    /**
     * checks whether symbol is owned by a method
     * @param symbol the symbol to check
     * @return true if and only if the owner of symbol is a method
     */
    public boolean isLocal(Symbol symbol)
    {
        return symbol.owner.kind == MTH;
    }

    /**
     * checks whether symbol is an interface describtion
     * @param symbol the symbol to check
     * @return true if and only if symbol is an interface describtion
     */
    public boolean isInterface(Symbol symbol)
    {
        return (symbol.kind == TYP) && ((symbol.flags() & INTERFACE) != 0);
    }

    /**
     * checks whether method has the type VOID
     * @param method the method to check
     * @return true if and only if method has the type VOID
     */
    public boolean isVoid(Tree.MethodDef method)
    {
        return (((Type.MethodType)method.sym.type).restype.tag == VOID);
    }

    /**
     * checks whether method has the flag NATIVE
     * @param method the method to check
     * @return true if and only if method has the flag NATIVE
     */
    public boolean isNative(Tree.MethodDef method)
    {
        return (method.flags & NATIVE) != 0;
    }

    /**
     * checks whether method is a constructor
     * @param method the method to check
     * @return true if and only if method is a constructor
     */
    public boolean isConstructor(Tree.MethodDef method)
    {
        return method.name.equals(Names.init);
    }

    /**
     * is tree a reference to this or super?
     * @param tree the tree to test
     * @return true, if tree is an identifier or a selection from "this" or "super"
     */
    public boolean isSelfRef(Tree tree)
    {
	if (tree.tag == Tree.IDENT)
	    return true;
	else if (tree.tag == Tree.SELECT)
	    return isSelf(((Tree.Select)tree).selected);
	else
	    return false;
    }

    /**
     * is tree a reference to this?
     * @param tree the tree to test
     * @return true, if tree is a reference to this or super
     */
    public boolean isSelf(Tree tree)
    {
	if (tree.tag == Tree.IDENT)
        {
	    Name name = ((Tree.Ident)tree).name;
	    return (name == Names._this) || (name == Names._super);
	} else
	    return false;
    }

    /**
     * is tree a reference to a class name (rather than a variable)?
     * @param tree the tree to test
     */
    public boolean isStaticRef(Tree tree)
    {
        switch (tree.tag)
	{
	  case Tree.SELECT :
	  case Tree.IDENT :
            Symbol symbol = TreeInfo.symbol(tree);
	    switch (symbol.kind)
	    {
              case TYP:
                return true;
              case VAR:
                return false;
              default:
                throw new InternalError("unexpected symbol (" + symbol.kind + ")");
            }
          default:
            return false;
	}
    }

    /**
     * checks whether tree contains the flag STATIC
     * @param tree the tree to test
     * @return true, if tree contains the flag STATIC
     */
    public boolean isStatic(Tree tree)
    {
        return (TreeInfo.flags(tree) & STATIC) != 0;
    }

    /**
     * checks whether variable symbol contains the flags STATIC and FINAL
     * @param symbol the variable symbol to test
     * @return true, if symbol contains the flags STATIC and FINAL
     */
    public boolean isStaticFinal(Symbol symbol)
    {
        return isStatic(symbol) && isFinal(symbol);
    }

    /**
     * checks whether variable symbol contains the flag CONST
     * @param symbol the variable symbol to test
     * @return true, if symbol contains the flag CONST
     */
    public boolean isConst(Symbol.VarSymbol symbol)
    {
        return (symbol.flags() & 0x1000) != 0;
    }

    /**
     * checks whether variable symbol is an immutable static final or a const variable
     * @param symbol the variable symbol to test
     * @return true, if symbol is immutable and static final, or const
     */
    public boolean isReplicable(Symbol.VarSymbol symbol)
    {
        return (isImmutable(symbol) && isStaticFinal(symbol)) ||
	       isConst(symbol);
    }

    private Type immutableType;
    private Type getImmutableType()
    {
      if (immutableType == null)
	immutableType = syms.reader.loadClass(Name.fromString("uka.lang.Immutable")).type;
      return immutableType;
    }

    /**
     * checks whether symbol is an immutable type
     * a type is immutable iff it is primitive, void, a primitive wrapper, String, InetSocketAddress, Inet4Address, Inet6Address or iff its class implements uka.lang.Immutable
     * @param symbol the symbol to check
     * @return true if and only if symbol is an immuatable type
     */
    public boolean isImmutable(Symbol symbol)
    {
        return isImmutable(symbol.type);
    }

    /**
     * checks whether type is an immutable type
     * a type is immutable iff it is primitive, void, a primitive wrapper, String, InetSocketAddress, Inet4Address, Inet6Address or iff its class implements uka.lang.Immutable
     * @param type the type to check
     * @return true if and only if type is an immuatable type
     */
    public boolean isImmutable(Type type)
    {
        return (type.tag <= BOOLEAN) || (type == Type.voidType) ||
	       (type == syms.langBooleanType) ||
	       (type == syms.langByteType) ||
	       (type == syms.langCharacterType) ||
	       (type == syms.langShortType) ||
	       (type == syms.langIntegerType) ||
	       (type == syms.langLongType) ||
	       (type == syms.langFloatType) ||
	       (type == syms.langDoubleType) ||
	       (type == syms.stringType) ||
	       (type == syms.netInetSocketAddressType) ||
	       (type == syms.netInet4AddressType) ||
	       (type == syms.netInet6AddressType) ||
	       type.subType(getImmutableType());
    }

    public boolean useAnonymousMarshaling(Symbol.VarSymbol symbol)
    {
      if ((symbol.flags() & 0x2000) != 0)
        return true;
      if ((symbol.type.tag == ARRAY) &&
       getBaseType(symbol.type).subType(getImmutableType()))
        return true;
      return false;
    }

    public Type getBaseType(Type type)
    {
      while (type.tag == ARRAY)
        type = type.elemtype();
      return type;
    }

    private Type transportableType;

    public Type getTransportableType()
    {
      if (transportableType == null)
	transportableType = syms.reader.loadClass(Name.fromString("uka.transport.Transportable")).type;
      return transportableType;
    }

    private Type unmarshalStreamType;
    public Type getUnmarshalStreamType()
    {
      if (unmarshalStreamType == null)
	unmarshalStreamType = syms.reader.loadClass(Name.fromString("uka.transport.UnmarshalStream")).type;
      return unmarshalStreamType;
    }

    public boolean isTransportable(Symbol clazz)
    {
      if (!clazz.type.subType(getTransportableType()))
	return false;
      // unmarshaling constructor has to have int argument
      return (findMethod((Symbol.ClassSymbol)clazz, Names.init,
                 List.make(getUnmarshalStreamType(), Type.intType)) != null);
    }

    public static Symbol.MethodSymbol findMethod(Symbol.ClassSymbol clazz, Name name, List<Type> argtypes)
    {
      for (Scope.Entry e = clazz.members().lookup(name); e.scope != null; e = e.next()) {
        if (e.sym.kind == MTH) {
          Symbol.MethodSymbol method = (Symbol.MethodSymbol)e.sym;
          Type.MethodType methodType = (Type.MethodType)method.type;
	  if (methodType.argtypes.equals(argtypes))
            return method;
        }
      }
      return null;
    }

    private Type patchableType;

    public Type getPatchableType()
    {
      if (patchableType == null)
	patchableType = syms.reader.loadClass(Name.fromString("uka.patch.Patchable")).type;
      return patchableType;
    }

    public boolean requiresDeepCloneableSupport(Symbol.ClassSymbol clazz)
    {
        return !isImmutable(clazz);
    }


    public boolean requiresPatchableInjection(Symbol.ClassSymbol clazz)
    {
        if (isImmutable(clazz))
	  return false;
	if (!isPatchable(clazz))
          return true;
        return findMethod(clazz, Name.fromString("descendReferences"),
	    List.make(getReferenceConsumerType())) == null;
    }

    private Type referenceConsumerType;
    public Type getReferenceConsumerType()
    {
      if (referenceConsumerType == null)
        referenceConsumerType = syms.reader.loadClass(Name.fromString("uka.patch.ReferenceConsumer")).type;
      return referenceConsumerType;
    }

    public boolean isPatchable(Symbol symbol)
    {
        return symbol.type.subType(getPatchableType());
    }

    public boolean isStatic(Symbol symbol)
    {
        return (symbol.flags() & STATIC) != 0;
    }

    public boolean isStatic(int flags)
    {
        return (flags & STATIC) != 0;
    }

    /**
     * is this null?
     * @param tree the tree to check
     * @return true, if tree is the reservec literal null
     */
    public boolean isNull(Tree tree)
    {
        return (tree.tag == Tree.IDENT) &&
	       (((Tree.Ident)tree).name.equals(Names._null));
    }

    /**
     * checks whether type implements remote
     * @param type the type to check
     * @return true, if type implements Remote
     */
    public boolean isRemote(Type type)
    {
	return type.subType(syms.remoteType) &&
		(type != Type.allType);
    }

    /**
     * checks whether tree implements remote
     * @param tree the tree to check
     * @return true, if the type of tree implements Remote
     */
    public boolean isRemote(Tree tree)
    {
	return tree.type.subType(syms.remoteType) &&
		(tree.type != Type.allType);
    }

    /**
     * checks whether type is Remote
     * @param type the type to check
     * @return true, if type is Remote
     */
    public boolean isRemoteRoot(Type type)
    {
	return type == syms.remoteType;
    }

    /**
     * checks whether tree is Remote
     * @param tree the tree to check
     * @return true, if tree is Remote
     */
    public boolean isRemoteRoot(Tree tree)
    {
	return tree.type == syms.remoteType;
    }

    public boolean implementsOrExtendsReplicated(Symbol symbol)
    {
	return isReplicated(symbol) && !isReplicatedRoot(symbol.type);
    }

    public boolean implementsOrExtendsReplicated(Tree.ClassDef class_def)
    {
	return implementsOrExtendsReplicated(class_def.sym);
    }

    /**
     * is symbol a sub type of Replicated?
     * @param symbol a class symbol
     * @return true, if type is subType implements Replicated
     */
    public boolean isReplicated(Symbol symbol)
    {
        if (symbol.kind != TYP)
          throw new InternalError("not a class (" + symbol + ")");
	return isReplicated(symbol.type) ||
	       (symbol.flags() & REPLICATED) != 0;
    }

    /**
     * is type a sub type of Replicated?
     * @param type a type
     * @return true, if type is subType implements Replicated
     */
    public boolean isReplicated(Type type)
    {
	return (type.subType(syms.jpReplicatedType) || type.isReplicated) &&
		(type != Type.allType);
    }

    /**
     * is tree a sub type of Replicated?
     * @param tree a tree
     * @return true, if tree is subType implements Replicated
     */
    public boolean isReplicated(Tree tree)
    {
	return isReplicated(tree.type);
    }

    public boolean isReplicated(int flags)
    {
        if ((flags & REPLICATED) != 0)
          return true;

	return false;
    }

    /**
     * is type Replicated?
     * @param type a type
     * @return true, if tree is Replicated
     */
    public boolean isReplicatedRoot(Type type)
    {
	return type == syms.jpReplicatedType;
    }

    /**
     * is classDef JPReplicatedObject?
     * @param classDef a syntax tree node
     * @return true, if classDef is JPReplicatedObject
     */
    public boolean isJPReplicatedObject(Tree.ClassDef classDef)
    {
      return classDef.sym.fullname.equals(replicatedNames.JPReplicatedObject);
    }

 
    /**
     * checks whether flags contain the 'collective' flag
     * @param flags the flags to search
     * @return true if and only if flags contains the flag 'collective'
     */
    public boolean isCollective(int flags)
    {
      return (flags & COLLECTIVE) != 0;
    }
 
    /**
     * checks whether flags contain the 'exclusive' flag
     * @param flags the flags to search
     * @return true if and only if flags contains the flag 'exclusive'
     */
    public boolean isExclusive(int flags)
    {
      return (flags & EXCLUSIVE) !=0;
    }
 
    /**
     * checks whether flags contain the 'shared' flag
     * @param flags the flags to search
     * @return true if and only if flags contains the flag 'shared'
     */
    public boolean isShared(int flags)
    {
      return (flags & SHARED) !=0;
    }

    public int getSynchronizedType(int flags)
    {
         if ((flags & EXCLUSIVE) != 0)
           return EXCLUSIVE;
         if ((flags & COLLECTIVE) != 0)
           return COLLECTIVE;
         if ((flags & SHARED) != 0)
           return SHARED;
         if ((flags & SYNCHRONIZED) != 0)
           return SYNCHRONIZED;
         return -1;
    }

    public int getSynchronizedType(Tree.MethodDef method)
    {
       return getSynchronizedType(method.flags);
    }

    public int getSynchronizedType(Tree.Block block)
    {
       return getSynchronizedType(block.flags);
    }


    /**
     * is symbol a sub type od Remote?
     * @param symbol a class symbol
     * @return true, if type is subType implements Remote
     */
    public boolean implementsOrExtendsRemote(Symbol symbol)
    {
	return isRemote(symbol) && !isRemoteRoot(symbol.type);
    }

    /**
     * is class symbol a sub type of Remote?
     * @param symbol a class symbol
     * @return true, if type is subType implements Remote
     */
    public boolean isRemote(Symbol symbol)
    {
        if (symbol.kind != TYP)
          throw new InternalError("not a class (" + symbol + ")");
	return isRemote(symbol.type);
    }

    /**
     * can tree be remote?
     * @param tree a syntax tree
     * @return true, tree can be remote (remote type, or Object type but not null)
     */
    public boolean maybeRemote(Tree tree)
    {
      return isRemote(tree.type) ||
	     (tree.type == syms.objectType) && !isNull(tree);
    }

    /**
     * can tree be replicated?
     * @param tree a syntax tree
     * @return true, tree can be replicated (replicated, Object or Class type, but not null)
     */
    public boolean maybeReplicated(Tree tree)
    {
      if (isNull(tree))
        return false;
      if (isReplicated(tree))
        return true;
      return isObject(tree) || isClassType(tree);
    }

    public boolean maybeReplicated(Symbol.ClassSymbol symbol)
    {
      return
	(symbol.type == syms.objectType) ||
	(symbol.type == syms.classType) ||
	(symbol.type == syms.jpReplicatedType);
    }

    /**
     * is this Object?
     * @param tree a syntax tree
     * @return true, tree is Object (NOT null!)
     */
    public boolean isObject(Tree tree)
    {
      return (tree.type == syms.objectType) && !isNull(tree);
    }

    /**
     * is this Class?
     * @param tree a syntax tree
     * @return true, tree is Class (NOT null!)
     */
    public boolean isClassType(Tree tree)
    {
      return (tree.type == syms.classType) && !isNull(tree);
    }

    /**
     * is this the finalize method
     * @param method a syntax tree
     * @return true, tree is finalize
     */
    public boolean isFinalizer(Tree.MethodDef method)
    {
	return method.name.equals(rnames.finalizeMethod) &&
	       (method.params.length() == 0);
    }

    /**
     * checks whether symbol contains the flag PRIVATE
     * @param sym the symbol to check
     * @return true, if symbol contains the flag PRIVATE
     */
    public static boolean isPrivate(Symbol sym)
    {
        return (sym.flags() & PRIVATE) != 0;
    }

    /**
     * checks whether tree contains the flag  ABSTRACT
     * @param tree the tree to check
     * @return true, if tree contains the flag ABSTRACT
     */
    public boolean isAbstract(Tree tree)
    {
        return (TreeInfo.flags(tree) & ABSTRACT) != 0;
    }

    /**
     * checks whether symbol contains the flag  ABSTRACT
     * @param symbol the symbol to check
     * @return true, if symbol contains the flag ABSTRACT
     */
    public boolean isAbstract(Symbol symbol)
    {
        return (symbol.flags() & ABSTRACT) != 0;
    }

    /**
     * checks whether symbol contains the flag  TRANSIENT
     * @param symbol the symbol to check
     * @return true, if symbol contains the flag TRANSIENT
     */
    public boolean isTransient(Symbol symbol)
    {
        return (symbol.flags() & TRANSIENT) != 0;
    }

    /**
     * checks whether symbol is a type
     * @param symbol the symbol to check
     * @return true, if symbol is a type
     */
    public boolean isType(Symbol symbol)
    {
      return symbol.kind == TYP;
    }

    /**
     * checks whether symbol is a variable
     * @param symbol the symbol to check
     * @return true, if symbol is a variable
     */
    public boolean isVariable(Symbol symbol)
    {
      return symbol.kind == VAR;
    }

    /**
     * is this type Serializable?
     * @param symbol a symbol
     * @return true, if the type of symbol is Serializable
     */
    public boolean isSerializable(Symbol symbol)
    {
	return symbol.type.subType(syms.serializableType);
    }

    /**
     * does this class or one of its super classes implement a private writeObject method?
     * @param classSymbol a class
     * @return true, if class has a private writeObject method
     */
    public boolean hasWriteObjectMethod(Symbol.ClassSymbol classSymbol)
    {
      if (!isSerializable(classSymbol))
        return false;
      Symbol.MethodSymbol method = findMethod(classSymbol, RemoteNames.writeObjectMethod,
	    List.make(syms.objectOutputStreamType));
      if ((method != null) && isPrivate(method))
	return true;
      else
        return hasWriteObjectMethod(getSuperClass(classSymbol));
    }

    /**
     * is this type Externalizable?
     * @param symbol a symbol
     * @return true, if the type of symbol is Externalizable
     */
    public boolean isExternalizable(Symbol symbol)
    {
	return symbol.type.subType(syms.externalizableType);
    }

    /**
     * constructs a name of a class that is a a potential implementation of the given class
     * @param symbol a class symbol
     * @return name of class, class might not exist
     */
    public Name getClassImpl(Symbol.ClassSymbol symbol)
    {
      return symbol.fullName().append(rnames.classImplSuffix);
    }

    /**
     * constructs a name of a class that is a a potential replicated implementation of the
     * given class
     * @param symbol a class symbol
     * @return name of class, class might not exist
     */
    public Name getReplicatedClassImpl(Symbol.ClassSymbol symbol)
    {
      return symbol.fullName().append(replicatedNames.classImplSuffix);
    }

    /**
     * constructs a name of a class that is a a potential implementation of the given class
     * @param symbol a class or variable symbol
     * @return name of class, class might not exist
     */
    public Name getClassImpl(Symbol symbol)
    {
      return symbol.fullName().append(rnames.classImplSuffix);
    }

    /**
     * constructs a name of a class that is a a potential replicated implementation of the
     * given class
     * @param symbol a class or variable symbol
     * @return name of class, class might not exist
     */
    public Name getReplicatedClassImpl(Symbol symbol)
    {
      return symbol.fullName().append(replicatedNames.classImplSuffix);
    }

    /**
     * constructs the name of the class handle of the given class
     * @param symbol a class symbol
     * @return name of the class handle, i.e. the full name of the class
     */
    public Name getHandle(Symbol.ClassSymbol symbol)
    {
      return symbol.fullName();
    }

    public String fullID(Symbol symbol)
    {
        return (symbol.fullName().toString()).replace('.','_');
    }
    
    /**
     * constructs a name of a method that is a a potential get method of the given variable
     * @param symbol a class variable
     * @return name of the method get, class method need not exist
     */
    public Name getMethod(Symbol.VarSymbol symbol)
    {
      return Name.fromString(
          fullID(symbol.owner) + '_' + symbol.name +
          rnames.getMethodSuffix);
    }

    /**
     * constructs a name of a method that is a a potential set method of the given variable
     * @param symbol a class variable
     * @return name of the method set, class method need not exist
     */
    public Name setMethod(Symbol.VarSymbol symbol)
    {
      return Name.fromString(
          fullID(symbol.owner) + '_' + symbol.name +
          rnames.setMethodSuffix);
    }

    /**
     * constructs a name of a method that is a a potential inc method of the given variable
     * @param symbol a class variable
     * @return name of the method inc, class method need not exist
     */
    public Name incMethod(Symbol.VarSymbol symbol)
    {
      return Name.fromString(
          fullID(symbol.owner) + '_' + symbol.name +
          rnames.incMethodSuffix);
    }
}
