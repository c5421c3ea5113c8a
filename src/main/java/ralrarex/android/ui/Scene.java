/*
 * A single-method contract: implementers report a numeric state through getState.
 */
package ralrarex.android.ui;

/**
 * Something whose state the frame loop can watch; states 0 and 3 count as idle.
 */
public interface Scene {

    int getState();
}
