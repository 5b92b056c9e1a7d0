/*
 * Hosts a multi-step business form as pages of a ViewPager, and keeps form state in public fields:
 * the plan, a file path, the saveParams object and two phone patterns. Back moves one page back
 * and leaves only from the first page. Any return from the payment request clears the basket and
 * goes back to the main screen.
 */
package ir.zallenix.haminja.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.AddBusinessAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.PlanModel;

public class AddBusinessActivity extends BaseActivity {
    Context context;
    public ViewPager stepper;
    /**
     * The mobile number pattern allows an optional 0098, +98, 98 or 0 prefix, then 9 and nine more
     * digits, so "09123456789" matches. The landline pattern needs 0, then a non-zero digit and
     * nine more digits, such as "02112345678". Neither pattern ends with $, so a find-style match
     * accepts trailing characters.
     */
    public String mobilePattern = "^(0098|\\+98|98|0)?(9[0-9][0-9]\\d{7})",
            phonePattern = "^(0)([1-9]\\d{9})";
    public PlanModel planModel;
    public String filePath;
    public JsonObject saveParams = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_business);
        // A fresh object is made each time the activity is created.
        saveParams = new JsonObject();

        context = this;
        stepper = findViewById(R.id.add_org_pager);
        final AddBusinessAdapter adapter = new AddBusinessAdapter(getSupportFragmentManager());
        stepper.setAdapter(adapter);
        // Keeping every page alive means a swipe away does not destroy the input on earlier steps.
        stepper.setOffscreenPageLimit(adapter.getCount());
        stepper.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setTitle(adapter.getPageTitle(position));
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Page 2 goes to page 1, and page 0 closes the screen.
        int currentState = stepper.getCurrentItem();
        if (currentState > 0)
            stepper.setCurrentItem(currentState - 1);
        else
            finish();

    }

    // Converts Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits to ASCII digits
    public String convertFa2EnDigit(String value) {
        // replaceAll takes a regex, but each pattern here is a single literal character. For
        // example, Persian one followed by Arabic-Indic two becomes "12", while other characters
        // pass through unchanged. A null value throws.
        String newValue = value
                .replaceAll("\u06f0", "0").replaceAll("\u0660", "0")
                .replaceAll("\u06f1", "1").replaceAll("\u0661", "1")
                .replaceAll("\u06f2", "2").replaceAll("\u0662", "2")
                .replaceAll("\u06f3", "3").replaceAll("\u0663", "3")
                .replaceAll("\u06f4", "4").replaceAll("\u0664", "4")
                .replaceAll("\u06f5", "5").replaceAll("\u0665", "5")
                .replaceAll("\u06f6", "6").replaceAll("\u0666", "6")
                .replaceAll("\u06f7", "7").replaceAll("\u0667", "7")
                .replaceAll("\u06f8", "8").replaceAll("\u0668", "8")
                .replaceAll("\u06f9", "9").replaceAll("\u0669", "9");
        return newValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.PAYMENT_REQUEST) {
            // Handled for every result code, not only success. finishAffinity also closes the
            // activities below this one that share its affinity.
            BasketHelper.clearBasket();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finishAffinity();
        }
    }
}
