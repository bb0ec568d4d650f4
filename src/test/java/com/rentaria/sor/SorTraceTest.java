/*
 * Robolectric tests that open the raw SOR samples through DocumentsFactory the way the app opens a
 * file, then check formatted trace parameters, events panel rows, edits that must survive
 * serialize and reopen, and refusal of truncated data and bad event indexes. open, value and event
 * turn a document into what the app would show, so the assertions compare displayed strings.
 */
package com.rentaria.sor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.rentaria.fiberizer.DeserializationException;
import com.rentaria.fiberizer.DocumentsFactory;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.viewmodels.EventViewModel;
import com.rentaria.fiberizer.viewmodels.EventsPanelViewModel;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SorTraceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private byte[] sample(int id) throws Exception {
        return StreamUtils.readWholeStreamData(context.getResources().openRawResource(id));
    }

    /** Opens the bytes as the app opens a file. */
    private SorDocument open(byte[] bytes) throws DeserializationException {
        // The locator only names the document; the bytes come from the samples.
        Locator locator = Locator.makeFromPath("com-rentaria-filesystem-local", "/data/trace.sor");
        return (SorDocument) new DocumentsFactory().makeDocument(bytes, locator, SorDocument.MIME_TYPE);
    }

    private String value(SorHandle sor, SorParameterProvider.Parameter parameter) {
        SorParameter p = new SorParameterProvider(sor, context, new StringFormatter()).getParameter(parameter);
        // Joins the value and its unit with a space, or gives the value alone when there is no
        // unit.
        return p.value + (p.unit == null ? "" : " " + p.unit);
    }

    /** What the events list shows for an event: kind, description, distance, loss, reflectance, attenuation, cumulative loss. */
    private static String event(EventsPanelViewModel events, int i) {
        // Fields are joined with single spaces, so an empty field shows as two spaces, as in the
        // splice row without reflectance.
        EventViewModel e = events.Events.get(i);
        return e.KindIndex.get() + " " + e.Description.get() + " " + e.Distance.get() + " " + e.Loss.get() + " "
                + e.Reflectance.get() + " " + e.Attenuation.get() + " " + e.CumulativeLoss.get();
    }

    @Test
    public void samplesShowTheirParametersAndEvents() throws Exception {
        SorDocument document = open(sample(R.raw.sample1310_lowdr));
        SorHandle sor = document.getSorHandle();
        assertEquals("12.4370 km", value(sor, SorParameterProvider.Parameter.TRACE_LENGTH));
        assertEquals("5.044 dB", value(sor, SorParameterProvider.Parameter.TRACE_LOSS));
        assertEquals("1310.0 nm", value(sor, SorParameterProvider.Parameter.ACTUAL_WAVELENGTH));
        assertEquals("1.46820", value(sor, SorParameterProvider.Parameter.REFRACTION_INDEX));
        assertEquals("10 ns", value(sor, SorParameterProvider.Parameter.PULSE_WIDTH));
        assertEquals("20 km", value(sor, SorParameterProvider.Parameter.DISTANCE_RANGE));
        assertEquals("0:05", value(sor, SorParameterProvider.Parameter.AVERAGING_TIME));
        assertEquals("-79.400 dB", value(sor, SorParameterProvider.Parameter.BACKSCATTER_COEFFICIENT));
        assertEquals("G.652 conventional SMF", value(sor, SorParameterProvider.Parameter.FIBER_TYPE));
        assertEquals("As built", value(sor, SorParameterProvider.Parameter.CONDITION));
        assertEquals("Standard trace", value(sor, SorParameterProvider.Parameter.TRACE_TYPE));
        assertEquals("C-017", value(sor, SorParameterProvider.Parameter.CABLE_ID));
        assertEquals(1700000000000L, SorInfo.getDateTime(sor).getTime());
        assertEquals(6, SorInfo.getEventsCount(sor));
        EventsPanelViewModel events = new EventsPanelViewModel(document);
        // Row 2 is a reflective event; row 5 is the end of fibre, whose cumulative loss equals the
        // 5.044 dB trace loss.
        assertEquals("0 Reflectance 5.3510 km 0.450 dB -46.000 dB 0.330 dB/km 2.646 dB", event(events, 2));
        assertEquals("2 Splice 10.2150 km -0.060 dB  0.330 dB/km 4.311 dB", event(events, 4));
        assertEquals("6 End of fiber 12.4370 km 0.000 dB -14.000 dB 0.330 dB/km 5.044 dB", event(events, 5));

        // The 1550 nm low-range sample has the same length as the 1310 nm one.
        assertEquals("12.4370 km", value(open(sample(R.raw.sample1550_lowdr)).getSorHandle(), SorParameterProvider.Parameter.TRACE_LENGTH));
        SorHandle longTrace = open(sample(R.raw.sample_1550_long)).getSorHandle();
        assertEquals("86.3100 km", value(longTrace, SorParameterProvider.Parameter.TRACE_LENGTH));
        assertEquals("1550.0 nm", value(longTrace, SorParameterProvider.Parameter.ACTUAL_WAVELENGTH));
        assertEquals(5, SorInfo.getEventsCount(longTrace));
    }

    @Test
    public void aModifiedEndOfFibreIsTheEnd() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the replace changes only the matched
        // bytes and keeps the rest of the file byte for byte.
        String bytes = new String(sample(R.raw.sample1310_lowdr), StandardCharsets.ISO_8859_1);
        SorDocument document = open(bytes.replace("1E9999", "1D9999").getBytes(StandardCharsets.ISO_8859_1));
        SorHandle sor = document.getSorHandle();
        assertEquals(6, SorInfo.copyEvent(sor, 5)); // an event added past the end
        // The arguments are index, left outer marker, left inner marker, distance, right inner
        // marker and right outer marker.
        SorInfo.setEventDistanceAndMarkers(sor, 6, 12.0f, 12.5f, 12.6f, 12.7f, 13.0f);
        // Row 5 still shows the 12.4370 km end with an empty description, not the copied event at
        // 12.5 km.
        assertEquals("6  12.4370 km 0.000 dB -14.000 dB 0.330 dB/km 5.044 dB", event(new EventsPanelViewModel(document), 5)); // END_R
        assertEquals("12.4370 km", value(sor, SorParameterProvider.Parameter.TRACE_LENGTH));
    }

    @Test
    public void editsSurviveSerialization() throws Exception {
        SorDocument document = open(sample(R.raw.sample1550_lowdr));
        SorHandle sor = document.getSorHandle();
        SorInfo.setRefractionIndex(sor, 1.47);
        SorInfo.setBackscatterCoefficient(sor, -80.5);
        // moved: the 5.351 km connector, markers left to right as the events panel passes them
        SorInfo.setEventDistanceAndMarkers(sor, 2, 3.5f, 5.2f, 5.3f, 5.31f, 7.0f);
        // copied: the 2.134 km splice, moved to 3.9 km
        assertEquals(2, SorInfo.copyEvent(sor, 1));
        SorInfo.setEventDistanceAndMarkers(sor, 2, 2.5f, 3.85f, 3.9f, 3.95f, 5.0f);
        SorInfo.deleteEvent(sor, 4); // the 8.702 km splice

        SorHandle saved = open(document.serialize()).getSorHandle();
        assertEquals("1.47000", value(saved, SorParameterProvider.Parameter.REFRACTION_INDEX));
        assertEquals("-80.500 dB", value(saved, SorParameterProvider.Parameter.BACKSCATTER_COEFFICIENT));
        assertEquals(6, SorInfo.getEventsCount(saved));
        // Stored markers come back as left outer, left inner, right inner and right outer, in the
        // order they were given.
        assertEquals(5.3, SorInfo.getEventDistance(saved, 3), 1e-4);
        SorInfo.EventMarkers m = SorInfo.getEventMarkers(saved, 3);
        assertArrayEquals(new double[] {3.5f, 5.2f, 5.31f, 7.0f},
                new double[] {m.getLeftOuter(), m.getLeftInner(), m.getRightInner(), m.getRightOuter()}, 1e-4);
        assertEquals(3.9, SorInfo.getEventDistance(saved, 2), 1e-4);
        assertEquals(SorInfo.EventKind.SPLICE_1, SorInfo.getEventKind(saved, 2));
        // the moved connector's loss is measured anew from its markers, as the five-marker box does
        double[] measured = SorInfo.getEventParameters(saved, 5.3f, new double[] {3.5f, 5.2f, 5.31f, 7.0f});
        assertEquals(measured[0], SorInfo.getEventLoss(saved, 3), 1e-3);
        assertEquals(measured[2], SorInfo.getEventAttenuation(saved, 3), 1e-3);
        // the 10.215 km gainer sits where 1.47 puts it
        assertEquals(10.215 * 1.4682 / 1.47, SorInfo.getEventDistance(saved, 4), 1e-4);
    }

    @Test
    public void brokenDataAndBadEventIndexesAreRefused() throws Exception {
        byte[] bytes = sample(R.raw.sample1310_lowdr);
        // cut in the checksum, in the data points and in the map
        for (int length : new int[] {bytes.length - 1, bytes.length / 2, 40}) {
            try {
                open(Arrays.copyOf(bytes, length));
                fail("opened " + length + " bytes");
            } catch (DeserializationException expected) {
                // Each truncated length must fail with a DeserializationException caused by an
                // EOFException.
                assertTrue(expected.getCause() instanceof java.io.EOFException);
            }
        }
        SorDocument document = open(bytes);
        SorHandle sor = document.getSorHandle();
        try {
            // The sample has events 0 to 5, so index 6 is out of range.
            SorInfo.getEventMarkers(sor, 6);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        // copyEvent reports a bad index by returning -1.
        assertEquals(-1, SorInfo.copyEvent(sor, 6));
        // The seventh delete runs on an empty list and is expected not to throw.
        for (int i = 0; i < 7; ++i) {
            SorInfo.deleteEvent(sor, 0);
        }
        assertEquals(0, SorInfo.getEventsCount(sor));
        // With no events the trace length shows as "unknown".
        assertEquals("unknown", value(sor, SorParameterProvider.Parameter.TRACE_LENGTH));
        // An empty event list must survive serialize and reopen.
        assertEquals(0, SorInfo.getEventsCount(open(document.serialize()).getSorHandle()));
    }
}
