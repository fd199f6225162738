package com.welvilia.model;

/**
 * Holds four values, first through forth, by reference, with no copying or null checks.
 */
public class Triplet<A, B, C, D> {
    public A first;
    public B second;
    public C third;
    public D forth;

    public Triplet(A first, B second, C third, D forth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
    }
}
