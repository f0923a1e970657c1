/*
 * An Account that adds a rate; interest truncates by integer division, so balance 200 at rate 3
 * gives 6.
 */
package bank;

/** a remote subclass */
public class Savings extends Account {
    int rate;

    public Savings(String owner, int balance, int rate) {
        super(owner, balance);
        this.rate = rate;
    }

    public int interest() {
        return balance * rate / 100;
    }

    public String describe() {
        return "savings " + super.describe();
    }
}
