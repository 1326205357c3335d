// Stand-in for the IgaWorks Adpopcorn SDK: an offerwall campaign, as the campaign parser fills it.
package com.igaworks.adpopcorn.cores.model;

import com.igaworks.adpopcorn.cores.common.CampaignItem;

import java.util.ArrayList;

public class Campaign {
    private String auth, desc, iconImgUrl, platform, itemName, key, title, csTypeSource;
    private int badge, typeCode, csTypeCode, rewardConditionTypeCode;
    private boolean lastMinuteDeal;
    private ArrayList<CampaignItem> items;

    public void setAuth(String auth) { this.auth = auth; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setIconImgUrl(String iconImgUrl) { this.iconImgUrl = iconImgUrl; }
    public void setPlatform(String platform) { this.platform = platform; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public void setKey(String key) { this.key = key; }
    public void setTitle(String title) { this.title = title; }
    public void setCsTypeSource(String csTypeSource) { this.csTypeSource = csTypeSource; }
    public void setBadge(int badge) { this.badge = badge; }
    public void setTypeCode(int typeCode) { this.typeCode = typeCode; }
    public void setCsTypeCode(int csTypeCode) { this.csTypeCode = csTypeCode; }
    public void setRewardConditionTypeCode(int code) { this.rewardConditionTypeCode = code; }
    public void setLastMinuteDeal(boolean lastMinuteDeal) { this.lastMinuteDeal = lastMinuteDeal; }
    public void setItems(ArrayList<CampaignItem> items) { this.items = items; }
}
