/*
 * Drives DeviceSelectActivity against a Robolectric Bluetooth adapter with two bonded devices.
 * Only the device whose name the activity accepts may be listed, and it must follow a blank first
 * entry. Picking it for one side and then for the other shows that a MAC belongs to one side at a
 * time.
 */
package pl.fenlenor.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.fenlenor.sdk.FenlenorLab;
import pl.fenlenor.sdk.LabTestSupport;

/** Choosing a sensor: the bonded "Elnoro" devices after a blank entry; a tap assigns the side. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() {
        // Each test starts with a new lab.
        LabTestSupport.newLab(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice elnoro = adapter.getRemoteDevice(MAC);
        shadowOf(elnoro).setName("Elnoro 175030000123");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        // The second device's name must keep it out of the list.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(elnoro, other)));
    }

    /** Opens the screen for the side, checks its list and taps the Elnoro device. */
    private void pick(String side) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class).putExtra("SENSOR", side);
        DeviceSelectActivity activity = Robolectric.buildActivity(DeviceSelectActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(MAC, ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        // A tap must close the screen right away.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapAssignsTheMacToTheAskedSideOnly() {
        FenlenorLab lab = FenlenorLab.getInstance();
        pick("LEFT");
        assertEquals(MAC, lab.getSensorMacLeft());
        pick("RIGHT");
        assertEquals(MAC, lab.getSensorMacRight());
        // Choosing the same MAC for the right side clears it from the left, leaving an empty
        // string.
        assertEquals("", lab.getSensorMacLeft());
    }
}
