package com.rentaria.report;

import static org.junit.Assert.assertEquals;

import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;
import com.rentaria.sor.SorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TraceRendererTest {

    @Test
    public void traceIsDrawnWhereLengthToLevelSays() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.sample_1550_long);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        SorHandle sor = SorUtils.deserialize(bytes.toByteArray());

        TraceRenderer.Result result = new TraceRenderer().render(sor);

        double minLength = SorInfo.getMinLength(sor), maxLength = SorInfo.getMaxLength(sor);
        double minLevel = SorInfo.getMinLevel(sor), maxLevel = SorInfo.getMaxLevel(sor);
        for (int x = 50; x < 700; x += 50) {
            double level = SorInfo.lengthToLevel(sor, minLength + x * (maxLength - minLength) / result.width);
            int y = (int) Math.round((maxLevel - level) / (maxLevel - minLevel) * result.height);
            int i = (y * result.width + x) * 3;
            assertEquals("column " + x, "0,0,255", (result.data[i] & 255) + "," + (result.data[i + 1] & 255) + "," + (result.data[i + 2] & 255));
        }
    }
}
