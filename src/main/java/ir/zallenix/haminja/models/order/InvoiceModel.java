/*
 * Holds invoice totals as boxed Floats, along with the shipping method and the list of invoice
 * lines. Money getters cut each Float to an int and then divide by 10, while the tax percent is
 * only cut to an int. Setters store values unchanged and return the same instance.
 */
package ir.zallenix.haminja.models.order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InvoiceModel implements Serializable {
    /**
     * These fields stay null until set, and each getter unboxes its field. Reading one before it
     * is set therefore throws NullPointerException.
     */
    private Float totalAmount, totalDiscount, totalAmountWithDiscount, taxPercent, totalTax, billsAmount;
    private ShippingMethodModel shippingMethod;
    /**
     * Starts empty, so getItems gives an empty list rather than null until setItems replaces it;
     * setItems stores the given list itself.
     */
    private List<InvoiceItemModel> items = new ArrayList<>();

    public int getTotalAmount() {
        // intValue drops the fraction before the division, so 12345.9 becomes 12345 and then 1234.
        return totalAmount.intValue() / 10;
    }


    public int getTotalDiscount() {
        return totalDiscount.intValue() / 10;
    }


    public int getTotalAmountWithDiscount() {
        return totalAmountWithDiscount.intValue() / 10;
    }


    public int getTaxPercent() {
        // Returned as a whole number without the divide by 10; for example, 9.5 gives 9.
        return taxPercent.intValue();
    }


    public int getBillsAmount() {
        return billsAmount.intValue() / 10;
    }

    public int getTotalTax() {
        return totalTax.intValue() / 10;
    }

    public ShippingMethodModel getShippingMethod() {
        return shippingMethod;
    }

    public List<InvoiceItemModel> getItems() {
        return items;
    }

    public InvoiceModel setTotalAmount(Float totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    public InvoiceModel setTotalDiscount(Float totalDiscount) {
        this.totalDiscount = totalDiscount;
        return this;
    }

    public InvoiceModel setTotalAmountWithDiscount(Float totalAmountWithDiscount) {
        this.totalAmountWithDiscount = totalAmountWithDiscount;
        return this;
    }

    public InvoiceModel setTaxPercent(Float taxPercent) {
        this.taxPercent = taxPercent;
        return this;
    }

    public InvoiceModel setTotalTax(Float totalTax) {
        this.totalTax = totalTax;
        return this;
    }

    public InvoiceModel setBillsAmount(Float billsAmount) {
        this.billsAmount = billsAmount;
        return this;
    }

    public InvoiceModel setShippingMethod(ShippingMethodModel shippingMethod) {
        this.shippingMethod = shippingMethod;
        return this;
    }

    public InvoiceModel setItems(List<InvoiceItemModel> items) {
        this.items = items;
        return this;
    }
}
