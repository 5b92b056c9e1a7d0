/*
 * Checks the upgrade plans screen for business 14 against the stub db. A second plan, copied from
 * the first one and made non-free, is added, chosen and sent on, which should create a payment
 * record and open its gateway address in an ACTION_VIEW intent. When the gateway returns, even
 * cancelled, the screen finishes; without an orgId it finishes at once.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.zallenix.haminja.activities.UpgradePlansActivity;
import stubs.Servers;

public class UpgradePlanTest extends AppTestBase {
    /** The business's upgrade plans are listed and the chosen one is paid at the gateway; the screen closes on return. */
    @Test
    public void chosenPlanGoesToGateway() {
        signIn();
        // deepCopy keeps the edits below from changing the seeded plan that the copy comes from.
        JsonObject extra = Servers.db.getAsJsonArray("plans").get(0).getAsJsonObject().deepCopy();
        extra.addProperty("id", 4);
        extra.addProperty("title", "کارت طلایی");
        extra.addProperty("amount", 4000000);
        extra.addProperty("free", false);
        Servers.db.getAsJsonArray("plans").add(extra);
        UpgradePlansActivity a = Robolectric.buildActivity(UpgradePlansActivity.class,
                new Intent(app(), UpgradePlansActivity.class).putExtra("orgId", 14)).setup().get();
        ListView plans = a.findViewById(R.id.lstUpgradePlans);
        // Waits for two rows, the seeded plan and the added one at index 1.
        waitFor(() -> plans.getChildCount() == 2);
        assertEquals("کارت طلایی", ((TextView) plans.getChildAt(1).findViewById(R.id.plan_item_name)).getText().toString());
        plans.performItemClick(plans.getChildAt(1), 1, 1);
        a.findViewById(R.id.upgrade_btnNext).performClick();
        // The payment request runs asynchronously; peek leaves the intent in place, so
        // getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent gate = shadowOf(a).getNextStartedActivity();
        JsonObject payment = Servers.db.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals(Intent.ACTION_VIEW, gate.getAction());
        // The gateway address must end with the token the server stored for the new payment, and
        // the amount must be the chosen plan's.
        assertTrue(gate.getDataString().endsWith(payment.get("token").getAsString()));
        assertEquals(4000000, payment.get("amount").getAsInt());
        // A cancelled result from the gateway still closes the screen.
        shadowOf(a).receiveResult(gate, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    /** Without an orgId extra the screen closes. */
    @Test
    public void missingOrgClosesScreen() {
        signIn();
        assertTrue(Robolectric.buildActivity(UpgradePlansActivity.class).setup().get().isFinishing());
    }
}
