/*
 * Emptiness check where both null and zero-size collections count as empty.
 */
package com.veldeno.wheel.util;

import java.util.Collection;

/**
 * <p>集合工具类</p>
 */
public class CollectionUtils {

    /**
     * 判断是否为空
     */
    public static <V> boolean isEmpty(Collection<V> collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

}
