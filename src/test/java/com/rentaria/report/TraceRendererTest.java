/*
 * Renders the long 1550 nm sample and checks that the pixel at the trace's level is pure blue in
 * thirteen columns across the image.
 */
package com.rentaria.report;

import static org.junit.Assert.assertEquals;

import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class TraceRendererTest {

    @Test
    public void traceIsDrawnWhereLengthToLevelSays() throws Exception {
        SorHandle sor = SorUtils.deserialize(StreamUtils.readWholeStreamData(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample_1550_long)));

        TraceRenderer.Result result = new TraceRenderer().render(sor);

        double minLength = SorInfo.getMinLength(sor), maxLength = SorInfo.getMaxLength(sor);
        double minLevel = SorInfo.getMinLevel(sor), maxLevel = SorInfo.getMaxLevel(sor);
        for (int x = 50; x < 700; x += 50) {
            // Columns map linearly onto the trace's length range, so x = 0 is the minimum length
            // and x = width the maximum.
            double level = SorInfo.lengthToLevel(sor, minLength + x * (maxLength - minLength) / result.width);
            // The highest level is at row 0 and the lowest at the bottom row, so a level is placed
            // by its distance below the maximum.
            int y = (int) Math.round((maxLevel - level) / (maxLevel - minLevel) * result.height);
            // data holds three bytes per pixel, row by row, and masking with 255 reads each byte
            // as 0 to 255.
            int i = (y * result.width + x) * 3;
            assertEquals("column " + x, "0,0,255", (result.data[i] & 255) + "," + (result.data[i + 1] & 255) + "," + (result.data[i + 2] & 255));
        }
    }
}
