/*
 * Wraps a name/version pair from f.a, together with f.class, in a Component through Component.a.
 */
package com.google.firebase.h;

import com.google.firebase.components.Component;

public class g {

  public static Component<?> a(String libraryName, String version) {
    return Component.a(f.a(libraryName, version), f.class);
  }

}
