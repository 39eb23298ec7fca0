package com.dalmeria.studio;

public class Leak {
  private final byte[] mLeak;

  /* Allocates the given number of megabytes */
  public Leak(int size) {
    // Example: size 3 gives 3 * 1024 * 1024 = 3,145,728 bytes.
    mLeak = new byte[size * 1024 * 1024];
  }
}
