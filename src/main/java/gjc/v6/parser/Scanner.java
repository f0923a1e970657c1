/*
 * Turns source text into a list of tokens in one pass, run by the constructor. Unicode escapes are
 * translated first. Then scan reads one token per call, skipping whitespace and comments, until
 * the text ends or a malformed token sets error. Each token records its kind, its text, a packed
 * line and column, and its character offset. number and unquote give literals their kinds and
 * values.
 */
package gjc.v6.parser;

import gjc.v6.util.Position;

import java.util.ArrayList;

/**
 * Splits a source text into tokens. A '>' is always a token of its own, so that type arguments
 * close one at a time; the parser joins adjacent ones into shift operators.
 */
public class Scanner {
    /** token kinds besides keywords and operators, which are their own text */
    public static final String IDENT = "<identifier>", INTLIT = "<int>", LONGLIT = "<long>",
	FLOATLIT = "<float>", DOUBLELIT = "<double>", CHARLIT = "<char>", STRINGLIT = "<string>",
	EOF = "<end of file>";

    /**
     * Keywords, and true, false and null, become tokens whose kind is their own text, so the
     * parser matches them by string just as it matches operators.
     */
    static final java.util.HashSet<String> keywords = new java.util.HashSet<String>(java.util.Arrays.asList((
	"abstract assert boolean break byte case catch char class const continue default do double else "
	+ "extends final finally float for goto if implements import instanceof int interface long native "
	+ "new package private protected public return short static strictfp super switch synchronized this "
	+ "throw throws transient try void volatile while true false null").split(" ")));
    /**
     * Only operators of two or more characters are listed here; any other operator character
     * becomes a one-character token. No entry holds '>', which keeps each '>' alone.
     */
    private static final String[] operators = { "<<=", "==", "!=", "<=", "<<", "&&", "||", "++", "--",
	"+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=" };

    public static class Token {
	public final String kind;
	/** the identifier or the literal's text */
	public final String text;
	/**
	 * pos packs the line and the 1-based column through Position.make; offset is the index of the
	 * token's first character in the escape-translated text.
	 */
	public final int pos, offset;

	Token(String kind, String text, int pos, int offset) {
	    this.kind = kind;
	    this.text = text;
	    this.pos = pos;
	    this.offset = offset;
	}
    }

    public final ArrayList<Token> tokens = new ArrayList<Token>();
    private final String src;
    /**
     * bp is the read position, and lineStart is the index where the current line begins, so a
     * column is bp - lineStart + 1.
     */
    private int bp = 0, line = 1, lineStart = 0;
    /** set to the position and message of the first malformed token */
    public String error;
    public int errorPos;

    public Scanner(String text) {
	src = unicodeEscapes(text);
	while (error == null && scan())
	    ;
	// The end token is appended even after an error, so the list ends with EOF in every case.
	tokens.add(new Token(EOF, "", Position.make(line, bp - lineStart + 1), src.length()));
    }

