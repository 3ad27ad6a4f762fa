package com.sx.sxtrainer.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.MediaFiles;
import com.sx.sxtrainer.data.TrialResult;
import com.sx.sxtrainer.database.dao.FilmListDao;
import com.sx.sxtrainer.session.adapter.FilmListAdapter;
import com.sx.sxtrainer.settings.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the online films shipped with the app (res/raw/films_online, one "title|YouTube URL" a
 * line). The chosen film is added to the current user's film list, with its URL as the path, and
 * the video selection is shown again. Without a network only a hint is shown.
 */
public class FilmsOnlineFragment extends Fragment {

    /**
     * stores the android preferences
     */
    private AppSettings preferences;

    /**
     * Buttons on this dialog
     */
    private Button addButton = null;
    private Button closeButton = null;

    /**
     * the film list and the hint shown without a network
     */
    private ListView filmListView = null;
    private TextView noInternetTextView = null;

    /**
     * current adapter for the listview
     */
    private FilmListAdapter filmAdapter;

    /**
     * the repository handling videos
     */
    private FilmListDao videoRepository;

    /**
     * handles the button click events
     */
    private void bindListeners() {

        filmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filmAdapter.clearSelection();
                filmAdapter.getFilm(position).selected = true;
                filmAdapter.notifyDataSetChanged();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilmListAdapter.FilmItem film = selectedFilm();
                if (film == null) {
                    Toast.makeText(getActivity(), getString(R.string.films_online_choose_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                int userIndex = preferences.readInt("cur_user");
                if (!containsPath(videoRepository.getFilms(userIndex), film.key)) {
                    // The user id holds the user index, the film path the URL and the film name the title,
                    // as for files added from the gallery. The video list checks the new last row.
                    AppState.videosPending = true;
                    TrialResult trialResult = new TrialResult();
                    trialResult.setUserId(userIndex);
                    trialResult.setFilmPath(film.key);
                    trialResult.setFilmName(film.title);
                    videoRepository.insertFilm(trialResult);
                }
                // Back pops this screen, which shows the video list again.
                getActivity().onBackPressed();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * for logging with a fixed tag
     *
     * @param logStr String to be logged
     */
    private void logDebug(String logStr) {
        String className = getClass().getSimpleName();
        Log.i("AppTrace", className + " " + logStr);
    }

    /**
     * @return the highlighted film, or null when none is
     */
    private FilmListAdapter.FilmItem selectedFilm() {
        for (FilmListAdapter.FilmItem film : filmAdapter.getFilms()) {
            if (film.selected) {
                return film;
            }
        }
        return null;
    }

    private boolean containsPath(List<TrialResult> entries, String path) {
        for (TrialResult entry : entries) {
            if (path.equals(entry.getFilmPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the shipped film list. Each line is "title|URL"; the preview is YouTube's image of
     * the video id after the "=" of the URL.
     */
    private List<FilmListAdapter.FilmItem> readFilms() {
        List<FilmListAdapter.FilmItem> films = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.films_online), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf('|');
                if (separator < 0) {
                    continue;
                }
                FilmListAdapter.FilmItem film = new FilmListAdapter.FilmItem();
                film.title = line.substring(0, separator).trim();
                film.key = line.substring(separator + 1).trim();
                film.imageUrl = "https://img.youtube.com/vi/" + MediaFiles.getAfterEquals(film.key) + "/0.jpg";
                films.add(film);
            }
        } catch (IOException e) {
            logDebug("films not read " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logDebug("films not closed " + e);
                }
            }
        }
        return films;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filmAdapter = new FilmListAdapter(getActivity());

        videoRepository = new FilmListDao(getActivity().getApplicationContext());

        preferences = new AppSettings(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_films_online, container, false);

        filmListView = (ListView) view.findViewById(R.id.films_online_list_view);
        noInternetTextView = (TextView) view.findViewById(R.id.films_online_no_internet_text_view);
        addButton = (Button) view.findViewById(R.id.films_online_add_button);
        closeButton = (Button) view.findViewById(R.id.films_online_close_button);

        bindListeners();
        filmListView.setAdapter(filmAdapter);

        // Without a network isNetworkConnected shows a toast and opens the Wi-Fi settings.
        if (AppState.isNetworkConnected(getActivity())) {
            filmAdapter.setFilms(readFilms());
            noInternetTextView.setVisibility(View.GONE);
            filmListView.setVisibility(View.VISIBLE);
            addButton.setEnabled(true);
        } else {
            noInternetTextView.setVisibility(View.VISIBLE);
            filmListView.setVisibility(View.GONE);
            addButton.setEnabled(false);
        }
        return view;
    }
}
