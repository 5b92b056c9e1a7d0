/*
 * Shows one product of one organization in a bottom sheet, lets the user pick a quantity and puts
 * it into the shared user basket held by HaminjaApplication. The product and organization travel
 * in the fragment arguments and are read back in onCreateView. onViewCreated then fills the views,
 * seeds the quantity from any existing basket entry, builds the image slider and full-screen
 * viewer, and wires the buttons. Adding a product from an organization other than that of the
 * basket's first entry shows an alert instead. On every dismissal the chosen quantity is written
 * back to the matching basket entry, and the host activity, cast to ShoppingInfoActivity,
 * refreshes its basket count.
 */
package ir.zallenix.haminja.fragments;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.stfalcon.imageviewer.StfalconImageViewer;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.common.KeyboardUtil;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductImageModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FragmentProductDetail extends BottomSheetDialogFragment {
    private ProductModel product;
    private OrganizationModel org;
    /**
     * Quantity shown in the counter. It starts at 1 and is replaced by the basket's count when the
     * product is already in the basket. The decrease button never takes it below 1, and the
     * increase button only raises it while it is below the stock.
     */
    private int addCount = 1;

    /**
     * Public no-argument constructor that the framework uses when it recreates the fragment; the
     * product and organization then come only from the restored arguments.
     */
    public FragmentProductDetail() {
    }

    public FragmentProductDetail(OrganizationModel org, ProductModel product) {
        // Kept in the arguments, which the framework hands back to a fragment it recreates.
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putSerializable("org", org);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both fields are set here, before onViewCreated reads them, so the fragment must have
        // been created with the two-argument constructor or restored with its arguments.
        product = (ProductModel) getArguments().getSerializable("product");
        org = (OrganizationModel) getArguments().getSerializable("org");
        View view = inflater.inflate(R.layout.fragment_product_details, container, false);
        new KeyboardUtil(getActivity(), view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView name = view.findViewById(R.id.product_detail_name);
        TextView price = view.findViewById(R.id.product_detail_price);
        TextView discount = view.findViewById(R.id.product_detail_discount);
        TextView unit = view.findViewById(R.id.product_detail_count);
        TextView description = view.findViewById(R.id.product_detail_description);
        TextView priceUnit = view.findViewById(R.id.product_detail_unit);
        TextView meta = view.findViewById(R.id.product_detail_meta);
        View increase = view.findViewById(R.id.product_detail_increase);
        View decrease = view.findViewById(R.id.product_detail_decrease);
        View add = view.findViewById(R.id.product_detail_add);
        View operationsView = view.findViewById(R.id.product_detail_operations);
        View notAvailable = view.findViewById(R.id.product_detail_notAvailable);

        // Only a stock of exactly zero swaps the quantity controls for the not-available view.
        if (product.getStock() == 0) {
            operationsView.setVisibility(View.GONE);
            notAvailable.setVisibility(View.VISIBLE);
        } else {
            operationsView.setVisibility(View.VISIBLE);
            notAvailable.setVisibility(View.GONE);

        }
        // With a discount, the price view is struck through and later receives the real price,
        // while the discount view shows getPrice with locale grouping separators, e.g. 125000 as
        // 125,000.
        if (product.getDiscount() > 0) {
            discount.setVisibility(View.VISIBLE);
            price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            discount.setText(String.format(HaminjaApplication.appLocale, "%,d", product.getPrice()));
        } else {
            discount.setVisibility(View.GONE);
            discount.setText("");
        }
        if (product.getUnit() == null) {
            priceUnit.setVisibility(View.GONE);
        } else {
            priceUnit.setVisibility(View.VISIBLE);
            priceUnit.setText(product.getUnit().getTitle());
        }
        // The meta line reads "category / brand", or either title alone, and is hidden when both
        // are null.
        if (product.getRootCategory() != null) {
            meta.setText(product.getRootCategory().getTitle());
            if (product.getBrand() != null)
                meta.setText(product.getRootCategory().getTitle() + " / " + product.getBrand().getTitle());
        } else {
            if (product.getBrand() != null)
                meta.setText(product.getBrand().getTitle());
            else
                meta.setVisibility(View.GONE);
        }
        description.setText(product.getDescription());

        // Seeds addCount from the first basket entry whose product id matches, so reopening an
        // added product shows its current quantity.
        for (BasketModel bModel : HaminjaApplication.getUserBasket()) {

            if (bModel.getProduct().getId() == product.getId()) {
                addCount = bModel.getCount();
                break;
            }
        }

        // The list is handed to the viewer builder while still empty and is filled with one URL
        // per image in the loop below. Every slide's click shows the same builder.
        List<String> urls = new ArrayList<>();
        StfalconImageViewer.Builder builder = Constants.imageViewBuilder(getContext(), urls, null);

        SliderLayout mDemoSlider = view.findViewById(R.id.product_detail_slider);
        for (ProductImageModel photo : product.getImages()) {

            TextSliderView textSliderView = new TextSliderView(getContext());
            textSliderView
                    .image(photo.getUrl())
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop);

            mDemoSlider.addSlider(textSliderView);
            urls.add(photo.getUrl());
            textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {
                    builder.show(true);
                }
            });
        }
        builder.build();

        name.setText(product.getTitle());
        // A real price of zero shows a fixed label instead of the number.
        price.setText(product.getRealPrice() == 0 ? "رایگان" : String.format(HaminjaApplication.appLocale, "%,d", product.getRealPrice()));
        unit.setText(String.format(HaminjaApplication.appLocale, "%d", addCount));
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with stock 3: the count goes 1, 2, 3, and a further tap only shows the
                // insufficient-stock toast.
                if (addCount < product.getStock()) {
                    unit.setText(String.format(HaminjaApplication.appLocale, "%d", ++addCount));
                } else {
                    Toast.makeText(FragmentProductDetail.this.getContext(), "موجودی کافی نیست", Toast.LENGTH_SHORT).show();
                }
            }
        });
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count stays at 1 or more, so a tap at 1 does nothing.
                if (addCount > 1)
                    unit.setText(String.format(HaminjaApplication.appLocale, "%d", --addCount));
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<BasketModel> basketItems = HaminjaApplication.getUserBasket();
                // The basket holds one organization at a time, judged by its first entry. On a
                // mismatch the alert is shown and the sheet stays open, because the return skips
                // dismiss().
                if (basketItems.size() > 0 && basketItems.get(0).getOrg().getId() != org.getId()) {
                    showAlert(basketItems.get(0).getOrg());
                    return;
                } else {
                    int flag = -1;

                    // Finds the existing entry by its stored productId; flag stays -1 when none
                    // matches.
                    for (int i = 0; i < basketItems.size(); i++) {
                        if (basketItems.get(i).getProductId() == product.getId()) {
                            flag = i;
                            break;
                        }
                    }
                    // The existing entry is raised by one here. dismiss() below then triggers
                    // onDismiss, which sets the same entry's count to addCount.
                    if (flag > -1) {
                        BasketModel t = basketItems.get(flag);
                        t.setCount(t.getCount() + 1);
                        Toast.makeText(FragmentProductDetail.this.getContext(), product.getTitle() + " آپدیت شد", Toast.LENGTH_SHORT).show();
                        ((ShoppingInfoActivity) FragmentProductDetail.this.getActivity()).updateBasketCount();
                    } else {
                        // A new entry takes the selected quantity together with the product, its
                        // id and the current organization.
                        BasketModel bModel = new BasketModel();
                        bModel.setCount(addCount).setProduct(product).setProductId(product.getId()).setOrg(org);
                        HaminjaApplication.getUserBasket().add(bModel);
                        Toast.makeText(FragmentProductDetail.this.getContext(), product.getTitle() + " اضافه شد", Toast.LENGTH_SHORT).show();
                        ((ShoppingInfoActivity) FragmentProductDetail.this.getActivity()).updateBasketCount();
                    }
                }
                // Reached only after a successful add or update, never after the organization
                // alert.
                dismiss();
            }
        });
    }

    /**
     * The callback passed to BasketHelper refreshes the activity's basket count when the helper
     * invokes it.
     */
    private void showAlert(OrganizationModel org) {
        BasketHelper.showAlert(getContext(), org, new Callable<Void>() {
            @Override
            public Void call() {
                ((ShoppingInfoActivity) getActivity()).updateBasketCount();
                return null;
            }
        });
    }


    /**
     * Runs on every dismissal, including swiping the sheet away. Quantity changes made with the
     * buttons are therefore saved to an existing entry even without pressing add, while a product
     * that is not yet in the basket stays out of it.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        for (BasketModel model : HaminjaApplication.getUserBasket()) {
            if (model.getProduct().getId() == product.getId()) {
                model.setCount(addCount);
                break;
            }
        }
        ((ShoppingInfoActivity) FragmentProductDetail.this.getActivity()).updateBasketCount();

    }
}
