/*
 * Rewrites the bodies of classes, methods, blocks and field initializers so that code touching
 * replicated objects calls the replicated runtime instead. Each translate overload narrows its
 * argument to ReplicatedContext and sends Ident, Select, Apply, NewClass, Synchronized, Block,
 * VarDef, MethodDef and ClassDef to the _case methods here, and the other kinds it lists to
 * TransRecurse. Static references into replicated classes are redirected through a refClassImpl
 * selector, and wait and notify calls become special or runtime calls. Creating a replicated class
 * becomes a __new call, and collective, exclusive or shared synchronized blocks become
 * lock-protocol calls inside try/finally. The context's class, method and static state are set and
 * restored around class, method, block and field visits, while the two boolean fields collect
 * facts from Ident, Select and NewClass visits for the synchronized rewrite to read.
 */
package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Kinds;
import gjc.v6.code.Symbol;
import gjc.v6.code.Symbol.TypeSymbol;
import gjc.v6.code.Symbol.VarSymbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

/**
 * Implementing Flags, Kinds and TypeTags lets constants such as PUBLIC, STATIC, TYP, VAR and CLASS
 * be used unqualified.
 */
public class TransReplicatedBody extends TransRecurse
    implements Flags,Kinds,TypeTags {

    protected final ReplicatedNames replicatedNames;
    protected final Tools tools;
    protected final JPSymtab syms;
    protected final Log log;
    /**
     * Static counter shared by all instances that gives each generated lock local a distinct
     * number; in this class it is only read and advanced through the synchronized
     * getAndIncLockVarId, so translators running at once draw different numbers.
     */
    protected static int lockVarId = 0;
    /**
     * Set by visits of Object- or Class-typed identifiers, by selections of
     * replicatedNames.javaClass on a replicated type name and by replicated instantiations. It is
     * cleared only at the start of a synchronized rewrite, which reads it after visiting the lock
     * to decide whether the lock goes through a replicated-typed cast local.
     */
    boolean objectWrappesReplicatedClass = false;
    /**
     * Set when a visited identifier names a replicated type or a variable of replicated type, or
     * when a replicated class is instantiated; the synchronized rewrite seeds it from its lock
     * before visiting that lock.
     */
    boolean isReplicated = false;

    public TransReplicatedBody(Log log, Tools tools) {
        this.log = log;
        this.tools = tools;
        this.replicatedNames = tools.replicatedNames;
        this.syms = tools.syms;
    }

    /**
     * Null-safe dispatch: an absent tree such as a missing initializer yields null, otherwise the
     * node's visit returns its replacement, which callers must store back because a rewrite may
     * return a different node.
     */
    public Tree visit(Tree that,ReplicatedContext context) {
        if(that!=null)
            return that.visit(this,context);
        return null;
    }

    /**
     * Rewrites each element by replacing the head of its list cell, so the same list object comes
     * back; a null list gives null and an empty list is returned untouched.
     */
    public <T extends Tree> List<T> doVisit(List<T> that,ReplicatedContext context) {
        if(that!=null){
            for(List<T> list=that;list.nonEmpty();list=list.tail){
                list.head=(T)list.head.visit(this,context);
            }
            return that;
        }
        return null;
    }

    /**
     * Maps wait to __replicatedWait and both notify and notifyAll to replicatedNotify, producing
     * ref.name() with no arguments, so any arguments given, such as a wait timeout, are dropped.
     * Without a receiver a synthetic this of the current class is used. Any other name returns
     * null, telling the caller to keep the original call. The new method symbol takes no
     * parameters, returns void and is owned by the receiver type's symbol.
     */
    Tree replicatedSpecialCall(Tree ref,Name name,List<Tree> args,ReplicatedContext context) {
        Symbol.MethodSymbol symbol=null;
        if(name==replicatedNames.waitMethod) {
            args=new List<Tree>();
            if(ref==null)
                ref=context.f.Ident(new Symbol.VarSymbol(0,Name.fromString("this"),new Type(CLASS,context.clazz),context.clazz));
            name=replicatedNames.__replicatedWait;
            symbol=new Symbol.MethodSymbol(PUBLIC,name,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),ref.type.tsym);
        } else if(name==replicatedNames.notifyMethod) {
            args=new List<Tree>();
            if(ref==null)
                ref=context.f.Ident(new Symbol.VarSymbol(0,Name.fromString("this"),new Type(CLASS,context.clazz),context.clazz));
            name=replicatedNames.replicatedNotify;
            symbol=new Symbol.MethodSymbol(PUBLIC,name,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),ref.type.tsym);
        } else if(name==replicatedNames.notifyAllMethod) {
            args=new List<Tree>();
            if(ref==null)
                ref=context.f.Ident(new Symbol.VarSymbol(0,Name.fromString("this"),new Type(CLASS,context.clazz),context.clazz));
            name=replicatedNames.replicatedNotify;
            symbol=new Symbol.MethodSymbol(PUBLIC,name,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),ref.type.tsym);
        }
        if(symbol!=null)
            return context.f.Apply(context.f.Select(ref,symbol),args);
        else
            return null;
    }

    /**
     * Chooses among three rewrites using a MethodAccess built from the visited method expression:
     * a replicated receiver type goes through replicatedSpecialCall, a receiver that may be
     * replicated gets RemoteTools.doNotify or doWait, and an unqualified call in a class that may
     * be replicated gets the same helpers with this. Any other call, including other method names
     * on those paths, keeps its node with its parts visited.
     */
    public Tree _case(Tree.Apply t,ReplicatedContext context) {
        // first visit all args
        t.args=doVisit(t.args,context);

        // now visit MethodAccess only
        Tree meth=t.meth.visit(context.transCopy,context.f);
        meth=visit(meth,context);
        MethodAccess access=new MethodAccess(tools,context,meth,log);

        if(tools.isReplicated(access.refType)) {
            // The arguments passed here are already visited, but for the three names handled there
            // they are replaced by an empty list.
            Tree tree=replicatedSpecialCall(access.ref,access.name,t.args,context);
            if(tree!=null)
                return tree;
            else {
                // Any other method on a replicated receiver keeps the call; only the method
                // expression is visited so static references in it are redirected.
                t.meth=(Tree)t.meth.visit(this,context);
                return t;
            }
        } else if(access.ref!=null) {
            // The receiver's static type is not replicated but its value may be, so the choice is
            // left to the runtime helpers, which take the receiver as their only argument; notify
            // and notifyAll both become doNotify and any wait arguments are dropped.
            if(tools.maybeReplicated(access.ref)) {
                if(access.name==replicatedNames.notifyMethod || access.name==replicatedNames.notifyAllMethod) {
                    return context.f.Apply(context.f.Ident(Name.fromString("jp.lang.RemoteTools.doNotify")),
                        new List<Tree>(access.ref));
                } else if(access.name==replicatedNames.waitMethod) {
                    return context.f.Apply(context.f.Ident(Name.fromString("jp.lang.RemoteTools.doWait")),
                        new List<Tree>(access.ref));
                }
            }
        } else if(tools.maybeReplicated(context.clazz)) {
            if(access.name==replicatedNames.notifyMethod || access.name==replicatedNames.notifyAllMethod) {
                return context.f.Apply(context.f.Ident(Name.fromString("jp.lang.RemoteTools.doNotify")),
                    new List<Tree>(context.f.Ident(Name.fromString("this"))));
            } else if(access.name==replicatedNames.waitMethod) {
                return context.f.Apply(context.f.Ident(Name.fromString("jp.lang.RemoteTools.doWait")),
                    new List<Tree>(context.f.Ident(Name.fromString("this"))));
            }
        }
        t.meth=(Tree)t.meth.visit(this,context);
        return t;
    }



    /**
     * Works in three stages: it records facts in isReplicated and objectWrappesReplicatedClass,
     * then redirects static variables, then redirects other static symbols used in replicated
     * classes; a rewritten reference returns at once, an unchanged one falls through. For a static
     * field count of replicated class Foo, a reference from Foo's static code gets an owner named
     * Foo plus classImplSuffix without STATIC, and a reference from another class becomes
     * Foo.refClassImpl.count.
     */
    public Tree _case(Tree.Ident t,ReplicatedContext context) {
        if(t.sym!=null) {
            if(t.sym.kind==Kinds.TYP && tools.isReplicated(t.sym)) {
                isReplicated=true;
            }
            if(t.sym.kind==Kinds.VAR && tools.isReplicated(t.sym.type)) {
                isReplicated=true;
            }
        }

        // When the Object check below holds, or the identifier is typed Class, the flag is set so
        // that a synchronized lock containing this identifier is cast into a replicated-typed
        // local before use.
        if(t.sym!=null && t.sym.type==syms.objectType && t.sym.type.tag==CLASS){
            Type.ClassType type=(Type.ClassType)t.sym.type;
            if(syms.jpReplicatedType==type.asSub(syms.jpReplicatedType.tsym))
                objectWrappesReplicatedClass=true;
        }
        if(t.sym!=null && t.sym.type==syms.classType)
            objectWrappesReplicatedClass=true;

        if(t.sym!=null && t.sym.kind==Kinds.VAR && tools.isStatic(t.sym)) {
            if(t.sym.owner==context.clazz && context.isStatic() && tools.isReplicated(context.clazz)) {
                // STATIC is removed from the new owner's flags, so the field is reached as an
                // instance member of the impl class. This reference gets its own symbol, as the
                // field's symbol is shared by every other reference.
                t.sym=new VarSymbol(t.sym.flags(),t.sym.name,t.sym.type,new Symbol.ClassSymbol(t.sym.owner.flags()&~STATIC,t.sym.owner.name.append(replicatedNames.classImplSuffix),t.sym.owner.type,t.sym.owner.owner));
                return t;
            } else if(context.md!=null && t.sym.owner==context.md.sym.owner && tools.isStatic(context.md) && tools.isReplicated(context.md.sym.owner)) {
                t.sym=new VarSymbol(t.sym.flags(),t.sym.name,t.sym.type,new Symbol.ClassSymbol(t.sym.owner.flags()&~STATIC,t.sym.owner.name.append(replicatedNames.classImplSuffix.append(Name.fromString(".this"))),t.sym.owner.type,t.sym.owner.owner));
                return t;
            } else if(tools.isReplicated(t.sym.owner) && t.sym.owner!=context.clazz) {
                return context.f.Select(
                    context.f.Select(
                        context.f.Ident(t.sym.owner),
                        new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,t.sym.owner)
                    ),
                    t.sym
                );
            }
        }

        if(t.sym!=null) {
            // A static replicated type referring to itself becomes refClassImpl.Type, with the
            // refClassImpl identifier owned by the current method, or by the class outside any
            // method.
            if(t.sym.kind==TYP && tools.isSelfRef(t) && tools.isStatic(t.sym) && tools.isReplicated(t.sym)) {
                if(context.md!=null) {
                    return context.f.Select(context.f.Ident(new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,context.md.sym)),t.sym);
                } else {
                    return context.f.Select(context.f.Ident(new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,context.clazz)),t.sym);
                }
            } else if(tools.isStatic(t.sym) && tools.isReplicated(context.clazz) && t.name!=Name.fromString("true") && t.name!=Name.fromString("false") && t.name!=Name.fromString("null")) {
                if(t.sym.owner!=context.clazz) {
                    return context.f.Select(
                        context.f.Select(
                            context.f.Ident(t.sym.owner),
                            new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,t.sym.owner)
                        ),
                        t.sym
                    );
                } else if(context.md!=null) {
                    return context.f.Select(context.f.Ident(new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,context.md.sym)),t.sym);
                } else {
                    return context.f.Select(context.f.Ident(new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,context.clazz)),t.sym);
                }
            }
        }
        return t;
    }

    public Tree _case(Tree.Import that,Context context) {
        return that;
    }

    /**
     * The selected part is visited first, so inner identifiers are rewritten and have set the
     * flags before the checks. A static member then gets a refClassImpl selector after its
     * qualifier, for example Foo.count becomes Foo.refClassImpl.count, when the qualifier is a
     * replicated selection, a self reference in a replicated class, a replicated type name, or a
     * symbol flagged replicated; these are tried in that order and the first match returns.
     */
    public Tree _case(final Tree.Select t,ReplicatedContext context) {
        t.selected=visit(t.selected,context);

        // IDENT: identifier, SELECT: field selection
        if(t.name==replicatedNames.javaClass && t.selected!=null && t.selected.tag==Tree.IDENT && ((Tree.Ident)t.selected).sym!=null
                && tools.isReplicated(((Tree.Ident)t.selected).sym)) {
            objectWrappesReplicatedClass=true;
            return t;
        } else if(t.selected!=null && t.sym!=null && tools.isStatic(t.sym)) {
            if(t.selected.tag==Tree.SELECT && tools.isReplicated(t.selected)) {
                if(t.sym.owner!=((Tree.Select)t.selected).sym.owner) {
                    ((Tree.Select)t.selected).sym.owner=t.sym.owner;
                }
                // The refClassImpl selector symbol is owned by the replicated runtime type's
                // symbol here and in the later branches.
                t.selected=context.f.Select(t.selected,new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,syms.jpReplicatedType.tsym));
                return t;
            } else if(t.selected.tag==Tree.IDENT) {

                Tree.Ident i=(Tree.Ident)t.selected;
                if(tools.isSelfRef(t) && tools.isReplicated(context.clazz)) {
                    if(t.sym.owner!=((Tree.Ident)t.selected).sym.owner) {
                        // An inherited member is reached through the class that declares it.
                        i=(Tree.Ident)context.f.Ident(t.sym.owner);
                    }
                    t.selected=context.f.Select(i,new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,syms.jpReplicatedType.tsym));
                    return t;
                }
            }
            // Reached when the self-reference branch did not return; a qualifier naming a
            // replicated type is tested before one whose symbol only carries the replicated flag.
            if(t.selected.tag==Tree.IDENT) {
                Tree.Ident i=(Tree.Ident)t.selected;
                if(i.sym!=null && i.sym.kind==TYP && tools.isReplicated(i.sym)) {
                    // For an inherited member the qualifier is rebuilt from the declaring class,
                    // as in the self-reference branch.
                    if(t.sym.owner!=((Tree.Ident)t.selected).sym.owner) {
                        i=(Tree.Ident)context.f.Ident(t.sym.owner);
                    }
                    t.selected=context.f.Select(i,new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,syms.jpReplicatedType.tsym));
                    return t;
                }
            }
            if(t.selected.tag==Tree.IDENT) {
                Tree.Ident selected=(Tree.Ident)t.selected;
                if(selected.sym!=null && tools.isReplicated(selected.sym.flags())) {
                    if(t.sym.owner!=((Tree.Ident)t.selected).sym.owner) {
                        selected=(Tree.Ident)context.f.Ident(t.sym.owner);
                    }
                    t.selected=context.f.Select(selected,new VarSymbol(0,replicatedNames.refClassImpl,syms.jpReplicatedType,syms.jpReplicatedType.tsym));
                    return t;
                }
            }
        }
        return t;
    }

    /**
     * Returns the current value and then advances it, so successive calls give 0, 1, 2 and so on.
     */
    protected static synchronized int getAndIncLockVarId() {
        return lockVarId++;
    }

    /**
     * Rewrites a synchronized statement according to the flag on its body block. After the lock is
     * visited, the two fields tell whether it may hold a replicated object; if so, a cast local is
     * built and later replaces the lock. The flag is copied into localObjektWrappesReplicatedClass
     * before the body is visited, because a nested synchronized statement in the body resets and
     * reuses the instance fields. Collective and exclusive return new trees, shared with a cast
     * returns a block, and the rest reach the common tail.
     */
    public Tree _case(Tree.Synchronized t,ReplicatedContext context) {

        // Cleared here so the checks after the lock visit reflect this lock expression and not
        // earlier visits.
        objectWrappesReplicatedClass=false;
        boolean localObjektWrappesReplicatedClass=false;
        isReplicated=tools.isReplicated(t.lock);
        t.lock=visit(t.lock,context);
        TypeSymbol myOwner;
        // Owner of the generated method symbols: the current class when the lock is this,
        // otherwise the replicated runtime type.
        if(tools.isSelf(t.lock)) {
            myOwner=context.clazz;
        } else {
            myOwner=syms.jpReplicatedType.tsym;
        }

        Tree cast2ReplicatedObject=null;
        VarSymbol newLocalLockSymbol=null;
        Tree newLocalLock=null;
        // With the counter at 7 the local is named replicatedNames.lock followed by _7; a number
        // is drawn for each synchronized statement even when no cast local is built.
        Name newLockName=replicatedNames.lock.append(Name.fromString("_"+getAndIncLockVarId()));
        // The lock expression is evaluated once into a local of the replicated runtime type
        // through cast2ReplicatedObject, and the string literal is passed along with it. The
        // branches below then use that local in place of the original lock expression. A
        // replicated lock other than a plain name takes that local too, so it is evaluated once.
        if(isReplicated && t.lock.tag!=Tree.IDENT)
            objectWrappesReplicatedClass=true;
        if(objectWrappesReplicatedClass) {
            if(context.md!=null) {
                newLocalLockSymbol=new VarSymbol(0,newLockName,syms.jpReplicatedType,context.md.sym);
            } else {
                newLocalLockSymbol=new VarSymbol(0,newLockName,syms.jpReplicatedType,context.clazz);
            }
            cast2ReplicatedObject=context.f.Exec(
                context.f.Assign(context.f.VarDef(newLocalLockSymbol,null),
                    context.f.Apply(
                    context.f.Select(
                        context.f.Ident(Name.fromString("jp.lang.RuntimeEnvironment")),Name.fromString("cast2ReplicatedObject")
                        ),
                    new List<Tree>(t.lock,new List<Tree>(context.f.Ident(Name.fromString("\"'collective', 'exclusive' or 'shared' synchronization is only defined on 'replicated' Objects.\"")))))
                    )
                );
            newLocalLock=context.f.Ident(newLocalLockSymbol);
        }

        // The block's COLLECTIVE, EXCLUSIVE or SHARED flag chooses the rewrite. Any other value is a
        // plain synchronized block.
        switch(tools.getSynchronizedType(((Tree.Block)t.body).flags)){
            // Produces an optional cast local followed by synchronized(lock) { try { body }
            // finally { lock.__collectiveUpdate(); } }, so the update runs on normal and
            // exceptional exits of the body alike.
            case COLLECTIVE : {
                // collective
                localObjektWrappesReplicatedClass=false;
                // The cast local becomes the lock, and so also the receiver of __collectiveUpdate
                // built after the body visit.
                if(objectWrappesReplicatedClass) {
                    t.lock=newLocalLock;
                    localObjektWrappesReplicatedClass=true;
                }
                t.body=((Tree.Block)t.body).visit(this,context);
                // The update call is built from the lock as it stands after the body visit; the
                // next statement clears the COLLECTIVE and SYNCHRONIZED bits so the wrapped block
                // no longer carries them.
                Tree implCollective=context.f.Exec(context.f.Apply(context.f.Select(t.lock,new Symbol.MethodSymbol(PUBLIC,this.replicatedNames.__collectiveUpdate,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),myOwner)),new List<Tree>()));
                ((Tree.Block)t.body).flags=(((Tree.Block)t.body).flags&~COLLECTIVE)&~Flags.SYNCHRONIZED;
                Tree tryFinallyBlock=context.f.Try(t.body,new List<Tree.Catch>(),context.f.Block(0,new List<Tree>(implCollective)));
                // The new Synchronized node replaces t and is returned directly, so this case
                // never reaches the common tail.
                t=(Tree.Synchronized)context.f.Synchronized(t.lock,context.f.Block(0,new List<Tree>(tryFinallyBlock)));
                if(localObjektWrappesReplicatedClass) {
                    return context.f.Block(0,new List<Tree>(cast2ReplicatedObject,new List<Tree>(t)));
                }
                return t;
            }
            // Produces { [cast local;] Object lockN; lockN = lock.__preAcquireExclusiveLock(); try
            // { synchronized(lock) { lock.__postAcquireExclusiveLock(lockN); try { body } finally
            // { lock.__preReleaseExclusiveLock(lockN); } } } finally {
            // lock.__postReleaseExclusiveLock(lockN); } }. Pre-acquire runs before the monitor is
            // taken, pre-release still inside it, and post-release after it is left; both release
            // calls sit in finally blocks.
            case EXCLUSIVE : {
                // exclusive
                localObjektWrappesReplicatedClass=false;
                if(objectWrappesReplicatedClass) {
                    t.lock=newLocalLock;
                    localObjektWrappesReplicatedClass=true;
                }
                t.body=((Tree.Block)t.body).visit(this,context);

                // This handle's name has no underscore and takes a fresh number, so with the
                // counter at 8 it is replicatedNames.lock followed by 8, distinct from the cast
                // local ending in _7.
                Name lockVar=replicatedNames.lock.append(Name.fromString(""+(getAndIncLockVarId())));
                Symbol.VarSymbol lockVarSymbol=null;
                // The handle local is owned by the current method symbol, or by the class when
                // there is no current method.
                if(context.md!=null) {
                    if(context.md.sym!=null) {
                        lockVarSymbol=new Symbol.VarSymbol(0,lockVar,syms.objectType,context.md.sym);
                    }
                } else if(context.clazz!=null) {
                    lockVarSymbol=new Symbol.VarSymbol(0,lockVar,syms.objectType,context.clazz);
                }
                Tree _thatLock=context.f.VarDef(lockVarSymbol,null);
                Tree _preAcquireExclusiveLock=context.f.Assign(context.f.Ident(lockVarSymbol),
                    context.f.Apply(context.f.Select(t.lock,new Symbol.MethodSymbol(PUBLIC,replicatedNames.__preAcquireExclusiveLock,new Type.MethodType(new List<Type>(),syms.objectType,new List<Type>()),myOwner)),new List<Tree>())
                );
                List<Tree> _lockList=new List<Tree>(context.f.Ident(lockVarSymbol));
                Tree _postAcquireExclusiveLock=context.f.Apply(context.f.Select(t.lock,new Symbol.MethodSymbol(PUBLIC,replicatedNames.__postAcquireExclusiveLock,new Type.MethodType(new List<Type>(syms.objectType),Type.voidType,new List<Type>()),myOwner)),_lockList);
                Tree _preReleaseExclusiveLock=context.f.Apply(context.f.Select(t.lock,new Symbol.MethodSymbol(PUBLIC,replicatedNames.__preReleaseExclusiveLock,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),myOwner)),List.make(context.f.Ident(lockVarSymbol)));
                Tree _postReleaseExclusiveLock=context.f.Apply(context.f.Select(t.lock,new Symbol.MethodSymbol(PUBLIC,replicatedNames.__postReleaseExclusiveLock,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),myOwner)),List.make(context.f.Ident(lockVarSymbol)));
                ((Tree.Block)t.body).flags=0;
                Tree innerTryFinallyBlock=context.f.Try(t.body,new List<Tree.Catch>(),context.f.Block(0,new List<Tree>(context.f.Exec(_preReleaseExclusiveLock))));
                Tree _synchronized=context.f.Synchronized(t.lock,context.f.Block(0,new List<Tree>(context.f.Exec(_postAcquireExclusiveLock),new List<Tree>(innerTryFinallyBlock))));
                Tree outerTryFinallyBlock=context.f.Try(context.f.Block(0,new List<Tree>(_synchronized)),new List<Tree.Catch>(),context.f.Block(0,new List<Tree>(context.f.Exec(_postReleaseExclusiveLock))));
                List<Tree> _list=new List<Tree>(_thatLock,new List<Tree>(context.f.Exec(_preAcquireExclusiveLock),new List<Tree>(outerTryFinallyBlock)));
                if(localObjektWrappesReplicatedClass)
                    _list=new List<Tree>(cast2ReplicatedObject,_list);
                return context.f.Block(0,_list);
            }
            // The flag is copied before the body visit; with a cast the result is { cast local;
            // synchronized(local) { body } }, otherwise the statement stays a plain synchronized
            // and takes the common tail.
            case SHARED :
                // shared
                localObjektWrappesReplicatedClass=objectWrappesReplicatedClass;
                t.body=(Tree.Block)visit(t.body,context);
                if(localObjektWrappesReplicatedClass) {
                    t.lock=newLocalLock;
                    ((Tree.Block)t.body).flags=0;
                    List<Tree> _list=new List<Tree>(cast2ReplicatedObject,new List<Tree>(t));
                    return context.f.Block(0,_list);
                }
                break;
            // For an unmarked synchronized whose lock may be replicated, the body gets a leading
            // RuntimeEnvironment.isNotReplicatedObject call with the visited lock expression and a
            // message, so the check runs each time the monitor is entered. Unlike the other cases
            // this also counts isReplicated, and the lock is not swapped for the cast local.
            default :
                localObjektWrappesReplicatedClass=false;
                if(objectWrappesReplicatedClass || isReplicated) {
                    localObjektWrappesReplicatedClass=true;
                }
                t.body=(Tree.Block)visit(t.body,context);
                if(localObjektWrappesReplicatedClass) {
                    Tree exec=context.f.Exec(context.f.Apply(context.f.Ident(Name.fromString("jp.lang.RuntimeEnvironment.isNotReplicatedObject")),new List<Tree>(t.lock,new List<Tree>(context.f.Ident(Name.fromString("\"Replicated objects must be synchronized 'collective', 'exclusive' or 'shared'.'\""))))));
                    ((Tree.Block)t.body).stats=new List<Tree>(exec,((Tree.Block)t.body).stats);
                }
                break;
        }
        ((Tree.Block)t.body).flags=0;
        // Reached only by the shared case without a cast and by the plain case, whose body flags
        // have just been cleared.
        return t;
    }

    /**
     * Switches the log to the class's source file so diagnostics point there, restoring the
     * previous source only when one was returned. The context's class and state are replaced for
     * the visit and restored in finally, even when a visit throws. Members of a non-replicated
     * class are visited; a replicated class is returned without visiting its members.
     */
    public Tree _case(final Tree.ClassDef t,ReplicatedContext context) {
        Name prevSrc=null;
        if(context.toplevel!=null)
            prevSrc=log.useSource(context.toplevel.sourcefile);
        try{
            int parentState;
            Symbol.ClassSymbol symbol;
            Tree.ClassDef def;
            parentState=context.getState();
            symbol=context.setClass(t.sym);
            try{
                if(!tools.isReplicated(t.sym)) {
                    t.defs=doVisit(t.defs,context);
                }
                def=t;
            } finally{
                context.setClass(symbol);
                context.setState(parentState);
            }
            return def;
        } finally{
            if(prevSrc!=null)
                log.useSource(prevSrc);
        }
    }

    /**
     * Each typed overload narrows the untyped argument to ReplicatedContext, so any other argument
     * type fails with ClassCastException; kinds with a _case here are routed to it, the rest to
     * the TransRecurse translation.
     */
    public Tree translate(Erroneous tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeParameter tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeApply tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeArray tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeIdent tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Literal tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Ident tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Select tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Indexed tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeTest tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TypeCast tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Operation tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Assignop tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Assign tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(NewArray tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(NewClass tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Apply tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Throw tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Return tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Continue tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Break tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Exec tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Assert tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Conditional tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Catch tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Try tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Synchronized tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Case tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Switch tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Labelled tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(ForLoop tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(WhileLoop tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(DoLoop tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(Block tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(VarDef tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(MethodDef tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(ClassDef tree,Object args) {
        return _case(tree,(ReplicatedContext)args);
    }

    public Tree translate(Import tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    public Tree translate(TopLevel tree,Object args) {
        return super.translate(tree,(ReplicatedContext)args);
    }

    /**
     * Untyped forms of doVisit and visit narrow the argument and forward to the ReplicatedContext
     * versions.
     */
    public List doVisit(List list,Object args) {
        return doVisit(list,(ReplicatedContext)args);
    }

    public Tree visit(Tree tree,Object args) {
        return visit(tree,(ReplicatedContext)args);
    }

    /**
     * A block at class level is an initializer, so its static modifier sets the context's static
     * state for the visit and the old state is restored afterwards; inside a method the statements
     * are visited with the state unchanged.
     */
    public Tree _case(Tree.Block t,ReplicatedContext context) {
        if(context.isClassLevel()) {
            int setStatic=context.setStatic(tools.isStatic(t));
            try{
                t.stats=doVisit(t.stats,context);
                return t;
            } finally{
                context.setState(setStatic);
            }
        } else {
            t.stats=doVisit(t.stats,context);
            return t;
        }
    }

    public Tree _case(Tree.MethodDef t,ReplicatedContext context) {
        // The static state and current method are saved and set before the parameters are visited,
        // and restored in finally. Abstract and native methods have no body and are skipped.
        int parent=context.setStatic(tools.isStatic(t));
        Tree.MethodDef md=context.md;
        context.md=t;
        t.params=doVisit(t.params,context);
        try{
            // The visited body replaces the old one; abstractness is tested on the symbol and
            // nativeness on the tree.
            if(!tools.isAbstract(t.sym) && !tools.isNative(t)) {
                t.body=(Tree.Block)t.body.visit(this,context);
            }
            return t;
        } finally {
            context.setState(parent);
            context.md=md;
        }
    }

    /**
     * A variable whose declared type is replicated gets REPLICATED on its symbol and isReplicated
     * on its type before the type tree is visited and possibly replaced. A field initializer is
     * visited under the field's own static state, restored afterwards, so static references in it
     * take the matching Ident branches; local variables keep the current state.
     */
    public Tree _case(VarDef t,ReplicatedContext context) {

        if(tools.isReplicated(t.vartype) && t.sym!=null) {
            // mark the variable as replicated
            t.sym.flags_field|=REPLICATED;
            t.sym.type.isReplicated=true;
        }
        t.vartype=visit(t.vartype,context);

        if(context.isClassLevel()) {
            int setStatic=context.setStatic(tools.isStatic(t));
            try{
                t.init=visit(t.init,context);
                return t;
            } finally {
                context.setState(setStatic);
            }

        } else {
            t.init=visit(t.init,context);
            return t;
        }
    }

    /**
     * The type symbol is the anonymous class's symbol when a body is given, otherwise the class
     * type's symbol. Both flags are set so a synchronized lock that creates the object is cast.
     * For example new Foo(a) with an at expression n becomes Foo.__new(jp.lang.Node.getNode(n),
     * a), and without one Foo.__new(null, a); other classes go to the TransRecurse translation.
     */
    public Tree _case(Tree.NewClass that,ReplicatedContext context) {

        Symbol.TypeSymbol tsym=null;

        if(that.clazz!=null) {
            if(that.def==null) {
                tsym=that.clazz.type.tsym;
            } else {
                tsym=that.def.sym;
            }
            // Creating a replicated class becomes a call to its __new method, with the node that
            // the "at" expression numbers first in the argument list, or null when there is none.
            // The arguments themselves are not visited on this path.
            if(tools.isReplicated(that.clazz)) {
                this.objectWrappesReplicatedClass=true;
                this.isReplicated=true;
                if(that.at!=null) {
                    // The method symbol here is PUBLIC while the one for the form without at has
                    // no flags; both declare no parameters and return void.
                    return context.f.Apply(context.f.Select(that.clazz,new Symbol.MethodSymbol(PUBLIC,this.replicatedNames.__new,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),tsym)),that.args.prepend(context.f.Apply(context.f.Ident(Name.fromString("jp.lang.Node.getNode")),List.make(that.at))));
                } else {
                    return context.f.Apply(context.f.Select(that.clazz,new Symbol.MethodSymbol(0,this.replicatedNames.__new,new Type.MethodType(new List<Type>(),Type.voidType,new List<Type>()),tsym)),that.args.prepend(context.f.Ident(syms.nullConst)));
                }
            }
        }
        return super.translate(that,context);
    }

}
