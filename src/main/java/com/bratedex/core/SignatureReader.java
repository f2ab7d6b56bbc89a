/*
 * Declares one static method whose body is empty, so calling it has no effect.
 */
package com.bratedex.core;

public final class SignatureReader {
  public static void ShowSignature() {
  }
}
