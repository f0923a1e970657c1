/*
 * A remote account with public fields that callers read and write directly; the static opened goes
 * up by one in each constructor call, subclasses included.
 */
package bank;

/** a remote account */
public class Account implements jp.lang.Remote {
    public static int opened = 0;
    public static final String CURRENCY = "EUR";
    public int balance;
    public int[] history = new int[4];
    public String owner;

    public Account(String owner, int balance) {
        this.owner = owner;
        this.balance = balance;
        opened++;
    }

    public int deposit(int amount) {
        balance += amount;
        // Only history[0] is written, so it holds the latest deposit and the other three slots
        // keep whatever callers store.
        history[0] = amount;
        return balance;
    }

    public static int count() {
        return opened;
    }

    public String describe() {
        return owner + ": " + balance + " " + CURRENCY;
    }
}
