/**
 * Stand-in for the operator's SMS billing service that sells the shop's items (0-9) and the extra
 * skills of generals 2, 6 and 5 (10, 11, 12). No operator is reachable here, so every product
 * answers unpaid; only a test's own call sets it paid.
 */
public final class SmsBilling {
    static boolean paid;

    public static boolean isPaid(int product) {
        return paid;
    }
}
