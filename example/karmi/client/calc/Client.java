/*
 * Creates a Calc, turns the object from its _getImpl into a stub with RemoteStub.toStub, and calls
 * each of Calc's methods through that stub, printing the stub's class name first. It ends by
 * reading count on the Calc itself after s.reset(), so the two views of the counter can be
 * compared.
 */
package calc;

/** calls a Calc through the stub that karmic made for its implementation */
public class Client {
    public static void main(String[] args) throws Exception {
        Calc calc = new Calc();
        Calc_instance_intf s = (Calc_instance_intf)uka.karmi.rmi.server.RemoteStub.toStub((java.rmi.Remote)calc._getImpl());
        System.out.println(s.getClass().getName());
        System.out.println(s.mix((byte)1, (short)2, 'c', 4, 5L, 6.5f, 7.25, true));
        System.out.println(s.scale(1.5, 3) + " " + s.join(new String[] { "a", "b", "c" }, "+"));
        try {
            // Calc.check throws its declared IOException for any negative value, so this call
            // prints "declared exception: negative -1".
            s.check(-1);
        } catch (java.io.IOException e) {
            System.out.println("declared exception: " + e.getMessage());
        }
        System.out.println("check " + s.check(7) + ", calls " + s.count());
        s.reset();
        System.out.println("after reset " + calc.count());
    }
}
