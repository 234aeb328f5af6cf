/*
 * Data holder for one goods row that MainMallSimpleAdapter shows, with getters and setters only.
 * Price and sale count are strings shown without conversion, thumb is the image Glide loads, and
 * type is kept but not displayed.
 */
package com.rallabex.mall.bean;

/**
 * 商品列表中的一件商品
 */
public class GoodsSimpleBean {

    private String id;
    private String name;
    private int type;
    private String thumb;
    private String price;
    private String saleNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSaleNum() {
        return saleNum;
    }

    public void setSaleNum(String saleNum) {
        this.saleNum = saleNum;
    }
}
