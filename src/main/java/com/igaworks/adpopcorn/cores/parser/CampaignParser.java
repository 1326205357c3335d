/*
 * Static helpers that read a server JSON response. parseResult and parseResultCode each read one
 * top-level field, and return false or 0 when the field is absent or the text is not valid JSON.
 * parseCampaigns builds a list of Campaign objects, each with a nested list of CampaignItem, and
 * also sets the static CoreSettings.isTestDevice from "IsTest". It returns null when Result is
 * false, when Campaigns is empty, or when parsing fails. Every call builds new JSON objects, and
 * the only state it changes is that static flag.
 */
package com.igaworks.adpopcorn.cores.parser;

import com.igaworks.adpopcorn.cores.CoreSettings;
import com.igaworks.adpopcorn.cores.common.CampaignItem;
import com.igaworks.adpopcorn.cores.model.Campaign;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignParser {

	public static boolean parseResult(String response) {

		boolean Result = false;

		try {
			JSONObject jAry = new JSONObject(response);
			if (jAry.has("Result"))
				Result = jAry.getBoolean("Result");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Result;
	}

	public static int parseResultCode(String response) {

		int ResultCode = 0;
		try {
			JSONObject jAry = new JSONObject(response);
			if (jAry.has("ResultCode"))
				ResultCode = jAry.getInt("ResultCode");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ResultCode;
	}

	public static ArrayList parseCampaigns(String response) {
		try {

			// The brackets make the top-level object element 0 of an array: for example,
			// {"Result":true,...} becomes [{"Result":true,...}]. An empty response becomes "[]",
			// and the method returns null without parsing.
			response = "[" + response + "]";
			if (!response.equalsIgnoreCase("[]")) {

				boolean Result = false;
				JSONArray jAry = new JSONArray(response);
				JSONObject jObj = new JSONObject();
				jObj = jAry.getJSONObject(0);
				if (jObj.has("Result"))
					Result = jObj.getBoolean("Result");
				
				// IsTest is applied before Result is checked, so the flag is updated even when
				// Result is false.
				if(jObj.has("IsTest"))
					CoreSettings.isTestDevice = jObj.getBoolean("IsTest");

				if (Result) {
					// getJSONArray throws if Campaigns is missing or is not an array. The catch
					// below then returns null, and an empty array also ends in null.
					if (jObj.getJSONArray("Campaigns").length() > 0) {

						jAry = new JSONArray(jObj.getString("Campaigns"));
						ArrayList camList = new ArrayList(jAry.length());
						for (int i = 0; i < jAry.length(); i++) {
							Campaign camItem = new Campaign();
							JSONObject j1 = jAry.getJSONObject(i);

							// Every campaign field is optional, and a missing key leaves the
							// Campaign default in place.
							if (j1.has("Auth"))
								camItem.setAuth(j1.getString("Auth"));

							if (j1.has("Desc"))
								camItem.setDesc(j1.getString("Desc"));

							if (j1.has("IconImgURL"))
								camItem.setIconImgUrl(j1.getString("IconImgURL"));

							if (j1.has("Badge"))
								camItem.setBadge(j1.getInt("Badge"));

							if (j1.has("Platform"))
								camItem.setPlatform(j1.getString("Platform"));

							if (j1.has("LastMinuteDeal"))
								camItem.setLastMinuteDeal(j1.getBoolean("LastMinuteDeal"));

							// An empty Items array still sets an empty list on the campaign, but
							// then no item name is set.
							if (j1.has("Items")) {
								JSONArray jAry2 = j1.getJSONArray("Items");
								ArrayList itemList = new ArrayList(jAry2.length());
								if (jAry2.length() > 0) {
									for (int j = 0; j < jAry2.length(); j++) {
										CampaignItem item = new CampaignItem();
										JSONObject j2 = jAry2.getJSONObject(j);

										if (j2.has("ImageURL"))
											item.setImageUrl(j2.getString("ImageURL"));

										if (j2.has("Name"))
											item.setName(j2.getString("Name"));

										if (j2.has("ItemKey"))
											item.setItemKey(j2.getString("ItemKey"));

										if (j2.has("Quantity"))
											item.setQuantity(j2.getString("Quantity"));

										itemList.add(item);
									}
								}

								camItem.setItems(itemList);
								// the campaign takes the name of its first item
								if (jAry2.length() > 0 && jAry2.getJSONObject(0).has("Name")) {
									JSONObject j3 = jAry2.getJSONObject(0);
									camItem.setItemName(j3.getString("Name"));
								}
							}

							if (j1.has("Key"))
								camItem.setKey(j1.getString("Key"));

							if (j1.has("Title"))
								camItem.setTitle(j1.getString("Title"));

							if (j1.has("TypeCode"))
								camItem.setTypeCode(j1.getInt("TypeCode"));

							if (j1.has("CSType")) {
								// A CSType whose string form contains "null" is skipped. Otherwise
								// the string is parsed as a nested object that holds Code and
								// Source.
								if (!j1.getString("CSType").contains("null")) {
									JSONObject cType = new JSONObject(j1.getString("CSType"));
									if (cType.has("Code"))
										camItem.setCsTypeCode(cType.getInt("Code"));
									if (cType.has("Source"))
										camItem.setCsTypeSource(cType.getString("Source"));
								}
							}

							if (j1.has("RewardConditionTypeCode")) {
								camItem.setRewardConditionTypeCode(j1.getInt("RewardConditionTypeCode"));
							}
							
							camList.add(camItem);
						}

						return camList;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
