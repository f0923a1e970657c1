/*
 * Builds two Accounts and a Savings, updates their fields directly and through methods, and
 * compares references. It then waits on a's monitor until a second thread sets the balance to 100.
 */
package bank;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        final Account a = new Account("ann", 10);
        Account b = new Account("bob", 5) at 1;
        a.balance += 5;
        a.balance++;
        // The string is built left to right, so balance is read as 10 + 5 + 1 = 16 before
        // deposit(4) makes it 20.
        System.out.println("balance " + a.balance + " deposit " + a.deposit(4));
        a.history[1] = 7;
        System.out.println("history " + a.history[0] + " " + a.history[1] + " of " + a.history.length);
        b.owner = "bea";
        System.out.println(b.describe() + ", opened " + Account.opened + " = " + Account.count());
        System.out.println("a == b " + (a == b) + ", a != b " + (a != b) + ", a == a " + (a == a));
        Account s = new Savings("sue", 200, 3);
        // interest is 200 * 3 / 100 = 6, and three constructors have run, so opened is 3.
        System.out.println(s.describe() + ", interest " + ((Savings)s).interest() + ", opened " + Account.count());
        Thread t = new Thread() {
            public void run() {
                synchronized (a) {
                    a.balance = 100;
                    a.notify();
                }
            }
        };
        // The thread starts while main holds a's lock, so it cannot notify before main waits; the
        // loop also ends at once if the balance is already 100.
        synchronized (a) {
            t.start();
            while (a.balance != 100)
                a.wait();
        }
        t.join();
        System.out.println("woken with " + a.balance);
    }
}
