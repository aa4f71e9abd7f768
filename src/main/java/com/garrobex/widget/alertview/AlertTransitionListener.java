package com.garrobex.widget.alertview;

/**
 * Use to create non-alpha based transitions when showing an Alert
 */
public interface AlertTransitionListener {

  /**
   * Called on each frame of the animation that shows or hides the alert.
   *
   * @param progress A TransitionProgress object holding the current progress between 0 and 1
   */
  void onTransition(TransitionProgress progress);

  /**
   * Transition progress used to auto-calculate phase values.
   */
  final class TransitionProgress {

    private float progress;
    private float firstPhase;
    private float secondPhase;

    TransitionProgress() {
    }

    public float getSecondPhase() {
      return secondPhase;
    }

    public float getFirstPhase() {
      return firstPhase;
    }

    /**
     * The first phase spans progress 0 to 0.8 and the second 0.8 to 1, each scaled to 0..1.
     * Example: 0.9 gives a first phase of 1 and a second of 0.5.
     */
    void setProgress(float progress) {
      this.progress = progress;
      this.firstPhase = Math.min(this.progress / 0.8F, 1);
      this.secondPhase = Math.min(Math.max(this.progress - 0.8F, 0)
          / 0.2F, 1);
    }
  }
}
