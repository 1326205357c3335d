/*
 * Builds the tracking data of one ad from XML DOM nodes. The constructor takes the first node of
 * the given list, walks its children named Tracking, and files each child's text by its event
 * attribute into a URL field. For the quartile and paytime events it also turns the rt attribute
 * into a time in milliseconds. All fields are public and are filled once, during construction, and
 * mIsParsingProblemOccured tells callers whether the result can be relied on.
 */
package com.evtato.dawin.http.parser;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

//TrackingInfo field
public final class TrackingInfoParser
{
	//Tracking 영역, 각각의 항목별 url들 
	public String mStartTag;
	public String mQuarterTag;
	public String mHalfTag;
	public String mQuarter3Tag;
	public String mEndTag;
	public String mSkipTag;
	public String mChargeTag; //과금 
	
	//각 구간별 시간들 (ms)
	public int mQuarterTime;
	public int mHalfTime;
	public int mQuarter3Time;
	public int mChargeTime; //과금 시간

	//Parsing Problem
	public boolean mIsParsingProblemOccured;

	//Parses the Tracking child nodes of the first given node
	public TrackingInfoParser(NodeList trackingInfoNodes)
	{	
		//Init Variables
		mStartTag = "";
		mQuarterTag = "";
		mHalfTag = "";
		mQuarter3Tag = "";
		mEndTag = "";
		mSkipTag = "";
		
		mChargeTag = "";
		
		// -1 marks a time whose event was not found, so callers can tell it apart from a real
		// offset of zero.
		mQuarterTime = -1;
		mHalfTime = -1;
		mQuarter3Time = -1;
		mChargeTime = -1;
		
		mIsParsingProblemOccured = false;
		
		if(trackingInfoNodes != null)
		{
			try
			{
				// Only the first node in the list is read; an empty list makes item(0) return
				// null, and the resulting exception is caught below.
				trackingInfoNodes = trackingInfoNodes.item(0).getChildNodes();
				
				for(int i=0; i<trackingInfoNodes.getLength(); i++)
				{
					// Other children, such as whitespace text nodes between elements, are skipped.
					if(trackingInfoNodes.item(i).getNodeName().equals("Tracking"))
					{
						NamedNodeMap attributes = trackingInfoNodes.item(i).getAttributes();
						String tagValue = trackingInfoNodes.item(i).getFirstChild().getNodeValue();
						AttributeObject trackingNodeAttribute = new AttributeObject();
						for(int j = 0; j < attributes.getLength(); j++)
						{
							String value = attributes.item(j).getNodeValue();
							String name = attributes.item(j).getNodeName();
							if(name.equals("rt"))
								trackingNodeAttribute.rtValue = value;
							else if(name.equals("event"))
								trackingNodeAttribute.eventValue = value;
						}
						
						// A Tracking element with no event attribute or no text, or with a
						// non-numeric rt, ends the loop through the catch below, and fields set by
						// earlier elements keep their values. An unknown event is ignored, and a
						// repeated event overwrites the earlier one.
						if(trackingNodeAttribute.eventValue.equals("start"))
						{
							mStartTag = tagValue;
						}
						else if(trackingNodeAttribute.eventValue.equals("skip"))
						{
							mSkipTag = tagValue;
						}
						else if(trackingNodeAttribute.eventValue.equals("complete"))
						{
							mEndTag = tagValue;
						}
						else if(trackingNodeAttribute.eventValue.equals("firstQuartile"))
						{
							mQuarterTag = tagValue;
							// rt is read as whole seconds, so rt="15" gives 15000.
							mQuarterTime = Integer.parseInt(trackingNodeAttribute.rtValue)*1000;
						}
						else if(trackingNodeAttribute.eventValue.equals("midpoint"))
						{
							mHalfTag = tagValue;
							mHalfTime = Integer.parseInt(trackingNodeAttribute.rtValue)*1000;
						}
						else if(trackingNodeAttribute.eventValue.equals("thirdQuartile"))
						{
							mQuarter3Tag = tagValue;
							mQuarter3Time = Integer.parseInt(trackingNodeAttribute.rtValue)*1000;
						}
						else if(trackingNodeAttribute.eventValue.equals("paytime"))
						{
							mChargeTag = tagValue;
							mChargeTime = Integer.parseInt(trackingNodeAttribute.rtValue)*1000;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mIsParsingProblemOccured = true;
			}
		}
		else
		{
			mIsParsingProblemOccured = true;
		}
	}
		
	/**
	 * Holds the two attributes of one Tracking element; a field stays null when its attribute is
	 * absent.
	 */
	final class AttributeObject
	{
		String rtValue;
		String eventValue;
	}		
}
