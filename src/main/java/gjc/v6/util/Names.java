/*
 * Holds the Name constants the compiler compares against, all built with Name.fromString: the
 * empty name, the literal keywords, this, super, class, the constructor name <init> and the array
 * member length.
 */
package gjc.v6.util;

/**
 * Names the compiler refers to.
 */
public class Names {
    public static final Name empty = Name.fromString("");
    public static final Name _this = Name.fromString("this");
    public static final Name _super = Name.fromString("super");
    public static final Name _class = Name.fromString("class");
    public static final Name _true = Name.fromString("true");
    public static final Name _false = Name.fromString("false");
    public static final Name _null = Name.fromString("null");
    public static final Name init = Name.fromString("<init>");
    public static final Name length = Name.fromString("length");
}
