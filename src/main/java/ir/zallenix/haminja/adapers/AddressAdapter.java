/*
 * Lists a user's saved addresses with a check mark on one row and edit and delete buttons on each
 * row. Edit hands the row's address to editDataInterface. Delete asks for confirmation, sends a
 * delete request to the market server without reading the reply, removes the row and moves the
 * check mark index so it follows its address.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.rey.material.widget.RadioButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.AddressModel;

import java.util.List;

public class AddressAdapter extends HaminjaBaseAdapter<AddressModel> {

    /**
     * Index of the checked row in data; -1 means no row is checked.
     */
    public int mSelectedVariation = -1;

    /**
     * Must be set before an edit button is tapped, since the tap calls it without a null check.
     */
    public IEditData editDataInterface;

    public interface IEditData {
        void onEditData(AddressModel address);
    }

    public AddressAdapter(Context context, int resource, List<AddressModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View itemView, final int position) {
        // A null entry leaves the recycled view showing whatever it held before.
        if (data.get(position) == null)
            return itemView;

        final AddressModel item = data.get(position);

        TextView title = (TextView) itemView.findViewById(R.id.address_title);
        TextView txt = (TextView) itemView.findViewById(R.id.address_detail);
        View edit = itemView.findViewById(R.id.address_edit);
        View delete = itemView.findViewById(R.id.address_delete);
        RadioButton check = (RadioButton) itemView.findViewById(R.id.address_check);
        // The radio button is display-only, so taps reach the list row instead and its state
        // follows mSelectedVariation on every bind.
        check.setClickable(false);
        check.setFocusable(false);
        if (mSelectedVariation == position) {
            check.setChecked(true);
        } else check.setChecked(false);

        title.setText(item.getTitle());
        txt.setText(item.getAddress());
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAddress(item);
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDataInterface.onEditData(item);
            }
        });

        return itemView;
    }

    @Override
    public Filter getFilter() {
        // No filtering is offered.
        return null;
    }

    void deleteAddress(final AddressModel address) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setTitle(address.getTitle());
        alert.setMessage("آیا از حذف این آدرس اطمینان دارید؟");
        alert.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is removed locally right away, without waiting for the server response.
                // The check mark stays on its address, and is gone when that address is removed.
                sendDeleteRequest(address.getId());
                // Example: rows A, B, C with C checked at index 2; deleting A leaves [B, C] and
                // the index becomes 1, while deleting C gives indexOf -1, so nothing is checked.
                AddressModel checked = mSelectedVariation < 0 ? null : data.get(mSelectedVariation);
                data.remove(address);
                mSelectedVariation = data.indexOf(checked);
                notifyDataSetChanged();
            }
        });
        alert.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    void sendDeleteRequest(int addressId) {
        JsonObject body = new JsonObject();
        body.addProperty("id", addressId);
        // The null callback means the server's answer, success or error, is never read.
        new RestManager().getMarketIon(_context, "user/address/delete", body.toString()).asString().setCallback(null);
    }
}
