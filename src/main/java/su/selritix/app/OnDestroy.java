package su.selritix.app;

/**
 * A screen helper that MainFragment tells when it is destroyed.
 */
public interface OnDestroy {
    /**
     * Takes no arguments, so each helper holds its own references to whatever it tears down.
     */
    void onDestroy();
}
