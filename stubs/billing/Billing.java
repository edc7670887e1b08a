/*
 * Stand-in for the app-store billing service. It always answers "not paid"; only a
 * test's own call to setPaidForTest changes that. No key or purchase is made here.
 */
package billing;

public final class Billing {
    private static boolean paid = false;

    private Billing() {
    }

    public static boolean isPaid() {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