    private static String unicodeEscapes(String s) {
	if (s.indexOf("\\u") < 0)
	    return s;
	StringBuilder b = new StringBuilder();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'u') {
		int j = i + 1;
		while (j < s.length() && s.charAt(j) == 'u')
		    j++;
		// With fewer than four chars left, the sequence is copied unchanged.
		if (j + 4 <= s.length()) {
		    b.append((char)Integer.parseInt(s.substring(j, j + 4), 16));
		    i = j + 3;
		    continue;
		}
	    } else if (c == '\\' && i + 1 < s.length()) {
		b.append(c).append(s.charAt(++i));
		continue;
	    }
	    b.append(c);
	}
	return b.toString();
    }

    private char ch(int i) {
	return i < src.length() ? src.charAt(i) : '\0';
    }

    private void fail(String msg) {
	error = msg;
	errorPos = Position.make(line, bp - lineStart + 1);
    }

    /** reads one token; false at the end of the text */
    private boolean scan() {
	for (;;) {
	    char c = ch(bp);
	    // ch returns '\0' past the end, so the test on bp, not on c, decides that the text has
	    // ended.
	    if (bp >= src.length())
		return false;
	    if (c == '\n') {
		line++;
		lineStart = ++bp;
	    } else if (Character.isWhitespace(c))
		bp++;
	    else if (c == '/' && ch(bp + 1) == '/') {
		while (bp < src.length() && ch(bp) != '\n')
		    bp++;
	    } else if (c == '/' && ch(bp + 1) == '*') {
		int end = src.indexOf("*/", bp + 2);
		if (end < 0) {
		    fail("unclosed comment");
		    return false;
		}
		for (; bp < end + 2; bp++)
		    if (ch(bp) == '\n') {
			line++;
			lineStart = bp + 1;
		    }
	    } else
		break;
	}
	int start = bp, pos = Position.make(line, bp - lineStart + 1);
	char c = ch(bp);
	String kind;
	if (Character.isJavaIdentifierStart(c)) {
	    while (Character.isJavaIdentifierPart(ch(bp)) && bp < src.length())
		bp++;
	    String name = src.substring(start, bp);
	    kind = keywords.contains(name) ? name : IDENT;
	} else if (Character.isDigit(c) || c == '.' && Character.isDigit(ch(bp + 1))) {
	    kind = number();
	} else if (c == '"' || c == '\'') {
	    for (bp++; ch(bp) != c; bp++) {
		// A backslash skips the next char, so an escaped quote does not close the literal; a
		// newline or the end of the text inside the literal fails.
		if (ch(bp) == '\\')
		    bp++;
		if (ch(bp) == '\n' || bp >= src.length()) {
		    fail("unclosed " + (c == '"' ? "string" : "character") + " literal");
		    return false;
		}
	    }
	    bp++;
	    kind = c == '"' ? STRINGLIT : CHARLIT;
	} else {
	    kind = null;
	    // Longest match wins: at '<<=' both '<<' and '<<=' match at bp, and the three-character
	    // one is kept.
	    for (String op : operators)
		if (src.startsWith(op, bp) && (kind == null || op.length() > kind.length()))
		    kind = op;
	    if (kind == null) {
		if ("(){}[];,.=><!~?:+-*/&|^%".indexOf(c) < 0) {
		    fail("illegal character: \\" + (int)c);
		    return false;
		}
		kind = String.valueOf(c);
	    }
	    bp += kind.length();
	}
	tokens.add(new Token(kind, src.substring(start, bp), pos, start));
	return true;
    }

    private String number() {
	// Reads digits, or hex digits after a 0x or 0X prefix; a '.' or an exponent marks a real, and
	// a sign right after e or E is skipped over. In hex, 'f' and 'd' are digits, so 0x1F reads as
	// an int literal; in decimal they are suffixes, so 1e-3 is a double and 2f a float.
	boolean hex = ch(bp) == '0' && (ch(bp + 1) == 'x' || ch(bp + 1) == 'X');
	boolean real = false;
	if (hex)
	    bp += 2;
	for (;; bp++) {
	    char c = ch(bp);
	    if (Character.isDigit(c) || hex && Character.digit(c, 16) >= 0)
		continue;
	    if (!hex && c == '.') {
		real = true;
		continue;
	    }
	    if (!hex && (c == 'e' || c == 'E')) {
		real = true;
		if (ch(bp + 1) == '+' || ch(bp + 1) == '-')
		    bp++;
		continue;
	    }
	    break;
	}
	switch (ch(bp)) {
	case 'l': case 'L': bp++; return LONGLIT;
	case 'f': case 'F': bp++; return FLOATLIT;
	case 'd': case 'D': bp++; return DOUBLELIT;
	default: return real ? DOUBLELIT : INTLIT;
	}
    }

    /** the value of a string or character literal's text, escapes resolved */
    public static String unquote(String text) {
	// Drops the first and last chars, the quotes, and resolves each escape. An octal escape takes
	// up to three digits when its first digit is 0 to 3 and up to two otherwise, so \101 gives
	// code 65, while \477 gives code 39 followed by '7'.
	StringBuilder b = new StringBuilder();
	for (int i = 1; i < text.length() - 1; i++) {
	    char c = text.charAt(i);
	    if (c != '\\') {
		b.append(c);
		continue;
	    }
	    c = text.charAt(++i);
	    int k = "btnfr\"'\\".indexOf(c);
	    if (k >= 0)
		b.append("\b\t\n\f\r\"'\\".charAt(k));
	    else {
		int v = 0, n = 0;
		for (; n < (c <= '3' ? 3 : 2) && i < text.length() - 1 && text.charAt(i) >= '0' && text.charAt(i) <= '7'; n++)
		    v = v * 8 + text.charAt(i++) - '0';
		// Backs up one so that the loop's i++ lands on the char after the last octal digit.
		i--;
		b.append((char)v);
	    }
	}
	return b.toString();
    }
}
