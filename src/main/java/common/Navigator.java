package common;

import android.os.Bundle;

/** Implemented by the activity that hosts the navigation graph. */
public interface Navigator {
    void navigate(int action, Bundle args);
}
