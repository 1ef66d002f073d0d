package com.ez.internal.utils;

/**
 * Stand-in for the client's triplet of values.
 */
public class Triplet<A, B, C> extends Pair<A, B> {
  private final C third;

  public Triplet(A first, B second, C third) {
    super(first, second);
    this.third = third;
  }

  public C getThird() {
    return third;
  }
}
