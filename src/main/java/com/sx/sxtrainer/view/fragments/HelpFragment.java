/*
 * Shows the results of every stored session of the current user as three charts with one point per
 * session, and lets the user save, share or delete them. onCreate finds the last stored series,
 * then for each session from 1 reads its test result and cycles, pads missing cycles with negative
 * markers and appends one average per list. onCreateView draws the averages and wires the buttons.
 * The five per-session lists are the state that the charts, the table export, the share menu and
 * the delete action all read or clear, so onCreate must have filled them first.
 */
package com.sx.sxtrainer.view.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.ChartBuilder;
import com.sx.sxtrainer.chart.ResultStorage;
import com.sx.sxtrainer.data.TrainingTimings;
import com.sx.sxtrainer.database.dao.CycleDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.activity.ActivityCallback;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class HelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view captured for both the saved and the shared images.
     */
    private View resultsRoot;

    private Button saveImageButton;
    private Button saveTableButton;
    private Button deleteAllButton;
    private Button closeButton;
    private ImageButton shareImageButton;

    /**
     * Set in onCreateView only when the activity implements ActivityCallback; the permission and
     * share paths check it for null before use.
     */
    private ActivityCallback host;


    /**
     * User and last stored series number, fixed in onCreate and passed to the table export.
     */
    private int currentUser;
    private int currentSeries;
    /**
     * Twenty-entry fallbacks: zeroValues replaces test and pressure lists when loading throws,
     * invalidValues holds -3 markers that average skips, and zeroChartValues feeds the empty
     * charts drawn after delete. Each is a mutable ArrayList copy of its literal.
     */
    private ArrayList<Integer> zeroValues = new ArrayList<Integer>
            (Arrays.asList(0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0));

    private ArrayList<Integer> invalidValues = new ArrayList<Integer>
            (Arrays.asList(-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3));

    private ArrayList<Integer> zeroChartValues = new ArrayList<Integer>
            (Arrays.asList(0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0));


    /**
     * Scratch lists for one session's cycles, filled and then cleared on each pass of the onCreate
     * loop.
     */
    private ArrayList<Integer> pillarPressureSamples;
    private ArrayList<Integer> pillarEfficiencySamples;
    private ArrayList<Integer> filmPressureSamples;
    private ArrayList<Integer> filmEfficiencySamples;


    /**
     * One entry per session, index 0 for session 1; read by the charts and the table export and
     * cleared by delete.
     */
    private ArrayList<Integer> testPressures;
    private ArrayList<Integer> pillarPressureAverages;
    private ArrayList<Integer> pillarEfficiencyAverages;
    private ArrayList<Integer> filmPressureAverages;
    private ArrayList<Integer> filmEfficiencyAverages;

    /**
     * Chart containers, kept as fields so delete can replace the charts in them.
     */
    LinearLayout pillarChart;
    LinearLayout filmChart;
    LinearLayout testChart;

    SessionDao sessionStore;
    AppSettings preferences;

    /**
     * Mean of the non-negative entries as an int, since negatives mark missing data. The cast
     * applies to sum before the division, so [10, 15, -2] gives 25 / 2 = 12. With no non-negative
     * entry it returns -2, and that value is stored as the session's average.
     */
    private int average(ArrayList<Integer> samples){
        int count = samples.size();
        double sum = 0;
        for(int item : samples){
            log("item " + (double) item);
            if(item < 0){
                count--;
            }
            else {
                sum = sum + item;
            }

        }

        log("getAverage " + count);
        if (count == 0) return -2;
        return (int)sum/count;
    }

    /**
     * A plain click on the share icon opens the share context menu.
     */
    private void setupShareButton(){

        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShareMenu(view);
            }
        });

    }

    private void log(String message) {
        Log.i("Lumen", getClass().getSimpleName() + " " + message);
    }

    private GeneralClient config() {
        return GeneralClient.getInstance();
    }

    private FragmentNavigator navigator() {
        return FragmentNavigator.getInstance();
    }



    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * The view is registered first so that openContextMenu calls onCreateContextMenu to build the
     * items.
     */
    public void openShareMenu(View view){
        registerForContextMenu(view);
        getActivity().openContextMenu(view);
    }


    /**
     * Both save actions need read and write storage permission; without them the host, when set,
     * is asked to request it and nothing is saved on this click.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_save_as_picture:
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Passes all four action buttons of this screen with the root to
                    // saveScreenshot.
                    Button[] buttons = {saveImageButton, saveTableButton, deleteAllButton, closeButton};
                    ResultStorage.saveScreenshot(getActivity().getApplicationContext(), resultsRoot, buttons);
                } else {
                    if (host != null)
                        host.requestStoragePermission();
                }
                break;

            case R.id.btn_save_as_table:
                log("testPressure "  + testPressures.size());
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // saveTableResult returns a path, or null when nothing was saved; the toast
                    // reports which one happened.
                    String path = ResultStorage.saveTableResult(getActivity().getApplicationContext(), currentSeries, currentUser,
                            filmEfficiencyAverages, filmPressureAverages, pillarEfficiencyAverages, pillarPressureAverages, testPressures);
                    if(path != null) {
                        Toast.makeText(getContext(), getString(R.string.table_saved_msg), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(getContext(), getString(R.string.table_not_saved_msg), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (host != null)
                        host.requestStoragePermission();
                }
                break;

            case R.id.btn_delete_all_results:
                // Reads the user afresh from preferences into a local that hides the field of the
                // same name.
                int currentUser = preferences.readInt("cur_user");

                // Deletes the user's stored sessions and restarts that user's series counter at 1.
                sessionStore.deleteSessionsByUser(currentUser);
                if(currentUser == 1) {
                    preferences.writeInt("cur_series_one", 1);
                }
                else{
                    preferences.writeInt("cur_series_two", 1);
                }
                // A table saved afterwards must hold none of the deleted sessions' values.
                testPressures.clear();
                pillarPressureAverages.clear();
                filmPressureAverages.clear();
                pillarEfficiencyAverages.clear();
                // Each chart is replaced by an empty one built from zeroChartValues and the now
                // cleared efficiency lists.
                pillarChart.removeViewAt(1);
                pillarChart.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                        zeroChartValues,
                        getResources().getColor(R.color.blue),
                        pillarEfficiencyAverages,
                        20,
                        true));

                filmEfficiencyAverages.clear();
                filmChart.removeAllViews();
                filmChart.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                        zeroChartValues,
                        getResources().getColor(R.color.green),
                        filmEfficiencyAverages,
                        20,
                        true));

                testChart.removeViewAt(1);
                testChart.addView(ChartBuilder.buildTestChart(getActivity().getApplicationContext(),
                        zeroChartValues,
                        getResources().getColor(R.color.orange),
                        20));
                // Removes these entries from the navigator's back stack after the delete.
                navigator().removeFromBackStack(3);
                navigator().removeFromBackStack(9);
                navigator().removeFromBackStack(16);
                navigator().removeFromBackStack(15);

                break;

            // Closing goes through the activity's own back handling.
            case R.id.btn_close_window:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }


    /**
     * Handles the two items added in onCreateContextMenu; every branch, the default one included,
     * calls hideSystemUi when host is set.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){

        switch(item.getItemId()){
            case 201:
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Button[] buttons = {saveImageButton, saveTableButton, deleteAllButton, closeButton};
                    // The capture is inserted into the gallery and the returned Uri is handed to
                    // the host to share.
                    Uri imageUri = ResultStorage.insertImageToGallery(getContext(), ResultStorage.captureView(resultsRoot, buttons));
                    // Nothing is shared when the gallery took no image.
                    if(imageUri!=null)
                        host.shareImage(imageUri);
                } else {
                    if (host != null)
                        host.requestStoragePermission();
                }
                if(host !=null)
                    host.hideSystemUi();
                break;
            case 202:
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The table is written first; its path is shared only when saving returned
                    // one.
                    String savedTablePath = ResultStorage.saveTableResult(getActivity().getApplicationContext(), currentSeries, currentUser,
                            filmEfficiencyAverages, filmPressureAverages, pillarEfficiencyAverages, pillarPressureAverages,  testPressures);
                    if(savedTablePath!=null)
                        host.shareResultFile(savedTablePath);

                } else {
                    if (host != null)
                        host.requestStoragePermission();
                }
                if(host !=null)
                    host.hideSystemUi();
                break;
            default:
                if(host !=null)
                    host.hideSystemUi();
                // Other items go to the superclass, whose result is returned as is.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new AppSettings(getActivity().getApplicationContext());

        testPressures = new ArrayList<Integer>();

        pillarEfficiencySamples = new ArrayList<Integer>();
        pillarPressureSamples = new ArrayList<Integer>();
        filmPressureSamples = new ArrayList<Integer>();
        filmEfficiencySamples = new ArrayList<Integer>();

        pillarPressureAverages = new ArrayList<Integer>();
        pillarEfficiencyAverages = new ArrayList<Integer>();
        filmPressureAverages = new ArrayList<Integer>();
        filmEfficiencyAverages = new ArrayList<Integer>();


        CycleDao cycleStore = new CycleDao(getActivity().getApplicationContext());
        sessionStore = new SessionDao(getActivity().getApplicationContext());

        // The user id chooses which series counter holds the series number.
        currentUser = preferences.readInt("cur_user");

        if(currentUser == 1){
            currentSeries = preferences.readInt("cur_series_one");
        }
        else {
            currentSeries = preferences.readInt("cur_series_two");
        }
        log("currentUser " +currentUser + " currentSession " +currentSeries);
        // If reading the counter's session throws, that series has no stored session yet, so the
        // loop below stops one series earlier.
        try
        {
            sessionStore.getSession(currentUser, currentSeries).getTestResult();// test if exist
        }
        catch(Exception e){
            currentSeries--;// the current series has no stored session yet
        }

        try {


            // Sessions are numbered from 1 up to currentSeries; when currentSeries is 0 the loop
            // does not run and every list stays empty.
            for(int i = 1; i <= currentSeries; i++) {
                log("sessionManager.getCurrentSession " +i );
                // Any session in range that cannot be read throws here and sends the whole load to
                // the catch below, which keeps the averages already added.
                int testPressure = (int) sessionStore.getSession(currentUser, i).getTestResult();
                testPressures.add(testPressure);




                List<TrainingTimings> pillarRecords = cycleStore.getCycles(currentUser, i, 1);
                List<TrainingTimings> filmRecords = cycleStore.getCycles(currentUser, i, 2);

                log("pillar ");
                for (TrainingTimings item : pillarRecords) {
                    pillarPressureSamples.add(item.getAveragePressure());
                    pillarEfficiencySamples.add(item.getEfficiency());
                }

                for (TrainingTimings item : filmRecords) {
                    filmPressureSamples.add(item.getAveragePressure());
                    filmEfficiencySamples.add(item.getEfficiency());
                }


                // Missing cycles up to the configured count get -2 pressure and -3 efficiency so
                // average leaves them out. Example: 10 configured and 8 stored adds two markers,
                // and only the 8 real values are averaged.
                int barCycleCount = config().getBarCycleCount(i);
                int thresholdTwoPerSession = config().getFilmCycleCount(i);

                if (pillarRecords.size() < barCycleCount) {
                    for (int j = pillarRecords.size(); j < barCycleCount; j++) {
                        pillarPressureSamples.add(-2);
                        pillarEfficiencySamples.add(-3);
                    }
                }

                if (filmRecords.size() < thresholdTwoPerSession) {
                    for (int j = filmRecords.size(); j < thresholdTwoPerSession; j++) {
                        filmPressureSamples.add(-2);
                        filmEfficiencySamples.add(-3);
                    }
                }

                // One average per list for this session; a kind with no stored cycles gets -2.
                filmEfficiencyAverages.add(average(filmEfficiencySamples));
                filmPressureAverages.add(average(filmPressureSamples));

                pillarEfficiencyAverages.add(average(pillarEfficiencySamples));
                pillarPressureAverages.add(average(pillarPressureSamples));

                // Clearing the scratch lists makes the next session's averages cover only its own
                // cycles.
                filmPressureSamples.clear();
                filmEfficiencySamples.clear();
                pillarEfficiencySamples.clear();
                pillarPressureSamples.clear();


            }

        }
        catch (Exception e){
            e.printStackTrace();
            pillarEfficiencySamples = invalidValues;
            filmEfficiencySamples = invalidValues;

            // fill arrays with zeroes to make graphics
            testPressures = zeroValues;
            pillarPressureSamples = zeroValues;
            filmPressureSamples = zeroValues;

        }

    }

    /**
     * Builds a custom header and the two items whose ids 201 and 202 onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View sourceView, ContextMenu.ContextMenuInfo menuInfo){

        super.onCreateContextMenu(menu, sourceView, menuInfo);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.header_context_menu, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
        titleTextView.setText(getString(R.string.share_title_txt));

        menu.setHeaderView(layout);
        menu.add(Menu.NONE, 201, Menu.NONE, getString(R.string.share_image_txt));
        menu.add(Menu.NONE, 202, Menu.NONE, getString(R.string.share_table_txt));

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        super.onCreateView(inflater, container, savedInstanceState);

        View view;
        view = inflater.inflate(R.layout.fragment_results_all, container, false);
        resultsRoot = view.findViewById(R.id.ll_results_all);


        pillarChart = (LinearLayout) view.findViewById(R.id.ll_pillar_results);
        filmChart = (LinearLayout) view.findViewById(R.id.ll_film_results);
        testChart = (LinearLayout) view.findViewById(R.id.ll_test_results);

        saveImageButton = (Button) view.findViewById(R.id.btn_save_as_picture);
        saveImageButton.setOnClickListener(this);

        saveTableButton = (Button) view.findViewById(R.id.btn_save_as_table);
        saveTableButton.setOnClickListener(this);

        deleteAllButton = (Button) view.findViewById(R.id.btn_delete_all_results);
        deleteAllButton.setOnClickListener(this);

        closeButton = (Button) view.findViewById(R.id.btn_close_window);
        shareImageButton = (ImageButton) view.findViewById(R.id.shareImageButton);

        closeButton.setOnClickListener(this);

        setupShareButton();

        // Draws the per-session averages loaded in onCreate, passing 20 to each chart builder.
        pillarChart.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                pillarPressureAverages,
                getResources().getColor(R.color.blue),
                pillarEfficiencyAverages,
                20,
                true));

        filmChart.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                filmPressureAverages,
                getResources().getColor(R.color.green),
                filmEfficiencyAverages,
                20,
                true));

        testChart.addView(ChartBuilder.buildTestChart(getActivity().getApplicationContext(),
                testPressures,
                getResources().getColor(R.color.orange),
                20));

        if(getActivity() instanceof ActivityCallback) {
            host = (ActivityCallback)getActivity();
        }

        // The host is expected here to show its buttons and mark the results button as selected.
        host.setRedLineVisible(false);
        host.showButtons();
        host.selectResultsButton();

        return view;
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the results screen flag when this fragment is destroyed.
        AppState.resultsShown = false;
    }

}
