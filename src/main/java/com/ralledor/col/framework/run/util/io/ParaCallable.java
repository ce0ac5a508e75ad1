package com.ralledor.col.framework.run.util.io;

/**
 * 带参数的回调
 * 
 * @param <K>
 * @param <V>
 */
public interface ParaCallable<K, V> {

    /**
     * Unlike Callable, this takes one argument and declares no checked exception.
     */
    public V call(K para);

}
