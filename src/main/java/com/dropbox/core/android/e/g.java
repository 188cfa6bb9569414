/*
 * Defines two constants whose toString returns a fixed authorization prefix string.
 */
package com.dropbox.core.android.e;

public enum g {
   OAUTH2("oauth2:"),
   OAUTH2CODE("oauth2code:");

   private final String k;

   private g(String k) {
      this.k = k;
   }

   public String toString() {
      return this.k;
   }
}
