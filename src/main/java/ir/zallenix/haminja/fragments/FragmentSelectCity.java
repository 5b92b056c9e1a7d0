/*
 * Lets the user pick a default city in a bottom sheet and saves it or clears it. On creation it
 * shows the stored city, loads the state list, selects the state with id 11 and loads its cities,
 * selecting city 128 or else the first one; tapping the state or city field opens a FragmentList
 * whose choice comes back through onSelectedData keyed by the list's tag. The current choice lives
 * in the host MainActivity's currentCity, which Save persists through DbHelper and Clear wipes;
 * both then run the optional callback and dismiss. Cities replies are matched against the latest
 * requested state, so a slow reply for an earlier state is ignored.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.adapers.StateCityAdapter;
import ir.zallenix.haminja.common.ClickableTextView;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.StateCityModel;

import java.util.List;
import java.util.concurrent.Callable;

public class FragmentSelectCity extends BottomSheetDialogFragment implements FragmentList.ISelectedData {

    /**
     * Set by the host and run after Save or Clear; an exception from it is ignored and the sheet
     * still closes.
     */
    public Callable<Void> callback;
    private ClickableTextView states;
    private ClickableTextView cities;
    TextView current;
    /**
     * The host must be MainActivity; the cast in onViewCreated throws otherwise.
     */
    private MainActivity activity;
    /**
     * Stays null until the states request returns a non-empty list, and until then tapping the
     * state field does nothing; citiesDialog follows the same rule for cities.
     */
    private FragmentList stateDialog;
    private FragmentList citiesDialog;
    /** The state of the latest cities request; replies for any other state are dropped. */
    private int citiesStateId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_city, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();
        states = view.findViewById(R.id.select_city_state);
        cities = view.findViewById(R.id.select_city_city);
        current = view.findViewById(R.id.select_city_current);
        final View btnClear = view.findViewById(R.id.select_city_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the in-memory choice and the persisted one.
                activity.currentCity = null;
                DbHelper.setCurrentCity(getContext(), null);
                Toast.makeText(getContext(), "شهر پیشفرض حذف شد", Toast.LENGTH_SHORT).show();
                try {
                    if (callback != null) {
                        callback.call();
                    }
                } catch (Exception ex) {
                } finally {
                    dismiss();
                }
            }
        });

        // Reloads the persisted city into the activity, replacing any choice still held in memory.
        activity.currentCity = DbHelper.currentCity(getContext());
        if (activity.currentCity != null) {
            // The label's layout text is used as a format pattern, so a pattern like "City: %s"
            // becomes "City: " plus the name, or "--" when nothing is stored.
            current.setText(String.format(current.getText().toString(), activity.currentCity.getName()));
            btnClear.setVisibility(View.VISIBLE);
        } else {
            current.setText(String.format(current.getText().toString(), "--"));
            btnClear.setVisibility(View.GONE);
        }

        view.findViewById(R.id.select_city_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever currentCity holds at tap time: the stored city if the cities
                // request has not returned yet, otherwise the auto-selected or user-picked city.
                DbHelper.setCurrentCity(getContext(), activity.currentCity);
                Toast.makeText(getContext(), "شهر پیشفرض ذخیره شد", Toast.LENGTH_SHORT).show();
                try {
                    if (callback != null) {
                        callback.call();
                    }
                } catch (Exception ex) {
                } finally {
                    dismiss();
                }
            }
        });
        getStates();
        states.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateDialog != null) {
                    // The tag passed here is what FragmentList hands back as the key in
                    // onSelectedData, so it must match the cases there.
                    stateDialog.showNow(getChildFragmentManager(), "state");
                }
            }
        });
        cities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (citiesDialog != null) {
                    citiesDialog.showNow(getChildFragmentManager(), "city");
                }
            }
        });
    }

    void getStates() {
        // Asks for the state list with the fixed body {"id":1}; the reply is parsed by Gson into a
        // list wrapped in ZallenixBaseModel.
        new RestManager().getZallenixIon(getContext(), "general/states/g", "{\"id\":1}", null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> result) {
                        try {
                            // Rethrowing sends request errors to the catch below, where they are
                            // only logged and stateDialog stays unset.
                            if (e != null)
                                throw e;
                            else {
                                // An empty list leaves stateDialog null and the state field inert.
                                if (result.getData().size() > 0) {
                                    StateCityAdapter adapter = new StateCityAdapter(getContext(), R.layout.spinner_item, result.getData());
                                    stateDialog = new FragmentList(FragmentSelectCity.this, adapter);
                                    for (StateCityModel item : result.getData()) {
                                        // The loop has no break, so every item with id 11 would
                                        // set the label and start a cities request; with no match
                                        // no cities are loaded until the user picks a state.
                                        if (item.getId() == 11) {
                                            states.setText(item.getName());
                                            getCities(item.getId());
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
    }

    void getCities(int id) {
        // Example: picking state 5 then 7 sets this to 7; the reply for 5 then fails the id check
        // below and is dropped.
        citiesStateId = id;
        // The body is built by concatenation, so id 11 sends {"id":11}.
        new RestManager().getZallenixIon(getContext(), "general/cities/g", "{\"id\":" + id + "}", null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> result) {
                        try {
                            if (e != null)
                                throw e;
                            else if (id == citiesStateId) {
                                if (result.getData().size() > 0) {
                                    StateCityAdapter adapter = new StateCityAdapter(getContext(), R.layout.spinner_item, result.getData());
                                    // Each accepted reply replaces the cities list dialog with one
                                    // holding the new state's cities.
                                    citiesDialog = new FragmentList(FragmentSelectCity.this, adapter);
                                    boolean select = false;
                                    for (StateCityModel item : result.getData()) {
                                        // City 128 is preferred when the state has it; otherwise
                                        // the first city is used, so any non-empty reply sets
                                        // currentCity and replaces the stored one loaded earlier.
                                        if (item.getId() == 128) {
                                            select = true;
                                            cities.setText(item.getName());
                                            activity.currentCity = item;
                                            break;
                                        }
                                    }
                                    if (!select) {
                                        StateCityModel city = result.getData().get(0);
                                        cities.setText(city.getName());
                                        activity.currentCity = city;
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
    }

    @Override
    public void onSelectedData(String key, Object data) {
        // The key is the FragmentList tag ("state" or "city"); any other key is ignored.
        switch (key) {
            case "state":
                StateCityModel state = (StateCityModel) data;
                // A new state starts its cities request at once, while the city label and
                // currentCity keep the old city until the reply arrives.
                getCities(state.getId());
                states.setText(state.getName());
                break;
            case "city":
                StateCityModel city = (StateCityModel) data;
                cities.setText(city.getName());
                activity.currentCity = city;
                break;
        }
    }
}
