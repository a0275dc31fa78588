/*
 * Stand-in for the Tapdaq ad SDK, which no registry here serves: only the members that the
 * SDK calls.
 */
package com.tapdaq.sdk.model;

/**
 * A banner size in dp; a width of -1 fills the parent.
 */
public class TMAdSize {
    public final int width;
    public final int height;

    public TMAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
