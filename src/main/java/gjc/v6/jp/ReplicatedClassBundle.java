/*
 * Pairs two fresh SourceGenerator instances, one for the replicated class and one for its
 * implementation class, created by the constructor.
 */
package gjc.v6.jp;

/**
 * This class describes a replicated class with the
 * following classes:
 * <ul>
 *  <li> replicatedClass:
 *       Contains the original replicated class
 *  <li> classImpl
 * </ul>
 */
public class ReplicatedClassBundle {
    public SourceGenerator replicatedClass;
    public SourceGenerator classImpl;

    public ReplicatedClassBundle() {
	replicatedClass = new SourceGenerator();
	classImpl = new SourceGenerator();
    }
}
