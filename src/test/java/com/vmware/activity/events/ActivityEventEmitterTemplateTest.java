/*
 * Unit tests of ActivityEventEmitterTemplate. A listener added twice is kept once, and a removed
 * listener gets no events. Each listener is called with the emitter's owner and the event. An
 * exception thrown by a listener comes out of fireActivityEvent wrapped in an AssertionError.
 */
package com.vmware.activity.events;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.activity.TestGroups;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class ActivityEventEmitterTemplateTest {

    public void firesToAddedListenersOnly() {
        ActivityEventEmitterTemplate<String> emitter = new ActivityEventEmitterTemplate<String>("owner");
        List<Object> received = new ArrayList<Object>();
        ActivityEventListener first = (owner, event) -> received.add(owner + ":" + event.getSource());
        ActivityEventListener second = (owner, event) -> received.add("second");
        assertTrue(emitter.addEventListener(first));
        assertTrue(emitter.addEventListener(second));
        // Adding first again returns false, so it stays registered once and fires once.
        assertFalse(emitter.addEventListener(first));
        assertTrue(emitter.removeEventListener(second));

        emitter.fireActivityEvent(new CancelationRequestedActivityEvent("src"));
        // Only first remains; it joins the owner "owner" with the event source "src".
        assertEquals(received, List.of("owner:src"));
        assertEquals(emitter.getEventListeners().size(), 1);
    }

    public void throwingListenerFails() {
        ActivityEventEmitterTemplate<String> emitter = new ActivityEventEmitterTemplate<String>("owner");
        emitter.addEventListener((owner, event) -> {
            throw new IllegalStateException("listener failed");
        });
        // The listener's IllegalStateException must arrive as the cause of an AssertionError, not
        // be thrown as is.
        AssertionError e = expectThrows(AssertionError.class,
            () -> emitter.fireActivityEvent(new CancelationRequestedActivityEvent("src")));
        assertTrue(e.getCause() instanceof IllegalStateException);
    }
}
