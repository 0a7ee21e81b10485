package com.ixtalor.sdk.data.model;

/**
 * Three values parsed together, like android.util.Pair with a third element.
 */
public final class TripleBody<A, B, C> {
    /**
     * The constructor stores the references directly. A mutable object held here can still change,
     * and there is no equals, so triples compare by identity.
     */
    public final A first;
    public final B second;
    public final C third;

    private TripleBody(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> TripleBody<A, B, C> create(A first, B second, C third) {
        return new TripleBody<>(first, second, third);
    }
}
