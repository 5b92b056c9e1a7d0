/*
 * Shows a non-cancelable bottom sheet that lists whatever the supplied adapter holds, filters it
 * as the user types in the search box, and hands the tapped row to the callback together with the
 * sheet's tag. The adapter and callback come only from the two-argument constructor and are read
 * in onViewCreated and in every listener. Tapping a row, the close button or the back key each end
 * by dismissing the sheet.
 */
package ir.zallenix.haminja.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.HaminjaBaseAdapter;
import ir.zallenix.haminja.common.KeyboardUtil;

public class FragmentList extends BottomSheetDialogFragment {


    //region Variables
    ISelectedData mCallback;
    /**
     * Supplies both the rows and, when it has one, the filter used by the search box; with the
     * no-argument constructor it stays null.
     */
    HaminjaBaseAdapter adapter;

    SearchView search;
    ListView listData;
//endregion

    public FragmentList() {
    }

    public FragmentList(ISelectedData callback, HaminjaBaseAdapter adapter) {
        this.adapter = adapter;
        this.mCallback = callback;
        // With the sheet not cancelable, outside taps and the default back handling no longer
        // close it, so the close button and the key listener below are the ways out besides
        // picking a row.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_fragment_dialog, container, false);
        new KeyboardUtil(getActivity(), root);
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A sheet the framework recreates has neither list nor callback; its host loads new ones.
        if (adapter == null) {
            dismiss();
            return;
        }
        search = view.findViewById(R.id.list_search);
        listData = view.findViewById(R.id.list_data);
        // Empty-view handling is left to the list itself: an empty adapter just shows no rows.
        listData.setAdapter(adapter);
        listData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tag is the one given to show or showNow, so one callback serving several
                    // lists can tell them apart (FragmentSelectCity uses "state" and "city"). The
                    // item is read through the list, so the position maps to the row as currently
                    // shown after filtering.
                    mCallback.onSelectedData(getTag(), listData.getItemAtPosition(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs whether the callback returned or threw, so the sheet always closes
                    // after a tap.
                    dismiss();
                }
            }
        });


        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit to SearchView's default; filtering already happens
                // on every change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                @SuppressWarnings("unchecked")
                Filter filter = adapter.getFilter();
                // An adapter without a filter makes the search box inert; Android's Filter applies
                // the new text off the UI thread and publishes the result back to the adapter.
                if (filter != null) filter.filter(newText);
                return false;
            }
        });

        view.findViewById(R.id.list_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Matches the back key on any action; returning false leaves the event
                    // unconsumed for the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Implemented by the host that opens the list; key is the sheet's tag and data is the chosen
     * adapter item.
     */
    public interface ISelectedData {
        void onSelectedData(String key, Object data);
    }
}
