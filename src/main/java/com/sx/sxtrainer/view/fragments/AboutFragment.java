/*
 * Shows the results of one finished training session for the current user. onCreate picks the
 * session number from settings or saved state, advances that user's series counter, and reads the
 * session's test pressure and both cycle lists into four per-cycle lists. onCreateView then
 * averages those lists for the text fields, draws one chart per cycle kind and sets the host's
 * menu buttons. The lists and testPressure are filled in onCreate and read only in onCreateView,
 * so onCreate must run first; sessionNumber survives recreation through onSaveInstanceState.
 */
package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
public class AboutFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onCreateView when the activity implements ActivityCallback, then used there to hide
     * the red line and show the buttons.
     */
    private ActivityCallback host;

    /**
     * Root of the results layout; the screenshot taken in onClick captures this view.
     */
    private View resultsRoot;

    /**
     * Stored test result of the session, or 0 when loading throws; onCreateView shows a negative
     * value as 0.
     */
    private double testPressure;

    /**
     * Per-cycle values, one entry per cycle, padded in onCreate up to the configured cycle count
     * of the session.
     */
    private List<Integer> pillarPressure;
    private List<Integer> pillarEfficiency;
    private List<Integer> filmPressure;
    private List<Integer> filmEfficiency;

    /**
     * Session shown on this screen; saved in onSaveInstanceState so that a recreated fragment
     * loads the same session again.
     */
    private int sessionNumber;

    private Button saveImageButton;

    private Button finishButton;

    /**
     * Fallbacks used when loading throws: ten zero pressures and twenty -3 efficiencies, which
     * average treats as missing. Both are fixed-size lists from Arrays.asList, and each is
     * assigned to both cycle kinds, so the two kinds then share one list.
     */
    private List<Integer> zeroValues = Arrays.asList(0,0,0,0,0,0,0,0,0,0);
    private List<Integer> placeholderValues = Arrays.asList(-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3);

    /**
     * Mean of the non-negative entries only; negative entries mark missing cycles and are left out
     * of both sum and count. For [10, -3, 20] the count drops to 2 and the result is 15. If no
     * entry is non-negative it returns -2, which onCreateView turns into 0.
     */
    private double average(List<Integer> samples){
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
        return sum/count;
    }

    private GeneralClient config() {
        return GeneralClient.getInstance();
    }

    private void log(String message) {
        Log.i("Lumen", getClass().getSimpleName() + " " + message);
    }

    /**
     * Sets each button's enabled state and its matching look. The start button is red when
     * AppState.currentUser is 1 and blue otherwise; every other button gets the left menu style.
     */
    private void styleMenuButtons(boolean enabledState, Button ...buttons){
        for(Button current : buttons){

            current.setEnabled(enabledState);
            if(current.getId() == R.id.left_menu_start_button) {
                if (AppState.currentUser == 1) {
                    if (enabledState) {
                        current.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector));
                        current.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        current.setBackground(getResources().getDrawable(R.drawable.start_button_red_selector_passive));
                        current.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                } else {
                    if (enabledState) {
                        current.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector));
                        current.setTextColor(getResources().getColor(R.color.font_black));
                    } else {
                        current.setBackground(getResources().getDrawable(R.drawable.start_button_blue_selector_passive));
                        current.setTextColor(getResources().getColor(R.color.font_passive_grey));
                    }
                }
            }
            else{
                if(enabledState){
                    current.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_selector));
                    current.setTextColor(getResources().getColor(R.color.font_black));
                }
                else {
                    current.setBackground(getResources().getDrawable(R.drawable.main_left_menu_button_passive));
                    current.setTextColor(getResources().getColor(R.color.font_passive_grey));
                }
            }
        }

    }

    private FragmentNavigator navigator() {
        return FragmentNavigator.getInstance();
    }



    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Finish asks the navigator to replace this screen; save hands the results root and both of
     * this screen's buttons to ResultStorage.saveScreenshot.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_finish_session:
                navigator().replaceFragment(getActivity(), 7);
                break;
            case R.id.btn_save_as_picture:
                Button[] buttons = {saveImageButton, finishButton};
                ResultStorage.saveScreenshot(getActivity().getApplicationContext(), resultsRoot, buttons);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the session just finished by the current user and advances that user's series counter
     * for the next one. Made again from saved state, it loads the session it showed before.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = new AppSettings(getActivity().getApplicationContext());
        CycleDao cycleStore = new CycleDao(getActivity().getApplicationContext());
        pillarEfficiency = new ArrayList<Integer>();
        pillarPressure = new ArrayList<Integer>();

        filmPressure = new ArrayList<Integer>();
        filmEfficiency = new ArrayList<Integer>();

        // The user id selects which of the two series counters is read here and advanced below.
        int userId = settings.readInt("cur_user");
        if(savedInstanceState != null){
            // Made again (e.g. after a rotation): the counter has already moved on.
            sessionNumber = savedInstanceState.getInt("session_number");
        }
        else if(userId == 1){
            sessionNumber = settings.readInt("cur_series_one");
        }
        else {
            sessionNumber = settings.readInt("cur_series_two");
        }

        // The counter moves on only when the session already has at least one cycle of kind 2. On
        // recreation sessionNumber is the saved value, so this write repeats the same number and
        // the counter is not advanced twice.
        int maxCycleNumber = cycleStore.getMaxCycleNumber(userId, sessionNumber, 2);
        if(maxCycleNumber >= 1 ) {
            if (userId == 1) {
                settings.writeInt("cur_series_one", sessionNumber + 1);
            } else {
                settings.writeInt("cur_series_two", sessionNumber + 1);
            }
        }

        // Clears the shared recording and connection flags in AppState once the results screen is
        // created.
        AppState.recording = false;
        AppState.connected = false;




        // Any exception while reading, such as a missing session record, falls through to the
        // placeholders below so the charts can still be built.
        try {

            CycleDao cycleStorage = new CycleDao(getActivity().getApplicationContext());
            SessionDao sessionStorage = new SessionDao(getActivity().getApplicationContext());
            testPressure = sessionStorage.getSession(userId, sessionNumber).getTestResult();
            List<TrainingTimings> pillarSamples = cycleStorage.getCycles(userId, sessionNumber, 1);
            List<TrainingTimings> filmSamples = cycleStorage.getCycles(userId, sessionNumber, 2);


            // Configured cycle counts for this session; shorter stored lists are padded up to
            // these counts.
            int barCycleCount = config().getBarCycleCount(sessionNumber);
            int thresholdTwoPerSession = config().getFilmCycleCount(sessionNumber);

            for (TrainingTimings item : pillarSamples) {
                pillarPressure.add(item.getAveragePressure());
                pillarEfficiency.add(item.getEfficiency());
            }

            for (TrainingTimings item : filmSamples) {
                filmPressure.add(item.getAveragePressure());
                filmEfficiency.add(item.getEfficiency());
            }

            // Example: 10 configured and 7 stored adds three entries with pressure 0 and
            // efficiency -3; the zeros are counted in the pressure average, while average skips
            // the -3 efficiencies.
            if (pillarSamples.size() < barCycleCount) {
                for (int i = pillarSamples.size(); i < barCycleCount; i++) {
                    pillarPressure.add(0);
                    pillarEfficiency.add(-3);
                }
            }

            if (filmSamples.size() < thresholdTwoPerSession) {
                for (int i = filmSamples.size(); i < thresholdTwoPerSession; i++) {
                    filmPressure.add(0);
                    filmEfficiency.add(-3);
                }
            }







        }
        catch (Exception e){
            e.printStackTrace();

             //placeholders needed to build graphic
            testPressure = 0;
            pillarEfficiency = placeholderValues;
            filmEfficiency = placeholderValues;
            pillarPressure = zeroValues;
            filmPressure = zeroValues;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("session_number", sessionNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated unattached; the caller attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_results_session, container, false);
        resultsRoot = view.findViewById(R.id.ll_results_session);

        LinearLayout pillarResults = (LinearLayout) view.findViewById(R.id.chart_pillar);
        LinearLayout movieResults = (LinearLayout) view.findViewById(R.id.chart_movie);


        // These menu buttons live in the activity's layout, not in this fragment's, so they are
        // looked up through getActivity().
        Button resultsButton = (Button)getActivity().findViewById(R.id.left_menu_results_button);
        Button manualButton = (Button)getActivity().findViewById(R.id.left_menu_manual_button);
        Button startButton = (Button)getActivity().findViewById(R.id.left_menu_start_button);
        Button movieButton = (Button)getActivity().findViewById(R.id.left_menu_movie_button);
        Button stopButton = (Button)getActivity().findViewById(R.id.left_menu_stop_button);
        Button exitButton = (Button)getActivity().findViewById(R.id.left_menu_exit_button);

        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigator().replaceFragment(getActivity(), 11);
            }
        });


        saveImageButton = (Button)view.findViewById(R.id.btn_save_as_picture);
        finishButton = (Button)view.findViewById(R.id.btn_finish_session);

        saveImageButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);


        TextView pressureTest = (TextView) view.findViewById(R.id.tv_test_pressure);
        TextView sessionNumber = (TextView) view.findViewById(R.id.tv_session_number);
        TextView pressureBlue = (TextView) view.findViewById(R.id.av_pressure_pillar);
        TextView pressureRed = (TextView) view.findViewById(R.id.av_pressure_movie);
        TextView efficiencyBlue = (TextView) view.findViewById(R.id.efficiency_pillar);
        TextView efficiencyRed = (TextView) view.findViewById(R.id.efficiency_movie);

        if(testPressure < 0)
            testPressure = 0;

        pressureTest.setText(Double.toString(testPressure) + " ");
        sessionNumber.setText(Integer.toString(this.sessionNumber));

        // Each average is -2 when its list holds no non-negative entry; the checks below show that
        // case as 0.
        double blueValue = average(pillarPressure);
        double redValue = average(filmPressure);
        double blueEfficiency = average(pillarEfficiency);
        double redEfficiency = average(filmEfficiency);

        if(redValue < 0)
            redValue = 0;


        if(blueEfficiency < 0)
            blueEfficiency = 0;

        if(redEfficiency < 0)
            redEfficiency = 0;

        if(blueValue < 0 )
            blueValue = 0;

        // Pressures are rounded by the format and efficiencies truncated by the int cast, so an
        // average of 12.7 shows as 13 for pressure and 12 for efficiency.
        pressureBlue.setText(String.format("%.0f ", blueValue));
        pressureRed.setText(String.format("%.0f ", redValue));
        efficiencyBlue.setText(String.valueOf((int)blueEfficiency));
        efficiencyRed.setText(String.valueOf((int)redEfficiency));

        for(int item : filmEfficiency){

            Log.i("Lumen", item+ " ");
        }


        // Builds the kind 1 chart in blue and, below, the kind 2 chart in green, each from the
        // padded pressure and efficiency lists loaded in onCreate.
        pillarResults.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                pillarPressure,
                getResources().getColor(R.color.blue),
                pillarEfficiency,
                10,
                false));

        movieResults.addView(ChartBuilder.buildPressureChart(getActivity().getApplicationContext(),
                filmPressure,
                getResources().getColor(R.color.green),
                filmEfficiency,
                10,
                false));

        if(getActivity() instanceof ActivityCallback) {
            host = (ActivityCallback)getActivity();
        }

        host.setRedLineVisible(false);
        host.showButtons();

        // While results are shown, manual and results stay usable and start, stop and movie are
        // disabled.
        styleMenuButtons(true, manualButton, resultsButton);
        styleMenuButtons(false, startButton, stopButton, movieButton);


        return view;
    }

}
