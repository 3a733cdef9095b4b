/*
 * Builds a space-separated string of "name/version" pairs. The f set given at construction is
 * joined once and cached, and a() appends the pairs currently held by the d registrar on each
 * call. The static b() passes h.class, a Dependency on f and the b_2 factory to a Component
 * builder.
 */
package com.google.firebase.h;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {

  private final String a;
  private final d b;

  c_2(Set<f> versions, d registrar) {
    this.a = a(versions);
    this.b = registrar;
  }

  // Joins the versions as "name/version" pairs separated by spaces
  private static String a(Set<f> versions) {
    StringBuilder userAgentBuilder = new StringBuilder();
    Iterator<f> iterator = versions.iterator();
    while(iterator.hasNext()) {
      f version = iterator.next();
      userAgentBuilder.append(version.a()).append('/').append(version.b());
      // A space goes only between entries, so {core 1.0, ktx 2.1} gives "core/1.0 ktx/2.1" with no
      // trailing space, and an empty set gives "".
      if (iterator.hasNext()) {
        userAgentBuilder.append(' ');
      }
    }

    return userAgentBuilder.toString();
  }

  public static Component<h> b() {
    Component.Builder<h> builder = Component.a(h.class);
    builder.a(Dependency.b(f.class));
    builder.a(b_2.a());
    return builder.b();
  }

  @Override
  public String a() {
    Set<f> registeredVersions = b.a();
    // With no registered pairs the cached string is returned alone, so no trailing space is added.
    if (registeredVersions.isEmpty()) {
      return a;
    }

    return a + " " + a(b.a());
  }

}
