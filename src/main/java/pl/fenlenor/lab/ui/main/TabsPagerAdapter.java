package pl.fenlenor.lab.ui.main;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pl.fenlenor.lab.R;
import pl.fenlenor.lab.TabAnalyzer;
import pl.fenlenor.lab.TabLogs;
import pl.fenlenor.lab.TabRecording;
import pl.fenlenor.lab.TabSensors;

/**
 * Supplies the four tabs of TabsActivity, in this order: Sensors, Recording, Analyzer, Logs.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_sensors, R.string.tab_recording, R.string.tab_analyzer, R.string.tab_logs};
    private final Context mContext;

    public TabsPagerAdapter(Context context, FragmentManager fm) {
        // Every page the pager keeps is resumed, not only the visible one, so TabSensors keeps
        // drawing its charts while a neighbouring tab is shown.
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TabSensors();
            case 1:
                return new TabRecording();
            case 2:
                return new TabAnalyzer();
            default:
                return new TabLogs();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
