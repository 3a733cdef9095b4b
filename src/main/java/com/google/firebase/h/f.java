/*
 * Abstract name/version pair; the static a() builds the a_2 implementation, which rejects null
 * arguments.
 */
package com.google.firebase.h;

import javax.annotation.Nonnull;

abstract class f {

  f() {
  }

  @Nonnull
  public abstract String a();

  @Nonnull
  public abstract String b();

  static f a(String libraryName, String version) {
    return new a_2(libraryName, version);
  }

}
