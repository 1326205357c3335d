// Stand-in for the IgaWorks Adpopcorn SDK: a reward item of a campaign, as the campaign parser fills it.
package com.igaworks.adpopcorn.cores.common;

public class CampaignItem {
    private String imageUrl;
    private String name;
    private String itemKey;
    private String quantity;

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setName(String name) { this.name = name; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
}
