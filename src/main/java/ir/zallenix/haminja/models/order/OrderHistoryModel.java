/*
 * A past order with its organization, payment and shipping methods, address, int status code,
 * items, creation time and totals. Money totals are boxed Floats that each getter cuts to an int
 * and divides by 10, while setters keep the raw values. The address field is read and written
 * through getUserAddress and setUserAddress. A missing status title is replaced by a fixed label.
 * Setters return the same instance for chaining.
 */
package ir.zallenix.haminja.models.order;

import ir.zallenix.haminja.models.AddressModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderHistoryModel implements Serializable {
    int id;
    OrganizationModel organization;
    PaymentMethodModel paymentMethod;
    ShippingMethodModel shippingMethod;
    /**
     * The field keeps its snake_case name, while its accessors use camel case.
     */
    AddressModel user_address;
    /**
     * These stay null until set, and every total getter unboxes its field, so each must be set
     * before it is read or a NullPointerException is thrown.
     */
    Float totalAmount,totalAmountWithDiscount, totalDiscount, totalTax, BillsAmount;
    int status;
    /**
     * Starts empty, so getOrderItems gives an empty list rather than null until setOrderItems
     * replaces it.
     */
    List<OrderItemModel> orderItems = new ArrayList<>();
    /**
     * created_at is kept as raw text and returned as given, with no date parsing here.
     */
    String created_at,statusTitle;

    public int getId() {
        return id;
    }

    public OrderHistoryModel setId(int id) {
        this.id = id;
        return this;
    }

    public PaymentMethodModel getPaymentMethod() {
        return paymentMethod;
    }

    public OrderHistoryModel setPaymentMethod(PaymentMethodModel paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    public ShippingMethodModel getShippingMethod() {
        return shippingMethod;
    }

    public OrderHistoryModel setShippingMethod(ShippingMethodModel shippingMethod) {
        this.shippingMethod = shippingMethod;
        return this;
    }

    public AddressModel getUserAddress() {
        return user_address;
    }

    public OrderHistoryModel setUserAddress(AddressModel user_address) {
        this.user_address = user_address;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public OrderHistoryModel setStatus(int status) {
        this.status = status;
        return this;
    }


    public int getTotalDiscount() {
        // intValue truncates before dividing, so 999.7 becomes 999 and then 99.
        return totalDiscount.intValue()/10;
    }

    public OrderHistoryModel setTotalDiscount(Float totalDiscount) {
        this.totalDiscount = totalDiscount;
        return this;
    }

    public int getTotalTax() {
        return totalTax.intValue()/10;
    }

    public OrderHistoryModel setTotalTax(Float totalTax) {
        this.totalTax = totalTax;
        return this;
    }

    public int getBillsAmount() {
        return BillsAmount.intValue()/10;
    }

    public OrderHistoryModel setBillsAmount(Float billsAmount) {
        // The field name starts with a capital letter and the parameter name differs only in case,
        // so the assignment is unambiguous without this.
        BillsAmount = billsAmount;
        return this;
    }

    public List<OrderItemModel> getOrderItems() {
        return orderItems;
    }

    public OrderHistoryModel setOrderItems(List<OrderItemModel> orderItems) {
        this.orderItems = orderItems;
        return this;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public OrderHistoryModel setCreatedAt(String created_at) {
        this.created_at = created_at;
        return this;
    }

    public String getStatusTitle() {
        // A null title is replaced by a fixed fallback label, so this never returns null.
        return statusTitle==null? "نامشخص":statusTitle;
    }

    public OrderHistoryModel setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
        return this;
    }

    public OrganizationModel getOrganization() {
        return organization;
    }

    public OrderHistoryModel setOrganization(OrganizationModel organization) {
        this.organization = organization;
        return this;
    }

    public int getTotalAmount() {
        return totalAmount.intValue()/10;
    }

    public OrderHistoryModel setTotalAmount(Float totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    public int getTotalAmountWithDiscount() {
        return totalAmountWithDiscount.intValue()/10;
    }

    public OrderHistoryModel setTotalAmountWithDiscount(Float totalAmountWithDiscount) {
        this.totalAmountWithDiscount = totalAmountWithDiscount;
        return this;
    }
}
