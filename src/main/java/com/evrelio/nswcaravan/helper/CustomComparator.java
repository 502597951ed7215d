package com.evrelio.nswcaravan.helper;

import com.evrelio.nswcaravan.tdi.TdiIssue;

/**
 * Returns true when the first issue is dated before the second.
 */
public class CustomComparator {
    /**
     * Both dates must be non-null. Equal dates give false.
     */
    public boolean compare(TdiIssue object1, TdiIssue object2) {
        return object1.date.before(object2.date);
    }
}
