/*
 * Tests VersionStringProvider through its Component. build stands in for the component runtime by
 * giving the factory a container whose setOf returns the chosen LibraryVersion set. The single
 * test checks an empty result, the injected versions joined by spaces, and registry entries
 * appended after them with duplicates dropped.
 */
package app.version;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class VersionStringProviderTest {

    /** Plays the component runtime: a container holding the given LibraryVersions. */
    private static VersionInfo build(final Set<LibraryVersion> versions) {
        Component<VersionInfo> component = VersionStringProvider.getComponent();
        // Fails early if the first dependency is no longer the LibraryVersion set that the fake
        // container serves.
        assertEquals(LibraryVersion.class, component.getDependencies().get(0).getInterface());
        ComponentContainer container = new ComponentContainer() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> Set<T> setOf(Class<T> type) {
                // Any other requested type gets an empty set.
                return type == LibraryVersion.class ? (Set<T>) versions : Collections.<T>emptySet();
            }
        };
        return (VersionInfo) component.getFactory().create(container);
    }

    /** One method, because the registry is process-wide: empty first, then later registrations. */
    @Test
    public void joinsInjectedVersionsThenRegisteredOnes() {
        assertEquals("", build(Collections.<LibraryVersion>emptySet()).getVersionInfo());

        VersionInfo info = build(new LinkedHashSet<>(Arrays.asList(
                LibraryVersion.create("a", "1"), LibraryVersion.create("b", "2"))));
        assertEquals("a/1 b/2", info.getVersionInfo());

        VersionRegistry.getInstance().registerVersion("c", "3");
        // A second identical registration; the expected string still shows c/3 only once.
        VersionRegistry.getInstance().registerVersion("c", "3");
        // c/3 was registered after info was built yet still appears, so the registry is read again
        // on every call.
        assertEquals("a/1 b/2 c/3", info.getVersionInfo());
    }
}
