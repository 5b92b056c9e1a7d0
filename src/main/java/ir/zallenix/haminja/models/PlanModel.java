package ir.zallenix.haminja.models;

import java.util.Locale;

/**
 * Amounts are in rials. A plan with a positive id is stored as the organization's privacy.
 */
public class PlanModel {
    int id;
    String title, description;
    int amount, oldAmount;
    boolean testMode, free, hasReference;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getAmount() {
        return amount;
    }

    public int getOldAmount() {
        return oldAmount;
    }

    /**
     * In thousands of toman with Latin digits, e.g. 2500000 gives "250 هزار تومان".
     */
    public String amountTitle() {
        return String.format(Locale.US, "%,d هزار تومان", amount / 10000);
    }

    public String oldAmountTitle() {
        return String.format(Locale.US, "%,d هزار تومان", oldAmount / 10000);
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * True when the plan needs a referring organization.
     */
    public boolean hasReference() {
        return hasReference;
    }
}
