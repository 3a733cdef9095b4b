/*
 * Immutable pair of a library name and a version, both checked for null, that implements f. equals
 * accepts any f and compares its two accessors, so instances from other f subclasses can compare
 * equal.
 */
package com.google.firebase.h;

import javax.annotation.Nonnull;

final class a_2 extends f {

  private final String a;

  private final String b;

  /**
   * Throws NullPointerException naming the field, so a() and b() can keep their non-null
   * annotation.
   */
  a_2(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.a = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.b = version;
  }

  @Nonnull
  @Override
  public String a() {
    return a;
  }

  @Nonnull
  @Override
  public String b() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof f) {
      f that = (f) o;
      return (this.a.equals(that.a()))
           && (this.b.equals(that.b()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before each XOR, so equal pairs always give equal hashes, which agrees
    // with equals.
    int h1 = 1;
    h1 *= 1000003;
    h1 ^= a.hashCode();
    h1 *= 1000003;
    h1 ^= b.hashCode();
    return h1;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
         + "libraryName=" + a + ", "
         + "version=" + b
         + "}";
  }

}
