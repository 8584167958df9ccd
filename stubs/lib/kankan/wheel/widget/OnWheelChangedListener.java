// Stand-in for the android-wheel (kankan) library: listener told when a wheel's current item changes.
package kankan.wheel.widget;

/**
 * Called for every change of the current item, from scrolling, taps or setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
