/*
 * An unchecked exception, so code anywhere in a frame can throw it without declaring it.
 */
package ralrarex.android.ui;

/**
 * Thrown inside a frame to drop the rest of that frame.
 */
public class StopSceneException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StopSceneException() {
        super();
    }

    public StopSceneException(String message) {
        super(message);
    }
}
