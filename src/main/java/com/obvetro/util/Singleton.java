/*
 * Creates its single instance eagerly when the class loads and hands out that same instance on
 * every call.
 */
package com.obvetro.util;

public final class Singleton {
    private final static Singleton INSTANCE = new Singleton();
    private Singleton() {
    }
    public static Singleton getInstance() {
        return INSTANCE;
    }
}
