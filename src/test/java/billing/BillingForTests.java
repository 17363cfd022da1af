package billing;

/** The tests' own way to mark a product paid in the billing stand-in. */
public final class BillingForTests {

    private BillingForTests() {
    }

    public static void setPurchased(String productId, boolean purchased) {
        BillingStandIn.setPurchased(productId, purchased);
    }
}
