/*
 * Wraps the five parsed parts of one ad and gives the player lookups into them. Each lookup
 * returns a default when its part is absent: an empty string for URLs, -1 for times and the action
 * mode, false for flags and null for the ticker list. The icon lookups take an integer icon type
 * and pick the matching field of the icon parser through a switch. Types 100, 200, 500, 600, 700
 * and 800 have click URLs, while 400, 401, 900 and 910 only have flags, image URLs and show times.
 * Parts are held by reference and their fields are read at call time.
 */
package com.evtato.dawin.objects;

import com.evtato.dawin.http.parser.AdditionalInfoParser;
import com.evtato.dawin.http.parser.BasicInfoParser;
import com.evtato.dawin.http.parser.IconInfoParser;
import com.evtato.dawin.http.parser.MediaFileInfoParser;
import com.evtato.dawin.http.parser.TrackingInfoParser;

import java.util.ArrayList;

public final class AdInfos
{
	//AdBasicInfo
	public BasicInfoParser mBasicInfo;
	
	//TrackingInfo
	public TrackingInfoParser mTrackingInfo;
	
	//MediaFile
	public MediaFileInfoParser mMediaFileInfo;
	
	//IconInfo
	public IconInfoParser mIconInfo;
	
	//AdditionalInfo(Ad Ticker 등 공통 정보)
	public AdditionalInfoParser mAddInfo;
	
	/**
	 * Any argument may be null; every getter checks its part before use, so a partially parsed ad
	 * still answers with defaults.
	 */
	public AdInfos(BasicInfoParser basicInfo, TrackingInfoParser trackingInfo, MediaFileInfoParser mediaFileInfo, IconInfoParser iconInfo, AdditionalInfoParser addInfo)
	{
		this.mBasicInfo = basicInfo;
		this.mTrackingInfo = trackingInfo;
		this.mMediaFileInfo = mediaFileInfo;
		this.mIconInfo = iconInfo;
		this.mAddInfo = addInfo;
	}
	
	//Basic Info
	/**
	 * 광고 에러 시 에러 정보 전송 URL
	 * @return String
	 */
	public final String getErrorUrl()
	{
		if(mBasicInfo == null)
			return "";
		
		return mBasicInfo.mErrorUrl;
	}
	
	/**
	 * Video 클릭 시 이동되는 URL
	 * @return String
	 */
	public final String getVideoclickThrough()
	{
		if(mBasicInfo == null)
			return "";
		
		return mBasicInfo.mVideoClickThrough;
	}
	
	/**
	 * Video 클릭 트래킹 URL
	 * @return String
	 */
	public final String getVideoClickTracking()
	{
		if(mBasicInfo == null)
			return "";
		
		return mBasicInfo.mVideoClickTracking;
	}
	
	// Icon Info
	/**
	 * 광고 하단 클릭 시 Action Mode
	 * @return int
	 */
	public final int getActionMode()
	{
		if(mIconInfo == null)
			return -1;
		
		// Returns -1 when no icon data was parsed; any other value comes straight from the icon
		// parser.
		return mIconInfo.mActionMode;
	}
	
	
	// MediaFileInfo
	/**
	 * Video File의 URL 정보
	 * @return String
	 */
	public final String getMediaFileUrl()
	{
		if(mMediaFileInfo == null)
			return "";
		
		return mMediaFileInfo.mMediaFileUrl;
	}
	
	//TrackingInfo
	/**
	 * 구간별(1: 1/4, 2: 중간, 3: 3/4) 트래킹 URL
	 * @return String
	 */
	public final String getQuarterTag(int index)
	{
		if(mTrackingInfo == null)
			return "";
		
		// An index outside 1 to 3 leaves this null, so the result is null rather than the empty
		// string returned when tracking data is missing; callers must handle both.
		String quarterTag = null;
		
		switch(index)
		{
			case 1 :
				quarterTag = mTrackingInfo.mQuarterTag;
				break;
			case 2 :
				quarterTag = mTrackingInfo.mHalfTag;
				break;
			case 3 :
				quarterTag = mTrackingInfo.mQuarter3Tag; 
				break;
		}
		
		return quarterTag;
	}
	
	/**
	 * 구간별(1: 1/4, 2: 중간, 3: 3/4) 시간
	 * @param index
	 * @return int
	 */
	public final int getQuarterTime(int index)
	{
		if(mTrackingInfo == null)
			return -1;
		
		// Stays -1 for an index outside 1 to 3, matching the not-found value of the tracking
		// parser, so index 2 with no midpoint event and index 4 both give -1.
		int quarterTime = -1;
		
		switch(index)
		{
			case 1 :
				quarterTime = mTrackingInfo.mQuarterTime;
				break;
			case 2 :
				quarterTime = mTrackingInfo.mHalfTime;
				break;
			case 3 :
				quarterTime = mTrackingInfo.mQuarter3Time;
				break;
		}
		
		return quarterTime;
	}
	
