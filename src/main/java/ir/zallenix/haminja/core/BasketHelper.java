/*
 * Manages the shopping basket kept in the shared list HaminjaApplication.userBasket. The basket
 * holds items from one organization at a time, taken from the first item's org. AddProduct checks
 * that organization, then either merges the count for a product already present, within its stock,
 * or appends a new item. When a different organization is tried, showAlert lets the user clear the
 * basket or go to order confirmation.
 */
package ir.zallenix.haminja.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.adapers.ProductsAdapter;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.List;
import java.util.concurrent.Callable;

public class BasketHelper {
    /**
     * Returns -1 when the basket is empty or the first item has no org: getBasketOrganization then
     * returns null, getId throws, and the exception is caught here.
     */
    private static int getBasketOrganizationId() {
        try {
            return getBasketOrganization().getId();
        } catch (Exception ex) {
            return -1;
        }
    }

    public static void clearBasket() {
        HaminjaApplication.userBasket.clear();
    }

    public static void showAlert(Context ctx, OrganizationModel org, Callable<Void> clearCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.app_name);
        // With a null org, the message uses a fixed fallback label instead of a name;
        // Html.fromHtml renders the strong tag around it.
        builder.setMessage(Html.fromHtml(String.format(HaminjaApplication.appLocale, "\u0633\u0628\u062f \u062e\u0631\u06cc\u062f \u0634\u0645\u0627 \u0627\u0632 \u0645\u062d\u0635\u0648\u0644\u0627\u062a <strong>%s</strong> \u067e\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a. \u06cc\u0627 \u0633\u0628\u062f \u062e\u0631\u06cc\u062f \u0631\u0627 \u062e\u0627\u0644\u06cc \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u062e\u0631\u06cc\u062f \u062e\u0648\u062f \u0631\u0627 \u0646\u0647\u0627\u06cc\u06cc \u06a9\u0646\u06cc\u062f.", org != null ? org.getName() : "\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u062f\u06cc\u06af\u0631\u06cc")));
        builder.setPositiveButton("\u062e\u0627\u0644\u06cc \u06a9\u0631\u062f\u0646 \u0633\u0628\u062f \u062e\u0631\u06cc\u062f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The basket is cleared before the callback runs, so the callback sees it empty;
                // an exception from the callback is only printed.
                clearBasket();
                Toast.makeText(ctx, "\u0633\u0628\u062f \u062e\u0631\u06cc\u062f \u062e\u0627\u0644\u06cc \u0634\u062f.", Toast.LENGTH_SHORT).show();
                try {
                    clearCallback.call();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNeutralButton("\u0646\u0647\u0627\u06cc\u06cc \u06a9\u0631\u062f\u0646 \u062e\u0631\u06cc\u062f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaves the basket as it is and opens order confirmation for the items already
                // there.
                ctx.startActivity(new Intent(ctx, ConfirmOrderActivity.class));
            }
        });

        builder.show();
    }

    /**
     * Matches by product id and returns the count of the first match, or 0 when the product is not
     * in the basket.
     */
    public static int getItemCount(ProductModel model) {
        List<BasketModel> items = getBasketItems();
        for (BasketModel item : items) {
            if (item.getProductId() == model.getId()) {
                return item.getCount();
            }
        }

        return 0;
    }

    /**
     * Returns the list position of the first item with the product's id, or -1 so callers can tell
     * absence apart from position 0.
     */
    private static int getItemIndex(ProductModel model) {
        List<BasketModel> items = getBasketItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getProductId() == model.getId()) {
                return i;
            }
        }

        return -1;
    }

    public static boolean AddProduct(Context ctx, OrganizationModel org, ProductModel product, int count, boolean showToast, Callable<Void> clearCallback) {
        List<BasketModel> items = getBasketItems();
        int basketOrg = getBasketOrganizationId();
        // An empty basket (-1) accepts any organization. Otherwise a different org id opens the
        // alert and adds nothing: with a basket from org 7, adding from org 9 returns false.
        if (basketOrg > -1) {
            if (basketOrg != org.getId()) {
                showAlert(ctx, getBasketOrganization(), clearCallback);
                return false;
            }
        }

        int itemIndex = getItemIndex(product);
        if (itemIndex > -1) {
            BasketModel basketModel = items.get(itemIndex);
            // The merged count may reach the stock but not pass it. For example, 3 in the basket
            // plus 2 more against a stock of 5 is accepted, plus 3 more is refused.
            if (basketModel.getCount() + count <= product.getStock()) {
                basketModel.setCount(basketModel.getCount() + count);
                if (showToast) {
                    Toast.makeText(ctx, "\u0628\u0631\u0648\u0632 \u0634\u062f", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else {
                Toast.makeText(ctx, "\u0645\u0648\u062c\u0648\u062f\u06cc \u06a9\u0627\u0641\u06cc \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // The new item is appended with the given count and tagged with org, which makes org
            // the basket organization when the list was empty.
            BasketModel basketModel = new BasketModel();
            basketModel
                    .setCount(count)
                    .setProduct(product)
                    .setProductId(product.getId())
                    .setOrg(org);

            getBasketItems().add(basketModel);
            if (showToast) {
                Toast.makeText(ctx, "\u0627\u0636\u0627\u0641\u0647 \u0634\u062f", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    /**
     * Returns the shared list itself, so additions and clears made through it change the app-wide
     * basket.
     */
    public static List<BasketModel> getBasketItems() {
        return HaminjaApplication.userBasket;
    }

    public static OrganizationModel getBasketOrganization() {
        try {
            // On an empty list get(0) throws IndexOutOfBoundsException, which is caught to give
            // null.
            return getBasketItems().get(0).getOrg();
        } catch (Exception ex) {
            return null;
        }
    }

    public static int getBasketSize() {
        return getBasketItems().size();
    }

    public static void updateProductList(ProductsAdapter productsAdapter) {
        // Only refreshes the adapter's views; the basket itself is not changed.
        productsAdapter.notifyDataSetChanged();
    }
}
