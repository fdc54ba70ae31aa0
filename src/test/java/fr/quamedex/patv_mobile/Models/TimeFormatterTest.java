/*
 * Sets the default zone away from UTC and checks that TimeFormatter reads and writes a Z-suffixed
 * platform timestamp as the same instant and string.
 */
package fr.quamedex.patv_mobile.Models;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class TimeFormatterTest {

    private final TimeZone defaultZone = TimeZone.getDefault();

    /**
     * Puts back the zone saved when the test instance was created, so later tests see the JVM
     * default.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void platformDatesAreReadAndWrittenInUtcWhateverTheDeviceZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));

        Date date = TimeFormatter.getDate("2024-03-10T08:15:30.250Z");

        assertEquals(1710058530250L, date.getTime());
        assertEquals("2024-03-10T08:15:30.250Z", TimeFormatter.getTimeRepresentation(date));
    }
}
