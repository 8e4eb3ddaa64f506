package com.telderel.library.utils;

import android.util.LruCache;

/**
 * The platform's LruCache; callers override sizeOf.
 */
public class MyLruCache<K, V> extends LruCache<K, V> {

    public MyLruCache(int maxSize) {
        super(maxSize);
    }
}
