package com.teltevik.data;

import com.teltevik.IconData;

import billing.BillingStandIn;

/**
 * The icons store. Only its answer to "may this icon be used" is part of this build.
 */
public class TeltevikStoreManager {

    /**
     * True for an icon that is not locked, and for a locked one once billing reports it paid. The
     * product id of an icon is its id.
     */
    public static boolean isIconUnlocked(IconData icon) {
        return !icon.isLocked() || BillingStandIn.isPurchased(Integer.toString(icon.id));
    }
}
