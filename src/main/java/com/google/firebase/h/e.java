/*
 * Returns the Kotlin runtime version text, or null when Kotlin classes are absent at runtime.
 */
package com.google.firebase.h;

import kotlin.KotlinVersion;

public final class e {

  public static String a() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }

}
