// Stand-in for the android-wheel (kankan) library: listener told when the user starts and stops moving a wheel.
package kankan.wheel.widget;

/**
 * Told when a drag or tap on the wheel begins and when it has settled on its item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
