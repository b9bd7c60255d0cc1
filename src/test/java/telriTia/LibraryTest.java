/*
 * Checks that a new Library returns true from someLibraryMethod.
 */
package telriTia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LibraryTest {
    @Test
    void placeholderMethodReturnsTrue() {
        assertTrue(new Library().someLibraryMethod());
    }
}