	/**
	 * 마지막 트래킹 URL
	 * @return String
	 */
	public final String getEndTag()
	{
		if(mTrackingInfo == null)
			return "";
		
		// Returns the URL of the complete event, or an empty string if the ad had none.
		return mTrackingInfo.mEndTag;
	}

	//과금(Charge)
	/**
	 * 과금(Charge) Tracking URL
	 */
	public final String getChargeTag()
	{
		if(mTrackingInfo == null)
			return "";
		
		return mTrackingInfo.mChargeTag;
	}
	
	/**
	 * 과금 시간
	 */
	public final int getChargeTime()
	{
		if(mTrackingInfo == null)
			return -1;
	
		// Milliseconds taken from the paytime event's rt, or -1 if no such event was parsed.
		return mTrackingInfo.mChargeTime;
	}
	
	//Icon이 나와야 하는지 알 수 있는 flag들(boolean true인 경우만 icon 표시, false이면 표시되지 않음)
	/**
	 * 아이콘 노출 여부
	 * @param iconType
	 * @return boolean
	 */
	public final boolean isAvailable(int iconType)
	{
		if(mIconInfo == null)
			return false;
		
		// Icon types not listed in the switch report false, so the icon is hidden.
		boolean returnValue = false;
		switch(iconType)
		{
			case 100:
				// Each code selects the fields of one icon, e.g. 100 the Facebook ones. The same
				// codes are used in getIconUrl, getIconShowTime and isIconShowDirectly, so a new
				// icon type needs a case in each.
				returnValue = mIconInfo.mIsFacebookAvailable;
				break;
			case 200:
				returnValue = mIconInfo.mIsTwitterAvailable;
				break;
			case 800:
				returnValue = mIconInfo.mIsCallAvailable;
				break;
			case 700:
				returnValue = mIconInfo.mIsDownloadAvailable;
				break;
			case 600:
				returnValue = mIconInfo.mIsMapAvailable;
				break;
			case 500:
				returnValue = mIconInfo.mIsEventAvailable;
				break;
			case 400:
				returnValue = mIconInfo.mIsSkipAvailable;
				break;
			case 401:
				returnValue = mIconInfo.mIsSkipDescriptionAvailable;
				break;
			case 900:
				returnValue = mIconInfo.mIsSnsShareAvailable;
				break;
			case 910:
				returnValue = mIconInfo.mIsSnsShareCancelIconAvailable;
				break;
				
		}
		
		return returnValue;
	}
	
	//Icon ImgUrl
	/**
	 * 아이콘 이미지 URL
	 * @param iconType
	 * @return String
	 */
	public final String getIconUrl(int iconType)
	{
		if(mIconInfo == null)
			return "";
		
		// Unlisted icon types give null, while a missing icon part gives the empty string.
		String iconUrl = null;
		
		switch(iconType)
		{
			case 100:
				iconUrl = mIconInfo.mFacebookIconUrl;
				break;
			case 200:
				iconUrl = mIconInfo.mTwitterIconUrl;
				break;
			case 800:
				iconUrl = mIconInfo.mCallIconUrl;
				break;
			case 700:
				iconUrl = mIconInfo.mDownloadIconUrl;
				break;
			case 600:
				iconUrl = mIconInfo.mMapIconUrl;
				break;
			case 500:
				iconUrl = mIconInfo.mEventIconUrl;
				break;
			case 400:
				iconUrl = mIconInfo.mSkipIconUrl;
				break;
			case 401:
				iconUrl = mIconInfo.mSkipDescriptionIconUrl;
				break;
			case 900:
				iconUrl = mIconInfo.mSnsShareButtonIconUrl;
				break;
			case 910:
				iconUrl = mIconInfo.mSnsShareCancelIconUrl;
				break;
				
		}
		
		return iconUrl;
	}
	
	//ClickThrough
	/**
	 * 아이콘들 클릭 시 이동되는 URL
	 * @param iconType
	 * @return String
	 */
	public final String getClickThrough(int iconType)
	{
		if(mIconInfo == null)
			return "";
		
		// Only the six types with click destinations are handled; 400, 401, 900, 910 and any other
		// type return null.
		String clickThrough = null;
		
		switch(iconType)
		{
			case 100:
				clickThrough = mIconInfo.mFacebookClickThrough;
				break;
			case 200:
				clickThrough = mIconInfo.mTwitterClickThrough;
				break;
			case 800:
				clickThrough = mIconInfo.mCallClickThrough;
				break;
			case 700:
				clickThrough = mIconInfo.mDownloadClickThrough;
				break;
			case 600:
				clickThrough = mIconInfo.mMapClickThrough;
				break;
			case 500:
				clickThrough = mIconInfo.mEventClickThrough;
				break;
				
		}
		
		return clickThrough;
	}
	
