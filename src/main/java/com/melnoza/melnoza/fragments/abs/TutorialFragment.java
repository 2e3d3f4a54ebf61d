/*
 * Abstract fragment whose subclasses must supply startAnim for callers to trigger.
 */
package com.melnoza.melnoza.fragments.abs;

import android.app.Fragment;

abstract public class TutorialFragment extends Fragment {

    public abstract void startAnim();
}
