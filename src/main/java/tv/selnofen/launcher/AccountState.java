/*
 * Immutable sign-in snapshot whose predicates decide whether the account is signed in, fully
 * ready, or matches an expected auth key and uid.
 */
package tv.selnofen.launcher;

final class AccountState {
  static final AccountState EMPTY = new AccountState("", "", "", "", 0);
  final String authKey;
  final String uid;
  final String label;
  final String tmdbKey;
  final long syncedAt;

  AccountState(String authKey, String uid, String label, String tmdbKey, long syncedAt) {
    this.authKey = authKey;
    this.uid = uid;
    this.label = label;
    this.tmdbKey = tmdbKey;
    this.syncedAt = syncedAt;
  }
  boolean signedIn() { return !authKey.isEmpty() && !uid.isEmpty(); }
  /**
   * Ready additionally needs a non-empty tmdbKey; all string fields are assumed non-null.
   */
  boolean ready() { return signedIn() && !tmdbKey.isEmpty(); }
  boolean owns(String expectedAuthKey, String expectedUid) {
    // Requiring signedIn means two empty states never count as owning each other.
    return authKey.equals(expectedAuthKey) && uid.equals(expectedUid) && signedIn();
  }
}
