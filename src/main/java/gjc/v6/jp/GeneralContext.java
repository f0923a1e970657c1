package gjc.v6.jp;

import gjc.v6.code.Symbol;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeMaker;

/**
 * Where a translation stands: the unit, the class, and whether the code is static and directly
 * at class level (a field initializer or initializer block has not been entered yet).
 */
public class GeneralContext {
    static final int STATIC = 1, CLASS_LEVEL = 2;

    public final TreeMaker f;
    public final TransCopy transCopy = new TransCopy();
    public Symbol.ClassSymbol clazz;
    public Tree.TopLevel toplevel;
    private int state = 0;

    public GeneralContext(Tools tools) {
	this.f = tools.f;
    }

    public boolean isStatic() {
	return (state & STATIC) != 0;
    }

    public boolean isClassLevel() {
	return (state & CLASS_LEVEL) != 0;
    }

    public int getState() {
	return state;
    }

    public void setState(int state) {
	this.state = state;
    }

    /** enters code that is static or not, below class level; returns the state before */
    public int setStatic(boolean isStatic) {
	int old = state;
	state = isStatic ? STATIC : 0;
	return old;
    }

    /** enters the class level of clazz; returns the class before */
    public Symbol.ClassSymbol setClass(Symbol.ClassSymbol clazz) {
	Symbol.ClassSymbol old = this.clazz;
	this.clazz = clazz;
	state = CLASS_LEVEL;
	return old;
    }
}
