package gjc.v6.jp;

/**
 * This class describes a remote class with the
 * following classes:
 * <ul>
 *  <li> handle
 *  <li> instanceIntf
 *  <li> instanceImpl
 *  <li> instanceStub
 *  <li> classIntf
 *  <li> classImpl
 * </ul>
 *      
 */
public class RemoteClassBundle {

    /**
     * The handle class.
     */
    public SourceGenerator handle = new SourceGenerator();

    /**
     * The remote instance interface.
     */
    public SourceGenerator instanceIntf = new SourceGenerator();

    /**
     * The remote instance implementation.
     */
    public SourceGenerator instanceImpl = new SourceGenerator();

    /**
     * The (optional) remote instance stub.
     */
    public SourceGenerator instanceStub;

    /**
     * The interface of the static class object.
     */
    public SourceGenerator classIntf = new SourceGenerator();

    /**
     * The implementation of the static class object.
     */
    public SourceGenerator classImpl = new SourceGenerator();

}