	//Tracking
	/**
	 * 아이콘 클릭 시 Tracking 요청하는 URL
	 * @param iconType
	 * @return String
	 */
	public final String getTrackingUrl(int iconType)
	{
		if(mIconInfo == null)
			return "";
		
		// Handles the same six types as getClickThrough; any other type returns null.
		String clickTracking = null;
		
		switch(iconType)
		{
			case 100:
				clickTracking = mIconInfo.mFacebookClickTracking;
				break;
			case 200:
				clickTracking = mIconInfo.mTwitterClickTracking;
				break;
			case 800:
				clickTracking = mIconInfo.mCallClickTracking;
				break;
			case 700:
				clickTracking = mIconInfo.mDownloadClickTracking;
				break;
			case 600:
				clickTracking = mIconInfo.mMapClickTracking;
				break;
			case 500:
				clickTracking = mIconInfo.mEventClickTracking;
				break;
		}
		
		return clickTracking;
	}
	
	//ShowTime
	/**
	 * 아이콘이 나타나는 시간 정보
	 * @param iconType
	 * @return int
	 */
	public final int getIconShowTime(int iconType)
	{
		if(mIconInfo == null)
			return -1;
		
		// Unknown icon types give 0, which differs from the -1 returned when no icon data exists.
		int time = 0;
		
		switch(iconType)
		{
			case 100:
				time = mIconInfo.mFacebookShowTime;
				break;
			case 200:
				time = mIconInfo.mTwitterShowTime;
				break;
			case 800:
				time = mIconInfo.mCallShowTime;
				break;
			case 700:
				time = mIconInfo.mDownloadShowTime;
				break;
			case 600:
				time = mIconInfo.mMapShowTime;
				break;
			case 500:
				time = mIconInfo.mEventShowTime;
				break;
			case 400:
				time = mIconInfo.mSkipShowTime;
				break;
			case 401:
				time = mIconInfo.mSkipDescriptionShowTime;
				break;
			case 900:
				time = mIconInfo.mSnsShareButtonShowTime;
				break;
			case 910:
				time = mIconInfo.mSnsShareCancelIconShowTime;
				break;
				
		}
		
		return time;
	}
	
	//Icon Show Directly or Not
	/**
	 * 아이콘을 바로 노출하는지 여부
	 * @param iconType
	 * @return boolean
	 */
	public final boolean isIconShowDirectly(int iconType)
	{
		if(mIconInfo == null)
			return false;
		
		// Unlisted icon types report false, meaning the icon is not shown directly.
		boolean returnValue = false;
		switch(iconType)
		{
			case 100:
				returnValue = mIconInfo.mIsFacebookShowDirectly;
				break;
			case 200:
				returnValue = mIconInfo.mIsTwitterShowDirectly;
				break;
			case 800:
				returnValue = mIconInfo.mIsCallShowDirectly;
				break;
			case 700:
				returnValue = mIconInfo.mIsDownloadShowDirectly;
				break;
			case 600:
				returnValue = mIconInfo.mIsMapShowDirectly;
				break;
			case 500:
				returnValue = mIconInfo.mIsEventShowDirectly;
				break;
			case 400:
				returnValue = mIconInfo.mIsSkipShowDirectly;
				break;
			case 401:
				returnValue = mIconInfo.mIsSkipDescriptionShowDirectly;
				break;
			case 900:
				returnValue = mIconInfo.mIsSnsShareShowDirectly;
				break;
			case 910:
				returnValue = mIconInfo.mIsSnsShareCancelIconShowDirectly;
				break;
				
		}
		
		return returnValue;
	}
	
	/**
	 * Ad Ticker Ad 노출 여부
	 * @return boolean
	 */
	public final boolean isTickerAvailable()
	{
		// The ticker flag counts only when the additional info block itself was marked available.
		if(mAddInfo == null || !mAddInfo.mIsAdditionalInfoAvailable)
			return false;
		
		return mAddInfo.mIsTickerAvailable;
	}
	
	/**
	 * Ticker List를 요청
	 * @return ArrayList 형태의 Ticker Ad List
	 */
	public final ArrayList<AdditionalInfoParser.TickerAd> getTickerList()
	{
		// Returns the parser's own list object, so changes a caller makes are seen by every other
		// holder of this AdInfos; null means there is no usable ticker data.
		if(mAddInfo == null || !mAddInfo.mIsAdditionalInfoAvailable)
			return null;
		else if(mAddInfo.mIsTickerAvailable)
			return mAddInfo.mTickerList;
		else
			return null;
	}
}
