package com.syrelia.app.utils;

import java.util.ArrayList;

public class Lists {

    /**
     * Returns ArrayList, not List, because the handlers fill ArrayList&lt;ContentProviderOperation&gt;
     * batches for applyBatch.
     */
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
