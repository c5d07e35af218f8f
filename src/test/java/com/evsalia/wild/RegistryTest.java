/*
 * Tests the registry that routes activity results to listeners by request code, and the integer
 * registry that hands out those codes. Listeners for one code run in registration order, a
 * duplicate included. Each unregister removes one registration, and a listener may unregister
 * itself during delivery. Codes start at 65536 and count up, and freed codes are reused before new
 * ones.
 */
package com.evsalia.wild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evsalia.wild.OnActivityResultListenersRegistry.OnActivityResultListener;
import com.evsalia.wild.utils.IntegersRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 16: activity results for plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

    @Test
    public void listenersGetTheirRequestCodesResultsInOrder() {
        OnActivityResultListenersRegistry registry = new OnActivityResultListenersRegistry();
        final List<String> calls = new ArrayList<String>();
        OnActivityResultListener first = (requestCode, resultCode, data) -> calls.add("first " + requestCode + " " + resultCode);
        OnActivityResultListener second = (requestCode, resultCode, data) -> calls.add("second " + requestCode + " " + resultCode);
        // The first code from a fresh registry is 65536, which is why the expected strings carry
        // that number.
        int code = registry.getRequestCodesRegistry().obtain().getId();
        registry.registerOnActivityResultListener(code, first);
        registry.registerOnActivityResultListener(code, second);
        // Registering first again adds a second entry, so first is called twice per result.
        registry.registerOnActivityResultListener(code, first);
        // code + 1 has its own list, so this registration of second is never called for code.
        registry.registerOnActivityResultListener(code + 1, second);

        registry.handleActivityResult(code, 7, null);
        assertEquals(List.of("first 65536 7", "second 65536 7", "first 65536 7"), calls);

        calls.clear();
        // Each unregister removes one entry: one copy of first stays, second is gone. The call for
        // code + 2 and the result for code 5 find nothing, so only "first 65536 8" is recorded.
        registry.unregisterOnActivityResultListener(code, first);
        registry.unregisterOnActivityResultListener(code, second);
        registry.unregisterOnActivityResultListener(code + 2, second);
        registry.handleActivityResult(code, 8, null);
        registry.handleActivityResult(5, 9, null);
        assertEquals(List.of("first 65536 8"), calls);

        calls.clear();
        registry.registerOnActivityResultListener(code + 3, new OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                calls.add("once " + resultCode);
                // Removing itself mid-delivery does not make second miss result 10, and by result
                // 11 only second is left.
                registry.unregisterOnActivityResultListener(requestCode, this);
            }
        });
        registry.registerOnActivityResultListener(code + 3, second);
        registry.handleActivityResult(code + 3, 10, null);
        registry.handleActivityResult(code + 3, 11, null);
        assertEquals(List.of("once 10", "second 65539 10", "second 65539 11"), calls);
    }

    @Test
    public void requestCodesCountUpAndFreedOnesComeBackOldestFirstOnce() {
        IntegersRegistry codes = new OnActivityResultListenersRegistry().getRequestCodesRegistry();
        IntegersRegistry.IntegerEntry a = codes.obtain(), b = codes.obtain(), c = codes.obtain();
        assertEquals(List.of(65536, 65537, 65538), List.of(a.getId(), b.getId(), c.getId()));
        codes.free(b);
        codes.free(a);
        // Freeing b a second time adds no repeat. Freeing c into another registry leaves it held
        // here, as wasObtainedHere then shows.
        codes.free(b);
        new IntegersRegistry(1).free(c);
        assertTrue(codes.wasObtainedHere(c));
        assertFalse(new IntegersRegistry(1).wasObtainedHere(c));
        // Freed codes come back in freeing order: b's 65537, then a's 65536. The next is new,
        // 65539, because c still holds 65538.
        assertEquals(List.of(65537, 65536, 65539), List.of(codes.obtain().getId(), codes.obtain().getId(), codes.obtain().getId()));
    }
}
