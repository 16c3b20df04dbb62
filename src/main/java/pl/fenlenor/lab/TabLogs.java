/*
 * Shows the log tab. Its clear and save buttons send their clicks to the host TabsActivity, which
 * must be the host because getActivity is cast to it. Each time the fragment starts, it asks the
 * host to refresh the views.
 */
package pl.fenlenor.lab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class TabLogs extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The buttons send clicks to the host, so this fragment must live in a TabsActivity.
        View view = inflater.inflate(R.layout.fragment_tab_logs, container, false);

        ((Button) view.findViewById(R.id.bTabLogsClear)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bTabLogsSave)).setOnClickListener((TabsActivity)getActivity());
        return view;
    }
    @Override
    public void onStart()
    {
        super.onStart();
        ((TabsActivity)getActivity()).refresh();
    }
}
