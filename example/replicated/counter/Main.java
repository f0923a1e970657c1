/*
 * Takes a replicated Counter through exclusive, collective and shared synchronized blocks, and
 * reads the runtime's view of it through the ReplicatedObject cast. It repeats the wait/notify
 * hand-off under exclusive locks. Then it tries a plain synchronized block on the replicated
 * object and an exclusive block on a String, printing the message of any
 * IllegalMonitorStateException.
 */
package counter;

public class Main {
    /** the runtime's view of a replicated object */
    static jp.lang.ReplicatedObject replica(Object o) {
        // The cast throws ClassCastException for any object whose runtime class does not implement
        // ReplicatedObject.
        return (jp.lang.ReplicatedObject)o;
    }

    public static void main(String[] args) throws InterruptedException {
        final Counter a = new Counter("a");
        Counter b = new Counter("b") at 2;
        synchronized exclusive (a) {
            a.add(5);
            // This compares the owner that the runtime reports for a's exclusive lock with the
            // thread running main.
            System.out.println("exclusive held by main: " + (replica(a).exclusiveOwner() == Thread.currentThread()));
        }
        synchronized collective (b) {
            b.add(2);
        }
        synchronized shared (a) {
            System.out.println("shared read " + a.value);
        }
        System.out.println(a.show() + ", " + b.show() + ", created " + Counter.created() + " = " + Counter.instances
                           + ", collective updates " + replica(b).collectiveUpdates);
        Thread t = new Thread() {
            public void run() {
                synchronized exclusive (a) {
                    a.value = 42;
                    a.notify();
                }
            }
        };
        // As in the plain version, starting the thread while holding the lock and looping on the
        // value keeps the notify from arriving before the wait.
        synchronized exclusive (a) {
            t.start();
            while (a.value != 42)
                a.wait();
        }
        t.join();
        System.out.println("woken with " + a.value);
        Object o = b;
        // The static type here is Object, so the exclusive block is entered on a reference that is
        // not typed as Counter.
        synchronized exclusive (o) {
            b.add(1);
        }
        System.out.println("through Object " + b.value);
        // If a plain synchronized on the replicated object raises IllegalMonitorStateException,
        // the catch prints its message and main goes on.
        try {
            synchronized (o) {
                b.add(1);
            }
        } catch (IllegalMonitorStateException e) {
            System.out.println("plain: " + e.getMessage());
        }
        Object p = "not replicated";
        try {
            // A String is not replicated; the catch prints the message if exclusive raises
            // IllegalMonitorStateException for it.
            synchronized exclusive (p) {
                System.out.println("not reached");
            }
        } catch (IllegalMonitorStateException e) {
            System.out.println("exclusive: " + e.getMessage());
        }
    }
}
