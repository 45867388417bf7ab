// Stand-in for the platform's event listener type (stubs/).
package com.pb.spectrum.api.event;

import java.io.Serializable;

/**
 * Receives the events it is registered for.
 */
public interface ProductEventListener {
    void handleEvent(Serializable event);
}
