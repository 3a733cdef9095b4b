/*
 * Singleton factory that builds a c_2 from the set the container returns for f.class and the
 * shared d instance from d.b().
 */
package com.google.firebase.h;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory {

  private static final b_2 a = new b_2();

  private b_2() {}

  public static ComponentFactory a() {
    return a;
  }

  @Override
  public Object a(ComponentContainer container) {
    return new c_2(
        container.b(f.class),
        d.b());
  }
}
