package com.ralvelor.b.api;

/**
 * Interface providing key abstractions.
 */
public interface Key {

}
