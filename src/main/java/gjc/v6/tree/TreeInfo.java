package gjc.v6.tree;

import gjc.v6.code.Symbol;

/**
 * Facts about trees.
 */
public class TreeInfo {
    private static final String[] flagWords = { "public", "private", "protected", "static", "final",
	"synchronized", "volatile", "transient", "native", null, "abstract", "strictfp" };

    /** the Java modifier words of flags, separated by blanks */
    public static String flagNames(int flags) {
	StringBuilder b = new StringBuilder();
	for (int i = 0; i < flagWords.length; i++)
	    if ((flags & (1 << i)) != 0 && flagWords[i] != null)
		b.append(b.length() == 0 ? "" : " ").append(flagWords[i]);
	return b.toString();
    }

    /** the modifiers of a definition or block, else 0 */
    public static int flags(Tree tree) {
	switch (tree.tag) {
	case Tree.CLASSDEF: return ((Tree.ClassDef)tree).flags;
	case Tree.METHODDEF: return ((Tree.MethodDef)tree).flags;
	case Tree.VARDEF: return ((Tree.VarDef)tree).flags;
	case Tree.BLOCK: return ((Tree.Block)tree).flags;
	default: return 0;
	}
    }

    /** the symbol a name or definition stands for, else null */
    public static Symbol symbol(Tree tree) {
	switch (tree.tag) {
	case Tree.IDENT: return ((Tree.Ident)tree).sym;
	case Tree.SELECT: return ((Tree.Select)tree).sym;
	case Tree.TYPEAPPLY: return symbol(((Tree.TypeApply)tree).clazz);
	case Tree.CLASSDEF: return ((Tree.ClassDef)tree).sym;
	case Tree.METHODDEF: return ((Tree.MethodDef)tree).sym;
	case Tree.VARDEF: return ((Tree.VarDef)tree).sym;
	default: return null;
	}
    }
}
