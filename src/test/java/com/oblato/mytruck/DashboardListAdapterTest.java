/*
 * Builds the dashboard adapter on a plain activity and feeds it three sensors that are each
 * missing something. Each sensor is parsed from JSON with the same Gson instance the app uses. The
 * test checks how many rows come out, then inflates each row to check that it renders.
 */
package com.oblato.mytruck;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;
import com.oblato.mytruck.longrangeservice.models.SensorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The dashboard's rows for sensor data that lacks parts: each sensor is shown, or left out, without
 * a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardListAdapterTest {

    /**
     * Parses a sensor the same way the app does, so fields absent from the JSON stay unset.
     */
    private static SensorData.Sensor sensor(String json) {
        return LongRangeGsonUtil.getInstance().fromJson(json, SensorData.Sensor.class);
    }

    @Test
    public void rowsForSensorsWithMissingParts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DashboardListAdapter adapter = new DashboardListAdapter(activity);
        ListView list = new ListView(activity);
        adapter.setSensors(Arrays.asList(
                // No values: left out.
                sensor("{\"name\":\"speed\",\"gauge\":{\"type\":\"numeric\"}}"),
                // A lamp check whose value is no lamp data.
                sensor("{\"name\":\"lampCheck\",\"gauge\":{\"type\":\"struct\",\"format\":\"lamp_check_indicators_v1\"},\"values\":[[1,\"?\"]]}"),
                // A bar with no low limit.
                sensor("{\"name\":\"fuelLevel\",\"title\":\"Fuel level\",\"minValue\":0,\"maxValue\":100,\"gauge\":{\"type\":\"bar\",\"resolution\":10},\"values\":[[1,40]]}")));

        // Three sensors go in and two rows come out: the speed sensor has no values and is
        // dropped.
        assertEquals(2, adapter.getCount());
        // Row 0 is the lamp check; its title still shows even though its value holds no lamp data.
        assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(R.id.title).getVisibility());
        View bar = adapter.getView(1, null, list);
        assertEquals("Fuel level", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        // The bar's fill is read by reflection: 40 on a scale from 0 to 100 gives (40 − 0) / (100
        // − 0) = 0.4.
        assertEquals(0.4f, (float) ReflectionHelpers.getField(bar.findViewById(R.id.line), "value"), 1e-6f);
    }
}
