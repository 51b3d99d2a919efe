/*
 * Gates access: the standalone package needs only sign-in to be ready, and may browse even when
 * signed out; other packages need full provisioning for both.
 */
package tv.selnofen.launcher;

import android.content.Context;

final class AppAccess {
  private AppAccess() {}

  static boolean ready(Context context) {
    return allows(
        AppIdentity.standalone(context),
        SelnofenAccount.current().signedIn(),
        SelnofenAccount.ready());
  }

  static boolean canBrowse(Context context) {
    return AppIdentity.standalone(context) || SelnofenAccount.ready();
  }

  static boolean allows(
      boolean standalone, boolean authenticated, boolean fullyProvisioned) {
    // For example, standalone with authenticated=false gives false, and non-standalone with
    // fullyProvisioned=true gives true.
    return standalone ? authenticated : fullyProvisioned;
  }
}
