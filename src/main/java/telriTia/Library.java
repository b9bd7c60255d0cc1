/*
 * Provides one method that always returns true.
 */
package telriTia;

public class Library {

  public boolean someLibraryMethod() {
    return true;
  }
}
