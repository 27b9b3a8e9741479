/*
 * Tracks a capture screen through opening, ready, capturing and review states; a capture may start
 * only when ready, and a failed capture falls back to ready rather than opening.
 */
package com.dalmerix.cleanlinesstts;

final class CameraCaptureFlow {
    private State state = State.OPENING;

    void openCamera() { state = State.OPENING; }
    void cameraReady() { state = State.READY; }
    void cameraFailed() { state = State.OPENING; }
    boolean canCapture() { return state == State.READY; }

    boolean beginCapture() {
        if (!canCapture()) return false;
        state = State.CAPTURING;
        return true;
    }

    /**
     * Ignored unless a capture is in progress.
     */
    void captureFailed() {
        if (state == State.CAPTURING) state = State.READY;
    }

    void reviewPhoto() {
        if (state == State.CAPTURING) state = State.REVIEW;
    }

    boolean canReview() { return state == State.REVIEW; }

    private enum State { OPENING, READY, CAPTURING, REVIEW }
}
