/*
 * Loads, once at construction, the fixed library and jp runtime types the translation uses, by
 * full name through the class reader, and builds the null, true and false constants. Other code
 * reads these fields instead of looking the names up itself.
 */
package gjc.v6.jp;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

/**
 * The types and constants the jp translation refers to, loaded through the class reader; jp
 * runtime types that are not on the class path are placeholders.
 */
public class JPSymtab {
    /**
     * The reader that loaded every type here; other code reaches it through this table.
     */
    public final ClassReader reader;
    public final Type objectType, classType, stringType, serializableType, externalizableType,
	objectOutputStreamType, errorType, runtimeExceptionType, langBooleanType, langByteType,
	langCharacterType, langShortType, langIntegerType, langLongType, langFloatType, langDoubleType,
	netInetSocketAddressType, netInet4AddressType, netInet6AddressType, remoteExceptionType,
	remoteType, jpReplicatedType, movedExceptionType;
    public final Symbol.VarSymbol nullConst, trueConst, falseConst;

    public JPSymtab(ClassReader reader) {
	this.reader = reader;
	objectType = type("java.lang.Object");
	classType = type("java.lang.Class");
	stringType = type("java.lang.String");
	serializableType = type("java.io.Serializable");
	externalizableType = type("java.io.Externalizable");
	objectOutputStreamType = type("java.io.ObjectOutputStream");
	errorType = type("java.lang.Error");
	runtimeExceptionType = type("java.lang.RuntimeException");
	langBooleanType = type("java.lang.Boolean");
	langByteType = type("java.lang.Byte");
	langCharacterType = type("java.lang.Character");
	langShortType = type("java.lang.Short");
	langIntegerType = type("java.lang.Integer");
	langLongType = type("java.lang.Long");
	langFloatType = type("java.lang.Float");
	langDoubleType = type("java.lang.Double");
	netInetSocketAddressType = type("java.net.InetSocketAddress");
	netInet4AddressType = type("java.net.Inet4Address");
	netInet6AddressType = type("java.net.Inet6Address");
	remoteExceptionType = type("java.rmi.RemoteException");
	remoteType = type("jp.lang.Remote");
	jpReplicatedType = type("jp.lang.Replicated");
	movedExceptionType = type("jp.lang.MovedException");
	// The three constants are public, static and final.
	int flags = Flags.PUBLIC | Flags.STATIC | Flags.FINAL;
	// A public class with an empty name in the empty package serves as owner of the constants.
	Symbol predefined = new Symbol.ClassSymbol(Flags.PUBLIC, Names.empty, Symbol.emptyPackage); // owns the constants
	// null has Type.allType, and only true and false get a constant value.
	nullConst = new Symbol.VarSymbol(flags, Names._null, Type.allType, predefined);
	trueConst = new Symbol.VarSymbol(flags, Names._true, Type.booleanType, predefined);
	falseConst = new Symbol.VarSymbol(flags, Names._false, Type.booleanType, predefined);
	trueConst.constValue = Boolean.TRUE;
	falseConst.constValue = Boolean.FALSE;
    }

    /**
     * Each name goes through reader.loadClass, so every field here holds a type.
     */
    private Type type(String name) {
	return reader.loadClass(Name.fromString(name)).type;
    }
}
