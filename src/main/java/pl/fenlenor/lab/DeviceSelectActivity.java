/*
 * Shows a list of scanned device identifiers and stores the tapped one as the left or right sensor
 * MAC, chosen by the "SENSOR" intent extra, then closes. The list is rebuilt from a fresh scan
 * each time the screen starts.
 */
package pl.fenlenor.lab;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.fenlenor.sdk.FenlenorLab;

public class DeviceSelectActivity extends AppCompatActivity implements DeviceListAdapter.ItemClickListener {

    DeviceListAdapter deviceListAdapter;
    List<String> devices = new ArrayList<>();
    String sensor = "LEFT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        // Replaces the "LEFT" default with the extra; only "LEFT" and "RIGHT" lead to a stored
        // selection.
        sensor = getIntent().getStringExtra("SENSOR");
        getSupportActionBar().setTitle(getResources().getString(R.string.device_select) + " " + sensor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        deviceListAdapter = new DeviceListAdapter(getApplicationContext(), devices);
        RecyclerView recyclerView = findViewById(R.id.rv_device_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceListAdapter.setClickListener(this);
        recyclerView.setAdapter(deviceListAdapter);
        // With no item animator, notifyDataSetChanged redraws the list without change animations.
        recyclerView.setItemAnimator(null);
    }
    @Override
    protected void onStart() {
        super.onStart();
        scanDevices();
    }

    protected void scanDevices()
    {
        devices.clear();
        // The empty first entry means position 0 passes an empty string to the setter.
        devices.add("");
        devices.addAll(FenlenorLab.getInstance().scanDevices().getDevices());
        deviceListAdapter.notifyDataSetChanged();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int viewId = item.getItemId();
        // Up navigation closes the screen; the item is still handed to the superclass.
        if (viewId == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        String selected = deviceListAdapter.getItem(position).toString();
        // Any other sensor value stores nothing but still closes the screen.
        switch(sensor) {
            case "LEFT":
                FenlenorLab.getInstance().setSensorMacLeft(selected);
                break;
            case "RIGHT":
                FenlenorLab.getInstance().setSensorMacRight(selected);
                break;
            default:
                break;
        }
        finish();
    }
}
