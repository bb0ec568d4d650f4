package com.rentaria.utils.common;

import android.util.Pair;

/**
 * Provides a unified interface for store and access user/password
 */
public interface LoginPasswordStore {
    
    /**
     * Holds a single login/password pair; retrieve returns it as a Pair.
     */
    void store(String login, String password);
    Pair<String, String> retrieve();
    boolean isEmpty();
    void reset();
    
}
