// Stand-in for android-binding (gueei.binding): the callback type of the app's event aggregator.
package gueei.binding.labs;

import android.os.Bundle;

public interface EventSubscriber {
    void onEventTriggered(String eventName, Object publisher, Bundle data);
}
