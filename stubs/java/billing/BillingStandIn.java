// Stand-in for the in-app billing service of the icons store, which the first commit does not
// name or include. It knows which products are paid: none, unless a test marks one paid.
package billing;

import java.util.HashSet;

public class BillingStandIn {

    private static final HashSet<String> sPurchased = new HashSet<String>();

    public static synchronized boolean isPurchased(String productId) {
        return sPurchased.contains(productId);
    }

    /** Records a product as paid (or not). Package-private: only the tests' BillingForTests calls it. */
    static synchronized void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            sPurchased.add(productId);
        } else {
            sPurchased.remove(productId);
        }
    }
}
