/*
 * Turns one value into another and may fail with ExecutionException.
 */
package com.valrelor.beat.concurrent;

import java.util.concurrent.ExecutionException;

public interface ChainFunction<I, O> {
    O call(I in) throws ExecutionException;
}
