package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Kinds;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.tree.Pretty;
import gjc.v6.tree.Tree;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;
import gjc.v6.util.Position;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** 
 *  Transformation of the body of methods.
 */
class TransBody extends TransRecurse 
	implements Flags, Kinds, TypeTags
{	
	final RemoteNames rnames;
	final Tools tools;
	final JPSymtab syms;
	final Log log;

	// ============================================================================
	//  constructor
	// ============================================================================

	public TransBody (Log log, Tools tools) {
		this.log = log;
		this.tools = tools;
		this.rnames = tools.rnames;
		this.syms = tools.syms;
	}
		
	// ============================================================================
	//  handling of special methods
	// ============================================================================

	Tree handleSpecialCall (Tree ref, Name name, List<Tree> args, Context context) {
		// Object's wait/notify calls are turned into static calls on remoteTools, with the
		// receiver prepended as the first argument. For example, ref.wait(t) becomes a
		// doWaitMethod call with arguments (ref, t).
		if (name == rnames.waitMethod) {
			args = args.prepend(ref);
			ref = tools.getRef(rnames.remoteTools);
			name = rnames.doWaitMethod;
		} else if (name == rnames.notifyMethod) {
			args = args.prepend(ref);
			ref = tools.getRef(rnames.remoteTools);
			name = rnames.doNotifyMethod;
		} else if (name == rnames.notifyAllMethod) {
			args = args.prepend(ref);
			ref = tools.getRef(rnames.remoteTools);
			name = rnames.doNotifyMethod;
		} else if (name == rnames.getClassMethod) {
			if (tools.isSelf(ref)) {
				// Position 0 marks generated trees. debugPos prints no line or column for them.
				context.f.at(0);
				ref = context.f.Ident(rnames._thisVariable);
			}
		} else {
			log.error(ref.pos, 
			  "internal: unknown special call ("+name+")");
			// After logging, only the receiver is returned in place of the call.
			return ref;
		}
		context.f.at(0);
		return context.f.Apply(context.f.Select(ref, name), args);
	}


	// ============================================================================
	//  visiting methods
	// ============================================================================

	public Tree _case (Tree.Apply t, Context c) {
		MethodAccess access = new MethodAccess(
			tools, c, t.meth, log);
		
		// Final methods declared in Object, called on an Object or remote reference, are routed to
		// handleSpecialCall. Their arguments are translated first because handleSpecialCall does
		// not visit them.
		if (access.fun.owner == syms.objectType.tsym && 
		  tools.isFinal(access.fun) && 
		  (access.refType == syms.objectType ||
		   tools.isRemote(access.refType)))
		{
			t.args = doVisit(t.args, c);
			return handleSpecialCall(access.ref, access.name, t.args, c);
		}
		// A static method of a remote class, called by plain name or through a self select from a
		// subclass, is requalified with the reference type's name. Calls from the owner's own
		// static context are excluded.
		if (tools.isStatic(access.fun) && tools.isRemote(access.fun.owner) &&
		   (c.clazz != access.fun.owner || !c.isStatic()) &&
		   c.clazz.subclass(access.fun.owner) &&
		   (t.meth instanceof Tree.Ident || 
		    t.meth.tag == Tree.SELECT && tools.isSelf(((Tree.Select)t.meth).selected)))
		{
			c.f.at(0);
			t.meth = c.f.Select(c.f.Ident(access.refType.tsym.name), access.fun.name);
		} else if (access.isStaticRef || access.isSelfRef) {
			// In the owner's own static context a static call keeps just the bare method name.
			if (access.isStaticRef && c.isStatic() && c.clazz == access.fun.owner)
				t.meth = c.f.Ident(access.fun.name);
		} else {
			c.f.at(0);
			t.meth = c.f.Select(visit(access.ref, c), access.name);
		}
		t.args = doVisit(t.args, c);
		return t;
	}

	
	// ============================================================================
	//  accessible variables
	//
	//  Variables which are not directly accessible are replaced by access methods.
	// ============================================================================

	/** Get the ultimate element type of an arraytype.
     */
	static Type arrayElemType (Type type) {
		// Strips all array levels, so int[][] yields int.
		while (type.tag == ARRAY)
			type = ((Type.ArrayType)type).elemtype;
		return type;
	}
	
	/** Handle an assignment
	 */
	public Tree _case (Tree.Assign t, Context c) {
		VarAccess access = new VarAccess();
		access.decomposeAccess(t.lhs, c);
		access.makeAccessibleFrom(this, c);
		return access.makeSetAccess(t.rhs.visit(this, c), c.f);
	}
	
	/** Handle an assignment operation.
	 */
	public Tree _case (Tree.Assignop t, Context c) {
		VarAccess access = new VarAccess();
		access.decomposeAccess(t.lhs, c);
		access.makeAccessibleFrom(this, c);
		return access.makeOpAccess(t.tag, t.rhs.visit(this, c), c.f);
	}

	/**
	 * In a remote class, _this becomes _thisVariable cast to the class's reference type. Any other
	 * self identifier is cast to the superclass's reference type instead.
	 */
	public Tree _case (Tree.Ident t, Context c) {
		if (tools.isSelf(t)) {
			if (tools.isRemote(c.clazz)) {
				if (t.name == Names._this) {
					c.f.at(0);
					return c.f.TypeCast(tools.getRef(c.clazz), 
										c.f.Ident(rnames._thisVariable));
				} else {
					c.f.at(0);
					return c.f.TypeCast(tools.getRef(tools.getSuperClass(c.clazz)),
										c.f.Ident(rnames._thisVariable));
				}
			} else {
				return t;
			}
		}
		VarAccess access = new VarAccess();
		access.decomposeAccess(t, c);
		access.makeAccessibleFrom(this, c);
		return access.makeGetAccess(c.f);
	}
	
	/** Don't translate explicitly generated class literals.
	 */
	public Tree _case (Tree.Select t, Context c) {
		if (t.name == Names._class)
			return t;
		VarAccess access = new VarAccess();
		access.decomposeAccess(t, c);
		access.makeAccessibleFrom(this, c);
		return access.makeGetAccess(c.f);
	}
	
	public Tree _case (Tree.Indexed t, Context c) {
		VarAccess access = new VarAccess();
		access.decomposeAccess(t, c);
		access.makeAccessibleFrom(this, c);
		return access.makeGetAccess(c.f);
	}
	
	public Tree _case (Tree.Operation t, Context c) {
		List<Tree> args = t.args;
		// An operation with no operands is logged and left as is.
		if (args.isEmpty()) {
			log.error(t.pos, "internal: no arguments");
			return t;
		}
		List<Tree> lhs = args;
		args = args.tail;
		if (args.isEmpty()) {
			if (t.tag != Tree.POSTINC && t.tag != Tree.PREINC && t.tag != Tree.POSTDEC && t.tag != Tree.PREDEC) {
				lhs.head = lhs.head.visit(this, c);
				return t;
			}
			VarAccess access = new VarAccess();
			access.decomposeAccess(lhs.head, c);
			access.makeAccessibleFrom(this, c);
			return access.makeIncAccess(t.tag, c.f);
		}
		List<Tree> rhs = args;
		args = args.tail;
		if (args.isEmpty()) {
			// Only EQ and NE with both operands possibly remote become a doEquals call. For
			// NE the call is wrapped in a NOT operation.
			if ((t.tag != Tree.EQ && t.tag != Tree.NE) || 
			  !tools.maybeRemote(lhs.head) || !tools.maybeRemote(rhs.head))
			{
				lhs.head = lhs.head.visit(this, c);
				rhs.head = rhs.head.visit(this, c);
				return t;
			}
			c.f.at(0);
			Tree result = c.f.Apply(tools.getRef(rnames.doEqualsMethod), List.make(lhs.head.visit(this, c), rhs.head.visit(this, c)));
			if (t.tag == Tree.NE) {
				result = c.f.Operation(Tree.NOT, new List<Tree>(result));
			}
			return result;
		}
		// The reported count includes the two operands already consumed. Three operands report
		// "(3)".
		log.error(t.pos, "internal: more than 2 arguments (" + (2+args.length()) + ")");
		return t;
	}
	
	// ============================================================================
	//  synchronized statements
	// ============================================================================
	
	/** Counter, which helps to select unique names for the variables
	 *  which are used to handle synchronized statements.
	 */
	protected int lockVarId = 0;
	
	
	/** Translate a synchronized statement.
	 *  Input:
	 *     synchronized (<lock>) {
	 *       <body>
	 *     }
	 *  Outputs:
	 *  * if <lock> can never be a jp.lang.Remote object: the synchronized
	 *    statement with translated lock and body
	 *
	 *  * if <lock> is surely a Remote object:
	 *  {
	 *     <T> <_Lock> = <lock>;
	 *     <rma block>
	 *  }
	 *
	 *  * otherwise (without karmi):
	 *  {
	 *     <T> <_Lock> = <lock>;
	 *     if (<_Lock> instanceof jp.lang.Remote)
	 *        <rma block>
	 *     else
	 *        synchronized (<_Lock>) { <translated body> }
	 *  }
	 *
	 *  * otherwise (with karmi):
	 *  {
	 *     <T> <_Lock> = <lock>;
	 *     <Object> <_Target> = (<_Lock> instanceof jp.lang.Remote) 
	 *                   ? ((<Remote>)<_Lock>)._getImpl()
	 *                   : <_Lock>;
	 *     if (<_Target> == null) 
	 *        <rma block>
	 *     else
	 *        synchronized (<_Target>) { <translated body> }
	 *  }
	 *
	 *  where <rma block> is
	 *  {
	 *     <Object> <_Rma> = jp.lang.RemoteTools.rmaAcquire((jp.lang.Remote)<_Lock>);
	 *     try {
	 *       <body>
	 *     } finally {
	 *       jp.lang.RemoteTools.rmaRelease(<_Rma>);
	 *     }
	 *  }
	 *  
	 *  Note:
	 *      this method returns the statement with only its body translated if <lock>
	 *      is the 'this' pointer
	 */
	public Tree _case (Tree.Synchronized t, Context c) {
		// The body is translated before any branch, so every output form below embeds the
		// translated body.
		t.body = t.body.visit(this, c);
		if (tools.isSelf(t.lock)) {
			// in a remote class (without karmi) call _testlock() before the body
			if (tools.isRemote(c.clazz) && !rnames.with_karmi) {
				c.f.at(0);
				t.body = c.f.Block(0, List.make(c.f.Exec(c.f.Apply(c.f.Ident(rnames._testlockMethod), 
													new List<Tree>())), t.body));
			}
			return t;
		}

		// create a variable holding the object that has to be locked
		Tree origLockExpr = t.lock;
		VarAccess access = new VarAccess();
		access.decomposeAccess(origLockExpr, c);
		access.makeAccessibleFrom(this, c);
		t.lock = access.makeGetAccess(c.f);
		// lockVarId is never reset, so names stay unique across the whole compilation unit. The
		// first statement gets suffixes 0 (lock) and 1 (rma), and with karmi also 2 (target).
		Name lockVar = rnames._syncedObjectVariablePrefix.append(Name.fromString(""+(lockVarId++)));
		Name rma = rnames._syncedObjectVariablePrefix.append(Name.fromString(""+(lockVarId++)));
		boolean possiblyRemote = tools.maybeRemote(origLockExpr);
		boolean surelyRemote = tools.isRemote(origLockExpr.type);

		Tree.Block newbody;
		// When the lock may or may not be Remote, the choice is made at run time with instanceof.
		// When it is surely Remote and karmi is off, the rma block is used without a test.
		if (possiblyRemote) {
			c.f.at(0);
			// <Object> <_Rma> = rmaAcquire((jp.lang.Remote)<_Lock>);
			// try { <body> } finally { rmaRelease(<_Rma>); }
			Tree.Block rmaBlock = c.f.Block(0, List.make(
				c.f.VarDef(0, rma, tools.getTypeRef(syms.objectType), 
							c.f.Apply(tools.getRef(rnames.rmaAcquire), 
							new List<Tree>(c.f.TypeCast(tools.getTypeRef(syms.remoteType), c.f.Ident(lockVar))))),
				c.f.Try(t.body, new List<Tree>(), 
								c.f.Block(0, new List<Tree>(c.f.Exec(
									c.f.Apply(tools.getRef(rnames.rmaRelease), 
										new List<Tree>(c.f.Ident(rma))))))))
			);
			if (rnames.with_karmi) {
				//  <T> <_Lock> = <lock>;
				//  <Object> <_Target> = (<_Lock> instanceof jp.lang.Remote) ? 
				//                        ((<Remote>)<_Lock>)._getImpl() : 
				//                        <_Lock>;
				//  if (<_Target> == null) {
				//      <Object> <_Rma> = rmaAcquire((jp.lang.Remote)<_Lock>);
				//      try { <body> } finally { rmaRelease(<_Rma>); }
				//  } else {
				// 		synchronized (<_Target>) { <transformed body> }
				//  }
				Name tmp = rnames._syncedObjectVariablePrefix.append(Name.fromString(""+(lockVarId++)));
				// The synchronized branch uses a copy of the body made by transCopy, so the rma
				// block and this branch do not share one subtree.
				newbody = c.f.Block(0, List.make(
					c.f.VarDef(0, lockVar, tools.getTypeRef(origLockExpr.type), access.makeGetAccess(c.f)),
					c.f.VarDef(0, tmp, tools.getTypeRef(syms.objectType),
						c.f.Conditional(Tree.CONDEXPR, 
							c.f.TypeTest(
								c.f.Ident(lockVar), tools.getTypeRef(syms.remoteType)),
							c.f.Apply(c.f.Select(c.f.TypeCast(tools.getTypeRef(syms.remoteType), c.f.Ident(lockVar)),
											Name.fromString("_getImpl")),
							new List<Tree>()),
							c.f.Ident(lockVar)
					)),
					c.f.Conditional(Tree.CONDITIONAL, c.f.Operation(Tree.EQ, List.make(
											   c.f.Ident(tmp), c.f.Ident(Name.fromString("null")))), /* <_Target> == null ? */
										rmaBlock,
										/* synchronize (<_target>) { <transformed body> } */
										c.f.Synchronized(c.f.Ident(tmp),
												t.body.visit(c.transCopy, c.f))	
					))
				);
			} else {
				// if <lock> instanceof jp.lang.Remote: use the rma block
				// otherwise: synchronize on <_Lock> with the transformed body
				newbody = c.f.Block(0, List.make(
					c.f.VarDef(0, lockVar, tools.getTypeRef(origLockExpr.type), access.makeGetAccess(c.f)),
					surelyRemote ? rmaBlock : 
						c.f.Conditional(Tree.CONDITIONAL, c.f.TypeTest(
										c.f.Ident(lockVar), tools.getTypeRef(syms.remoteType)),
							rmaBlock,
							c.f.Synchronized(c.f.Ident(lockVar), t.body.visit(c.transCopy, c.f))
				)));
			}
		} else {
			// <lock> is never an instance of Remote -> keep the synchronized statement
			return t;
		}
		return newbody;
	}


	// ============================================================================
	//  visiting classes, methods and variable definitions
	// ============================================================================

	public Tree _case (Tree.TopLevel t, Context c) {
		long msec = System.currentTimeMillis();
		System.out.print("[generating remote classes of '"+t.sourcefile+"' ");
		for (List<Tree> defs = t.defs; defs.nonEmpty(); defs = defs.tail)
			defs.head = defs.head.visit(this, c);
		System.out.println(""+(System.currentTimeMillis()-msec)+"ms]");
		return t;
	}
	
	public Tree _case (Tree.ClassDef t, Context c) {
		// The log source and context state are restored in finally blocks, so a failure in one
		// class does not leak into the next.
		Name src = log.useSource(c.toplevel.sourcefile);
		try {
			int state = c.getState();
			Symbol.ClassSymbol sym = c.setClass(t.sym);
			try {
				// Classes that are not serializable get Serializable added, but only when no
				// transportableGenerator is set.
				if (tools.transportableGenerator == null && !tools.isSerializable(t.sym))
					t.implementing = new List<Tree>(tools.getRef(syms.serializableType.tsym.fullName().toList()), t.implementing);
				// Members of remote classes are not translated here.
				if (!tools.isRemote(t.sym)) t.defs = doVisit(t.defs, c);
				return t;
			} finally {
				c.setClass(sym);
				c.setState(state);
			}
		} finally {
			log.useSource(src);
		}
	}
	
	public Tree _case (Tree.MethodDef t, Context c) {
		int state = c.setStatic(tools.isStatic(t));
		try {
			// Abstract and native methods have no body to translate.
			if (!tools.isAbstract(t.sym) && !tools.isNative(t)) t.body = (Tree.Block)t.body.visit(this, c);
			return t;
		} finally {
			c.setState(state);
		}
	}
	 
	public Tree _case (Tree.Block t, Context c) {
		// Only class-level blocks switch the static state. A nested block inherits the state of
		// the enclosing method.
		if (c.isClassLevel()) {
			int state = c.setStatic(tools.isStatic(t));
			try {
				return super.translate(t, c);
			} finally {
				c.setState(state);
			}
		} else {
			return super.translate(t, c);
		}
	}
	
	public Tree _case (Tree.Import t, Context c) {
		return t;
	}

	public Tree _case (Tree.VarDef t, Context c) {
		if (c.isClassLevel()) {
			// A field initializer is translated in the static context when the field is static.
			int state = c.setStatic(tools.isStatic(t));
			try {
				t.init = visit(t.init, c);
				return t;
			} finally {
				c.setState(state);
			}
		} else {
			t.init = visit(t.init, c);
			return t;
		}
	}
	
	
	// ============================================================================
	//  other visitor methods
	// ============================================================================
	
	
	public Tree _case (Tree.TypeCast t, Context c) {
		t.expr = visit(t.expr, c);
		return t;
	}
	
	public Tree _case (Tree.TypeTest t, Context c) {
		t.expr = visit(t.expr, c);
		return t;
	}
	
	public Tree _case (Tree.NewClass t, Context c) {
		t.args = doVisit(t.args, c);
		t.def = (Tree.ClassDef)visit(t.def, c);
		// An at expression is passed as a leading jp.lang.Node.getNode(...) constructor argument
		// and then cleared, so it is not printed as an at clause too.
		// The arguments are translated before the prepend, so the generated call is not visited
		// again.
		if (t.at != null) {
			c.f.at(0);
			t.args = t.args.prepend(
				c.f.Apply(
					c.f.Select(c.f.Select(c.f.Select(c.f.Ident(Name.fromString("jp")),Name.fromString("lang")), Name.fromString("Node")), Name.fromString("getNode")), 
					List.make(visit(t.at, c))));
			t.at = null;
		}
		return t;
	}

	public Tree _case (Tree.NewArray t, Context c) {
		t.dims = doVisit(t.dims, c);
		t.elems = doVisit(t.elems, c);
		return t;
	}


	// ============================================================================
	//  dispatch to the cases above
	// ============================================================================

	public Tree translate(Tree.Apply tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Assign tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Assignop tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Ident tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Select tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Indexed tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Operation tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Synchronized tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.TopLevel tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.ClassDef tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.MethodDef tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Block tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.Import tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.VarDef tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.TypeCast tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.TypeTest tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.NewClass tree, Object args) {
		return _case(tree, (Context)args);
	}

	public Tree translate(Tree.NewArray tree, Object args) {
		return _case(tree, (Context)args);
	}

	// ============================================================================
	//  information about positions (debugging)
	// ============================================================================

	private String debugPos (Tree t) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(out);
		Pretty p = new Pretty(print);
		p.printStat(t);
		// For position 0 only the printed statement is returned.
		if (t.pos == 0)
			return out.toString()+": ";
		else
			return "line "+ Position.line(t.pos)+", col "+ Position.column(t.pos) +": "+
						out.toString()+": ";
	}
	
	
	// ============================================================================
	//  element access
	// ============================================================================

	class VarAccess {
		
		/// beginning of expression
		public Tree expr;
		/// the function or variable (only last selection or identifier)
		public Symbol.VarSymbol var;
		/// the reference to the fixed part of the expression (before the first null argument)
		public Tree ref;
		/// method name for replaced functionality or access to the variable/array element
		public Name name;
		/// list with array indices (only fully instantiated arrays)
		public List<Tree> indices;
		/// list with the type casts (or null if not specified)
		public List<Tree> casts;
		/// flag whether ref/name describes a replacedment method or a variable access
		public boolean direct;

		public boolean isStaticRef, isSelfRef, hasTypeCast;
		
		
		/** Split an access expression into the selected variable or identifier,
		 *  the array indices and the type casts applied on the way.
		 */
		public boolean decomposeAccess (Tree expr, Context c) {
			this.expr = expr;

			indices = new List<Tree>();
			casts = new List<Tree>();
			hasTypeCast = false;
			
			Tree t = expr;

			// Peels index and cast layers from the outside in, pushing exactly one entry onto both
			// indices and casts per step (null where a layer is absent), so the two lists stay
			// equal in length and end up innermost-first. For ((T)a[i])[j] this leaves t = a,
			// indices [i, j] and casts [null, T].
			while (t.tag == Tree.INDEXED || t.tag == Tree.TYPECAST) {
				if (t.tag == Tree.INDEXED) {
					Tree.Indexed indexed = (Tree.Indexed)t;
					indices = new List<Tree>(indexed.index, indices);
					t = indexed.indexed;
				} else {
					indices = new List<Tree>(null, indices);
				}
				if (t.tag == Tree.TYPECAST) {
					Tree.TypeCast typecast = (Tree.TypeCast)t;
					casts = new List<Tree>(typecast.clazz, casts);
					hasTypeCast = true;
					t = typecast.expr;
				} else {
					casts = new List<Tree>(null, casts);
				}
			}
			
			switch (t.tag) {
			case Tree.SELECT:
				{
					Tree.Select select = (Tree.Select)t;
					if (select.sym == null) {
						log.error(select.pos, "internal: no symbol found for select expression '"+ select.name +"'");
						return false;
					} else  if (select.sym.kind != VAR) {
						log.error(select.pos, "internal: not a variable ("+ select.sym.kind +")");
						return false;
					} else {
						this.ref = select.selected;
						isStaticRef = tools.isStaticRef(this.ref);
						isSelfRef = tools.isSelf(this.ref);
						// Only a non-static, non-self receiver is translated here. Static and self
						// receivers are kept as written, because makeAccessibleFrom replaces them
						// later.
						if (!isStaticRef && !isSelfRef) this.ref = this.ref.visit(c.transBody, c);
						this.name = select.name;
						this.var = (Symbol.VarSymbol) select.sym;
						return true;
					}
				}
			case Tree.IDENT:
				{
					Tree.Ident ident = (Tree.Ident)t;
					if (ident.sym == null) {
						log.error(ident.pos, "internal: no symbol found for identifier '"+ ident.name +"'");
						return false;
					} else if (ident.sym.kind != VAR) {
						log.error(ident.pos, "internal: not a variable ("+ ident.sym.kind +")");
						return false;
					} else {
						this.name = ident.name;
						this.var = (Symbol.VarSymbol) ident.sym;
						// null, true and false are treated as self references without a ref, so
						// they are emitted unchanged.
						if (this.var == syms.nullConst || this.var == syms.trueConst || this.var == syms.falseConst) {
							this.ref = null;
							isStaticRef = false;
							isSelfRef = true;
							return false;
						} else {
							switch (var.owner.kind) {
							case TYP:
								if (tools.isStatic(var)) {
									this.ref = tools.getRef(var.owner);
									isStaticRef = true;
									isSelfRef = true;
								} else {
									// definedInOuterClass := TRUE iff the outer this pointer is used to access this variable
									boolean definedInOuterClass = false;
									// get the type owning the variable
									Type vowner = var.owner.type;
									Type type = c.clazz.type;
									// Walks outward from the current class until an enclosing type
									// is a subtype of the owner. This relies on such a type
									// existing. definedInOuterClass becomes true after at least
									// one step.
									while (!type.subType(vowner)) {
										type = type.outer();
										definedInOuterClass = true;
									}
									if (tools.isRemote(type)) {
										c.f.at(0);
										this.ref = c.f.Ident(Names._this);
									} else if (!tools.hasRef(type.tsym)) {
										this.ref = null;
									} else if (definedInOuterClass) {
										c.f.at(0);
										this.ref = c.f.Select(tools.getRef(type.tsym), Names._this);
									} else {
										c.f.at(0);
										this.ref = c.f.Ident(Names._this);
									}
									isStaticRef = false;
									isSelfRef = true;
								}
								return true;
							case MTH:
								this.ref = null;
								isStaticRef = false;
								isSelfRef = true;
								return false;
							default:
								log.error(ident.pos, "internal: unexpected var owner ("+ this.var.owner.kind +")");
								return false;
							}
						}
					}
				}
			default:
				this.ref = t;
				isStaticRef = false;
				isSelfRef = false;
				this.name = null;
				this.var = null;
				return false;
			}
		}

		/** Decide whether the variable is accessed directly or through access methods,
		 *  and adjust the reference accordingly.
		 */
		public void makeAccessibleFrom (Tree.Visitor<Tree,Context> v, Context c) {
			// translate the index expressions
			for (List<Tree> ix = indices; ix.nonEmpty(); ix = ix.tail) {
				if (ix.head != null) ix.head = ix.head.visit(v, c);
			}
			
			// The order of these tests decides precedence. A missing var or ref, or a local
			// variable, is always direct, even when the owner is remote.
			if (var == null) {
				direct = true;
				return;
			} else if (ref == null) {
				direct = true;
				return;
			} else if (tools.isLocal(var)) {
				// local variables are always directly accessible
				direct = true;
				ref = null;
				return;
			} else if (tools.isInterface(var.owner) || tools.isRemote(var.owner) && (tools.isConstant(var)
					|| tools.isReplicable(var) && !(c.isStatic() && c.clazz == var.owner))) {
				// interface fields, remote constants and replicable fields are accessed directly
				direct = true;
				
				if (isStaticRef) {
					return;
				} else if (isSelfRef) {
					ref = tools.getRef(var.owner);
				}
				return;
			} else if (tools.isRemote(var.owner)) {
				if (tools.isStatic(var)) {
					if(isStaticRef) {
						if (c.isStatic() && var.owner == c.clazz) {
							// accessed in the static context of the current owner
							// -> use "this" reference and direct access
							direct = true;
							c.f.at(0);
							ref = c.f.Ident(Names._this);
						} else {
							direct = false;
							ref = tools.getRef(tools.getHandle((Symbol.ClassSymbol)var.owner).toList());
						}
					} else if(isSelfRef) {
						direct = false;
						ref = tools.getRef(tools.getHandle((Symbol.ClassSymbol)var.owner).toList());
					} else if (c.isStatic() && var.owner == c.clazz) {
						// accessed in the static context of the current owner
						// -> use ClassSelection and direct access
						direct = true;
						c.f.at(0);
						this.ref = c.f.Apply(c.f.Ident(rnames._ClassType_Method), new List<Tree>(this.ref));
					} else {
						direct = false;
					}
				} else if (isSelfRef) {
					direct = true;
				} else {
					// use reference and access methods
					direct = false;
				}
				return;
			} else {
				direct = true;
				return;
			}			
		}
		
		/**
		 * Rebuilds the peeled layers in order, applying each cast before its paired index. With
		 * indices [i, j] and casts [null, T] it turns a into a[i], then (T)a[i], then
		 * ((T)a[i])[j].
		 */
		private Tree makeDirectIndexedAccess (Tree t, Tree.Factory f) {
			// apply the type casts and indices in order
			List<Tree> ix = indices;
			List<Tree> ca = casts;
			while (ca.nonEmpty()) {
				if (ca.head != null) t = f.TypeCast(ca.head, t);
				ca = ca.tail;
				if (ix.head != null) t = f.Indexed(t, ix.head);
				ix = ix.tail;
			}
			return t;
		}
		
		private Tree makeDirectVarAccess (Tree.Factory f) {
			if (this.var != null) {
				Tree t = ref != null ? f.Select(ref, name) : f.Ident(name);
				return makeDirectIndexedAccess(t, f);
			} else {
				return makeDirectIndexedAccess(ref, f);
			}
		}
		
		/**
		 * Builds the non-null indices followed by args, using a dummy head cell. With indices [i,
		 * null, j] and args [v] the result is [i, j, v]. With no indices, args itself is returned.
		 */
		private List<Tree> getIndexArguments (List<Tree> args) {
			List<Tree> ret = new List<Tree>(null, args);
			List<Tree> end = ret;
			List<Tree> ix = indices;
			while (ix.nonEmpty()) {
				if (ix.head != null) {
					end.tail = new List<Tree>(ix.head, args);
					end = end.tail;
				}
				ix = ix.tail;
			}
			return ret.tail;
		}
		
		private List<Tree> getIndexArguments () {
			return getIndexArguments(new List<Tree>());
		}

		public Tree makeMethodGetAccess (Tree.Factory f) {
			return f.Apply(f.Select(ref, tools.getMethod(var)),
							getIndexArguments());
		}
		
		public Tree makeGetAccess (Tree.Factory f) {
			if (direct) {
				return makeDirectVarAccess(f);
			} else if (splittIndices()) {
				Tree t = makeMethodGetAccess(f);
				this.indices = directIndices;
				this.casts = directCasts;
				return makeDirectIndexedAccess(t, f);
			} else {
				return makeMethodGetAccess(f);
			}
		}

		public Tree makeSetAccess (Tree rhs, Tree.Factory f) {
			if (direct) {
				return makeDirectSetAccess(makeDirectVarAccess(f), rhs, f);
			} else if (splittIndices()) {
				Tree t = makeMethodGetAccess(f);
				this.indices = directIndices;
				this.casts = directCasts;
				return makeDirectSetAccess(makeDirectIndexedAccess(t, f), rhs, f);
			} else {
				return makeMethodSetAccess(rhs, f);
			}
		}
		
		private Tree makeDirectSetAccess (Tree base, Tree arg, Tree.Factory f) {
			return f.Assign(base, arg);
		}

		private Tree makeMethodSetAccess (Tree value, Tree.Factory f) {
			return f.Apply(f.Select(ref, tools.setMethod(var)), getIndexArguments(new List<Tree>(value)));
		}

		/**
		 * Method arguments are the indices, then the value, then the postfix flag.
		 */
		private Tree makeMethodIncAccess (Tree value, boolean isPostFix, Tree.Factory f) {
			Tree index = tools.createBooleanLiteral(isPostFix);
			List<Tree> args = getIndexArguments(List.make(value, index));
			return f.Apply(f.Select(ref, tools.incMethod(var)), args);
		}

	
		public Tree makeOpAccess (int tag, Tree rhs, Tree.Factory f) {

			if (direct) {
				return f.Assignop(tag, makeDirectVarAccess(f), rhs);
			} else if (splittIndices()) {
				Tree t = makeMethodGetAccess(f);
				this.indices = directIndices;
				this.casts = directCasts;
				return f.Assignop(tag, makeDirectIndexedAccess(t, f), rhs);
			}
			// Only += and -= reach the inc method, -= with its rhs wrapped in a NEG operation.
			// Any other tag logs an error and the whole assignment is replaced by its rhs.
			switch (tag) {
				case Tree.PLUS + Tree.ASGOFFSET: break;
				case Tree.MINUS + Tree.ASGOFFSET: rhs = f.Operation(Tree.NEG, new List<Tree>(rhs)); break;
				default: log.error(rhs.pos, "internal: unsupported assign op ("+ tag +")"); return rhs;
			}
			return makeMethodIncAccess(rhs, false, f);
		}
	
		/// helper variable to store the direct variable access expression after the first type cast in an expression
		List<Tree> directIndices, directCasts;
			
		/**
		 * Splits at the first non-null cast. Indices before it stay in this.indices and become
		 * access-method arguments. That pair and everything after it go to
		 * directIndices/directCasts and are applied directly to the method result. For [i, j] /
		 * [null, T] the getter receives i, and (T) and [j] are applied afterwards.
		 */
		private boolean splittIndices () {
			ListBuffer<Tree> buffer = new ListBuffer<Tree>();
			List<Tree> ix = indices;
			List<Tree> ca = casts;
			while (ca.nonEmpty()) {
				if (ca.head != null) {
					this.directIndices = ix;
					this.directCasts = ca;
					this.indices = buffer.toList();
					casts = null;
					return true;
				}
				ca = ca.tail;
				if (ix.head != null) buffer.append(ix.head);
				ix = ix.tail;
			}
			this.directIndices = new List<Tree>();
			this.directCasts = new List<Tree>();
			this.indices = buffer.toList();
			// With no cast found, casts becomes a list of nulls as long as the remaining indices,
			// which keeps the two lists paired.
			this.casts = List.make(indices.length(), (Tree)null);
			return false;
		}
	
		/**
		 * The increment literal is built for the ultimate element type of the expression, so a
		 * long field gets a long literal.
		 */
		public Tree makeIncAccess (int tag, Tree.Factory f) {
			if (direct) {
				return f.Operation(tag, List.make(makeDirectVarAccess(f)));
			} else if (splittIndices()) {
				Tree t = makeMethodGetAccess(f);
				this.indices = directIndices;
				this.casts = directCasts;
				return f.Operation(tag, List.make(makeDirectIndexedAccess(t, f)));
			}

			// element type of the accessed expression
			Type elemType = arrayElemType(expr.type);			
			
			Tree arg;
			boolean isPost;
			// POSTINC and POSTDEC are postfix, PREINC and PREDEC prefix. The INC tags add +1, the DEC
			// tags add -1. Any other tag throws instead of being logged.
			switch (tag) {
				case Tree.POSTINC: arg = tools.createNumberLiteral(elemType, +1); isPost = true; break;
				case Tree.POSTDEC: arg = tools.createNumberLiteral(elemType, -1); isPost = true; break;
				case Tree.PREINC: arg = tools.createNumberLiteral(elemType, +1); isPost = false; break;
				case Tree.PREDEC: arg = tools.createNumberLiteral(elemType, -1); isPost = false; break;
				default: throw new InternalError("unexpected opcode ("+ tag +")");
			}
			return makeMethodIncAccess(arg, isPost, f);
		}
	}
}
