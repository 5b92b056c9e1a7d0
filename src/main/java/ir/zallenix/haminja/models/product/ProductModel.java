/*
 * Serializable product record holding title, stock, a raw price, a discount percent, images and
 * category, brand and unit references. Both price getters scale the stored price down by ten, and
 * getPrice also subtracts the discount; setters return this for chaining.
 */
package ir.zallenix.haminja.models.product;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductModel implements Serializable {
    int id;
    String title, description;
    String created_at;
    ProductExtraFields rootCategory;
    ProductExtraFields brand;
    ProductExtraFields unit;
    /**
     * Gson maps the JSON key discountPercent onto this field when reading or writing the object.
     */
    @SerializedName("discountPercent")
    int discount;
    int stock, price;
    /**
     * Initialized empty so a fresh instance has a non-null list; setImages replaces it with the
     * given reference.
     */
    List<ProductImageModel> images = new ArrayList<>();


    public int getId() {
        return id;
    }

    public ProductModel setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Stored price divided by ten with integer truncation, ignoring any discount; 12345 gives
     * 1234.
     */
    public int getRealPrice() {
        return price / 10;
    }

    /**
     * Subtracts price*discount/1000, which is the discount percent of price/10, widening to long
     * so the product cannot overflow int; price 10000 with discount 15 gives 1000 - 150 = 850,
     * while zero or negative discounts skip the subtraction.
     */
    public int getPrice() {
        if (discount > 0)
            return (int) ((price / 10) - ((long) price * discount) / 1000);
        else
            return price / 10;
    }

    public ProductModel setPrice(int price) {
        this.price = price;
        return this;
    }

    public int getStock() {
        return stock;
    }

    public ProductModel setStock(int stock) {
        this.stock = stock;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ProductModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        // Substitutes a fixed Persian placeholder text when no description is set, so this never
        // returns null.
        return description == null ? "بدون توضیحات" : description;
    }

    public ProductModel setDescription(String description) {
        this.description = description;
        return this;
    }

    public List<ProductImageModel> getImages() {
        return images;
    }

    public ProductModel setImages(List<ProductImageModel> images) {
        this.images = images;
        return this;
    }

    public int getDiscount() {
        return discount;
    }

    public ProductModel setDiscount(int discount) {
        this.discount = discount;
        return this;
    }

    public ProductExtraFields getRootCategory() {
        return rootCategory;
    }

    public ProductModel setRootCategory(ProductExtraFields rootCategory) {
        this.rootCategory = rootCategory;
        return this;
    }

    public ProductExtraFields getBrand() {
        return brand;
    }

    public ProductModel setBrand(ProductExtraFields brand) {
        this.brand = brand;
        return this;
    }

    public ProductExtraFields getUnit() {
        return unit;
    }

    public ProductModel setUnit(ProductExtraFields unit) {
        this.unit = unit;
        return this;
    }

    public String getCreatedAt() {
        return created_at;
    }
}
