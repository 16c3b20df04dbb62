/*
 * Fragment for the analyzer tab whose six buttons all report clicks to the hosting TabsActivity,
 * and which asks that activity to refresh whenever the tab starts.
 */
package pl.fenlenor.lab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class TabAnalyzer extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container here, since the fragment system adds the returned view;
        // the casts below require the host to be a TabsActivity.
        View view = inflater.inflate(R.layout.fragment_tab_analyzer, container, false);

        ((Button) view.findViewById(R.id.bAnalyzerOn)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bAnalyzerOff)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bAnalyzerStopWatchStart)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bAnalyzerStopWatchStop)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bAnalyzerClear)).setOnClickListener((TabsActivity)getActivity());
        ((Button) view.findViewById(R.id.bAnalyzerSave)).setOnClickListener((TabsActivity)getActivity());
        return view;

    }
    @Override
    public void onStart()
    {
        // Runs on every start, so returning to the tab refreshes it through the activity.
        super.onStart();
        ((TabsActivity)getActivity()).refresh();
    }
}
