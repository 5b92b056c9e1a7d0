/*
 * Shows the user's saved addresses as a single-choice list in the order steps. The list is fetched
 * from "user/address/get" each time the page becomes visible or is swiped to refresh. A load with
 * at least one address replaces the list, checks its first row and enables the next button, while
 * an empty or failed load leaves the list as it was. Adding or editing goes through
 * AddAddressActivity, and the returned address is merged back by id. The next button hands the
 * chosen address to the hosting ConfirmOrderActivity and moves its stepper on.
 */
package ir.zallenix.haminja.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddAddressActivity;
import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.adapers.AddressAdapter;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.AddressModel;
import ir.zallenix.haminja.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.modelmapper.ModelMapper;

public class OrderFragmentSelectAddress extends Fragment implements AddressAdapter.IEditData {
    /**
     * Set by casting the host in onViewCreated, so this fragment only works inside
     * ConfirmOrderActivity.
     */
    private ConfirmOrderActivity activity;
    private ActionProcessButton confirm;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads on every visibility change to visible, so the list is refreshed whenever the
        // pager returns to this page.
        if (isVisibleToUser) {
            getData();
        }
    }

    /**
     * Used for both adding and editing, so onActivityResult cannot tell them apart and merges by
     * id instead.
     */
    public static int EDIT_ADDRESS_REQUEST = 10;
    SwipeRefreshLayout swipe;
    private ListView lstAddress;
    private AddressAdapter adapter;
    /**
     * The address the next button hands on. It must be kept in step with
     * adapter.mSelectedVariation, which marks the checked row on screen, and it stays null until a
     * load or a row click sets it.
     */
    private AddressModel selectedAddress = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_select_address, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = ((ConfirmOrderActivity) getActivity());

        swipe = view.findViewById(R.id.address_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        lstAddress = view.findViewById(R.id.address_lstAddress);

        adapter = new AddressAdapter(getActivity(), R.layout.address_item, new ArrayList<>());
        adapter.editDataInterface = this;
        lstAddress.setAdapter(adapter);
        lstAddress.setEmptyView(view.findViewById(R.id.address_emptyView));
        lstAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Both fields are set together so the drawn check and the value handed on always
                // name the same row.
                adapter.mSelectedVariation = i;
                selectedAddress = adapter.data.get(i);
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.address_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AddAddressActivity.class);
                startActivityForResult(intent, EDIT_ADDRESS_REQUEST);
            }
        });

        confirm = view.findViewById(R.id.order_next);
        // The button stays disabled until a non-empty load or an added address enables it with
        // progress 0.
        confirm.setProgress(-1);
        confirm.setEnabled(false);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deleted checked row leaves the adapter with no checked row.
                if (selectedAddress == null || adapter.mSelectedVariation < 0) {
                    Toast.makeText(activity, "انتخاب آدرس الزامی است", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address object itself is stored on the activity, and index 2 is the next
                // page of the stepper.
                activity.addressModel = selectedAddress;
                activity.stepper.setCurrentItem(2);
            }
        });
    }

    /**
     * Shared entry point for swipe refresh and the visibility hint.
     */
    public void getData() {
        getAddress();
    }

    private void getAddress() {
        // The spinner is only touched once the view has set it, since the visibility hint can
        // arrive first.
        if (swipe != null) {
            swipe.setRefreshing(true);
        }
        RestManager manager = new RestManager();
        TypeToken<BaseModel<List<AddressModel>>> token = new TypeToken<BaseModel<List<AddressModel>>>() {
        };
        manager.getMarketIon(getContext(), "user/address/get", "")
                .as(token)
                .setCallback(new FutureCallback<BaseModel<List<AddressModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<AddressModel>> model) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            // Only a non-empty result replaces the rows, and the check is reset to
                            // the first row. For example, a reload after the user picked row 3
                            // returns the check and selectedAddress to row 0.
                            if (model.getData().size() > 0) {
                                adapter.data = model.getData();
                                selectedAddress = adapter.data.get(0);
                                adapter.mSelectedVariation = 0;
                                adapter.notifyDataSetChanged();

                                confirm.setProgress(0);
                                confirm.setEnabled(true);
                            }

                        } catch (Exception ex) {
                            // a failed request keeps the current list
                            Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                        } finally {
                            // Runs on success, failure and empty results alike, so the spinner
                            // never stays on.
                            if (swipe != null) {
                                swipe.setRefreshing(false);
                            }
                        }
                    }
                });
    }


    @Override
    public void onEditData(AddressModel edit) {
        Intent intent = new Intent(getActivity(), AddAddressActivity.class);
        intent.putExtra(AddressModel.class.getName(), edit);
        startActivityForResult(intent, EDIT_ADDRESS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == EDIT_ADDRESS_REQUEST) {
            AddressModel model = (AddressModel) data.getSerializableExtra(AddressModel.class.getName());
            if (model == null) {
                return;
            }
            int position = -1;
            // A linear scan by id decides between updating an existing row and appending a new
            // one.
            for (int i = 0; i < adapter.data.size(); i++) {
                if (adapter.data.get(i).getId() == model.getId()) {
                    position = i;
                    break;
                }
            }
            if (position > -1) {
                ModelMapper mapper = new ModelMapper();
                // Copies the returned fields onto the existing object in place. Because
                // selectedAddress may reference that same object, an edit to the checked address
                // also changes what the next button hands on.
                mapper.map(model, adapter.data.get(position));
            } else {
                // A new address is appended but not checked. For example, starting with an empty
                // list, adding one address makes the list size 1 and enables the button, yet
                // selectedAddress is still null, so tapping next shows the toast until the row is
                // clicked.
                adapter.data.add(model);
                confirm.setProgress(0);
                confirm.setEnabled(true);
            }
            adapter.notifyDataSetChanged();

        }
    }
}
