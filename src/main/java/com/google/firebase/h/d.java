/*
 * Process-wide holder of a set of f pairs, reached through b(), which creates one instance lazily
 * with double-checked locking. The volatile field makes that instance visible to every thread.
 */
package com.google.firebase.h;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class d {

  private static volatile d b;
  private final Set<f> a = new HashSet<>();

  d() {
  }

  public static d b() {
    d registrar = b;
    if (registrar == null) {
      synchronized(d.class) {
        registrar = b;
        if (registrar == null) {
          registrar = new d();
          b = registrar;
        }
      }
    }
    return registrar;
  }

  Set<f> a() {
    // Returns a read-only view of the live set, not a copy.
    synchronized(a) {
      return Collections.unmodifiableSet(a);
    }
  }

}
