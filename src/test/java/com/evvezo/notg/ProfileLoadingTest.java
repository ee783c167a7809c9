/*
 * Builds profile and animation dictionaries in memory and hands them to
 * ARPrimitiveProfile.profileWithDictionary and ARObjectAnimation.animationWithDict, then checks
 * which shapes load and which come back as null. gummyWith starts every profile case from one base
 * dictionary and adds a single entry, so a null result points at that entry.
 */
package com.evvezo.notg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Profile and skin dictionaries as the level loading reads them from the plist files. */
public class ProfileLoadingTest {

    /**
     * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> dict(Object... keysAndValues) {
        HashMap<String, Object> d = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            d.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return d;
    }

    private static ArrayList<Object> list(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    /** A valid gummy profile with one more entry. */
    private static ARPrimitiveProfile gummyWith(String key, Object value) {
        HashMap<String, Object> d = dict("Name", "Gummy", "HitPoints", 20, "SizeX", 1, "SizeY", 1,
                "Speed", 1.0, "Tags", list("Gummy"), "Skins", list("gummy.plist"));
        // Would replace a base entry with the same key; none of the keys used by the tests is
        // among the base ones.
        d.put(key, value);
        return ARPrimitiveProfile.profileWithDictionary(d);
    }

    @Test
    public void aProfileWithABadEntryIsRejectedWhileAnEmptyWhitelistAndItsSoundsLoad() {
        assertTrue(gummyWith("AcceptWeapons", list()).getAcceptWeapons().isEmpty());
        assertEquals("SoundFX/pop.wav", gummyWith("SoundFX", dict("OnBorn", dict("Sound", "SoundFX/pop.wav")))
                .getSoundFX().get("OnBorn").getFile());
        // Each of these five profiles differs from the loading ones only by its added entry, and
        // each is expected to give null.
        assertNull(gummyWith("Objectives", list(dict("Range", 1, "Enemies", list("House")))));
        assertNull(gummyWith("Drop", list(dict("Name", "Chest", "Probability", 0.5))));
        assertNull(gummyWith("Drop", list(dict("Name", "Chest"))));
        assertNull(gummyWith("Bonus", list("ADDSCORE")));
        assertNull(gummyWith("SoundFX", dict("OnBorn", dict("Sound", "SoundFX/pop.wav", "IdleInterval", 1.5))));
    }

    @Test
    public void aSkinAnimationKeepsAFractionalAnchor() {
        ARObjectAnimation anim = ARObjectAnimation.animationWithDict(dict("anchor.x", 12.5, "anchor.y", 0.5,
                "duration", 1.0, "flipX", false, "slides", list()), null);
        // With a delta of 0, the anchor must come back as exactly 12.5, neither rounded nor cut
        // down.
        assertEquals(12.5f, anim.getAnchorX(), 0f);
        assertEquals(0.5f, anim.getAnchorY(), 0f);
    }
}
